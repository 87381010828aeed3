package app.folder

/**
 * The user's root folder, as the backend sends it.
 */
class RootFolder(id: String = "") : Document(id)
