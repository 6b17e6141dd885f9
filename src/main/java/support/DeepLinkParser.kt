/*
 * Turns the parts of a deep link into an Action. The scheme must start with screeb-, the host
 * gives the channel id, and the path picks a command, using query values that are decoded first.
 */
package support

import java.net.URLDecoder

internal object DeepLinkParser {

    fun parseDeepLink(scheme: String?, host: String?, path: String?, query: String?): Action? {
        if (scheme == null || !scheme.startsWith("screeb-")) return null
        if (host == null) return null
        // Every screeb- occurrence is removed, so host screeb-abc gives abc; a host of only
        // screeb- gives an empty id and is rejected.
        val channelId = host.replace("screeb-", "")
        if (channelId.isEmpty()) return null

        val queryParams = if (!query.isNullOrEmpty()) {
            query.split("&").associate { param ->
                val split = param.split("=", limit = 2)
                val key = urlDecode(split[0])
                val value = if (split.size == 2) urlDecode(split[1]) else ""
                key to value
            }
        } else emptyMap()

        // An editor link without a token still returns an Action, but with a null command.
        val command: ArrayList<String>? = when (path) {
            "editor" -> queryParams["token"]?.let { arrayListOf("editor.start", it) }
            "inspector" -> arrayListOf("inspector.open")
            else -> null
        }

        return Action(channelId, command)
    }

    /**
     * Plus signs are escaped first so they survive as a literal plus: a+b becomes a%2Bb and
     * decodes back to a+b. A malformed escape makes the raw value come back instead.
     */
    private fun urlDecode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
}
