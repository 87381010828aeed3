/*
 * Something that can show an avatar drawable; isGroup is false unless an implementer overrides it.
 */
package app.contact

import android.content.Context
import android.graphics.drawable.Drawable
import java.io.Serializable

interface AvatarSource : Serializable {

	val sid: String
	val id: String

	val iconRes: Int?

	val isContact: Boolean

	fun createAvatar(context: Context): Drawable

	val isGroup: Boolean
		get() = false

}
