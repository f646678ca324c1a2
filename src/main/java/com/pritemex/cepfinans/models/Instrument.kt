package com.pritemex.cepfinans.models

/**
 * One row of the markets widget, as the Dart side sends it in a JSON array. With no arguments it
 * is the advert placeholder.
 */
class Instrument(
    val id: String = "",
    val name: String = "",
    val symbol: String = "",
    val last: String = "",
    val change: String = "",
    val isUp: Boolean = false,
    val imagePath: String? = null
)
