package section

/**
 * A section header shown by [SectionAdapter] before the inner adapter's item at [position].
 */
open class SectionItem(val position: Int, val title: String)
