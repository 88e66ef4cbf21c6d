package com.jalbebex.jobpilot

// Default content type for list items: always null.
object NullItemFunction: (Any?) -> Any? {
    /**
     * takeIf with a false predicate discards the value, so the result is null.
     */
    override fun invoke(value: Any?): Any? = value.takeIf { false }
}
