package com.lanratec.eid.sdk.utils

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.lanratec.eid.R
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Objects
import java.util.Queue
import kotlin.math.abs

/**
 * Window callback that forwards everything to [delegate], except touches that land on a view
 * with the id [R.id.hideMe]. Such touches are dispatched directly to that view, with the
 * pointer data of ACTION_UP events replaced by cleared values.
 */
internal class WindowCallbackFilter(
    private val delegate: Window.Callback,
    private val decorView: View
) : Window.Callback {

    interface ViewTargetSelector {
        fun select(view: View): Boolean
        /**
         * With the default of false, the search runs until the queue is empty and returns the last
         * match.
         */
        fun skipChildren(): Boolean = false
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return delegate.dispatchKeyEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return delegate.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            // A null event still goes to the delegate, which decides the result.
            return delegate.dispatchTouchEvent(null)
        }

        // Look for a protected view under the pointer.
        val target = findTarget(decorView, event.x, event.y,
            object : ViewTargetSelector {
                override fun select(view: View): Boolean {
                    return view.id == R.id.hideMe
                }
            })

        // Touches outside a protected view go through the normal window dispatch. Touches on
        // a protected view are sent straight to it; on ACTION_UP it receives an event without
        // the original pointer data, and its own handling of that event clicks it.
        if (target == null || target.id != R.id.hideMe) {
            return delegate.dispatchTouchEvent(event)
        }
        return target.dispatchTouchEvent(obfuscateMotionEvent(event))
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return delegate.dispatchTrackballEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return delegate.dispatchGenericMotionEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return delegate.dispatchPopulateAccessibilityEvent(event)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return delegate.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return delegate.onCreatePanelMenu(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return delegate.onPreparePanel(featureId, view, menu)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return delegate.onMenuOpened(featureId, menu)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return delegate.onMenuItemSelected(featureId, item)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        delegate.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        delegate.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        delegate.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        delegate.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean {
        return delegate.onSearchRequested()
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return delegate.onSearchRequested(searchEvent)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return delegate.onWindowStartingActionMode(callback)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return delegate.onWindowStartingActionMode(callback, type)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        delegate.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        delegate.onActionModeFinished(mode)
    }

    // Walks the view tree breadth-first along the views containing the point and returns the
    // last view accepted by the selector, or null if none was accepted.
    private fun findTarget(decorView: View, x: Float, y: Float, viewTargetSelector: ViewTargetSelector): View? {
        val queue: Queue<View> = ArrayDeque()
        // The root is queued without a bounds test, so it is always examined.
        queue.add(decorView)

        var resultView: View? = null
        // One buffer is reused for every bounds test instead of allocating an array per child.
        val location = IntArray(2)

        while (queue.size > 0) {
            // Cannot be null here, since the loop only polls a non-empty queue.
            val view = Objects.requireNonNull(queue.poll(), "view is required")
            // A matching view becomes the current result; the selector may stop the search there.
            if (viewTargetSelector.select(view)) {
                // Breadth-first order with no early exit means a later match replaces an earlier
                // one. A protected view nested inside another protected view therefore wins over
                // its ancestor.
                resultView = view
                if (viewTargetSelector.skipChildren()) {
                    return resultView
                }
            }

            // Only descend into children whose bounds contain the point.
            if (view is ViewGroup) {
                val childCount = view.childCount
                for (i in 0 until childCount) {
                    val child = view.getChildAt(i)!!
                    if (touchWithinBounds(child, x, y, location)) {
                        queue.add(child)
                    }
                }
            }
        }

        return resultView
    }

    private fun touchWithinBounds(
        view: View, x: Float, y: Float, location: IntArray
    ): Boolean {
        // Compares the point with the view's bounds in the window, as the window's touch events
        // give it, edges included.
        view.getLocationInWindow(location)
        val startX = location[0]
        val startY = location[1]
        val width = view.width
        val height = view.height
        // Edges count as inside. A view at x = 100 with width 50 accepts x from 100 through 150.
        return if (x < startX) {
            false
        } else if (x > startX + width) {
            false
        } else if (y < startY) {
            false
        }

        else !(y > startY + height)
    }

    companion object {

        fun obfuscateMotionEvent(motionEvent: MotionEvent?): MotionEvent? {
            if (motionEvent == null) return null
            else if (motionEvent.action != MotionEvent.ACTION_UP) return motionEvent

            val properties = MotionEvent.PointerProperties()
            val coords = MotionEvent.PointerCoords()
            for (i in 0 until motionEvent.pointerCount) {
                motionEvent.getPointerProperties(i, properties)
                motionEvent.getPointerCoords(i, coords)
            }

            // Cleared properties carry no pointer id or tool type, and cleared coordinates have
            // every axis at zero.
            properties.clear()
            coords.clear()

            // Builds a new event with event and down times of 0. Action, pointer count, meta and
            // button state, precision, device, edge flags, source and flags are copied from the
            // original, which is left as it was.
            return MotionEvent.obtain(0L, 0L, motionEvent.action, motionEvent.pointerCount, arrayOf(properties), arrayOf(coords), motionEvent.metaState, motionEvent.buttonState, motionEvent.xPrecision, motionEvent.yPrecision, motionEvent.deviceId, motionEvent.edgeFlags, motionEvent.source, motionEvent.flags,)
        }
    }

    internal class ScrollState {
        /**
         * A weak reference keeps this state from holding the view in memory.
         */
        var targetRef: WeakReference<View> = WeakReference(null)
        private var type: String? = null
        var startX: Float = 0f
        var startY: Float = 0f

        private fun setTarget(target: View) {
            targetRef = WeakReference(target)
        }

        /**
         * Example: start (10, 10) and end (40, 20) give dx = 30 and dy = 10, so "right". When |dx|
         * equals |dy| the vertical branch wins, and no movement gives "up".
         */
        fun calculateDirection(endEvent: MotionEvent): String {
            val dx = endEvent.x - startX
            val dy = endEvent.y - startY

            return if (abs(dx) > abs(dy)) {
                if (dx > 0) "right" else "left"
            } else {
                if (dy > 0) "down" else "up"
            }
        }

        private fun reset() {
            targetRef.clear()
            type = null
            startX = 0f
            startY = 0f
        }
    }
}
