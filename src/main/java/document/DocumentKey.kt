package document

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A key that encrypted documents are locked with. checksum is the value an encrypted document's
 * checksum is matched against.
 */
@Entity
class DocumentKey(@PrimaryKey val keyId: String) : Serializable {

    var name: String = ""

    var keyHint: String = ""

    var isDefaultKey: Boolean = false

    var checksum: String? = null

    val id: String
        get() = keyId
}
