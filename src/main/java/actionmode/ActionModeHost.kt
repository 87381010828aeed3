package actionmode

/**
 * A screen that runs a selection action mode through [ActionModeHelper].
 */
interface ActionModeHost {
    /**
     * The number of selected items.
     */
    val itemCount2: Int

    /**
     * The menu resource shown in the action mode.
     */
    val menu: Int

    fun onLifecycleStateChanged(state: ActionModeHelper.State)
}
