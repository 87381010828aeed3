/*
 * Lists document display modes, each with an integer value from Labels.
 */
package app.docs.types

enum class DocumentViewType(val value: Int = Labels.defaultViewType) {
  PDF,
  PDF_ONLY_VIEW,
  NO_PREVIEW,
  ENCRYPTED(Labels.encryptedViewType),
  HTML
}
