/*
 * Shows the document types fetched from ixdarenClient as a chooser and hands the picked one back
 * to a callback. refreshData pushes the fetched list into the view model. initViewModel observes
 * that list, so each emission reaches updateAdapter, which drops entries without a name before
 * filling the adapter. A row click enters onDocumentTypeChosen; when confirmChange is set, a
 * dialog comes first, and then selectDocumentType reports the type and goes back one screen.
 * initViewModel must have run before refreshData's success handler fires, since that handler
 * dereferences viewModel with !!.
 */
package app.documenttype

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.documents.DocumentTypeChosenCallback
import helpers.Disposables
import navigation.Navigator
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.base.IxdarenListFragment
import de.ixdaren.myrbox.R
import document.DocumentType
import io.reactivex.android.schedulers.AndroidSchedulers
import section.SectionItem
import com.ncapdevi.fragnav.FragNavTransactionOptions

/**
 * All settings arrive through newInstance and are kept in the arguments bundle, so a recreated
 * chooser has them again; a callback that is a fragment is reached as the target fragment then.
 */
class DocumentTypeFragment : IxdarenListFragment() {
    private var viewModel: DocumentTypeViewModel? = null
    /**
     * Set only by newInstance on the new instance; after recreation it is null, and
     * selectDocumentType falls back to targetFragment.
     */
    private var documentTypeChosen: DocumentTypeChosenCallback<DocumentType>? = null
    /**
     * The type that was current when the chooser opened; it is compared with the picked one and
     * handed to the adapter.
     */
    private var documentType: DocumentType? = null
    private var confirmChange = false
    /**
     * Read only by usesToolbarTheming.
     */
    private var singleChoice = false

    companion object Factory {
        /**
         * Lets Java callers leave out singleChoice, which then is false.
         */
        @JvmOverloads
        fun newInstance(
            documentType: DocumentType?,
            confirmChange: Boolean,
            documentTypeChosen: DocumentTypeChosenCallback<DocumentType>,
            singleChoice: Boolean = false
        ): DocumentTypeFragment {
            val fragment = DocumentTypeFragment()
            fragment.arguments = Bundle().apply {
                // Stored as Serializable so it survives in the bundle; null is stored when no type
                // is current.
                putSerializable("documentType", documentType)
                putBoolean("confirmChange", confirmChange)
                putBoolean("singleChoice", singleChoice)
            }
            fragment.documentTypeChosen = documentTypeChosen
            (documentTypeChosen as? Fragment)?.let { fragment.setTargetFragment(it, 0) }
            return fragment
        }
    }

    override fun refreshData() {
        // On failure only the empty view is refreshed, and the adapter keeps the rows it had.
        Disposables.add(
            ixdarenClient.getDocumentTypes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viewModel!!.setDocumentTypes(it) },
                    { refreshEmptyView() }
                )
        )
    }


    private fun selectDocumentType(documentType: DocumentType) {
        // When documentTypeChosen is null, targetFragment must implement the callback, or the cast
        // throws.
        @Suppress("UNCHECKED_CAST")
        (documentTypeChosen ?: targetFragment as DocumentTypeChosenCallback<DocumentType>).onChosen(documentType)
        // Goes back one screen only after the callback has been told, using this fragment's
        // transaction options.
        Navigator.navigateBack(1, transactionOptions)

    }

    private fun updateAdapter(items: List<DocumentType>) {
        (adapter as? ChooseDocumentTypeAdapter)?.apply {
            // Nameless entries are dropped; for example, types named "Invoice" and "" leave only
            // "Invoice".
            setItems(items.filter { item -> item.name.isNotEmpty() }.toList())
        }

        // Runs after setItems so the empty view reflects the filtered list.
        refreshEmptyView()
    }

    fun onDocumentTypeChosen(documentType: DocumentType) {

        if (confirmChange) {
            // Picking the current type again closes the chooser without calling the callback or
            // showing a dialog.
            if (documentType != this.documentType) {
                // Only the positive button reports the choice; Cancel just closes the dialog and
                // leaves the chooser open.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.ChangeDocumentType)
                    .setMessage(R.string.ChangeDocumentTypeDialogMessage)
                    .setPositiveButton(R.string.Next) { _, _ -> selectDocumentType(documentType) }
                    .setNegativeButton(R.string.Cancel, null)
                    .show()
            } else {
                Navigator.navigateBack(1, transactionOptions)
            }

        } else {
            selectDocumentType(documentType)
        }

    }

    /**
     * The getter builds new options on each access: only enter and pop-exit get animations, and 0
     * leaves the other two without one.
     */
    override val transactionOptions: FragNavTransactionOptions get() {
        return FragNavTransactionOptions.newBuilder()
            .customAnimations(R.anim.enter_start, 0, 0, R.anim.pop_exit_start)
            .build()
    }

    override fun usesToolbarTheming(): Boolean {
        return singleChoice
    }

    override fun hidesActionBar(): Boolean {
        return true
    }

    override fun getEmptyMessageResId(): Int {
        return R.string.EmptyDocumentTypes
    }

    override val adapter by lazy {

        // Created lazily with documentType as read at first access, so the adapter must first be
        // used after onCreate has restored it from the arguments.
        ChooseDocumentTypeAdapter(requireContext(), documentType) {
            onDocumentTypeChosen(it)
        }

    }

    override val items = emptyList<SectionItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainApplication.getInstance().getAppComponent().inject(this)
        // Reads back what newInstance stored; missing arguments give null and false.
        documentType = arguments?.getSerializable("documentType") as DocumentType?
        confirmChange = arguments?.getBoolean("confirmChange") ?: false
        singleChoice = arguments?.getBoolean("singleChoice") ?: false
        Navigator.setTitle(getString(R.string.ChangeDocumentType))
    }

    override fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(DocumentTypeViewModel::class.java)
        // Observes with the fragment as lifecycle owner; the !! requires that a null list is never
        // posted.
        viewModel!!.documentTypes.observe(this, { updateAdapter(it!!) })
    }

}
