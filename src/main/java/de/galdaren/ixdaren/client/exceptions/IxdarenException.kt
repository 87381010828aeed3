/*
 * Turns an API failure into an unchecked exception. The response constructor copies the HTTP
 * status and maps the response code to an ApiError. The code constructor keeps the status at 200
 * and uses ApiError.NONE for code 0.
 */
package de.galdaren.ixdaren.client.exceptions

import android.content.Context
import model.ApiResponse
import app.docs.types.ApiError
import de.ixdaren.myrbox.R

class IxdarenException: RuntimeException {
    var statusCode = 200
        private set

    var error: ApiError? = null
        private set

    constructor(response: ApiResponse<*>) {
        statusCode = response.statusCode
        error = ApiError.fromCode(response.code)
    }

    @JvmOverloads constructor(code: Int = 0) {
        error = if (code != 0) ApiError.fromCode(code) else ApiError.NONE
    }

    fun getErrorMessage(context: Context) =
            if (error != null) context.getString(error!!.message) else context.getString(R.string.ErrorOccurred)

    override fun getLocalizedMessage(): String {
            var text = ""
            if (error != null) {
                text = error.toString()
            }
            // The status is always appended in brackets, so the text ends in " [200]" when the
            // exception was built from a code alone.
            text += " [$statusCode]"
            return text
        }
}
