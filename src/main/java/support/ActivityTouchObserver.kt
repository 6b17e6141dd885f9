package support

import android.view.Window
import java.lang.ref.WeakReference

internal class ActivityTouchObserver(val onActivity: () -> Unit) {

    /**
     * Held weakly so the observer never keeps a destroyed window alive.
     */
    var windowRef: WeakReference<Window>? = null
    var originalCallback: Window.Callback? = null

    /**
     * True only when both the stored window matches and that window's top callback is a wrapper
     * owned by this observer.
     */
    fun isAttachedTo(window: Window): Boolean =
        windowRef?.get() === window && (window.callback as? WindowCallbackWrapper)?.observer === this

    /**
     * Restores the original callback only if our wrapper is still the window's
     * callback, so a chain that a third party built on top of ours stays intact.
     */
    fun detach() {
        val currentWindow = windowRef?.get()

        if (currentWindow != null) {
            runCatching {
                val top = currentWindow.callback
                if (top is WindowCallbackWrapper && top.observer === this) {
                    currentWindow.callback = originalCallback
                }
            }.onFailure { error ->
                LogPreparer.prepare()
                // Only the exception class name is reported, not its message.
                ScreebLogger.warn("Command", "ActivityTouchObserver.detach failed: ${error.javaClass.simpleName}")
            }
            // Cleared even if the restore was skipped or threw, so a repeat call does nothing.
            windowRef = null
            originalCallback = null
        }
    }
}
