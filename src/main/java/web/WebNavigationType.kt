package web

/**
 * How a web view page offers its forward action. Stored in fragment arguments by ordinal, so NONE
 * must stay first (a missing argument reads as 0).
 */
enum class WebNavigationType {
    NONE,
    BOTTOM_BAR,
    NAVIGATION_BAR
}
