/*
 * Names one publisher RSS feed by id, display label and URL.
 */
package app.solreto.data

data class DirectFeed(val id: String, val name: String, val url: String)
