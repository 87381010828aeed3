package actionmode

/**
 * A screen that runs a selection action mode through [ActionModeHelper].
 */
interface ActionModeHost {
    /**
     * The number of selected items.
     */
    val selectedItemCount: Int

    /**
     * The menu resource shown in the action mode.
     */
    val menuResId: Int

    fun onLifecycleStateChanged(state: ActionModeHelper.State)
}
