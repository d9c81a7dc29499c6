package com.zalbero.core.n8n

import org.json.JSONObject

/**
 * Every field defaults to null, so HouseCredentials() yields three JSON nulls from toJson().
 */
data class HouseCredentials(
    val cookie1: String? = null,
    val cookie2: String? = null,
    val evcSession: String? = null
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // Missing values are written as explicit JSON nulls so the keys are always present
            put("cookie_1", cookie1 ?: JSONObject.NULL)
            put("cookie_2", cookie2 ?: JSONObject.NULL)
            put("evc_session", evcSession ?: JSONObject.NULL)
        }
    }
}
