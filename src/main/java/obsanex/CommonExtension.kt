/*
 * Holds text constants and two conversions for storing flags as 1 or 0; only exactly 1 converts
 * back to true.
 */
package obsanex

const val COPYRIGHT_STRING = """Made for: https://customer.example"""
const val COPYRIGHT_STRING_1 = """For: https://studio.example & https://developer.example"""
const val COPYRIGHT_STRING_2 = """Buy link: https://forum-minecraft.ru/resources/ & https://developer.example"""
const val COPYRIGHT_STRING_3 = """Distributor: https://studio.example & https://developer.example"""

fun Boolean.toInt() = if (this) 1 else 0
fun Int.toBoolean() = this == 1
