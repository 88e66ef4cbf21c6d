/*
 * Builds a click handler that makes this offer the selected one by writing it into the shared
 * selected state.
 */
package com.jalbebex.jobpilot

import androidx.compose.runtime.MutableState

internal class SelectOfferAction(
    private val offer: Offer,
    private val selected: MutableState<Offer?>
) : () -> Unit {
    override fun invoke() {
        selected.value = offer
    }
}
