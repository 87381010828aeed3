/*
 * Read-only, serializable set of a contact's details and flags; only lastContacted may be null.
 */
package app.contact

import java.io.Serializable
import java.util.Date

interface ContactDetails : Serializable {
	val id: String
	val name: String
	val phone: String
	val email: String
	val lastContacted: Date?
	val isExternal: Boolean
	val isMuted: Boolean
	val isBlocked: Boolean
	val isHidden: Boolean
	val isVerified: Boolean
	val isEnabled: Boolean
	val isFavorite: Boolean

	val address: String
}
