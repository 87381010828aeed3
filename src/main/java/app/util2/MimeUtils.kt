/*
 * Converts HTML text into a Spanned, and maps a MIME type string to a FileTypeIcons value. An icon
 * is picked in three steps: first an exact lookup in mimeTypeIcons, then a check of the top-level
 * type prefix, then the generic icon.
 */
package app.util2

import android.text.Spanned
import androidx.core.text.HtmlCompat
import app.docs.types.FileTypeIcons

fun String.fromHtml(): Spanned {
    // Compact mode separates block-level elements with a single line break instead of blank lines.
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

/**
 * The exact entry wins over the prefix checks. For example, "image/png" is not in the map and gets
 * IMAGE, "application/pdf" gets PDF, and "application/octet-stream" falls through to GENERIC. Both
 * the lookup and startsWith are case-sensitive, so "Image/PNG" gets GENERIC.
 */
fun String.getMimeTypeIcon() = mimeTypeIcons[this] ?: when {
    this.startsWith("image/") -> FileTypeIcons.IMAGE
    this.startsWith("video/") -> FileTypeIcons.VIDEO
    this.startsWith("text/") -> FileTypeIcons.TEXT
    this.startsWith("audio/") -> FileTypeIcons.AUDIO
    else -> FileTypeIcons.GENERIC
}

/**
 * Keys must match a MIME type exactly. The OpenDocument text, spreadsheet and presentation types
 * share the Word, Excel and PowerPoint icons, and any type not listed here uses only the prefix
 * rules.
 */
private val mimeTypeIcons = hashMapOf(
    "application/pdf" to FileTypeIcons.PDF,

    // Outlook
    "application/vnd.ms-outlook" to FileTypeIcons.OUTLOOK,

    // Zip
    "application/zip" to FileTypeIcons.ZIP,
    "message/rfc822" to FileTypeIcons.EMAIL,

    // Excel
    "application/vnd.ms-excel" to FileTypeIcons.EXCEL,
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to FileTypeIcons.EXCEL,
    "application/vnd.openxmlformats-officedocument.spreadsheetml.template" to FileTypeIcons.EXCEL,
    "application/vnd.ms-excel.sheet.macroEnabled.12" to FileTypeIcons.EXCEL,
    "application/vnd.ms-excel.sheet.binary.macroEnabled.12" to FileTypeIcons.EXCEL,
    "application/vnd.oasis.opendocument.spreadsheet" to FileTypeIcons.EXCEL,
    "application/vnd.oasis.opendocument.spreadsheet-template" to FileTypeIcons.EXCEL,

    // Word
    "application/msword" to FileTypeIcons.WORD,
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to FileTypeIcons.WORD,
    "application/vnd.openxmlformats-officedocument.wordprocessingml.template" to FileTypeIcons.WORD,
    "application/vnd.ms-word.document.macroEnabled.12" to FileTypeIcons.WORD,
    "application/vnd.ms-word.template.macroEnabled.12" to FileTypeIcons.WORD,
    "application/vnd.oasis.opendocument.text" to FileTypeIcons.WORD,
    "application/vnd.oasis.opendocument.text-template" to FileTypeIcons.WORD,

    // PowerPoint
    "application/vnd.ms-powerpoint" to FileTypeIcons.POWERPOINT,
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to FileTypeIcons.POWERPOINT,
    "application/vnd.openxmlformats-officedocument.presentationml.template" to FileTypeIcons.POWERPOINT,
    "application/vnd.openxmlformats-officedocument.presentationml.slideshow" to FileTypeIcons.POWERPOINT,
    "application/vnd.ms-powerpoint.addin.macroEnabled.12" to FileTypeIcons.POWERPOINT,
    "application/vnd.ms-powerpoint.presentation.macroEnabled.12" to FileTypeIcons.POWERPOINT,
    "application/vnd.ms-powerpoint.template.macroEnabled.12" to FileTypeIcons.POWERPOINT,
    "application/vnd.ms-powerpoint.slideshow.macroEnabled.12" to FileTypeIcons.POWERPOINT,
    "application/vnd.oasis.opendocument.presentation" to FileTypeIcons.POWERPOINT,
    "application/vnd.oasis.opendocument.presentation-template" to FileTypeIcons.POWERPOINT,
)

/**
 * Call forms MimeUtils.fromHtml(text) / getMimeTypeIcon(mimeType), for callers that use them.
 */
object MimeUtils {
    fun fromHtml(text: String): Spanned = text.fromHtml()

    fun getMimeTypeIcon(mimeType: String): Int = mimeType.getMimeTypeIcon()
}
