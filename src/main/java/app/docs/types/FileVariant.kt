package app.docs.types

import android.content.Context
import java.io.File

/**
 * useFilesDir 1 selects filesDir and any other value selects cacheDir. DEFAULT and CACHE share an
 * empty suffix and differ only by directory.
 */
enum class FileVariant(private val suffix: String, private val useFilesDir: Int) {
  THUMB("_thumb", 1),
  PREVIEW("_preview", 1),
  DEFAULT("", 1),
  CACHE("", 2);

  /**
   * Builds the full file path by combining the file name with the suffix
   * specific to the enum constant.
   *
   * @param context The context used to get internal storage paths.
   * @param fileName The common part of the file path.
   * @return The resolved File object.
   */
  fun resolveFile(context: Context, fileName: String): File {
    // For example, "report" with THUMB resolves to "report_thumb".
    val filePath = String.format("%s%s", fileName, suffix)
    return if (useFilesDir == 1) File(context.filesDir, filePath) else File(context.cacheDir, filePath)
  }
}
