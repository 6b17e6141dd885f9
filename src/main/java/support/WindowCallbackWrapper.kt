/*
 * Wraps a window's existing callback so that key and touch events first notify an
 * ActivityTouchObserver and then reach the wrapped callback unchanged. Every other callback is
 * forwarded as is. With no delegate, boolean methods return false and object-returning ones return
 * null. The observer field lets ActivityTouchObserver recognize its own wrapper when it checks
 * attachment or detaches.
 */
package support

import android.os.Build
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

internal class WindowCallbackWrapper(
    val observer: ActivityTouchObserver,
    val delegate: Window.Callback?,
) : Window.Callback {

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Observer failures are swallowed so the event is still delivered to the app.
        runCatching { observer.onActivity() }
        // With no delegate the key event is reported as unhandled.
        return delegate?.dispatchKeyEvent(event) ?: false
    }

    /**
     * Shortcut, trackball, generic motion and accessibility events do not notify the observer.
     */
    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return delegate?.dispatchKeyShortcutEvent(event) ?: false
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // This fires on every touch event, including each move and up, not only on touch down.
        runCatching { observer.onActivity() }
        return delegate?.dispatchTouchEvent(event) ?: false
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return delegate?.dispatchTrackballEvent(event) ?: false
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return delegate?.dispatchGenericMotionEvent(event) ?: false
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return delegate?.dispatchPopulateAccessibilityEvent(event) ?: false
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return delegate?.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return delegate?.onCreatePanelMenu(featureId, menu) ?: false
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return delegate?.onPreparePanel(featureId, view, menu) ?: false
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return delegate?.onMenuOpened(featureId, menu) ?: false
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return delegate?.onMenuItemSelected(featureId, item) ?: false
    }

    /**
     * Window lifecycle and attribute callbacks pass straight through with no observer call.
     */
    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        delegate?.onWindowAttributesChanged(params)
    }

    override fun onContentChanged() {
        delegate?.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate?.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        delegate?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        delegate?.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate?.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean {
        return delegate?.onSearchRequested() ?: false
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        // The SearchEvent overload exists only from Android M, so older releases fall back to the
        // no-argument call and drop the event.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) delegate?.onSearchRequested(searchEvent) ?: false
        else delegate?.onSearchRequested() ?: false
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return delegate?.onWindowStartingActionMode(callback)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        // The typed overload needs Android M; before it, the type is dropped and the untyped
        // overload is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) delegate?.onWindowStartingActionMode(callback, type)
        else delegate?.onWindowStartingActionMode(callback)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        delegate?.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        delegate?.onActionModeFinished(mode)
    }
}
