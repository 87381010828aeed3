package json

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Reads fields of a JsonObject; a missing or JSON null field gives the default.
 */
class JsonFields(private val obj: JsonObject) {

  private fun field(key: String): JsonElement? {
    val value = obj.get(key)
    return if (value == null || value.isJsonNull) null else value
  }

  fun optString(key: String): String {
    return getString(key, "")
  }

  fun getString(key: String, default: String): String {
    return field(key)?.asString ?: default
  }

  fun optBoolean(key: String): Boolean {
    return field(key)?.asBoolean ?: false
  }

  fun optObject(key: String): JsonObject? {
    val value = field(key)
    return if (value != null && value.isJsonObject) value.asJsonObject else null
  }

  /**
   * Parses each entry of an array field; primitives are passed as their string, anything else as
   * its JSON text. Null when the field is not an array.
   */
  fun <T> getList(key: String, parser: Parser<out T>): MutableList<T>? {
    val value = field(key)
    if (value == null || !value.isJsonArray) {
      return null
    }
    val result = ArrayList<T>()
    for (item in value.asJsonArray) {
      result.add(parser.parse(if (item.isJsonPrimitive) item.asString else item.toString()))
    }
    return result
  }
}
