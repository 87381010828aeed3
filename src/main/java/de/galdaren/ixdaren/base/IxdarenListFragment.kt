/*
 * Base list screen: onCreateView inflates the layout, binds the views with ButterKnife and sets
 * the empty and no-connection texts. It then calls initViewModel, setupAdapter and setupSections
 * in that order, and may trigger a first refresh. The subclass's RecyclerView adapter is wrapped
 * in a SectionAdapter together with items and sortOrder. By default refreshData goes through
 * loadDocuments to updateListState, which shows the list, the empty view or the no-connection
 * view. The choice depends on the adapter's item count and on whether the device is online.
 */
package de.galdaren.ixdaren.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import app.base.BaseFragment
import de.ixdaren.myrbox.R
import section.SectionAdapter
import section.SectionItem
import filter.FilterItem
import results.ContactResult
import app.contact.SortOrder
import app.util2.ViewUtils

/**
 * Base class for the list screens.
 *
 * This base class provides:
 * - Empty and no-connection views out-of-the-box.
 * - A [RecyclerView] backed by a [SectionAdapter].
 * - A [SwipeRefreshLayout] that can be used to refresh the data.
 */
abstract class IxdarenListFragment : BaseFragment() {
    @BindView(R.id.document_list_layout_recycler_view)
    lateinit var recyclerView: RecyclerView

    @BindView(R.id.document_list_layout_swipe_refresh_container)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @BindView(R.id.document_list_layout_progress_bar)
    lateinit var progressBar: ProgressBar

    @BindView(R.id.document_list_layout_empty_list_layout)
    lateinit var emptyLayout: LinearLayout

    @BindView(R.id.document_list_layout_empty_text_view)
    lateinit var emptyText: TextView

    @BindView(R.id.document_list_layout_empty_image)
    lateinit var emptyImage: ImageView

    @BindView(R.id.document_list_layout_no_connection_layout)
    lateinit var noConnectionLayout: ConstraintLayout

    @BindView(R.id.document_list_layout_no_connection_text_view)
    lateinit var noConnectionTextView: TextView

    /**
     * Assigned only in setupAdapter, so calling updateListState before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var sectionAdapter: SectionAdapter
    /**
     * The adapter gets this object once during setup; assigning a new SortOrder to the field
     * afterwards does not reach the adapter.
     */
    protected var sortOrder = SortOrder()
    protected open val items: List<SectionItem> = emptyList()
    protected open val filterItems: List<FilterItem> get() = emptyList()
    private var contactResults: List<ContactResult> = emptyList()
    /**
     * Setting this to false skips the automatic refresh for the next onCreateView only, because
     * that call resets it to true.
     */
    var shouldRefresh = true

    override val navigationIconResId: Int get() {
        return R.drawable.ic_vector_arrow_back
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(listLayoutRes(), container, false)
        ButterKnife.bind(this, rootView)

        // Initialize list
        setupEmptyViews()
        swipeRefreshLayout.setOnRefreshListener { refreshData() }
        // activity!! throws if the fragment is not attached while its view is created.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity!!,
                R.color.primary_color))
        // refreshData runs after these steps because updateListState reads
        // sectionAdapter.itemCount, which exists only once setupAdapter has run.
        initViewModel()
        setupAdapter()
        setupSections()

        // Initial Update
        if (shouldRefresh) {
            refreshData()
        }

        shouldRefresh = true

        return rootView
    }

    open fun refreshData() = loadDocuments()
    protected open fun loadDocuments() = updateListState()
    protected open fun setupSections() {}
    protected open fun initViewModel() {}
    open val adapter: RecyclerView.Adapter<*>? get() = null
    /**
     * Both defaults return null, so setupAdapter's !! throws unless a subclass overrides adapter
     * or createAdapter.
     */
    protected open fun createAdapter(): RecyclerView.Adapter<*>? = adapter
    protected open fun listLayoutRes(): Int {
        return R.layout.fragment_document_list
    }

    protected open val emptyTextRes: Int get() = getEmptyMessageResId()
    protected open fun getEmptyMessageResId(): Int {
        return R.string.EmptyFolder
    }

    protected open val noConnectionTextRes: Int get() = R.string.NoConnection

    protected open val emptyIconRes: Int? get() = null
    protected open fun emptyImageRes(): Int? {
        return emptyIconRes
    }

    protected fun updateListState() {
        // The update is posted to the UI thread so loaders may call it from background callbacks;
        // when the fragment is detached, activity is null and nothing happens.
        activity?.runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            ViewUtils.setVisible(progressBar, false)
            ViewUtils.setVisible(noConnectionLayout, false)
            // Zero items while online shows the empty layout; zero items while offline shows the
            // no-connection view; with any items the empty layout is hidden, and the no-connection
            // view stays hidden from the step above.
            if (sectionAdapter.itemCount == 0) {
                if (ixdarenClient.isOnline(activity)) {
                    ViewUtils.setVisible(emptyLayout,  true)
                } else {
                    ViewUtils.setVisible(noConnectionLayout,  true)
                }
            } else {
                ViewUtils.setVisible(emptyLayout,  false)
            }
            activity?.invalidateOptionsMenu()
        }
    }

    // The names the subclasses use for updateListState and the views.
    protected fun hideLoading() = updateListState()
    protected fun showDefaultState() = updateListState()
    protected fun refreshEmptyView() = updateListState()
    protected val loadingView get() = progressBar
    protected val progressView get() = progressBar
    protected val listView get() = recyclerView
    protected val emptyView get() = emptyLayout
    protected val swipeRefresh get() = swipeRefreshLayout

    // The search screen's contact results, shown as sections through contactsAdapter().
    protected fun contactResults() = contactResults
    /**
     * This only replaces the stored list; nothing here passes it on to sectionAdapter.
     */
    protected fun setContactResults(results: List<ContactResult>) { contactResults = results }
    protected fun contactsAdapter() = sectionAdapter

    private fun setupAdapter() {
        sectionAdapter = SectionAdapter(activity, createAdapter()!!)
        sectionAdapter.setItems(items)
        sectionAdapter.setSortOrder(sortOrder)
        recyclerView.setAdapter(sectionAdapter)
    }

    private fun setupEmptyViews() {
        noConnectionTextView.setText(noConnectionTextRes)
        emptyText.setText(emptyTextRes)

        // The image is only made visible when a resource id exists; otherwise it keeps the
        // visibility set in the layout.
        if (emptyImageRes() != null) {
            emptyImage.setImageResource(emptyImageRes()!!)
            ViewUtils.setVisible(emptyImage, true)
        }
    }

    /**
     * Reverses the list in place only when sorting is off, so [a, b, c] becomes [c, b, a]; with
     * sorting on, the list is left unchanged.
     */
    protected fun reverseIfNotSorted(list: MutableList<*>) {
        if (!sortOrder.isEnabled) {
            list.reverse()
        }
    }
}
