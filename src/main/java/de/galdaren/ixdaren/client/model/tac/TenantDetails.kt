/*
 * Holds a tenant's business type as read by Gson. Any value other than 1 counts as a business
 * account, including the default 0 when BusinessType is absent.
 */
package de.galdaren.ixdaren.client.model.tac

import com.google.gson.annotations.SerializedName

class TenantDetails {

    @SerializedName("BusinessType")
    private var businessType: Int = 0

    fun isBusinessAccount(): Boolean {
        return businessType != BUSINESS_TYPE_PRIVATE
    }

    companion object {
        private const val BUSINESS_TYPE_PRIVATE = 1
    }
}
