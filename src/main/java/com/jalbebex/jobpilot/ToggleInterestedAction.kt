/*
 * Builds a zero-argument callback that toggles one offer's interested mark through decide, reusing
 * the shared state holders. The target state is chosen from the offer's current reviewState.
 */
package com.jalbebex.jobpilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class ToggleInterestedAction(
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
        // Example: reviewState "interested" sends "pending". Any other value, including "applied"
        // or "dismissed", sends "interested". The choice reads reviewState from the Offer held
        // since construction.
        decide(
            scope,
            api,
            busy,
            error,
            details,
            now,
            offers,
            notice,
            offer,
            if (offer.reviewState == "interested") "pending" else "interested"
        )
    }
}
