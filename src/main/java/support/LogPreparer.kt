/*
 * Copies channelId from the most recently constructed Screeb onto the shared ScreebLogger
 * instance.
 */
package support

import app.screeb.sdk.Screeb

/**
 * Names the current channel on the logger before a report, so the report that follows carries it.
 */
internal object LogPreparer {
    fun prepare() {
        // Left as it is when no Screeb was created.
        Screeb.instance?.let { ScreebLogger.instance.channelId = it.channelId }
    }
}
