/*
 * Pairs a channel id with an optional command parsed from a deep link.
 */
package support

internal data class Action(
    val channelId: String,
    val command: ArrayList<String>?,
)
