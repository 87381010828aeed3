/*
 * copyOf returns a new ArrayList, so later changes to the source list do not show in the copy.
 */
package app.util

object ListUtils {
  fun <T> copyOf(list: List<T>): List<T> {
    return ArrayList(list)
  }
}
