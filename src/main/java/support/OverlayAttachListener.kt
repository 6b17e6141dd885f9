package support

import android.view.View
import android.view.Window
import android.widget.FrameLayout
import app.screeb.sdk.Screeb

/**
 * One-shot listener that applies the overlay frame once the view has been
 * attached inside the given layout.
 */
internal class OverlayAttachListener(
    private val layout: FrameLayout,
    private val window: Window,
    private val topInset: Int,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Removed before anything else so the frame is applied at most once per registration.
        v.removeOnAttachStateChangeListener(this)
        // The view may have been moved to another parent before attaching. In that case the frame
        // is not applied.
        if (v.parent === layout) {
            Screeb.applyOverlayFrame(window, layout, v, topInset)
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Also removed on detach so the listener never outlives one attach cycle.
        v.removeOnAttachStateChangeListener(this)
    }
}
