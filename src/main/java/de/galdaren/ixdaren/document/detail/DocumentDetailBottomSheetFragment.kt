package de.galdaren.ixdaren.document.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.contact.ContactDetails
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import document.Document

/**
 * The facts of a document in a bottom sheet.
 */
class DocumentDetailBottomSheetFragment : BottomSheetDialogFragment() {

    companion object Factory {
        fun newInstance(document: Document): DocumentDetailBottomSheetFragment {
            val fragment = DocumentDetailBottomSheetFragment()
            val arguments = Bundle()
            arguments.putSerializable("Document", document)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * For a list row; the rows that have a bottom sheet show documents.
         */
        fun create(item: ContactDetails) = newInstance(item as Document)
    }

    /**
     * The sheet is one page, so the tab index is not used.
     */
    fun setTabIndex(index: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        val document = arguments?.getSerializable("Document") as Document?
        if (document != null) {
            DocumentDetailFragment.observeFacts(this, layout, document)
        }
        return layout
    }
}
