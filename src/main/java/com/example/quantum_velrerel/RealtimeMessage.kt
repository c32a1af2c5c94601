/*
 * Parses socket text into a frame with a normalised type.
 */
package com.example.quantum_velrerel

import org.json.JSONObject

/**
 * A socket frame {"type": .., "data": {..}}. type is rawType trimmed and lower-cased.
 */
class RealtimeMessage(val rawType: String, val type: String, val data: JSONObject?)

// Null when the text is not a JSON object or has no type.
fun extractRealtimeMessage(text: String): RealtimeMessage? {
    /**
     * Any JSON parse failure, including text holding a top-level array, becomes null instead of an
     * exception.
     */
    val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
    val rawType = VelreRelReachabilityService.optFirstString(json, "type")
    if (rawType.isBlank()) return null
    /**
     * For example " Incoming_Call " becomes incoming_call; data is null when absent or not an
     * object.
     */
    return RealtimeMessage(rawType, rawType.trim().lowercase(), json.optJSONObject("data"))
}
