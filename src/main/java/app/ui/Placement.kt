/*
 * Two placements: none, or the bottom bar.
 */
package app.ui

enum class Placement {
  NONE,
  BOTTOM_BAR
}
