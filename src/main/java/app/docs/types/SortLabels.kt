/*
 * String ids labelling the sort choices: name, creation date and modification date.
 */
package app.docs.types

import de.ixdaren.myrbox.R

object SortLabels {
  val NAME = R.string.SortByName
  val CREATED = R.string.SortByCreated
  val MODIFIED = R.string.SortByModified
}
