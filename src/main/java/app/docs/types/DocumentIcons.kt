/*
 * Holds the drawable id used as the default document icon, the generic file vector.
 */
package app.docs.types

import de.ixdaren.myrbox.R

object DocumentIcons {
  val DEFAULT = R.drawable.ic_vector_file_generic
}
