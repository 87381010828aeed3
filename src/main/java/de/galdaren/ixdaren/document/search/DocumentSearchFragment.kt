/*
 * Runs a document search screen. Text from the SearchView passes through a 500 ms debounce into
 * performSearch, which clears the list and, when online, calls loadDocuments. Only the newest
 * response is sorted, saved to the view model and shown. showDocuments then asks ContactsViewModel
 * for the contacts behind the results, and when they arrive it fills the adapter and the contact
 * results. The bottom navigation is hidden while the fragment is resumed.
 */
package de.galdaren.ixdaren.document.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import app.docs.types.DocumentsFrom
import databinding.FragmentDocumentSearchBinding
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.base.IxdarenListFragment
import document.Document
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.document.list.DocumentListAdapter
import de.ixdaren.myrbox.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.util2.KeyboardUtils
import listeners.ItemClickListener
import app.contact.Contact
import app.contact.ContactDetails
import model.Profile
import results.ContactResult
import section.SectionItem
import helpers.Disposables
import navigation.Navigator
import app.docs.viewmodel.ContactsViewModel
import java.util.UUID
import java.util.concurrent.TimeUnit

class DocumentSearchFragment: IxdarenListFragment() {


    /**
     * Sends both typed and submitted text into one stream. Returning false leaves the SearchView's
     * own handling in place.
     */
    class QueryTextListener(private val emitter: ObservableEmitter<String>): SearchView.OnQueryTextListener {

        override fun onQueryTextChange(newText: String): Boolean {
            emitter.onNext(newText)
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            emitter.onNext(query)
            return false
        }
    }

    companion object Factory {
        fun create() = DocumentSearchFragment()
    }

    /**
     * Casts to Document, so it expects the adapter to hold only Document items.
     */
    private fun openDocument(contact: ContactDetails) {
        activity?.let {
            KeyboardUtils.hideKeyboard(it)
        }

        Navigator.navigateTo(DocumentPreviewFragment.Factory.newInstance(contact as Document))
    }

    private lateinit var binding: FragmentDocumentSearchBinding
    private lateinit var viewModel: ContactsViewModel
    private var profile: Profile? = null
    private var currentRequestId: UUID? = null

    @BindView(R.id.searchView) internal lateinit var searchView: SearchView

    override var adapter: RecyclerView.Adapter<*>? = null
    override val items: List<SectionItem> get() = contactResults()
    private var query = ""

    /**
     * The debounce keeps only the last value after 500 ms of quiet, so typing "abc" quickly leads
     * to one search for "abc".
     */
    private fun observeQueryText(searchView: SearchView): Observable<String> {
        return Observable.create { emitter: ObservableEmitter<String> ->
            bindQueryEmitter(searchView, emitter)
        }.debounce(500, TimeUnit.MILLISECONDS)
    }

    private fun bindQueryEmitter(searchView: SearchView, emitter: ObservableEmitter<String>) {
        searchView.setOnQueryTextListener(QueryTextListener(emitter))
        // Disposing the subscription removes the listener, so the SearchView stops emitting into a
        // finished stream.
        emitter.setCancellable { unsetQueryListener(searchView) }
    }

    private fun unsetQueryListener(searchView: SearchView) {
        searchView.setOnQueryTextListener(null)
    }

    override val emptyTextRes: Int
        @StringRes
        get() = R.string.NoEntries

    override val noConnectionTextRes: Int
        @StringRes
        get() = R.string.NoConnectionSearch

    override fun listLayoutRes(): Int = R.layout.fragment_document_search

    /**
     * Swipe-to-refresh reruns the search for the current text. With an empty query nothing is
     * reloaded and only the loading state is cleared.
     */
    private fun refreshSearch() {
        if (searchView.query.isNotEmpty()) {
            performSearch(searchView.query.toString())
        } else {
            hideLoading()
        }
    }

    private fun focusSearch() {
        searchView.requestFocus()
        activity?.let { KeyboardUtils.showKeyboard(it) }
    }

