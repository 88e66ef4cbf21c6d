/*
 * Wraps the app's REST service: each public suspend method builds a path under the api/v1 base,
 * sends it through call, and maps the JSON reply into Offer, OfferDetail or Posting values. call
 * throws an Exception with a Spanish message on any unsuccessful status, so callers must catch it.
 */
package com.jalbebex.jobpilot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class JobPilotApi {
    private val base = System.getProperty("jobpilot.api.url", BuildConfig.JOBPILOT_MOBILE_API_URL).trimEnd('/') + "/api/v1/"
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The blocking execute runs on Dispatchers.IO; the body is read before the status check and
     * returned as raw text.
     */
    private suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(base + path)
        // Non-GET calls always send a JSON body, an empty {} when none is given.
        if (method != "GET") req.method(method, (body ?: JSONObject()).toString().toRequestBody(jsonType))
        client.newCall(req.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // 404 maps to offer-not-found, 5xx to service unavailable, anything else to a generic
            // message with the code.
            if (!response.isSuccessful) throw Exception(when {
                response.code == 404 -> "No se encontró la oferta"
                response.code >= 500 -> "Nube Norte no está disponible (${response.code})"
                else -> "No se pudo completar la acción (${response.code})"
            })
            text
        }
    }

    suspend fun share(url: String, sharedText: String) {
        call("shared-links", "POST", JSONObject().put("url", url).put("sharedText", sharedText))
    }

    suspend fun offers(): List<Offer> = JSONArray(call("opportunities")).objects().map { o ->
        Offer(
            o.s("id"), o.s("title"), o.s("employer_name"), o.s("main_category_id"),
            o.s("review_state"), o.s("ai_priority"), o.s("work_mode"), o.s("location_text"),
            o.s("last_seen_at")
        )
    }

    suspend fun detail(id: String): OfferDetail {
        val root = JSONObject(call("opportunities/$id"))
        val o = root.getJSONObject("opportunity")
        // postings is optional and absent gives an empty list, but a missing opportunity object
        // makes getJSONObject throw.
        return OfferDetail(o.s("description_summary"), o.s("fit_reason"), o.s("user_notes"), root.optJSONArray("postings")?.objects()?.map { p ->
            Posting(p.s("url"), p.s("verification_grade"), p.s("application_status"), p.s("checked_at"), p.s("posted_relative_text"), p.s("platform"), p.s("source_id"))
        } ?: emptyList())
    }

    suspend fun decide(id: String, decision: String) {
        call("opportunities/$id/decision", "PUT", JSONObject().put("state", decision))
    }
}
