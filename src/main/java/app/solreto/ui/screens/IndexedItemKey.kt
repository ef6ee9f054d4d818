/*
 * Adapts a key of index and item to an index-only lambda.
 */
package app.solreto.ui.screens

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
