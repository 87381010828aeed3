/*
 * Describes one attribute of a document type as a Room entity keyed by id, with ordering,
 * value-count and layout limits held as plain fields.
 */
package document

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Атрибут карточки документа.
 */
@Entity
class DocumentAttribute(id: String, documentTypeId: String) :
    Serializable {
    /**
     * Уникальный идентификатор атрибута.
     */
    @PrimaryKey val id: String

    /**
     * Идентификатор типа документа.
     */
    var documentTypeId: String

    var sortOrder = 0

    var name: String? = null

    var valueCount = 0

    var maxValues = 0

    var dataType = 0

    var length = 0

    var rows = 0

    override fun toString(): String {
        return "DocumentAttribute(id=$id, documentTypeId=$documentTypeId)"
    }

    /**
     * Equality also requires documentTypeId, so the same id under two types is unequal even though
     * the primary key is id alone; hashCode mixes the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DocumentAttribute) return false
        if (id != other.id) return false
        if (documentTypeId != other.documentTypeId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + documentTypeId.hashCode()
        return result
    }

    init {
        this.id = id
        this.documentTypeId = documentTypeId
    }
}
