package app.folder

import androidx.room.Entity

/**
 * A folder as seen through a contact: contactId is the contact it is listed for.
 */
@Entity(primaryKeys = ["id"])
class DocumentSummary(id: String = "") : Document(id) {

    var contactId: String = ""
}
