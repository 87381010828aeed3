/*
 * Checks the rows of the root folder list against the backend's seeded favourites, folders,
 * contacts and locations. The tall screen qualifier lets the list lay out every row at once, since
 * rows() reads only the list's attached children.
 */
package de.galdaren.ixdaren.main

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import contact.ContactDetailsFragment
import de.galdaren.ixdaren.MainActivity
import de.galdaren.ixdaren.folders.RootFolderFragment
import de.ixdaren.myrbox.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.MainAreaTest
import testutil.startMain
import testutil.texts
import testutil.topFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class RootListTest : MainAreaTest() {

    /**
     * Section titles and names in display order; a name may appear under two sections, so the list
     * keeps its duplicate and the comparison goes by order.
     */
    private val seeded = listOf("Favourites", "Rechnungen", "My documents", "Rechnungen", "Verträge",
            "Contacts", "Carla Meyer", "Storage", "Recycle bin", "Offline", "Audit proof")

    private fun MainActivity.rootList(): RecyclerView =
            (topFragment() as RootFolderFragment).recyclerView

    /** The shown rows' first texts (name or section title), in order. */
    private fun MainActivity.rows(): List<String> {
        val list = rootList()
        // Hidden children are dropped, and each row yields its first text only.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown }
                .map { it.texts().first() }
    }

    @Test
    fun rootListShowsSeededFavouritesFoldersContactsAndLocations() {
        val main = startMain()
        waitUntil("seeded root list") { main.topFragment() is RootFolderFragment && main.rows() == seeded }
    }

    @Test
    fun refreshShowsTheBackendsFolderChanges() {
        val main = startMain()
        waitUntil("seeded root list") { main.topFragment() is RootFolderFragment && main.rows() == seeded }
        backend.removeFolder("f-contracts")
        backend.addFolder("f-new", "Neue Akten", "f-root")
        try {
            (main.topFragment() as RootFolderFragment).refreshData()
            // The sub-folders come sorted by name.
            val changed = seeded.toMutableList().apply { removeAt(indexOf("Verträge")); add(3, "Neue Akten") }
            waitUntil("changed folders") { main.rows() == changed }
        } finally {
            backend.removeFolder("f-new")
            backend.addFolder("f-contracts", "Verträge", "f-root")
        }
    }

    @Test
    fun tappingAContactOpensItsDetails() {
        val main = startMain()
        waitUntil("contact row") { main.topFragment() is RootFolderFragment && "Carla Meyer" in main.rows() }
        val list = main.rootList()
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name)?.text == "Carla Meyer" }.performClick()
        waitUntil("contact details") { main.topFragment() is ContactDetailsFragment }
        // The details screen's only text is the contact's name.
        assertEquals(listOf("Carla Meyer"), main.topFragment()!!.requireView().texts())
    }
}
