package com.synoza.mytheseus.hub

/**
 * Two lowercase hex digits per byte, e.g. bytes 0x0A, 0xFF give "0aff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
