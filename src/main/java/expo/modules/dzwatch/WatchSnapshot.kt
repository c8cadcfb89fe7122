/*
 * Holds an immutable state value, defaulting to stopped with no reading and zero count, and turns
 * it into a string-keyed map.
 */
package expo.modules.dzwatch

/**
 * Immutable snapshot of the service state. `asMap()` builds the map with the same fields.
 */
data class WatchSnapshot(
    val status: String = "stopped",
    val bpm: Int? = null,
    val at: Long? = null,
    val count: Int = 0,
    val stoppedByUser: Boolean = false
) {
    /**
     * Null bpm and at stay in the map as null values rather than being dropped.
     */
    fun asMap(): Map<String, Any?> {
        return mapOf(
            "status" to status,
            "bpm" to bpm,
            "at" to at,
            "count" to count,
            "stoppedByUser" to stoppedByUser
        )
    }
}
