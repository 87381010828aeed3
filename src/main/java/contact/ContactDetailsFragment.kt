/*
 * Fragment that shows a contact's thumbnail and name centred in a vertical layout built in code,
 * and sets the navigation title. newInstance stores the contact and the title as arguments, and
 * onCreateView reads them back through requireArguments. For that reason the fragment has to be
 * created through newInstance.
 */
package contact

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseFragment
import app.contact.Contact
import de.galdaren.ixdaren.ui.IxdarenImageView
import navigation.Navigator

/**
 * A contact's avatar and name.
 */
class ContactDetailsFragment : BaseFragment() {

    companion object {
        /**
         * The title defaults to the contact's name.
         */
        fun newInstance(contact: Contact, title: String?): ContactDetailsFragment {
            val fragment = ContactDetailsFragment()
            val arguments = Bundle()
            // putSerializable needs Contact to be Serializable; onCreateView reads it back under
            // the same key and casts it.
            arguments.putSerializable("Contact", contact)
            // A null title is stored as null and replaced by the contact's name when the view is
            // created.
            arguments.putString("Title", title)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contact = requireArguments().getSerializable("Contact") as Contact
        Navigator.setTitle(requireArguments().getString("Title") ?: contact.name)

        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        // This is 96 dp in pixels. At density 2.0 size is 192, so the avatar is 192 px square and
        // the top padding 96 px.
        val size = (96 * resources.displayMetrics.density).toInt()
        layout.setPadding(0, size / 2, 0, 0)

        val avatar = IxdarenImageView(requireContext())
        avatar.loadThumbnail(contact)
        layout.addView(avatar, LinearLayout.LayoutParams(size, size))

        val name = TextView(requireContext())
        name.text = contact.name
        name.gravity = Gravity.CENTER
        layout.addView(name)
        return layout
    }
}
