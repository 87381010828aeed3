/*
 * Binds one document row of a RecyclerView. bind pushes the item and its flags into the data
 * binding, stores the model, sets the row's corners and thumbnail, and attaches new click
 * handlers. A tap opens the item through the listener, or toggles its selection in Navigator when
 * action mode is on. A long press always toggles the selection. The bottom-sheet and checkbox
 * handlers read the stored model, so they depend on bind having run first.
 */
package de.galdaren.ixdaren.document.list

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import app.docs.types.CornerPosition
import databinding.RowBinding
import de.galdaren.ixdaren.document.detail.DocumentDetailBottomSheetFragment
import de.galdaren.ixdaren.ui.IxdarenImageView
import de.galdaren.ixdaren.ui.RoundedCornerLayout
import de.ixdaren.myrbox.R
import listeners.ItemClickListener
import app.contact.AvatarSource
import app.contact.ContactDetails
import preview.PreviewableItem
import navigation.Navigator

class DocumentListViewHolder<T> (rowDocumentListBinding: RowBinding) : RecyclerView.ViewHolder(rowDocumentListBinding.root)
        where T : ContactDetails, T : AvatarSource
{
    // Set on each bind and read by the ButterKnife click handlers, which would throw if they fired
    // before the first bind.
    private lateinit var model: T

    private val binding = rowDocumentListBinding

    init {
        ButterKnife.bind(this, rowDocumentListBinding.root)
    }

    @BindView(R.id.imageThumb) internal lateinit var imageThumb: IxdarenImageView
    @BindView(R.id.roundedCornerLayout) internal lateinit var roundedCornerLayout: RoundedCornerLayout

    private fun handleItemClick(actionMode: Boolean, model: ContactDetails, listener: ItemClickListener<ContactDetails>, view: View) {
        if (actionMode) {
            Navigator.toggleSelection(model.id)
        } else {
            listener.onItemClick(model)
        }
    }

    private fun handleItemLongClick(model: ContactDetails, view: View): Boolean {
        Navigator.toggleSelection(model.id)
        return true
    }

    @OnClick(R.id.addBottomSheetButton) internal fun addBottomSheetFragment() {
        Navigator.navigateTo(DocumentDetailBottomSheetFragment.Factory.create(model))
    }

    fun bind(context: Context, model: T, actionMode: Boolean, selected: Boolean, listCornerPosition: CornerPosition, onClickListener: ItemClickListener<ContactDetails>) {
        binding.item = model
        binding.modifiedText = context.getString(R.string.Modified)
        binding.actionMode = actionMode
        binding.selected = selected
        // Items that cannot report on a preview are treated as having one.
        if (model is PreviewableItem) {
            binding.previewAvailable = model.hasPreview()
        } else {
            binding.previewAvailable = true
        }
        // Applies the binding now instead of on the next frame, so a recycled row does not briefly
        // show the previous item.
        binding.executePendingBindings()
        this.model = model
        roundedCornerLayout.setCorners(listCornerPosition)
        // The listeners are replaced on every bind, so they capture this row's model and
        // action-mode flag and not those of an earlier item.
        itemView.setOnClickListener { view -> handleItemClick(actionMode, model, onClickListener, view) }
        itemView.setOnLongClickListener { view -> handleItemLongClick(model, view) }
        imageThumb.loadThumbnail(model)
    }

    @OnClick(R.id.actionModeCheckBox) internal fun onActionModeCheckBoxClicked() {
        Navigator.toggleSelection(model.id)
    }
}
