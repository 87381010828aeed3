/*
 * Robolectric tests of the app database's document type DAO. Insert keeps the existing row for a
 * repeated id while update overwrites it, observeFirst prefers system types and then orders by
 * name, and observeWithAttributes joins only the requested type's attributes. The await helper
 * observes a LiveData and waits until an emitted value passes a condition.
 */
package app.document

import androidx.lifecycle.LiveData
import de.galdaren.ixdaren.room.AppDatabase
import document.DocumentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppTest

/** The document type DAO as the app gets it: AppDatabase.getDocumentTypeDao(), a DocumentTypeDaoImpl. */
@RunWith(RobolectricTestRunner::class)
class DocumentTypeDaoTest : AppTest() {

    private val database get() = AppDatabase.getInstance(app)
    private val dao get() = database.documentTypeDao

    /**
     * Builds a non-system type unless system is given, so each test states only what differs.
     */
    private fun type(id: String, name: String?, system: Boolean = false) =
            DocumentType(id).apply { typeName = name; isSystem = system }

    /**
     * seen tells a delivered null apart from no emission yet, so the condition judges only
     * delivered values.
     */
    private fun <T> LiveData<T>.await(what: String, condition: (T?) -> Boolean): T? {
        var value: T? = null
        var seen = false
        observeForever { value = it; seen = true }
        waitUntil(what) { seen && condition(value) }
        return value
    }

    @Test
    fun insertIgnoresAStoredIdAndUpdateChangesTheRow() {
        dao.insert(type("dt-1", "Rechnung"))
        // A second insert under the same id; the asserts below show that the first row stays.
        dao.insert(type("dt-1", "Anders", system = true))
        assertEquals("Rechnung", dao.findById("dt-1").typeName)
        assertEquals(false, dao.findById("dt-1").isSystem)

        dao.update(type("dt-1", "Beleg", system = true))
        val stored = dao.findById("dt-1")
        assertEquals("Beleg", stored.typeName)
        assertEquals(true, stored.isSystem)
        assertEquals("Beleg", dao.findByAlias("dt-1").typeName)
        assertNull(dao.findById("dt-unknown"))
    }

    @Test
    fun observeFirstGivesSystemTypesFirstThenByName() {
        dao.insert(type("a", "Akte"))
        dao.insert(type("z", "Zeugnis", system = true))
        dao.insert(type("r", "Rechnung", system = true))
        // Rechnung wins because it is a system type sorting before Zeugnis, while non-system Akte
        // loses despite sorting first by name.
        assertEquals("r", dao.observeFirst().await("first type") { it != null }!!.id)
        assertEquals("z", dao.observeById("z").await("type z") { it != null }!!.id)
    }

    @Test
    fun observeWithAttributesFillsTheAttributesOfThatTypeOnly() {
        dao.insert(type("dt-1", "Rechnung"))
        dao.insert(type("dt-2", "Vertrag"))
        // Raw SQL writes attribute rows directly; the placeholders are the id, type id, name,
        // dataType, length and rows.
        val sql = "INSERT INTO DocumentAttribute (id, documentTypeId, sortOrder, name, valueCount, maxValues, dataType, length, rows) " +
                "VALUES (?, ?, 0, ?, 1, 1, ?, ?, ?)"
        database.openHelper.writableDatabase.run {
            execSQL(sql, arrayOf("a-1", "dt-1", "Betrag", 2, 10, 1))
            execSQL(sql, arrayOf("a-2", "dt-1", "Datum", 3, 8, 1))
            execSQL(sql, arrayOf("a-3", "dt-2", "Laufzeit", 1, 4, 1))
        }
        val result = dao.observeWithAttributes("dt-1").await("type with attributes") { it != null }!!
        assertEquals("Rechnung", result.documentType.typeName)
        // Sorted by id before comparing; a-3 belongs to dt-2 and must be absent.
        assertEquals(listOf("a-1" to "Betrag", "a-2" to "Datum"), result.attributes.map { it.id to it.name }.sortedBy { it.first })
        assertEquals(listOf(2, 10), result.attributes.first { it.id == "a-1" }.let { listOf(it.dataType, it.length) })
    }
}
