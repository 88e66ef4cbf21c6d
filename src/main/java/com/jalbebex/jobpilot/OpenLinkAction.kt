/*
 * Builds a click handler that picks a web link for one offer from its cached details and opens it.
 * If no such link is found, it posts a notice instead.
 */
package com.jalbebex.jobpilot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class OpenLinkAction(
    private val details: SnapshotStateMap<String, OfferDetail>,
    private val offer: Offer,
    private val context: Context,
    private val notice: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Prefer an open posting with a web link, otherwise any posting with a web link.
        val url = details[offer.id]?.postings
            ?.firstOrNull { posting ->
                posting.status == "open" && isWebLink(posting.url)
            }?.url ?: details[offer.id]?.postings
            ?.firstOrNull { posting -> isWebLink(posting.url) }?.url
        if (url != null) {
            openLink(context, notice, url)
        } else {
            // Reached when details has no entry for the offer, its postings are null or empty, or
            // no posting passes isWebLink.
            notice.value = "No hay enlace directo confirmado para esta oferta"
        }
    }
}
