/*
 * Turns an item-based key lambda into an index-based one over items.
 */
package com.jalbebex.jobpilot

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
