/*
 * Wraps an observed window's callback so its input reaches the ActivityTouchObserver, which is
 * built with a RecoverFunction on this Screeb, while the previous callback still receives events.
 * The observer holds that callback and a weak window reference, so observing another window can
 * first restore it. showOverlay adds a view to the window's content layout along with a listener
 * that frames it once it is attached.
 */
package app.screeb.sdk

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import support.ActivityTouchObserver
import support.OverlayAttachListener
import support.RecoverFunction
import support.WindowCallbackWrapper
import java.lang.ref.WeakReference

/**
 * The SDK's entry class. It creates the support parts and joins them to the app's window: input on
 * the observed window marks the user as active, and an overlay is framed below the top inset.
 */
class Screeb(val channelId: String) {

    internal val touchObserver = ActivityTouchObserver(RecoverFunction(this))

    /**
     * Uptime of the last key or touch input on the observed window, 0 until the first one.
     */
    var lastActivityAt: Long = 0
        private set

    init {
        instance = this
    }

    fun observe(window: Window) {
        // Observing the same window again does nothing, so its wrapper is not wrapped a second
        // time.
        if (touchObserver.isAttachedTo(window)) return
        // Gives the window watched before its own callback back first.
        touchObserver.detach()
        val callback = window.callback
        touchObserver.originalCallback = callback
        touchObserver.windowRef = WeakReference(window)
        window.callback = WindowCallbackWrapper(touchObserver, callback)
    }

    fun onRecover() {
        lastActivityAt = SystemClock.uptimeMillis()
    }

    fun showOverlay(window: Window, view: View, topInset: Int) {
        val layout = window.findViewById<FrameLayout>(android.R.id.content) ?: return
        // The listener is registered before addView, so it is in place when the view attaches.
        view.addOnAttachStateChangeListener(OverlayAttachListener(layout, window, topInset))
        layout.addView(view)
    }

    companion object {
        /**
         * The Screeb created last, read by the logger to name its channel.
         */
        var instance: Screeb? = null
            private set

        fun applyOverlayFrame(window: Window, layout: FrameLayout, view: View, topInset: Int) {
            // The view fills the layout in both directions, and the top margin shifts it down: a
            // topInset of 40 puts its top 40 pixels below the layout's top.
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply { topMargin = topInset }
        }
    }
}
