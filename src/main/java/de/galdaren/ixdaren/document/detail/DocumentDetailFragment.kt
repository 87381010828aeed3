/*
 * Shows a document's facts as lines of text and lets the user change its type. The companion
 * builds the fact lines from the document and the locally stored type name. observeFacts redraws
 * them when the stored types change and fetches types if the name is missing; the bottom sheet
 * fragment reuses it. The fragment reads the document from its arguments and shows the facts with
 * a change-type button. As the chooser's callback, it sends the chosen type to the backend and, on
 * success, updates the document and redraws.
 */
package de.galdaren.ixdaren.document.detail

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.base.BaseFragment
import app.documents.DocumentTypeChosenCallback
import app.documenttype.DocumentTypeFragment
import app.documenttype.DocumentTypeViewModel
import app.util2.formatSize
import de.galdaren.ixdaren.MainApplication
import de.galdaren.ixdaren.room.AppDatabase
import de.ixdaren.myrbox.R
import document.Document
import document.DocumentType
import helpers.Disposables
import helpers.SnackbarHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import navigation.Navigator
import org.json.JSONObject
import java.text.DateFormat

/**
 * The facts of a document (name, type, size, dates, mime type) and a button to change its type.
 */
class DocumentDetailFragment : BaseFragment(), DocumentTypeChosenCallback<DocumentType> {

    private var document: Document? = null
    /**
     * Set in onCreateView and cleared in onDestroyView, so a type change that completes without a
     * view skips the redraw.
     */
    private var facts: LinearLayout? = null

    companion object {
        /**
         * The details are one page, so the tab index is not used.
         */
        fun newInstance(document: Document?, tab: Int): DocumentDetailFragment {
            val fragment = DocumentDetailFragment()
            val arguments = Bundle()
            // A null document is stored as is, and onCreateView then shows an empty padded page.
            arguments.putSerializable("Document", document)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Fills the layout with one "label: value" line per fact. The type shows its stored name, or
         * its id while no name is stored.
         */
        internal fun showFacts(context: Context, layout: LinearLayout, document: Document) {
            // Clears first, so each redraw replaces the lines instead of appending to them.
            layout.removeAllViews()
            val typeName = AppDatabase.getInstance(context).documentTypeDao.findById(document.alias)?.name
            val dateFormat = DateFormat.getDateTimeInstance()
            addFact(layout, R.string.Name, document.name)
            // Example: alias "invoice" with no stored row, or with a row whose name is empty,
            // shows "invoice"; a stored name "Invoice" shows that name.
            addFact(layout, R.string.DocumentType, if (typeName.isNullOrEmpty()) document.alias else typeName)
            addFact(layout, R.string.Size, document.size.formatSize(2))
            // Null dates show as empty values; Modified is taken from lastContacted.
            addFact(layout, R.string.Created, document.created?.let { dateFormat.format(it) } ?: "")
            addFact(layout, R.string.Modified, document.lastContacted?.let { dateFormat.format(it) } ?: "")
            addFact(layout, R.string.MimeType, document.mimeType)
        }

        /**
         * Shows the facts, and again whenever the stored types change. When the stored type has no
         * name (the root list stores only ids), the types are loaded and stored as the type chooser
         * stores them.
         */
        internal fun observeFacts(fragment: Fragment, layout: LinearLayout, document: Document) {
            showFacts(layout.context, layout, document)
            val viewModel = ViewModelProviders.of(fragment).get(DocumentTypeViewModel::class.java)
            // Observed with the view's lifecycle, so redraws stop when the view is destroyed; this
            // needs the view lifecycle to exist, as it does from onCreateView.
            viewModel.documentTypes.observe(fragment.viewLifecycleOwner, Observer { showFacts(layout.context, layout, document) })
            // The fetch runs only while the name is missing; its errors are ignored, which leaves
            // the id on screen.
            if (AppDatabase.getInstance(layout.context).documentTypeDao.findById(document.alias)?.name.isNullOrEmpty()) {
                Disposables.add(MainApplication.getInstance().getAppComponent().backendClient().getDocumentTypes()
                        .subscribe({ viewModel.setDocumentTypes(it) }, { }))
            }
        }

        private fun addFact(layout: LinearLayout, label: Int, value: String) {
            val text = TextView(layout.context)
            // R.string.Fact is formatted with the label's text and the value.
            text.text = layout.context.getString(R.string.Fact, layout.context.getString(label), value)
            layout.addView(text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No inject overload takes this class, so this resolves to inject(BaseFragment) and fills
        // only the fields BaseFragment declares.
        MainApplication.getInstance().getAppComponent().inject(this)
        document = arguments?.getSerializable("Document") as Document?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        // Without a document nothing more is added: no title, no facts and no button.
        val document = this.document ?: return layout

        Navigator.setTitle(document.name)
        val facts = LinearLayout(requireContext())
        facts.orientation = LinearLayout.VERTICAL
        observeFacts(this, facts, document)
        this.facts = facts
        layout.addView(facts)

        val changeType = Button(requireContext())
        changeType.setText(R.string.ChangeDocumentType)
        changeType.setOnClickListener {
            // This fragment is the chooser's callback, so the pick arrives in onChosen. The
            // chooser opens on the current alias, which changeType updates after a success.
            Navigator.navigateTo(DocumentTypeFragment.newInstance(DocumentType(document.alias), true, this))
        }
        layout.addView(changeType)
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        facts = null
    }

    override fun onChosen(item: DocumentType) = changeType(item)

    /**
     * Sends the new type; once the backend took it, the document carries it.
     */
    private fun changeType(type: DocumentType) {
        val document = this.document ?: return
        // Sends the new type id with an empty JSON body.
        Disposables.add(ixdarenClient.getService().updateDocumentType(document.id, type.id, JSONObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.code == 0) {
                        // A response code of 0 counts as success; only then is the in-memory
                        // document changed, and nothing is written to the database here.
                        document.alias = type.id
                        // Redraws only while the view exists.
                        facts?.let { showFacts(it.context, it, document) }
                    } else {
                        // A non-zero code and a failed call show the same error.
                        SnackbarHelper.showError(R.string.ErrorOccurred)
                    }
                }, { SnackbarHelper.showError(R.string.ErrorOccurred) }))
    }
}
