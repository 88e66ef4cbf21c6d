/*
 * Runs MainActivity under Robolectric against two MockWebServer instances, one answered by
 * JobPilotStub and the other by CmdStandIn, both fed from the same JSON file, and drives the
 * Compose screen through Screen. The servers' base URLs are published as system properties before
 * any activity is built. Each test checks what appears on screen, the started intents, the
 * clipboard and the preferences, and reads back from the servers the requests the app sent.
 */
package com.jalbebex.jobpilot

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.jalbebex.jobpilot.stubs.CmdStandIn
import com.jalbebex.jobpilot.stubs.JobPilotStub
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobPilotTest {
    /**
     * JUnit creates a new instance for each test, so each test parses its own copy and the stubs'
     * in-memory changes, such as decisions, never carry over; the path is relative to the working
     * directory.
     */
    private val data = JSONObject(File("stubs/data.json").readText())
    private val api = MockWebServer()
    private val cmd = MockWebServer()
    private lateinit var activity: Activity

    @Before
    fun servers() {
        api.dispatcher = JobPilotStub(data)
        cmd.dispatcher = CmdStandIn(data)
        System.setProperty("jobpilot.api.url", api.url("/").toString())
        System.setProperty("jobpilot.cmd.url", cmd.url("/").toString())
    }

    /** A dispatch left in the main looper when Robolectric resets it would stall Compose in the next test. */
    @After
    fun stop() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        api.shutdown()
        cmd.shutdown()
    }

    private fun start(): Screen {
        // setup() takes the activity through create, start and resume so the screen composes; the
        // activity is kept for the intent and clipboard checks.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Screen(activity)
    }

    /**
     * Waiting for the second offer's title proves the list has loaded; the test then selects the
     * first offer and waits for a word from its summary.
     */
    private fun detailOfFirstOffer() = start().waitFor("Ingeniera de Datos").click("Desarrollador Android Senior").waitFor("Apps Kotlin")

    /**
     * With a zero timeout, takeRequest returns null once the queue is empty, which ends the
     * sequence. Requests are consumed, so a later call sees only newer ones. A GET has an empty
     * body, which is why the expected lines end in a space.
     */
    private fun received(server: MockWebServer) =
        generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { "${it.method} ${it.path} ${it.body.readUtf8()}" }.toList()

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("jobpilot", Context.MODE_PRIVATE)

    @Test
    fun listsEveryOffer() {
        val texts = start().waitFor("Ingeniera de Datos").texts()
        assertTrue(texts.containsAll(listOf("Desarrollador Android Senior", "Andes Software · mobile", "Estado: pendiente · prioridad IA alta")))
        // The age depends on the clock, so only the fixed prefix is matched.
        assertTrue(texts.any { it.startsWith("remoto · Buenos Aires · visto hace ") })
        assertEquals("GET /api/v1/opportunities ", received(api).first())
    }

    @Test
    fun selectedOfferShowsItsDetailAndPostings() {
        val texts = detailOfFirstOffer().texts()
        assertTrue(texts.containsAll(listOf(
            "Por qué encaja: Kotlin, Compose y APIs REST.", "Notas: Pedir rango salarial.", "https://empleos.example/andes/4412",
            "LinkedIn · open · verificación A · fuente li", "Publicado hace 2 días · revisado 2026-12-15T09:30:00Z"
        )))
        assertTrue("GET /api/v1/opportunities/op-1 " in received(api))
    }

    @Test
    fun decisionsReachTheServerAndTogglesGoBack() {
        val screen = detailOfFirstOffer()
        // A second press of the same toggle is expected to send pending; waiting for each notice
        // makes the next click wait until the previous decision has finished.
        screen.click("Me interesa").waitFor("Senior: me interesa").click("Me interesa").waitFor("Senior: pendiente")
        screen.click("Postulé").waitFor("Senior: postulada").click("Descartar").waitFor("Senior: descartada")
        screen.click("Pendiente").waitFor("Senior: pendiente").waitFor("Estado: pendiente")
        // Each recorded line holds the JSON body right after the word decision, and its state
        // field is collected in order.
        val states = received(api).filter { it.startsWith("PUT /api/v1/opportunities/op-1/decision") }.map { JSONObject(it.substringAfter("decision ")).getString("state") }
        assertEquals(listOf("interested", "pending", "applied", "dismissed", "pending"), states)
    }

    @Test
    fun openingAPostingViewsItsUrl() {
        detailOfFirstOffer().click("Abrir aviso")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://empleos.example/andes/4412", intent.dataString)
    }

    @Test
    fun cvWorkerAsksForTheChatLinkThenCopiesTheOfferAndOpensIt() {
        // With no link saved, CV opens the dialog; saving then forwards the pending offer, so one
        // flow checks the started intent, the stored link and the clipboard.
        detailOfFirstOffer().click("CV").waitFor("Chat del Worker de CV").type("https://chat.example/cv").click("Guardar").waitFor("Mensaje para el Worker de CV copiado")
        assertEquals("https://chat.example/cv", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("https://chat.example/cv", prefs().getString("cv_chat_url", null))
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, "Puesto: Desarrollador Android Senior" in clip && "Resumen: Apps Kotlin y Compose para logística." in clip)
    }

    @Test
    fun searchWorkerShowsItsStateAndStartsTheSearch() {
        // BUSY appears because CmdStandIn marks the worker busy when it gets a message, and
        // runWorker fetches the status after starting the search.
        start().waitFor("READY · última búsqueda 2026-12-15T07:00:00Z").click("Buscar hoy").waitFor("BUSY")
        assertTrue(received(cmd).any { it.startsWith("POST /api/v1/ai-workers/b8423474-2034-4b67-bbb8-d25ea583ce4f/messages {\"message\":\"Tron,") })
    }

    @Test
    fun settingsLinksOpenObsidianAndChangeTheCvChatLink() {
        prefs().edit().putString("cv_chat_url", "https://chat.example/viejo").commit()
        val screen = start().waitFor("Ingeniera de Datos")
        screen.click("Obsidian")
        assertEquals("obsidian://open", shadowOf(activity).nextStartedActivity.dataString)
        screen.click("ChatGPT").waitFor("https://chat.example/viejo").type("https://chat.example/nuevo").click("Guardar").texts()
        assertEquals("https://chat.example/nuevo", prefs().getString("cv_chat_url", null))
    }

    @Test
    fun apiAndCmdFailuresShowTheirMessages() {
        // QueueDispatcher answers in order: the first load gets the 503 and the reload after
        // Recargar gets the 404; the empty workers array makes the worker lookup fail.
        api.dispatcher = QueueDispatcher()
        api.enqueue(MockResponse().setResponseCode(503))
        api.enqueue(MockResponse().setResponseCode(404))
        cmd.dispatcher = CmdStandIn(JSONObject().put("workers", JSONArray()))
        start().waitFor("Nube Norte no está disponible (503)").waitFor("No se encontró JP - Search en CMD").click("Recargar").waitFor("No se encontró la oferta")
    }

    @Test
    fun offerWithoutWebLinkAndEmptyCvChatLinkAreRefused() {
        // The second offer's only posting is a mailto link, so opening it must be refused; saving
        // an empty CV link must fail, leaving no saved link and no started activity.
        val screen = start().waitFor("Ingeniera de Datos").click("Ingeniera de Datos").waitFor("mailto:rrhh@rio.example")
        screen.click("Abrir aviso").waitFor("No hay enlace directo confirmado para esta oferta")
        screen.click("CV").waitFor("Chat del Worker de CV").click("Guardar").waitFor("Pegá un enlace web")
        assertNull(prefs().getString("cv_chat_url", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sharedTextSendsItsFirstLink() {
        // The closing parenthesis after the link must be left out of the sent url, while the whole
        // text travels unchanged as sharedText.
        assertEquals("Enlace guardado para JobPilot", share("Mirá esta oferta: https://empleos.example/x/7). Saludos"))
        val body = JSONObject(api.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("https://empleos.example/x/7", body.getString("url"))
        assertEquals("Mirá esta oferta: https://empleos.example/x/7). Saludos", body.getString("sharedText"))
    }

    @Test
    fun sharedTextWithoutLinkSaysSo() {
        assertEquals("No se encontró un enlace para JobPilot", share("sin enlace"))
    }
}
