package document

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A document type. Types with the same id are equal.
 */
@Entity
data class DocumentType(@PrimaryKey val id: String) : Serializable {

    var typeName: String? = null

    var isSystem: Boolean = false

    /**
     * The type name, or an empty string when it is unset.
     */
    val name: String
        get() = typeName ?: ""
}
