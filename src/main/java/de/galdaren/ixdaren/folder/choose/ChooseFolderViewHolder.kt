/*
 * Fills a folder row of the chooser and reports the folder to the listener when the row is tapped.
 * ButterKnife looks up the views once per holder. Text, icon, rounding and click handler are set
 * together in bind, so a recycled row keeps nothing of an earlier folder.
 */
package de.galdaren.ixdaren.folder.choose

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contact.Recipient
import app.folder.Document
import butterknife.BindView
import butterknife.ButterKnife
import databinding.RowBinding
import de.galdaren.ixdaren.ui.IxdarenImageView
import de.galdaren.ixdaren.ui.RoundedCornerLayout
import de.ixdaren.myrbox.R
import listeners.ItemClickListener

/**
 * A folder row of the folder chooser; a tap opens the folder.
 */
class ChooseFolderViewHolder(binding: RowBinding) : RecyclerView.ViewHolder(binding.root) {

    @BindView(R.id.name) internal lateinit var name: TextView
    @BindView(R.id.imageThumb) internal lateinit var imageThumb: IxdarenImageView
    @BindView(R.id.roundedCornerLayout) internal lateinit var roundedCornerLayout: RoundedCornerLayout

    init {
        ButterKnife.bind(this, binding.root)
    }

    fun bind(context: Context, folder: Document, listener: ItemClickListener<Recipient>) {
        name.text = folder.name
        imageThumb.setImageResource(R.drawable.ic_vector_folder)
        roundedCornerLayout.setCorners(folder.status)
        // The handler is replaced on each bind and captures this call's folder, so a tap reports
        // the folder that is shown now.
        itemView.setOnClickListener { listener.onItemClick(folder) }
    }
}
