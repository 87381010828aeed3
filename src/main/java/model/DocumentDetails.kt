/*
 * Mutable holder for a single Document from the document package.
 */
package model

import document.Document

class DocumentDetails {
    var document: Document = Document("")
}
