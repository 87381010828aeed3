/*
 * Fills one row of the document type chooser. The name and selected flag go into the data binding,
 * and executePendingBindings applies them at once, so a recycled row doesn't briefly show the
 * previous values. A card click reports this row's type, and its corners follow its list position.
 */
package app.documenttype

import androidx.recyclerview.widget.RecyclerView
import app.docs.types.CornerPosition
import databinding.RowChooseDocumentTypeBinding
import document.DocumentType
import listeners.ItemClickListener

class DocumentTypeViewHolder(private val binding: RowChooseDocumentTypeBinding) :
        RecyclerView.ViewHolder(binding.root) {
    fun bind(documentType: DocumentType, selected: Boolean, documentTypeOnClickListener: ItemClickListener<DocumentType>, listCornerPosition: CornerPosition) {
        binding.setDocumentTypeName(documentType.name)
        binding.setSelected(selected)
        binding.executePendingBindings()
        binding.cardView.setOnClickListener { documentTypeOnClickListener.onItemClick(documentType) }
        binding.cardView.setCorners(listCornerPosition)
    }

}
