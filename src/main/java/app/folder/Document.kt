/*
 * Room entity stored in the Folder table that also serves as a Recipient in lists and is
 * Serializable as a whole. Identity rests on id alone: equals and hashCode both use it, so two
 * instances with the same id but different names count as the same. compareTo orders by name
 * ignoring case, so it does not agree with equals.
 */
package app.folder

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.contact.Recipient
import app.docs.types.CornerPosition
import app.docs.types.DocumentsFrom
import java.io.Serializable
import java.util.Date

/**
 * A folder. The root folder has no parent; favourites carry isFavorite. Folders are equal when
 * their ids are, and sort by name.
 */
@Entity(tableName = "Folder")
open class Document(@PrimaryKey override var id: String = "") : Recipient, Comparable<Document>, Serializable {

    var parent: String? = null

    override var name: String = ""

    var typeKey: String? = null

    var isFavorite: Boolean = false

    var created: Date? = null

    var modified: Date? = null

    @Ignore
    override var documentsFrom = DocumentsFrom.DOCUMENTS_FROM

    @Ignore
    override var status = CornerPosition.NONE

    override val isSelected: Boolean
        get() = false

    override fun compareTo(other: Document): Int {
        return name.compareTo(other.name, ignoreCase = true)
    }

    override fun equals(other: Any?): Boolean {
        return other is Document && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        // Only the id is shown, not the name or the dates.
        return "Folder(id=$id)"
    }
}
