/*
 * Drives one remote worker through an HTTP API: status() lists all workers and picks the one with
 * a fixed id, and startSearch() posts a fixed instruction message to that same worker. Both share
 * one client and base URL, run their blocking calls on the IO dispatcher, and report any failure
 * by throwing Exception.
 */
package com.jalbebex.jobpilot

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class CmdWorkerApi {
    companion object { private const val SEARCH_WORKER_ID = "b8423474-2034-4b67-bbb8-d25ea583ce4f" }
    /**
     * The connect limit is 15 s and the read limit is 90 s, while the whole call is capped at 120
     * s.
     */
    private val client = OkHttpClient.Builder()
        .dns(object : Dns {
            // The CMD host is resolved through its private network name instead of public DNS
            override fun lookup(hostname: String): List<InetAddress> = if (hostname.equals("cmd.example", true)) InetAddress.getAllByName("cloud.tailnet.example").toList() else Dns.SYSTEM.lookup(hostname)
        }).connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).callTimeout(120, TimeUnit.SECONDS).build()
    private val base = System.getProperty("jobpilot.cmd.url", "https://cmd.example").trimEnd('/') + "/api/v1/ai-workers"

    suspend fun status(): SearchWorkerStatus = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(base).build()).execute().use { response ->
            if (!response.isSuccessful) throw Exception("CMD no disponible (${response.code})")
            val list = JSONArray(response.body?.string().orEmpty())
            // An entry without an id reads as an empty string through optString and never matches.
            val item = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == SEARCH_WORKER_ID }
                ?: throw Exception("No se encontró JP - Search en CMD")
            // readyAt is kept only when the state is READY; any other state gets an empty string.
            SearchWorkerStatus(item.optString("state"), if (item.optString("state") == "READY") item.optString("readyAt") else "")
        }
    }

    suspend fun startSearch() = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("message", "Tron, corré las búsquedas de oportunidades laborales de hoy según las instrucciones vigentes de JobPilot. Registrá los resultados mediante JobPilot MCP y usá el protocolo Worker de inicio y fin.")
        client.newCall(Request.Builder().url("$base/$SEARCH_WORKER_ID/messages").post(payload.toString().toRequestBody(jsonType)).build()).execute().use {
            if (!it.isSuccessful) throw Exception("CMD rechazó la solicitud (${it.code})")
            // A missing or non-boolean "sent" field reads as false, so the call throws.
            if (!JSONObject(it.body?.string().orEmpty()).optBoolean("sent")) throw Exception("CMD no confirmó el envío al Worker")
        }
    }
}
