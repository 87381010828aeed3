/*
 * Callback given the OkHttp call plus percent and megabyte progress.
 */
package listeners

import okhttp3.Call

interface ProgressListener {
    fun setCall(call: Call)

    fun onProgress(percent: Int, currentMb: Double, totalMb: Double)
}
