package ui

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The unread count badge on the main screen's inbox tab. MainActivity attaches its bottom
 * navigation; without one, counts are dropped.
 */
object UnreadBadge {

    private var navigation: BottomNavigationView? = null
    private var itemId = 0

    fun attach(navigation: BottomNavigationView, itemId: Int) {
        this.navigation = navigation
        this.itemId = itemId
    }

    fun detach(navigation: BottomNavigationView) {
        if (this.navigation === navigation) {
            this.navigation = null
        }
    }

    /**
     * A count of 0 hides the badge unless showWhenZero is set.
     */
    fun setCount(count: Int, showWhenZero: Boolean) {
        val badge = navigation?.getOrCreateBadge(itemId) ?: return
        badge.number = count
        badge.setVisible(count > 0 || showWhenZero)
    }
}
