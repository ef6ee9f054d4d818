package app.solreto.ui.screens

// Content type di default per `itemsIndexed`: sempre null.
internal class IndexedContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reads the item only so that an out-of-range index still throws.
        items[i]
        return null
    }
}