    /**
     * The query is stored even when offline. In that case no request is sent, and only the loading
     * view, the empty view and the refresh spinner are cleared.
     */
    private fun performSearch(query: String) {
        this.query = query
        if (ixdarenClient.isNetworkAvailable(activity)) {
            loadingView.visibility = View.VISIBLE
            (createAdapter() as DocumentListAdapter<*>).setItems(emptyList())
            listView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            loadDocuments()
        } else {
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Copies the current results, appends one and writes the list back, so results build up until
     * showDocuments resets them.
     */
    private fun addContactResult(contact: Contact, documentIndex: Int) {
        val result: MutableList<ContactResult> = contactResults().toMutableList()
        result.add(ContactResult(documentIndex, DocumentsFrom.DOCUMENTS_FROM_CONTACT, contact.name))
        setContactResults(result)
    }

    /**
     * Documents whose thumbnailUrl equals the profile alias come first, and each group is ordered
     * by rating, highest first. With alias "me", (a,5), (me,1), (b,3), (me,4) sort to (me,4),
     * (me,1), (a,5), (b,3).
     */
    private fun sortDocuments(documents: List<Document>) =  documents.sortedWith(Comparator { a, b ->
        if (a.thumbnailUrl == profile?.alias && b.thumbnailUrl != profile?.alias) {
            -1
        } else if (a.thumbnailUrl != profile?.alias && b.thumbnailUrl == profile?.alias) {
            1
        } else b.rating.compareTo(a.rating)
    })

    private fun showDocuments(documents: List<Document>) {
        setContactResults(listOf())
        // Maps each thumbnailUrl other than the profile alias to the index of its first document.
        // For thumbnailUrls [me, a, b, a] with alias "me" the map is {a: 1, b: 2}. With no profile
        // the map stays empty.
        val addedContactsMap = HashMap<String, Int>()
        if (profile != null) {
            for (document in documents) {
                if (document.thumbnailUrl != profile!!.alias) {
                    if (!addedContactsMap.containsKey(document.thumbnailUrl)) {
                        addedContactsMap[document.thumbnailUrl] = documents.indexOf(document)
                    }
                }
            }
        }
        // Observed with this fragment as the lifecycle owner. Each emission resets the adapter
        // items and adds one contact result per returned contact. Each contact is looked up by its
        // identifier, which must be a key of addedContactsMap.
        viewModel.observeContacts(addedContactsMap).observe(this) { contacts ->
            (createAdapter() as DocumentListAdapter<Document>).setItems(documents)
            contacts?.let {
                it.forEach {contact ->
                    addContactResult(contact, addedContactsMap[contact.identifier]!!)
                }
            }

            contactsAdapter().submit(contactResults())
            hideLoading()
            // With an empty query the empty view stays hidden, even when no documents came back.
            if (searchView.query.isEmpty()) {
                emptyView.visibility = View.GONE
            }
        }
    }

    override fun loadDocuments() {
        // Each call makes a new UUID and stores it in currentRequestId. A slower, earlier response
        // then fails the identity check and is ignored.
        val requestId = UUID.randomUUID()
        currentRequestId = requestId
        val search = ixdarenClient.searchDocuments(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        Disposables.add(search.subscribe({
            // Results of an outdated request are ignored
            if (currentRequestId === requestId) {
                val documents = sortDocuments(it)
                viewModel.saveDocuments(documents)
                showDocuments(documents)
            }
        }, {
            hideLoading()
        }))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentDocumentSearchBinding.bind(view!!)
        profile = preferences.get("Profile", Profile::class.java)
        swipeRefresh.setOnRefreshListener { refreshSearch() }
        // The focus and keyboard requests run on the UI thread 100 ms later, after this method has
        // returned the view.
        searchView.postDelayed({ focusSearch() }, 100)
        return view
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            (it as MainActivity).bottomNavigation.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            (it as MainActivity).bottomNavigation.visibility = View.GONE
        }
        // A new debounced subscription is made on every resume and registered with Disposables.
        Disposables.add(observeQueryText(searchView)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { query ->
                    performSearch(query)
                })
    }

    /**
     * Creates the adapter once a context is attached and caches it. Before that it returns null.
     */
    override fun createAdapter(): RecyclerView.Adapter<*>? {
        if (adapter == null && context != null) {
            adapter = DocumentListAdapter<Document>(requireContext(), ItemClickListener { openDocument(it) })
        }
        return adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
    }

    override fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ContactsViewModel::class.java)
    }
}
