package de.galdaren.ixdaren.document.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.contact.AvatarSource
import app.contact.ContactDetails
import app.docs.types.CornerPosition
import databinding.RowBinding
import listeners.ItemClickListener

/**
 * The rows of a document list; a tap on a row goes to the listener.
 */
class DocumentListAdapter<T>(private val context: Context, private val listener: ItemClickListener<ContactDetails>) :
        RecyclerView.Adapter<DocumentListViewHolder<T>>() where T : ContactDetails, T : AvatarSource {

    private var items: List<T> = ArrayList()

    fun setItems(list: List<T>) {
        items = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentListViewHolder<T> =
            DocumentListViewHolder(RowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * The first row rounds the top of the list and the last row its bottom.
     */
    override fun onBindViewHolder(holder: DocumentListViewHolder<T>, position: Int) {
        val corners = when (position) {
            0 -> CornerPosition.TOP
            items.size - 1 -> CornerPosition.BOTTOM
            else -> CornerPosition.NONE
        }
        holder.bind(context, items[position], false, false, corners, listener)
    }
}
