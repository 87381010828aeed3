/*
 * Names three kinds of root view: system, contact and folder.
 */
package app.docs.types

enum class RootViewType {
  ROOT_VIEW_SYSTEM,
  ROOT_VIEW_CONTACT,
  ROOT_VIEW_FOLDER
}
