/*
 * Pairs a document with one of its attribute values, keeping the stored value apart from its
 * display text.
 */
package document

/**
 * Значение атрибута документа.
 */
class DocumentAttributeValue(documentId: String, documentAttributeId: String) {
    /**
     * Идентификатор карточки документа.
     */
    val documentId: String

    /**
     * Идентификатор атрибута документа.
     */
    val documentAttributeId: String

    /**
     * Отображаемое значение.
     */
    var displayText = ""

    /**
     * Значение атрибута.
     */
    var value = ""

    override fun toString() =
        "DocumentAttributeValue(documentId=$documentId, documentAttributeId=$documentAttributeId)"

    /**
     * Only the two ids decide equality, so value and displayText are ignored and a changed value
     * still matches. Objects of other types fall back to super.equals.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is DocumentAttributeValue) {
            (documentAttributeId == other.documentAttributeId) &&
                    (documentId == other.documentId)
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        var result = documentAttributeId.hashCode()
        result = 31 * result + documentId.hashCode()
        return result
    }

    init {
        this.documentId = documentId
        this.documentAttributeId = documentAttributeId
    }
}
