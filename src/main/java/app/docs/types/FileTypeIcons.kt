/*
 * Drawable resource ids for file-type icons, one per kind of file. Each is read as a plain
 * property of this singleton.
 */
package app.docs.types

import de.ixdaren.myrbox.R

object FileTypeIcons {
  val IMAGE = R.drawable.ic_vector_file_image
  val VIDEO = R.drawable.ic_vector_file_video
  val TEXT = R.drawable.ic_vector_file_text
  val AUDIO = R.drawable.ic_vector_file_audio
  /**
   * GENERIC names the same drawable as DocumentIcons.DEFAULT.
   */
  val GENERIC = R.drawable.ic_vector_file_generic
  val PDF = R.drawable.ic_vector_file_pdf
  val OUTLOOK = R.drawable.ic_vector_file_outlook
  val ZIP = R.drawable.ic_vector_file_zip
  val EMAIL = R.drawable.ic_vector_file_email
  val EXCEL = R.drawable.ic_vector_file_excel
  val WORD = R.drawable.ic_vector_file_word
  val POWERPOINT = R.drawable.ic_vector_file_powerpoint
}
