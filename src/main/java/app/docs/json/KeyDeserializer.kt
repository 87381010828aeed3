/*
 * Turns a Gson JSON object into a DocumentKey by copying the key id, name, hint, default flag and
 * checksum from fixed field names. A JSON null is rejected with JsonParseException instead of
 * producing an empty key.
 */
package app.docs.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import document.DocumentKey
import json.JsonFields
import java.lang.reflect.Type

class KeyDeserializer : JsonDeserializer<DocumentKey> {
  @Throws(JsonParseException::class)
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext?
  ): DocumentKey {
    if (json is JsonNull) {
      throw JsonParseException("JSON is empty")
    }
    // Gson's asJsonObject throws IllegalStateException for arrays or primitives, so only JSON
    // objects get past this line.
    val attrs = JsonFields(json.asJsonObject)

    val key = DocumentKey(attrs.optString("KeyId"))
    key.name = attrs.optString("Name")
    key.keyHint = attrs.getString("KeyHint", "")
    key.isDefaultKey = attrs.optBoolean("IsDefaultKey")
    key.checksum = attrs.optString("Checksum")
    return key
  }
}
