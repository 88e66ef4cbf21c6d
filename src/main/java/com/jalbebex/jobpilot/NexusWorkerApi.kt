/*
 * Checks and triggers the search worker named by searchWorkerId on a separate worker service.
 * status lists every worker and reports that one's state; startSearch posts a fixed instruction
 * message to it. Both run blocking OkHttp calls on the IO dispatcher and throw an Exception on
 * failure.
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

class NexusWorkerApi {
    private val base = "https://nube-norte.example:8447/api/v1/workers"
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun status(): SearchWorkerStatus = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(base).build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Nexus no disponible (${response.code})")
            val workers = JSONArray(response.body?.string().orEmpty()).objects()
            // If no worker has the matching id this throws rather than returning a default status.
            val worker = workers.firstOrNull { it.optString("id") == searchWorkerId }
                ?: throw Exception("No se encontró JP - Search en Nexus")
            SearchWorkerStatus(
                worker.optString("state"),
                if (worker.optString("state") == "READY") worker.optString("readyAt") else ""
            )
        }
    }

    suspend fun startSearch() = withContext(Dispatchers.IO) {
        val body = JSONObject().put(
            "message",
            "Tron, corré las búsquedas de oportunidades laborales de hoy según las instrucciones vigentes de JobPilot. Registrá los resultados mediante JobPilot MCP y usá el protocolo Worker de inicio y fin."
        )
        val req = Request.Builder().url("$base/$searchWorkerId/messages")
            .post(body.toString().toRequestBody(jsonType)).build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Nexus rechazó la solicitud (${response.code})")
            // A successful HTTP status is not enough: a missing or false sent field also fails.
            if (!JSONObject(response.body?.string().orEmpty()).optBoolean("sent")) {
                throw Exception("Nexus no confirmó el envío al Worker")
            }
        }
    }
}
