/*
 * RecyclerView adapter that shows document types in inflated row bindings. It marks the row whose
 * id equals the selected type's id and calls onChosen with the type the user clicks. setItems
 * replaces the whole list and redraws every row, and onBindViewHolder picks each row's corner
 * style from its position.
 */
package app.documenttype

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.docs.types.CornerPosition
import databinding.RowChooseDocumentTypeBinding
import document.DocumentType
import listeners.ItemClickListener

/**
 * The document types to choose from; the selected type's row is marked.
 */
class ChooseDocumentTypeAdapter(
        private val context: Context,
        private val selected: DocumentType?,
        private val onChosen: (DocumentType) -> Unit
) : RecyclerView.Adapter<DocumentTypeViewHolder>() {

    private var items: List<DocumentType> = ArrayList()

    fun setItems(items: List<DocumentType>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter
        // without another setItems call.
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentTypeViewHolder =
            DocumentTypeViewHolder(RowChooseDocumentTypeBinding.inflate(LayoutInflater.from(context), parent, false))

    /**
     * The first row rounds the top of the list and the last row its bottom.
     */
    override fun onBindViewHolder(holder: DocumentTypeViewHolder, position: Int) {
        val type = items[position]
        // The branches are checked in order. With one item, position 0 is also the last, so the
        // row gets TOP. With three items, positions 0, 1 and 2 get TOP, NONE and BOTTOM.
        val corners = when (position) {
            0 -> CornerPosition.TOP
            items.size - 1 -> CornerPosition.BOTTOM
            else -> CornerPosition.NONE
        }
        // The click listener hands the clicked type straight to onChosen.
        holder.bind(type, type.id == selected?.id, ItemClickListener { onChosen(it) }, corners)
    }
}
