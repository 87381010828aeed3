package document

import java.util.ArrayList
import java.util.HashMap

/**
 * Вспомогательный класс, используемый для карты сопоставления справочного значения атрибута.
 */
class DocumentAttributeLookup(id: String) {
    /**
     * Идентификатор атрибута.
     */
    private val key: String

    /**
     * Список возможных значений.
     */
    var values: MutableList<String?> = ArrayList()

    /**
     * Таблица отображения справочного значения атрибута.
     */
    var labels: HashMap<String, String?> = HashMap()

    /**
     * The key is fixed at construction; values and labels can be replaced as whole collections,
     * and a label may be null.
     */
    init {
        key = id
    }
}
