/*
 * Shared worker id, JSON media type and JSON read helpers used by both HTTP clients.
 */
package com.jalbebex.jobpilot

import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

internal const val searchWorkerId = "dcc86820-5b33-4f4b-b6cd-ddbc43d3e6ee"
internal val jsonType = "application/json; charset=utf-8".toMediaType()

/**
 * Missing keys and JSON null both yield an empty string.
 */
internal fun JSONObject.s(k:String)=if(isNull(k))"" else optString(k,"")
internal fun JSONArray.objects()=(0 until length()).map{getJSONObject(it)}
