/*
 * Maps a Gson JSON object describing a user onto a Contact. SID becomes the constructor id,
 * UserName the fallback name, FirstName and LastName the name parts, and SharesDocsWithMe the
 * isMarked flag. A JSON null raises JsonParseException.
 */
package app.docs.json

import app.contact.Contact
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import json.JsonFields
import java.lang.reflect.Type

class UserDeserializer : JsonDeserializer<Contact> {
  @Throws(JsonParseException::class)
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext
  ): Contact {
    if (json is JsonNull) {
      throw JsonParseException("JSON is empty")
    }
    val attrs = JsonFields(json.asJsonObject)

    val result = Contact(attrs.optString("SID"))
    result.fallbackName = attrs.optString("UserName")
    result.firstName = attrs.getString("FirstName", "")
    result.lastName = attrs.getString("LastName", "")
    result.isMarked = attrs.optBoolean("SharesDocsWithMe")
    return result
  }
}
