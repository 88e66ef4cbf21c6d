/*
 * Builds the one JobPilot screen in Compose: a header with two settings rows, a panel for the
 * search worker, and a list of offers. Selecting an offer expands it into its detail and action
 * buttons. All state lives in remembered MutableState holders created in JobPilotScreen. These are
 * passed by reference to the top-level helpers decide and openCvWorker, which change them from
 * coroutines or click handlers so that the screen recomposes. Data flows from JobPilotApi into
 * offers and details, and from CmdWorkerApi into worker, and failed calls end up as text in error
 * or workerError. The saved CV chat link is read from shared preferences once and written back
 * only by saveCvChat.
 */
package com.jalbebex.jobpilot

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val audiowide = FontFamily(Font(R.font.audiowide_regular))
private val michroma = FontFamily(Font(R.font.michroma_regular))
private val rajdhani = FontFamily(
    Font(R.font.rajdhani_regular), Font(R.font.rajdhani_medium, FontWeight.Medium),
    Font(R.font.rajdhani_semibold, FontWeight.SemiBold), Font(R.font.rajdhani_bold, FontWeight.Bold)
)
/**
 * Maps review state values to the labels shown in the list and in notices; both places fall back
 * to the raw value for any state not listed here.
 */
private val stateNames = mapOf("pending" to "pendiente", "interested" to "me interesa", "applied" to "postulada", "dismissed" to "descartada")
/**
 * Key of the CV chat link in the private "jobpilot" preferences; the tests read the same key to
 * check what was saved.
 */
private const val CV_CHAT_URL = "cv_chat_url"

private fun prefs(context: Context) = context.getSharedPreferences("jobpilot", Context.MODE_PRIVATE)

/**
 * Only a case-sensitive prefix test, so a mailto link or an upper-case scheme fails; saveCvChat
 * relies on it to refuse such links.
 */
internal fun isWebLink(url: String) = url.startsWith("https://") || url.startsWith("http://")

/**
 * How long ago an ISO instant was, against the screen's now; text that is not an instant shows as is.
 */
private fun ago(seen: String, now: Instant): String {
    // For example, a seen time 90 minutes before now gives 90, which is not under 60 but is under
    // 1440, so "hace 1 h"; 3000 minutes gives 3000 / 1440 = 2, so "hace 2 d". Integer division
    // always rounds down.
    val minutes = runCatching { Duration.between(Instant.parse(seen), now).toMinutes() }.getOrNull() ?: return seen
    return when {
        minutes < 60 -> "hace $minutes min"
        minutes < 24 * 60 -> "hace ${minutes / 60} h"
        else -> "hace ${minutes / (24 * 60)} d"
    }
}

/**
 * Sends the review state while busy, then applies it to the list and reloads that offer's detail.
 */
