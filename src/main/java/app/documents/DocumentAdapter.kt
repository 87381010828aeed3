/*
 * Shows a mixed list of Recipient items in a RecyclerView, with a different view holder for
 * contacts and for everything else. updateItems replaces the whole list and asks for a full
 * rebind. getItemViewType turns each item into a RootViewType ordinal, and onCreateViewHolder
 * turns that ordinal back into a holder. onBindViewHolder then casts the item to the type that
 * holder expects. Both holder kinds are built from the same row layout binding, and each bound row
 * passes clicks to the listener given at construction.
 */
package app.documents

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
import de.galdaren.ixdaren.folder.choose.ChooseFolderViewHolder
import de.ixdaren.myrbox.R
import listeners.ItemClickListener
import app.folder.Document

/**
 * Provides backing data source and binds every row in this adapter.
 */
class DocumentAdapter(
    private val context: Context,
    private val onClickListener: ItemClickListener<Recipient>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only ever swapped for a new list in updateItems, never changed in place.
     */
    private var items: List<Recipient> = ArrayList()

    init {
        setHasStableIds(true)
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    private fun getItem(index:Int): Recipient? {
        return if(itemCount > index) items[index] else null
    }

    fun updateItems(value: List<Recipient>) {
        // Takes a copy, so later changes to the caller's list cannot alter the rows without a
        // notify call.
        this.items = ArrayList(value)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Because stable ids are enabled in init, each item's id is the hash of its own id, so it
        // follows the item when rows move; the position is used only when there is no item or the
        // item has no id.
        return getItem(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun getItemViewType(position: Int): Int {

        // Anything that is not a Contact, including a missing item, gets the folder row type.
        return if(getItem(position) is Contact) {
            RootViewType.ROOT_VIEW_CONTACT.ordinal
        }
        else {
            RootViewType.ROOT_VIEW_FOLDER.ordinal
        }
    }


    /**
     * The cast matches the holder's kind: for example, a Contact at position 0 gets the
     * ROOT_VIEW_CONTACT type, so a RootContactViewHolder is created and it binds the item as a
     * Contact.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItem(position)?.let {
            when (holder) {
                is ChooseFolderViewHolder -> {
                    holder.bind(context,it as Document,onClickListener)
                }

                is RootContactViewHolder -> {
                    holder.bind(it as Contact, onClickListener)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding  = DataBindingUtil.inflate<RowBinding>(inflater,R.layout.row_document_list,parent,false)
        // viewType is the ordinal produced by getItemViewType, so indexing values() recovers the
        // enum constant.
        return when (RootViewType.values()[viewType]) {

            RootViewType.ROOT_VIEW_CONTACT -> RootContactViewHolder(binding)

            else -> ChooseFolderViewHolder(binding)
        }
    }

}
