package app.velsatec.design.theme

import app.velsatec.design.tokens.HtAccent
import app.velsatec.design.tokens.HtAccents

/**
 * The VelsaTec product family.
 * Each product supplies its own accent for light and dark themes.
 */
enum class HtProduct(internal val light: HtAccent, internal val dark: HtAccent) {
    /**
     * Constructor order is light then dark; swapping the arguments would silently invert an
     * entry's accents.
     */
    VelsaTec(HtAccents.velsatecLight, HtAccents.velsatecDark),
    Airwave(HtAccents.airwaveLight, HtAccents.airwaveDark),
    Solreto(HtAccents.solretoLight, HtAccents.solretoDark),
}
