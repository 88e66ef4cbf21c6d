/*
 * Pairs a search worker's state with when it last finished, as strings.
 */
package com.jalbebex.jobpilot

data class SearchWorkerStatus(
    val state: String,
    val lastFinishedAt: String,
)
