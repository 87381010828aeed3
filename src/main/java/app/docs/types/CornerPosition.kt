/*
 * Tells where a row sits among the list's rounded edges: top, bottom or neither.
 */
package app.docs.types

enum class CornerPosition {
  NONE,
  TOP,
  BOTTOM
}
