/*
 * Serializable sort setting whose integer type selects name, created or modified ordering.
 */
package app.contact

import android.content.Context
import app.docs.types.SortLabels
import java.io.Serializable

class SortOrder : Serializable {
        var isEnabled = true
        var type = 0
    /**
     * Maps type 0, 1 and 2 to a localized label; any other value yields null.
     */
    fun describe(context: Context): String? {
            if (type == 0) {
                return context.getString(SortLabels.NAME)
            } else if (type == 1) {
                return context.getString(SortLabels.CREATED)
            } else if (type == 2) {
                return context.getString(SortLabels.MODIFIED)
            }
            return null
        }

        /**
         * Same mapping as describe, but as fixed lowercase keys, with an empty string for unknown
         * types.
         */
        override fun toString(): String {
            if (type == 0) {
                return "name"
            } else if (type == 1) {
                return "created"
            } else if (type == 2) {
                return "modified"
            }
            return ""
        }

    companion object
}
