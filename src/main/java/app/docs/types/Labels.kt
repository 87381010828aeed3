/*
 * Two view-type constants, plain and encrypted, plus string ids for system-folder labels.
 */
package app.docs.types

import de.ixdaren.myrbox.R

object Labels {
  const val defaultViewType = 0
  const val encryptedViewType = 1
  val recycleBin = R.string.RecycleBin
  val offline = R.string.Offline
  val auditProof = R.string.AuditProof
}
