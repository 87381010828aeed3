package testutil

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.galdaren.ixdaren.MainActivity
import de.ixdaren.myrbox.R
import org.robolectric.Shadows.shadowOf

/** The list of the screen on top (IxdarenListFragment's), and the empty hint it shows, if any. */
fun MainActivity.list(): RecyclerView = view(R.id.document_list_layout_recycler_view)

fun MainActivity.emptyText(): String? = view<View>(R.id.document_list_layout_empty_list_layout).takeIf { it.visibility == View.VISIBLE }
        ?.let { view<TextView>(R.id.document_list_layout_empty_text_view).text.toString() }

/** Takes the device off the network, as LogoutHelper.isOnline sees it. */
fun AppTest.goOffline() {
    @Suppress("DEPRECATION")
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
}

/** Lays the list out in full and gives its rows; a row's label is its first non-empty text. */
fun RecyclerView.rows(): List<Pair<String, View>> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { getChildAt(it) }
            .map { row -> views(row).filterIsInstance<TextView>().firstOrNull { it.text.isNotEmpty() }?.text.toString() to row }
}

fun RecyclerView.labels() = rows().map { it.first }

/** Taps the row: its first view (itself or within) that handles taps. */
fun RecyclerView.click(label: String) = views(rows().first { it.first == label }.second).first { it.hasOnClickListeners() }.performClick()

/** Records the texts asked of SnackbarHelper; the activity still shows them. */
fun recordSnackbars(): List<String> {
    val field = helpers.SnackbarHelper::class.java.getDeclaredField("listener").apply { isAccessible = true }
    val shown = ArrayList<String>()
    @Suppress("UNCHECKED_CAST")
    val shows = field.get(null) as ((CharSequence, Int, String?, ((View) -> Unit)?) -> Unit)?
    field.set(null, { text: CharSequence, duration: Int, actionText: String?, action: ((View) -> Unit)? ->
        shown.add(text.toString())
        shows?.invoke(text, duration, actionText, action)
    })
    return shown
}

/** The view showing exactly this text in the activity's window. */
fun android.app.Activity.withText(text: String): View? = views(window.decorView).firstOrNull { it is TextView && it.text.toString() == text }

private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** A new backend stand-in with the seed state. */
fun freshBackend() {
    AppTest.backend.stop()
    AppTest.backend = backend.BackendStandIn.start()
    System.setProperty("ixdaren.server", AppTest.backend.url())
}

/** The number of rows stored in a table of the app's database. */
fun AppTest.rows(table: String): Int =
        de.galdaren.ixdaren.room.AppDatabase.getInstance(app).openHelper.readableDatabase
                .query("SELECT COUNT(*) FROM `$table`").use { it.moveToFirst(); it.getInt(0) }

/** Lets background answers and the main looper run for a while. */
fun AppTest.idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    waitUntil { System.currentTimeMillis() > end }
}
