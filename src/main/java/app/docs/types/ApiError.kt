package app.docs.types

import androidx.annotation.StringRes
import de.ixdaren.myrbox.R

/**
 * Error codes of the backend. httpStatus is the HTTP status that means the same error on plain
 * requests (key check, downloads).
 */
enum class ApiError(val code: Int, @StringRes val message: Int, val httpStatus: Int = -1) {
    NONE(0, R.string.ErrorOccurred),
    FORBIDDEN(1001, R.string.ErrorForbidden, 403),
    TEMPORARILY_LOCKED(1002, R.string.ErrorTemporarilyLocked, 423),
    DOCUMENT_NOT_FOUND(1003, R.string.ErrorDocumentNotFound, 404),
    ACCOUNT_IS_INITIAL_ACCOUNT(1004, R.string.ErrorInitialAccount),
    TERMS_NOT_ACCEPTED(1005, R.string.ErrorTermsNotAccepted);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): ApiError? = values().firstOrNull { it.code == code || it.httpStatus == code }
    }
}
