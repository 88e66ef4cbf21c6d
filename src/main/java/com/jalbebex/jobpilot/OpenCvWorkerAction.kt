/*
 * Binds one offer to the details map, the Android context, the notice and the CV chat dialog
 * states (URL, pending offer, draft, error, visibility). This gives a zero-argument click handler
 * that calls openCvWorker.
 */
package com.jalbebex.jobpilot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class OpenCvWorkerAction(
    private val offer: Offer,
    private val details: SnapshotStateMap<String, OfferDetail>,
    private val context: Context,
    private val notice: MutableState<String?>,
    private val cvChatUrl: MutableState<String?>,
    private val cvPendingOffer: MutableState<Offer?>,
    private val cvChatDraft: MutableState<String>,
    private val cvChatError: MutableState<String?>,
    private val cvChatDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The holders go through in constructor order, but the offer moves from first to last.
        openCvWorker(
            details,
            context,
            notice,
            cvChatUrl,
            cvPendingOffer,
            cvChatDraft,
            cvChatError,
            cvChatDialog,
            offer
        )
    }
}
