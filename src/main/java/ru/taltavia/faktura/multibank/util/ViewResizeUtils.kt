/*
 * Resizes the activity's content view while the soft keyboard is open and restores it afterwards.
 * addKeyboardLisner registers one visibility listener: on open it saves the content height in
 * heightView and shrinks the content to the bottom of the visible window frame, and on close it
 * reapplies the saved height with zero margins. revertViewPartametr restores the layout without
 * waiting for a keyboard event, and unregisterKeyboardLisner detaches the listener. Both paths
 * cast the content view's layout params to LinearLayout.LayoutParams.
 */
package ru.taltavia.faktura.multibank.util

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class ViewResizeUtils {

    /**
     * Registration handle. While it is non-null, addKeyboardLisner does not register again.
     */
    private var keyboardLisner: Unregistrar? = null
    /**
     * Content height captured on the last keyboard open. It stays 0 until then and is used to
     * restore the height.
     */
    private var heightView = 0

    fun unregisterKeyboardLisner() {
        keyboardLisner?.unregister()
    }

    fun addKeyboardLisner(activity: Activity, recyclerView: RecyclerView? = null) {
        FakturaApp.crashlytics.log("tag test chatActivity name : $activity")
        if (keyboardLisner == null) {
            keyboardLisner = KeyboardVisibilityEvent.registerEventListener(activity, object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {

                    FakturaApp.crashlytics.log("tag test chatisOpen : $isOpen")
                    FakturaApp.crashlytics.log("tag test chatheightView : $heightView")

                    // These defaults are the closed-keyboard result: the saved height and no
                    // margins.
                    var newHeight = heightView
                    var viewHeight = 0
                    var marginBottom = 0

                    val window: Window = activity.window
                    val view: View = window.decorView.findViewById(android.R.id.content)

                    FakturaApp.crashlytics.log("tag test chatmRootWindow : $window")
                    FakturaApp.crashlytics.log("tag test chatmRootView : $view")

                    val r = Rect()
                    if (isOpen) {
                        val decorView: View = window.decorView
                        // Captured before resizing so that the close event can restore it.
                        heightView = view.height
                        decorView.getWindowVisibleDisplayFrame(r)
                        // The visible frame's bottom is where the keyboard begins, e.g. a 1920 px
                        // window with an 800 px keyboard gives 1120.
                        newHeight = r.bottom

                        FakturaApp.crashlytics.log("tag test chatview : $decorView")
                        FakturaApp.crashlytics.log("tag test chatheightView : $heightView")
                        FakturaApp.crashlytics.log("tag test chatnewHeight : $newHeight")

                        // On API 23 and lower, margins are added as well, e.g. content 1800, frame
                        // bottom 1100 and status bar 60 give topMargin 1800 - 1100 - 60 = 640 and
                        // bottomMargin 60.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            FakturaApp.crashlytics.log("tag test chatНа всякий случай!")
                            // Older APIs: shift the content below the status bar within the visible frame
                            viewHeight = view.height - newHeight - getStatusBarHeight(activity)
                            marginBottom = getStatusBarHeight(activity)
                        }

                    }
                    // Runs for both open and close events, so the close event also passes through
                    // here with the defaults.
                    setLayoutParams(view = view, heightView = newHeight, marginTop = viewHeight, marginBottom = marginBottom)
                }
            })
        }
    }

    /**
     * Reassigning layoutParams triggers a new layout. The cast throws ClassCastException if the
     * params are of any other type.
     */
    private fun setLayoutParams(view: View, heightView: Int, marginTop: Int, marginBottom: Int) {

        FakturaApp.crashlytics.log("tag test chatprivate fun setLayoutParams: ")
        FakturaApp.crashlytics.log("tag test chatheightView : $heightView")
        FakturaApp.crashlytics.log("tag test chatmarginTop : $marginTop")
        FakturaApp.crashlytics.log("tag test chatmarginBottom : $marginBottom")

        val params = (view.layoutParams as LinearLayout.LayoutParams)
        params.height = heightView

        params.topMargin = marginTop
        params.bottomMargin = marginBottom

        view.layoutParams = params

        FakturaApp.crashlytics.recordException(RuntimeException("tag test chat"))
    }

    private fun rewindRecycler(recyclerView: RecyclerView?) {
        if (recyclerView?.adapter != null && recyclerView.adapter!!.itemCount != null) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * Hides the keyboard and zeroes both margins. The height is restored only if an open was
     * recorded; otherwise the current height is kept.
     */
    fun revertViewPartametr(activity: Activity) {

        UiUtils.hideKeyboard(activity)

        val window: Window = activity.window
        val view: View = window.decorView.findViewById(android.R.id.content)

        val params = (view.layoutParams as LinearLayout.LayoutParams)
        params.topMargin = 0
        params.bottomMargin = 0

        if (heightView != 0) {
            params.height = heightView
        }

        view.layoutParams = params
    }

    /**
     * Takes the top of the visible display frame as the status bar height.
     */
    private fun getStatusBarHeight(activity: Activity): Int {
        val r = Rect()
        val view = activity.window.decorView
        view.getWindowVisibleDisplayFrame(r)
        return r.top
    }
}
