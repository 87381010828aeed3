/*
 * Pairs each storage policy with an icon, a label, a corner position and a ProtectionMode.
 * RECYCLE_BIN maps to NONE.
 */
package app.docs.types

enum class StoragePolicy(
  val iconRes: Int, val labelRes: Int,
  val position: CornerPosition, val mode: ProtectionMode
) {
  RECYCLE_BIN(Icons.recycleBin, Labels.recycleBin, CornerPosition.TOP, ProtectionMode.NONE),
  OFFLINE(Icons.offline, Labels.offline, CornerPosition.NONE, ProtectionMode.OFFLINE),
  AUDIT_PROOF(Icons.auditProof, Labels.auditProof, CornerPosition.BOTTOM, ProtectionMode.AUDIT_PROOF)
}
