/*
 * Binds a contact row in the root list. The contact goes into the data binding, the details
 * container is hidden and the avatar is shown. The corners follow the contact's status and the
 * thumbnail is loaded. Unless a listener is passed in, a tap opens ContactDetailsFragment for that
 * contact through Navigator.
 */
package de.galdaren.ixdaren.document.root.viewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import contact.ContactDetailsFragment
import databinding.RowBinding
import de.galdaren.ixdaren.ui.IxdarenImageView
import de.galdaren.ixdaren.ui.RoundedCornerLayout
import listeners.ItemClickListener
import app.contact.Contact
import app.contact.Recipient
import de.ixdaren.myrbox.R
import navigation.Navigator

class RootContactViewHolder (rowDocumentListBinding: RowBinding) : RecyclerView.ViewHolder(rowDocumentListBinding.root) {

    init {
        ButterKnife.bind(this, rowDocumentListBinding.root)
    }

    private val binding = rowDocumentListBinding

    private fun createClickListener(contact: Contact): ItemClickListener<Recipient> {
        return ItemClickListener { openContact(contact, it) }
    }

    private fun openContact(contact: Contact, recipient: Recipient) {
        Navigator.navigateTo(ContactDetailsFragment.newInstance(contact, null))
    }

    @BindView(R.id.imageThumb)
    internal lateinit var imageThumb: IxdarenImageView
    @BindView(R.id.roundedCornerLayout)
    internal lateinit var roundedCornerLayout: RoundedCornerLayout

    /**
     * The default listener is built from this contact on each call that omits it, so every rebind
     * gets a listener tied to the new contact.
     */
    fun bind(contact: Contact, onClickListener: ItemClickListener<Recipient> = createClickListener(contact)) {
        binding.contact = contact
        binding.executePendingBindings()
        binding.detailsContainer.visibility = View.GONE
        binding.avatarContainer.visibility = View.VISIBLE
        // The corner shape is chosen from contact.status, not from a position in the list.
        roundedCornerLayout.setCorners(contact.status)
        itemView.setOnClickListener{ onClickListener.onItemClick(contact) }
        imageThumb.loadThumbnail(contact)
    }
}
