package app.folder

import android.content.Context
import app.contact.Recipient
import app.docs.types.DocumentsFrom
import app.docs.types.StoragePolicy

/**
 * One of the user's system folders (recycle bin, offline, audit-proof), shown in the root list.
 */
class StorageLocation(context: Context, val policy: StoragePolicy, val userId: String) : Recipient {

    override val id: String = "${policy.name}_$userId"

    override val name: String = context.getString(policy.labelRes)

    val iconRes: Int
        get() = policy.iconRes

    override val isSelected: Boolean
        get() = false

    override var documentsFrom = DocumentsFrom.DOCUMENTS_FROM

    override var status = policy.position
}
