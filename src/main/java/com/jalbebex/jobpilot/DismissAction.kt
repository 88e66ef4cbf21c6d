/*
 * Wraps one offer and the shared state holders as a zero-argument callback that passes them to
 * decide with the fixed target state "dismissed".
 */
package com.jalbebex.jobpilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class DismissAction(
    private val offer: Offer,
    private val scope: CoroutineScope,
    private val api: JobPilotApi,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val details: SnapshotStateMap<String, OfferDetail>,
    private val now: MutableState<Instant>,
    private val offers: MutableState<List<Offer>?>,
    private val notice: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Same arguments, in the same order, as DecidePendingAction; only the state string
        // differs.
        decide(scope, api, busy, error, details, now, offers, notice, offer, "dismissed")
    }
}
