package app.docs.types

/**
 * Each constant's bitmask comes from its ordinal, so reordering or inserting constants changes
 * every stored mask: NONE is 1, AUDIT_PROOF 2, OFFLINE 4, ENHANCED_ENCRYPTION 8.
 */
enum class ProtectionMode(private val uuid: String, val iconResId: Int) {
  NONE("", -1),
  AUDIT_PROOF("5a36ea0d-6c57-4435-a608-bcb5caf97c09", Icons.auditProofMode),
  OFFLINE("48146127-533e-4925-98b9-8b5654b12952", Icons.offlineMode),
  ENHANCED_ENCRYPTION("cdabd57d-449c-4ff2-a375-9000dc9e3735", Icons.enhancedEncryptionMode);

  fun toBitmask(): Int {
    return 1 shl this.ordinal
  }

  companion object Lookup {
    private val byUuid = HashMap<String, ProtectionMode>()

    init {
      // Iterate through all enum constants and populate the map.
      for (mode in ProtectionMode.values()) {
        byUuid[mode.uuid] = mode
      }
    }

    /**
     * Retrieves a ProtectionMode based on its UUID string.
     *
     * @param code The string representation of the UUID.
     * @return The corresponding ProtectionMode enum constant, or NONE if not found.
     */
    fun fromUuid(code: String): ProtectionMode {
      // Codes missing from the map fall back to NONE instead of null.
      return byUuid[code] ?: NONE
    }
  }

}
