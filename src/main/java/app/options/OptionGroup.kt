/*
 * Keeps a list of options together with a bit set of protection modes that have been added.
 */
package app.options

import app.docs.types.ProtectionMode

class OptionGroup {

    private var flags = 0
    var items: List<Option> = ArrayList()

    fun getSelectedTitle(): String {
        // The first selected option's title wins; an empty string is returned when none is
        // selected.
        return items.indices.firstOrNull { items[it].selected }?.let { items[it].title } ?: ""
    }

    fun hasFeature(feature: ProtectionMode): Boolean {
        // True only when every bit of the mode's mask is set in flags.
        return flags and feature.toBitmask() == feature.toBitmask()
    }

    fun addFlags(flags: Int) {
        this.flags = this.flags or flags
    }

}
