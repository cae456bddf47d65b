package com.briteno.utils

import org.json.JSONObject

object JsonParsingMethod {
    // "" when the key is missing, "null" when its value is JSON null
    @JvmStatic
    fun getStringFromJSONObject(jsonObject: JSONObject, key: String): String {
        // A non-string value comes back as its JSON text, e.g. 12 gives "12".
        return jsonObject.optString(key)
    }
}
