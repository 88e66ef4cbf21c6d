// Plain stand-in for CMD, the server that commands the AI workers, which can't be had here: it lists the
// workers of the JSON file, and a message to one of them answers {"sent": true} and marks it BUSY.
package com.jalbebex.jobpilot.stubs

import com.jalbebex.jobpilot.objects
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class CmdStandIn(data: JSONObject) : Dispatcher() {
    private val workers = data.getJSONArray("workers")

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val id = request.path.orEmpty().removePrefix("/api/v1/ai-workers").removeSuffix("/messages").trim('/')
        if (id.isEmpty()) return reply(workers)
        val worker = workers.objects().firstOrNull { it.optString("id") == id } ?: return reply(JSONObject().put("sent", false), 404)
        worker.put("state", "BUSY")
        return reply(JSONObject().put("sent", true))
    }
}
