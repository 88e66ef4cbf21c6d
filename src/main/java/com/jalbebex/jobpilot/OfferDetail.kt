/*
 * Groups an offer's summary, fit reason and notes with its postings.
 */
package com.jalbebex.jobpilot

data class OfferDetail(
    val summary: String,
    val fitReason: String,
    val notes: String,
    val postings: List<Posting>,
)
