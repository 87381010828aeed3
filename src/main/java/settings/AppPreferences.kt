/*
 * Wraps a private shared preferences file with typed getters and setters, and stores objects as
 * Gson JSON read back by class. Writes use apply, so the new value is visible in memory at once
 * while the disk write may still be pending.
 */
package settings

import android.content.Context
import com.google.gson.Gson

/**
 * Key/value store of the app over the shared preferences "ixdaren". Objects are kept as JSON.
 */
class AppPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("ixdaren", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun contains(key: String): Boolean = preferences.contains(key)

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    /**
     * The default is used only when the key is missing.
     */
    fun getString(key: String, default: String): String? = preferences.getString(key, default)

    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * A missing key gives null; otherwise the stored JSON is parsed into cls.
     */
    fun <T> get(key: String, cls: Class<T>): T? = getString(key)?.let { gson.fromJson(it, cls) }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putObject(key: String, value: Any) {
        putString(key, gson.toJson(value))
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        // Removes every key in the file, not only the keys of one feature.
        preferences.edit().clear().apply()
    }
}
