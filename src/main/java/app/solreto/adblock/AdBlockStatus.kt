package app.solreto.adblock

/** Estado del bloqueador de anuncios. */
data class AdBlockStatus(
    val ready: Boolean = false,
    val networkRules: Int = 0,
    val cosmeticRules: Int = 0,
    val updatedAt: Long = 0,
    val updating: Boolean = false,
    val message: String? = null
)
