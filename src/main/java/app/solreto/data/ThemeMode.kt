/*
 * Lists the three theme choices: follow the system, always light, or always dark.
 */
package app.solreto.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
