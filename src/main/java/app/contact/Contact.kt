/*
 * Room entity for one contact, keyed by sid, that also serves as a Recipient and an AvatarSource.
 * Its display name is built from the first and last name, and its avatar is a round drawable of
 * that name's initials.
 */
package app.contact

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.docs.types.CornerPosition
import app.docs.types.DocumentsFrom
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import java.util.Locale

@Entity
class Contact(@PrimaryKey override val sid: String) : Recipient, AvatarSource {
	var isMarked = false
	var fallbackName = ""
	var firstName = ""
	var lastName = ""
	override var documentsFrom = DocumentsFrom.DOCUMENTS_FROM
	override var status = CornerPosition.NONE
	/**
	 * Joins firstName and lastName with a space and trims, so "Ada" with an empty last name gives
	 * "Ada"; fallbackName is used only when both parts are empty.
	 */
	override val name: String
		get() {
			var result = ""
			if (firstName.isNotEmpty()) result = "$result$firstName "
			result += lastName
			if (result.isEmpty()) {
				return fallbackName
			}
			return result.trim { it <= ' ' }
		}
	override val id get() = sid
	val identifier get() = sid
	override val isSelected: Boolean get() = false
	override val iconRes: Int? get() = null
	override val isContact: Boolean get() = true

	/**
	 * "Ada Lovelace" becomes "A L" after the first replace and "AL" once spaces are dropped; the
	 * background colour is picked from the palette by these initials.
	 */
	override fun createAvatar(context: Context): Drawable {
		// Initials: first letter of each word
		val letters = name
			.replace("([^\\s])[^\\s]+".toRegex(), "$1")
			.replace("\\s".toRegex(), "")
			.uppercase(Locale.ROOT)
		val palette = ColorGenerator.MATERIAL
		return TextDrawable.builder()
			.beginConfig()
			.textColor(Color.WHITE)
			.bold().endConfig().buildRound(letters, palette.getColor(letters))
	}

	override fun equals(other: Any?): Boolean {
		return other is Contact && this.sid == other.sid
	}

	/**
	 * Like equals, the hash depends on the sid alone.
	 */
	override fun hashCode(): Int {
		return sid.hashCode()
	}

	override fun toString(): String {
		return "Contact(sid=$sid)"
	}
}
