/*
 * Carries one job offer's list fields, each stored as a plain string.
 */
package com.jalbebex.jobpilot

data class Offer(
    val id: String,
    val title: String,
    val employer: String,
    val category: String,
    val reviewState: String,
    val aiPriority: String,
    val mode: String,
    val location: String,
    val seen: String,
)
