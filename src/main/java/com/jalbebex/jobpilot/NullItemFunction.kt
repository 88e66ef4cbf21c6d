package com.jalbebex.jobpilot

// Default content type for list items: always null.
object NullItemFunction: (Any?) -> Nothing? {
    /**
     * takeIf with a false predicate discards the value, so the result is null.
     */
    override fun invoke(value: Any?): Nothing? = value.takeIf { false }
}
