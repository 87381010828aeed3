package app.docs.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import document.DocumentAttributeLookup
import json.JsonFields
import json.Parser
import java.lang.reflect.Type

/**
 * Custom Gson deserializer for the DocumentAttributeLookup class.
 * This is used to handle the 'ids' list and the '_links' structure.
 */
class DocumentDeserializer : JsonDeserializer<DocumentAttributeLookup> {
  @Throws(JsonParseException::class)
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext?
  ): DocumentAttributeLookup {
    if (json is JsonNull) {
      throw JsonParseException("JSON is empty")
    }

    // Create JsonFields to simplify reading primitives
    val attrs = JsonFields(json.asJsonObject)
    val result = DocumentAttributeLookup(attrs.optString("id"))

    // Deserialize 'ids' list (List<String>), ensuring a non-null list is created.
    result.values = attrs.getList("ids", StringParser) ?: ArrayList()

    // Deserialize '_links' into a map from link name to href
    val labels = HashMap<String, String?>()
    // A missing "_links" object leaves labels as an empty map.
    attrs.optObject("_links")?.entrySet()?.forEach { entry ->
      val key = entry.key
      val value = entry.value

      // Only link objects with a non-null href are kept
      if (value != null && value.isJsonObject && value.asJsonObject.has("href") && !value.asJsonObject["href"].isJsonNull) {
        val valueString = value.asJsonObject["href"].asString
        labels[key] = valueString
      }
    }

    result.labels = labels
    return result
  }

  /**
   * Identity parser: each "ids" entry is kept as the raw string.
   */
  object StringParser : Parser<String> {
    override fun parse(json: String): String {
      return json
    }
  }
}
