/*
 * Callback given the OkHttp call and told when it finishes.
 */
package listeners

import okhttp3.Call

interface UploadListener {
    fun setCall(call: Call)

    fun onFinished()
}