internal fun decide(
    scope: CoroutineScope, api: JobPilotApi, busy: MutableState<Boolean>, error: MutableState<String?>,
    details: SnapshotStateMap<String, OfferDetail>, now: MutableState<Instant>, offers: MutableState<List<Offer>?>,
    notice: MutableState<String?>, offer: Offer, state: String
) {
    // Runs in the caller's scope, so it is cancelled along with the screen; busy drives the
    // progress bar, and finally clears it on both success and failure.
    scope.launch {
        busy.value = true
        try {
            api.decide(offer.id, state)
            // The list changes only after the server has accepted the decision, so a failed
            // request leaves it untouched; a list that is still null stays null.
            offers.value = offers.value?.map { if (it.id == offer.id) it.copy(reviewState = state) else it }
            // Refetches the detail so the expanded card shows the server's data; if this call
            // throws, the list already holds the new state but no notice is set.
            details[offer.id] = api.detail(offer.id)
            // Moving now forward makes every "visto hace" age count from this refresh.
            now.value = Instant.now()
            // With a title ending in "Senior" and the state "applied", the notice reads "…Senior:
            // postulada", which the tests wait for.
            notice.value = "${offer.title}: ${stateNames[state] ?: state}"
        } catch (e: Exception) {
            // The message may be null, and then the error line stays empty.
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}

/**
 * Hands any URI, whether web or a custom scheme, to the system; when no activity can handle it,
 * the failure becomes a notice. Only that exception is caught.
 */
internal fun openLink(context: Context, notice: MutableState<String?>, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        notice.value = "No hay una app para abrir $url"
    }
}

/**
 * Without a saved CV chat link the offer waits in cvPendingOffer while the dialog asks for one.
 * With it, the offer and its detail go to the clipboard for the CV worker and the chat opens.
 */
internal fun openCvWorker(
    details: SnapshotStateMap<String, OfferDetail>, context: Context, notice: MutableState<String?>,
    cvChatUrl: MutableState<String?>, cvPendingOffer: MutableState<Offer?>, cvChatDraft: MutableState<String>,
    cvChatError: MutableState<String?>, cvChatDialog: MutableState<Boolean>, offer: Offer
) {
    val url = cvChatUrl.value
    if (url == null) {
        cvPendingOffer.value = offer
        cvChatDraft.value = ""
        cvChatError.value = null
        cvChatDialog.value = true
        return
    }
    // The detail may not have loaded yet; the message then carries only the four offer lines.
    val detail = details[offer.id]
    // The final trim drops the trailing newline that the last appendLine adds.
    val message = buildString {
        appendLine("Prepará mi CV para esta oferta de JobPilot.")
        appendLine("Puesto: ${offer.title}")
        appendLine("Empresa: ${offer.employer}")
        appendLine("Modalidad: ${offer.mode} · ${offer.location}")
        if (detail != null) {
            appendLine("Resumen: ${detail.summary}")
            appendLine("Por qué encaja: ${detail.fitReason}")
            appendLine("Notas: ${detail.notes}")
            detail.postings.forEach { appendLine("Aviso: ${it.url}") }
        }
    }
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("JobPilot", message.trim()))
    // The notice is set before the link opens, so if openLink finds no app, its own message
    // replaces this one.
    notice.value = "Mensaje para el Worker de CV copiado"
    openLink(context, notice, url)
}

/**
 * Shared text style: by default muted, 15 sp, medium weight; callers override the colour, size and
 * weight for titles, states and errors.
 */
@Composable
private fun Line(text: String, color: Color = CmdPalette.muted, size: Int = 15, weight: FontWeight = FontWeight.Medium) =
    Text(text, color = color, fontFamily = rajdhani, fontWeight = weight, fontSize = size.sp)

/**
 * A text button whose label uses the accent colour at 11 sp unless the caller passes another
 * colour.
 */
