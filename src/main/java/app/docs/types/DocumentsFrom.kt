/*
 * Tags a listed item with the source of its documents; folders start as DOCUMENTS_FROM.
 */
package app.docs.types

enum class DocumentsFrom {
  DOCUMENTS_FROM,
  FAVORITES,
  DOCUMENTS_FROM_CONTACT
}
