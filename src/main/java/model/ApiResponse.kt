package model

/**
 * The envelope of every backend answer: code 0 means success, and data holds the payload.
 */
class ApiResponse<T> {
    var statusCode: Int = 0
    var code: Int = 0
    var message: String? = null
    var data: T? = null
}