@Composable
private fun Control(label: String, color: Color = CmdPalette.accent, onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text(label, color = color, fontFamily = michroma, fontSize = 11.sp) }

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun JobPilotScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { JobPilotApi() }
    val cmd = remember { CmdWorkerApi() }
    val offers = remember { mutableStateOf<List<Offer>?>(null) }
    val selected = remember { mutableStateOf<Offer?>(null) }
    val details = remember { mutableStateMapOf<String, OfferDetail>() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val now = remember { mutableStateOf(Instant.now()) }
    val worker = remember { mutableStateOf<SearchWorkerStatus?>(null) }
    val workerError = remember { mutableStateOf<String?>(null) }
    // The stored link is read only at first composition; afterwards cvChatUrl holds it, and
    // saveCvChat keeps the holder and the preferences in step.
    val cvChatUrl = remember { mutableStateOf(prefs(context).getString(CV_CHAT_URL, null)) }
    val cvPendingOffer = remember { mutableStateOf<Offer?>(null) }
    val cvChatDraft = remember { mutableStateOf("") }
    val cvChatError = remember { mutableStateOf<String?>(null) }
    val cvChatDialog = remember { mutableStateOf(false) }

    // Clears the previous error before fetching, so a successful reload removes a stale message;
    // now is reset so that ages count from this load.
    fun load() = scope.launch {
        busy.value = true
        error.value = null
        try {
            offers.value = api.offers()
            now.value = Instant.now()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }

    // Every action is followed by a status fetch so the panel shows the worker's new state; an
    // empty action only fetches the status. Success clears workerError and failure replaces it;
    // busy is never set, so worker calls show no progress bar.
    fun runWorker(action: suspend () -> Unit) = scope.launch {
        try {
            action()
            worker.value = cmd.status()
            workerError.value = null
        } catch (e: Exception) {
            workerError.value = e.message
        }
    }

    // The draft is trimmed before the check, so pasted spaces are dropped; an empty draft fails
    // isWebLink and only sets the error, leaving the dialog open and the preferences unchanged.
    fun saveCvChat() {
        val link = cvChatDraft.value.trim()
        if (!isWebLink(link)) {
            cvChatError.value = "Pegá un enlace web (https://…) al chat del Worker de CV"
            return
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putString(CV_CHAT_URL, link).apply()
        // cvChatUrl must hold the link before openCvWorker runs below; otherwise that call would
        // take its no-link branch and reopen the dialog.
        cvChatUrl.value = link
        cvChatDialog.value = false
        // The pending offer is cleared first so it is sent only once; when the dialog came from
        // the settings row there is no pending offer, and saving only stores the link.
        cvPendingOffer.value?.let {
            cvPendingOffer.value = null
            openCvWorker(details, context, notice, cvChatUrl, cvPendingOffer, cvChatDraft, cvChatError, cvChatDialog, it)
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition; both calls launch in
    // scope and return at once, so the list and the worker status load in parallel.
    LaunchedEffect(Unit) {
        load()
        runWorker {}
    }
    // Restarts whenever a different offer is selected and cancels any fetch still running for the
    // previous one; selecting the same id again does not refetch. Failures share the main error
    // line, and no progress bar is shown.
    LaunchedEffect(selected.value?.id) {
        val id = selected.value?.id ?: return@LaunchedEffect
        try {
            details[id] = api.detail(id)
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    Surface(Modifier.fillMaxSize(), color = CmdPalette.bottom, contentColor = CmdPalette.primaryText) {
        Column(Modifier.background(CmdPalette.top).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_job_pilot), null, Modifier.size(36.dp))
                Text("JobPilot", Modifier.padding(start = 10.dp), CmdPalette.accent, 24.sp, fontFamily = audiowide)
            }
            Row {
                // Opens the same dialog as the CV button, prefilled with the saved link or left
                // empty; no offer is pending, so saving here only changes the link.
                Row(Modifier.clickable {
                    cvChatDraft.value = cvChatUrl.value.orEmpty()
                    cvChatError.value = null
                    cvChatDialog.value = true
                }, verticalAlignment = Alignment.CenterVertically) { SettingsLinkIcon(R.drawable.ic_chatgpt_brand)(); Line("ChatGPT") }
                Row(Modifier.clickable { openLink(context, notice, "obsidian://open") }, verticalAlignment = Alignment.CenterVertically) {
                    SettingsLinkIcon(R.drawable.ic_obsidian_brand)(); Line("Obsidian")
                }
            }
            Row(Modifier.fillMaxWidth().background(CmdPalette.panel).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Line("JP - Search", CmdPalette.secondary, weight = FontWeight.Bold)
                    // Only the READY state adds the time of the last search; any other state
                    // string is shown on its own.
                    worker.value?.let { Line(if (it.state == "READY") "${it.state} · última búsqueda ${it.lastFinishedAt}" else it.state) }
                    workerError.value?.let { Line(it, CmdPalette.danger) }
                }
                // startSearch goes through runWorker, so a status fetch follows it and the panel
                // shows the new state.
                Control("Buscar hoy", CmdPalette.secondary) { runWorker { cmd.startSearch() } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Line("Oportunidades", CmdPalette.primaryText, 20, FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Control("Recargar") { load() }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = CmdPalette.accent)
            notice.value?.let { Line(it, CmdPalette.yellow) }
            error.value?.let { Line(it, CmdPalette.danger) }
            // Until the first load succeeds, offers is null and the list is empty.
            val list = offers.value.orEmpty()
            LazyColumn {
                items(list.size, ItemKeyFunction({ (it as Offer).id }, list), ItemContentTypeFunction(NullItemFunction, list)) { index ->
                    val offer = list[index]
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(CmdPalette.elevated).padding(10.dp)) {
                        Column(Modifier.fillMaxWidth().clickable(onClick = SelectOfferAction(offer, selected))) {
                            Line(offer.title, CmdPalette.primaryText, 19, FontWeight.Bold)
                            Line("${offer.employer} · ${offer.category}")
                            Line("${offer.mode} · ${offer.location} · visto ${ago(offer.seen, now.value)}", CmdPalette.dim)
                            Line("Estado: ${stateNames[offer.reviewState] ?: offer.reviewState} · prioridad IA ${offer.aiPriority}", CmdPalette.accent)
                        }
                        val detail = details[offer.id]
                        // The card expands only when it is the selected offer and its detail has
                        // been fetched, so it stays closed until api.detail returns.
                        if (selected.value?.id == offer.id && detail != null) {
                            Line(detail.summary, CmdPalette.primaryText)
                            Line("Por qué encaja: ${detail.fitReason}")
                            Line("Notas: ${detail.notes}")
                            detail.postings.forEach {
                                Line(it.url, CmdPalette.accent)
                                Line("${it.platform} · ${it.status} · verificación ${it.verification} · fuente ${it.source}", CmdPalette.dim)
                                Line("Publicado ${it.published} · revisado ${it.checkedAt}", CmdPalette.dim)
                            }
                            FlowRow {
                                Control("Me interesa", onClick = ToggleInterestedAction(offer, scope, api, busy, error, details, now, offers, notice))
                                Control("Postulé", onClick = ToggleAppliedAction(offer, scope, api, busy, error, details, now, offers, notice))
                                Control("Descartar", CmdPalette.danger, DismissAction(offer, scope, api, busy, error, details, now, offers, notice))
                                Control("Pendiente", CmdPalette.yellow, DecidePendingAction(offer, scope, api, busy, error, details, now, offers, notice))
                                Control("Abrir aviso", CmdPalette.secondary, OpenLinkAction(details, offer, context, notice))
                                Control("CV", CmdPalette.secondary, OpenCvWorkerAction(
                                    offer, details, context, notice, cvChatUrl, cvPendingOffer, cvChatDraft, cvChatError, cvChatDialog
                                ))
                            }
                        }
                    }
                }
            }
        }
    }
    // Cancelling and dismissing from outside both drop the pending offer, so a later save from the
    // settings row cannot send an offer picked earlier.
    fun closeCvChat() {
        cvChatDialog.value = false
        cvPendingOffer.value = null
    }

    // Composed outside the Surface, the dialog shows only while cvChatDialog is true; besides
    // cancelling, a save with a valid link also closes it.
    if (cvChatDialog.value) AlertDialog(
        onDismissRequest = ::closeCvChat,
        confirmButton = { Control("Guardar") { saveCvChat() } },
        dismissButton = { Control("Cancelar", CmdPalette.muted, ::closeCvChat) },
        title = { Text("Chat del Worker de CV", fontFamily = audiowide, fontSize = 16.sp) },
        text = {
            Column {
                OutlinedTextField(cvChatDraft.value, { cvChatDraft.value = it }, singleLine = true, label = { Text("Enlace del chat") })
                cvChatError.value?.let { Line(it, CmdPalette.danger) }
            }
        },
        containerColor = CmdPalette.panel
    )
}
