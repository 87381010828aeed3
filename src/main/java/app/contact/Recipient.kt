/*
 * Something that can be addressed; documentsFrom and status are writable, the rest read-only.
 */
package app.contact

import app.docs.types.CornerPosition
import app.docs.types.DocumentsFrom

interface Recipient {
	val id: String
	val name: String
	val isSelected: Boolean
	var documentsFrom: DocumentsFrom
	var status: CornerPosition
}
