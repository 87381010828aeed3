package preview

/**
 * A list item that may have no preview; its row is then shown dimmed.
 */
interface PreviewableItem {
    fun hasPreview(): Boolean
}
