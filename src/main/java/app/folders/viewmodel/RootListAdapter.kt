/*
 * Adapter for a RecyclerView of Recipient items that chooses each row kind from the item's runtime
 * class. StorageLocation and Contact items get their own rows, and every other item becomes a
 * folder row bound as a Document. getItemViewType encodes the kind as a RootViewType ordinal, and
 * onCreateViewHolder maps it back to a view holder; all holders share the row_document_list
 * binding.
 */
package app.folders.viewmodel

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.contact.Contact
import app.contact.Recipient
import app.docs.types.RootViewType
import databinding.RowBinding
import de.galdaren.ixdaren.document.root.viewHolder.RootContactViewHolder
import de.galdaren.ixdaren.document.root.viewHolder.RootFolderViewHolder
import de.galdaren.ixdaren.document.root.viewHolder.RootSystemFolderViewHolder
import de.ixdaren.myrbox.R
import app.folder.Document
import app.folder.StorageLocation

class RootListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<Recipient> = ArrayList()

    var itemsSetter: List<Recipient>
        get() = items
        set(value) {
            // Copying means later changes to the caller's list do not reach the adapter until it
            // is set again, and each assignment rebinds every row.
            items = ArrayList(value)
            notifyDataSetChanged()
        }

    /**
     * Returns null for indexes past the end, but a negative index still throws.
     */
    private fun getItemAt(index: Int): Recipient? =
        if (itemCount > index) {
            items[index]
        } else {
            null
        }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        val item = getItemAt(position)
        return item?.let {
            // Selection changes the id: a hash of 10 gives 10 when selected and 2147483637 when
            // not. The subtraction runs in Int, so a hash of -1 wraps to Int.MIN_VALUE.
            val hash = it.id.hashCode()
            if (it.isSelected) {
                hash.toLong()
            } else {
                (Int.MAX_VALUE - hash).toLong()
            }
        } ?: position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)
        return when (item) {
            is StorageLocation -> RootViewType.ROOT_VIEW_SYSTEM.ordinal
            is Contact -> RootViewType.ROOT_VIEW_CONTACT.ordinal
            else -> RootViewType.ROOT_VIEW_FOLDER.ordinal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItemAt(position)
        item?.let {
            when (holder) {
                is RootFolderViewHolder -> holder.bind(context, it as Document)
                is RootSystemFolderViewHolder -> holder.bind(context, it as StorageLocation)
                is RootContactViewHolder -> holder.bind(it as Contact)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding =
            DataBindingUtil.inflate<RowBinding>(LayoutInflater.from(parent.context), R.layout.row_document_list, parent, false)
        // Relies on the ordinal produced in getItemViewType, so the enum order has to match
        // between the two calls.
        return when (RootViewType.values()[viewType]) {
            RootViewType.ROOT_VIEW_SYSTEM -> RootSystemFolderViewHolder(binding)
            RootViewType.ROOT_VIEW_CONTACT -> RootContactViewHolder(binding)
            else -> RootFolderViewHolder(binding)
        }
    }
}
