/*
 * Describes one posting of an offer: URL, verification, status and source.
 */
package com.jalbebex.jobpilot

data class Posting(
    val url: String,
    val verification: String,
    val status: String,
    val checkedAt: String,
    val published: String,
    val platform: String,
    val source: String,
)
