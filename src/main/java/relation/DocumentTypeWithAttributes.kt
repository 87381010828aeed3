package relation

import androidx.room.Embedded
import androidx.room.Relation
import document.DocumentAttribute
import document.DocumentType

/**
 * A document type with the attributes whose documentTypeId is its id.
 */
class DocumentTypeWithAttributes(@Embedded val documentType: DocumentType) {

    @Relation(parentColumn = "id", entityColumn = "documentTypeId")
    var attributes: List<DocumentAttribute> = ArrayList()
}
