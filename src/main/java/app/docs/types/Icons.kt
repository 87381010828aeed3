/*
 * Drawable ids for the system-folder modes and the folders themselves.
 */
package app.docs.types

import de.ixdaren.myrbox.R

object Icons {
  /**
   * auditProofMode and auditProof name the same drawable, as do offlineMode and offline.
   */
  val auditProofMode = R.drawable.ic_vector_audit_proof
  val offlineMode = R.drawable.ic_vector_offline
  val enhancedEncryptionMode = R.drawable.ic_vector_enhanced_encryption
  val recycleBin = R.drawable.ic_vector_recycle_bin
  val offline = R.drawable.ic_vector_offline
  val auditProof = R.drawable.ic_vector_audit_proof
}
