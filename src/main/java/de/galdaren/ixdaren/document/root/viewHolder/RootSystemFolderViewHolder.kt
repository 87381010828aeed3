/*
 * Fills a storage location row with the location's name, its own icon resource and the corner
 * rounding from its status. The views are found by id once per holder and reused on every bind.
 */
package de.galdaren.ixdaren.document.root.viewHolder

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.folder.StorageLocation
import butterknife.BindView
import butterknife.ButterKnife
import databinding.RowBinding
import de.galdaren.ixdaren.ui.IxdarenImageView
import de.galdaren.ixdaren.ui.RoundedCornerLayout
import de.ixdaren.myrbox.R

/**
 * A storage location row of the documents root list (recycle bin, offline, audit-proof).
 */
class RootSystemFolderViewHolder(binding: RowBinding) : RecyclerView.ViewHolder(binding.root) {

    @BindView(R.id.name) internal lateinit var name: TextView
    @BindView(R.id.imageThumb) internal lateinit var imageThumb: IxdarenImageView
    @BindView(R.id.roundedCornerLayout) internal lateinit var roundedCornerLayout: RoundedCornerLayout

    init {
        ButterKnife.bind(this, binding.root)
    }

    /**
     * The icon comes from the location itself rather than a fixed drawable, so each location can
     * show its own picture. Every call sets all three views.
     */
    fun bind(context: Context, folder: StorageLocation) {
        name.text = folder.name
        imageThumb.setImageResource(folder.iconRes)
        roundedCornerLayout.setCorners(folder.status)
    }
}
