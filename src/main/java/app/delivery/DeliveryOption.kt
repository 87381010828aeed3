/*
 * Delivery choices, each with a key, title resource, placement and a URL parameter that defaults
 * to empty; only DELIVERY_TO_PROVIDER uses the bottom bar and has no parameter.
 */
package app.delivery

import app.ui.Placement
import de.ixdaren.myrbox.R

enum class DeliveryOption(val key: String, val titleRes: Int, val placement: Placement, val urlParam: String = "") {
	AUDIT_PROOF_DOCS("auditProofDocs", R.string.AuditProof, Placement.NONE, "&a=mobile"),
	AUDIT_PROOF_FOLDERS("auditProofFolders", R.string.AuditProof, Placement.NONE, "&a=mobile"),
	PUBLISH("publish", R.string.Publish, Placement.NONE, "&a=mobile"),
	DELIVERY_TO_PROVIDER("deliveryToProvider", R.string.SendToProvider, Placement.BOTTOM_BAR),
}
