/*
 * Robolectric tests of Screeb's window wrapping and overlay framing. They check that touches are
 * forwarded, that a window is wrapped once, and that its callback is handed back when another
 * window is observed unless something else was installed on top. They also check that the inset
 * frame reaches only a view still directly in the content layout.
 */
package app.screeb.sdk

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.ActivityTouchObserver
import support.WindowCallbackWrapper

@RunWith(RobolectricTestRunner::class)
class ScreebTest {

    /**
     * Counts touches to show that the wrapper still forwards events to the activity, which is the
     * window's original callback.
     */
    class TouchActivity : Activity() {
        var touches = 0

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            touches++
            return super.dispatchTouchEvent(event)
        }
    }

    private fun newWindow(): Window = Robolectric.buildActivity(Activity::class.java).setup().get().window

    @Test
    fun touchOnObservedWindowReachesActivityAndMarksActivity() {
        val activity = Robolectric.buildActivity(TouchActivity::class.java).setup().get()
        val screeb = Screeb("chan")
        screeb.observe(activity.window)
        assertEquals(0L, screeb.lastActivityAt)

        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // Robolectric's clock does not advance by itself, so the uptime read when the touch is
        // handled equals now.
        activity.window.decorView.dispatchTouchEvent(event)

        assertEquals(1, activity.touches)
        assertEquals(now, screeb.lastActivityAt)
    }

    @Test
    fun observeWrapsOnceAndHandsCallbacksBack() {
        val screeb = Screeb("chan")
        val first = newWindow()
        val firstCallback = first.callback
        screeb.observe(first)
        screeb.observe(first)
        // After two observe calls, the wrapper's delegate is still the activity's callback and not
        // another wrapper.
        assertSame(firstCallback, (first.callback as WindowCallbackWrapper).delegate)

        screeb.observe(newWindow())
        assertSame(firstCallback, first.callback)
    }

    @Test
    fun callbackSetOnTopOfOursStays() {
        val screeb = Screeb("chan")
        val first = newWindow()
        screeb.observe(first)
        // A second wrapper is installed over Screeb's; observing another window must leave it in
        // place instead of restoring the original callback.
        val thirdParty = WindowCallbackWrapper(ActivityTouchObserver {}, first.callback)
        first.callback = thirdParty

        screeb.observe(newWindow())
        assertSame(thirdParty, first.callback)
    }

    @Test
    fun overlayIsFramedBelowTopInsetOnlyInItsLayout() {
        // The activity is only created, so both views are added before the window attaches and
        // their listeners fire during visible().
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val window = controller.get().window
        val framed = View(controller.get())
        val moved = View(controller.get())
        Screeb("chan").showOverlay(window, framed, 40)
        Screeb("chan").showOverlay(window, moved, 40)
        // The second view is moved into a nested FrameLayout before attach, so its parent is not
        // the content layout and its top margin stays 0.
        val layout = moved.parent as FrameLayout
        val other = FrameLayout(controller.get())
        layout.removeView(moved)
        other.addView(moved)
        layout.addView(other)

        controller.start().resume().visible()

        assertTrue(framed.isAttachedToWindow && moved.isAttachedToWindow)
        assertEquals(40, (framed.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(0, (moved.layoutParams as FrameLayout.LayoutParams).topMargin)
    }
}
