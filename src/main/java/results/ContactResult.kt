package results

import app.docs.types.DocumentsFrom
import section.SectionItem

/**
 * A search result section: the contact's name shown before the first of its documents, at
 * documentIndex in the result list.
 */
class ContactResult(documentIndex: Int, val from: DocumentsFrom, name: String) : SectionItem(documentIndex, name)
