package section

import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contact.SortOrder

/**
 * Wraps an adapter and puts a header row before the inner items that start a section. Sections are
 * shown only while the sort order is enabled; a section at or past the inner item count is left out.
 */
class SectionAdapter(activity: FragmentActivity?, inner: RecyclerView.Adapter<out RecyclerView.ViewHolder>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val inner = inner as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private var sections: List<SectionItem> = emptyList()
    private var sortOrder = SortOrder()

    init {
        // Every change of the inner adapter rebinds the whole list, since header rows shift the
        // positions.
        this.inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    fun setItems(items: List<SectionItem>) {
        sections = items.sortedBy { it.position }
        notifyDataSetChanged()
    }

    /**
     * The name the search screen uses for [setItems].
     */
    fun submit(items: List<SectionItem>) = setItems(items)

    fun setSortOrder(sortOrder: SortOrder) {
        this.sortOrder = sortOrder
        notifyDataSetChanged()
    }

    private fun visibleSections(): List<SectionItem> =
            if (sortOrder.isEnabled) sections.filter { it.position < inner.itemCount } else emptyList()

    /**
     * The section whose header sits at this adapter position, or null for an inner item.
     */
    private fun sectionAt(position: Int): SectionItem? {
        var headers = 0
        for (section in visibleSections()) {
            val headerPosition = section.position + headers
            if (headerPosition == position) {
                return section
            }
            if (headerPosition > position) {
                break
            }
            headers++
        }
        return null
    }

    /**
     * Example: with sections at inner positions 0 and 2, adapter position 4 is inner position 2.
     */
    private fun innerPosition(position: Int): Int {
        var headers = 0
        for (section in visibleSections()) {
            if (section.position + headers < position) {
                headers++
            } else {
                break
            }
        }
        return position - headers
    }

    override fun getItemCount(): Int = inner.itemCount + visibleSections().size

    override fun getItemViewType(position: Int): Int =
            if (sectionAt(position) != null) SECTION_VIEW_TYPE else inner.getItemViewType(innerPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == SECTION_VIEW_TYPE) {
            val title = TextView(parent.context)
            val padding = (16 * parent.resources.displayMetrics.density).toInt()
            title.setPadding(padding, padding, padding, padding / 2)
            return SectionViewHolder(title)
        }
        return inner.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            holder.title.text = sectionAt(position)?.title
        } else {
            inner.onBindViewHolder(holder, innerPosition(position))
        }
    }

    private class SectionViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    companion object {
        private const val SECTION_VIEW_TYPE = -1
    }
}
