/*
 * Holds a list of folder Document entries, empty by default.
 */
package model

import app.folder.Document

class FolderList {
    var folders: List<Document> = emptyList()
}
