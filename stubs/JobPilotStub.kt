// Stand-in for the JobPilot mobile API, which can't be had here: a small working replacement that keeps
// the opportunities of a JSON file in memory, applies the decisions it receives and prints the shared links.
package com.jalbebex.jobpilot.stubs

import com.jalbebex.jobpilot.objects
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class JobPilotStub(data: JSONObject) : Dispatcher() {
    private val opportunities = data.getJSONArray("opportunities")

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().removePrefix("/api/v1/")
        val id = path.removePrefix("opportunities/").removeSuffix("/decision")
        val opportunity = opportunities.objects().firstOrNull { it.optString("id") == id }
        return when {
            path == "opportunities" -> reply(opportunities)
            path == "shared-links" -> {
                val link = JSONObject(request.body.peek().readUtf8())
                println("Enlace recibido: ${link.optString("url")}\nTexto: ${link.optString("sharedText")}")
                reply(link, 201)
            }
            opportunity == null -> reply(JSONObject().put("error", "No se encontró la oferta"), 404)
            path.endsWith("/decision") -> reply(opportunity.put("review_state", JSONObject(request.body.peek().readUtf8()).getString("state")))
            else -> reply(JSONObject().put("opportunity", opportunity).put("postings", opportunity.optJSONArray("postings") ?: JSONArray()))
        }
    }
}

internal fun reply(body: Any, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
