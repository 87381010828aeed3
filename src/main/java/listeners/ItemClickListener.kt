/*
 * Single-method callback reporting which item of type T was clicked.
 */
package listeners

fun interface ItemClickListener<T> {
    fun onItemClick(item: T)
}
