package actionmode

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * Starts the appcompat action mode for a host fragment. The host's menu is shown, its
 * onOptionsItemSelected handles the item clicks, and it is told when the mode starts and finishes.
 */
object ActionModeHelper {

    enum class State {
        STARTED,
        FINISHED
    }

    /**
     * Returns null when the host is not a fragment in an AppCompatActivity.
     */
    fun start(host: ActionModeHost): ActionMode? {
        val fragment = host as? Fragment ?: return null
        val activity = fragment.activity as? AppCompatActivity ?: return null
        return activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(host.menuResId, menu)
                host.onLifecycleStateChanged(State.STARTED)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean =
                    fragment.onOptionsItemSelected(item)

            override fun onDestroyActionMode(mode: ActionMode) {
                host.onLifecycleStateChanged(State.FINISHED)
            }
        })
    }
}
