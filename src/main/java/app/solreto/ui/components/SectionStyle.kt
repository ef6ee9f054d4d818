package app.solreto.ui.components

import app.velsatec.design.components.HtMotif
import app.velsatec.design.tokens.HtHue

// Tinta + motif distintivi per sezione.
data class SectionStyle(val hue: HtHue, val motif: HtMotif)
