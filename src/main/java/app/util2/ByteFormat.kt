/*
 * Turns a number into a size string in B, KB, MB or GB, dividing by 1024 per step and printing
 * `fractions` decimals in the default locale.
 */
package app.util2

import java.util.Locale

fun Number.formatSize(fractions: Int = 1): String {
    val size: Float = this.toFloat()
    // For example, 1536 gives 1.5 KB; 1023 already moves to KB and gives 1.0 KB, since the test is
    // below 1023.
    if (size < 1023) return String.format(Locale.getDefault(), "%1.${fractions}f B", size)
    val sizeKb: Float = size / 1024
    if (sizeKb < 1023) return String.format(Locale.getDefault(), "%1.${fractions}f KB", sizeKb)
    val sizeMb: Float = sizeKb / 1024
    if (sizeMb < 1023) return String.format(Locale.getDefault(), "%1.${fractions}f MB", sizeMb)
    val sizeGb: Float = sizeMb / 1024
    // GB is the last unit, so larger values stay in GB, for example 2048.0 GB.
    return String.format(Locale.getDefault(), "%1.${fractions}f GB", sizeGb)
}

/**
 * Call form ByteFormat.formatSize(size, fractions), for callers that use it.
 */
object ByteFormat {
    fun formatSize(size: Number, fractions: Int): String = size.formatSize(fractions)
}
