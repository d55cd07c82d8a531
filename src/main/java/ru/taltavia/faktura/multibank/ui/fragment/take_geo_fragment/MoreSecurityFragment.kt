/*
 * Shows a full-screen page with a five-second countdown in the toolbar, then leaves the page by
 * itself. onCreateOptionsMenu builds the countdown TextView and sets it as a menu action view.
 * initUi, run from onViewCreated, starts a Timer whose ShowTimerTask lowers the shared time field
 * on the timer thread and posts each new value back to the UI thread. onDestroyView cancels the
 * timer so no tick reaches a fragment whose view is gone, and the close menu item goes back at
 * once.
 */
package ru.taltavia.faktura.multibank.ui.fragment.take_geo_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.ui.FullScreen
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment

class MoreSecurityFragment : BaseFragment(), FullScreen {

    /**
     * Set only in onCreateOptionsMenu, so it can still be null when initUi runs, which is why
     * every use goes through ?.
     */
    private var timerTextView: TextView? = null
    /**
     * Seconds left; the timer thread writes it and the UI thread reads it.
     */
    internal var time = 5
    internal var timer: Timer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more_security, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        timerTextView = TextView(context)
        setTimerText(time)
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.more_secure_timer)
                .setActionView(timerTextView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        inflater.inflate(R.menu.menu_only_with_close_button, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.close_btn -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun initUi() {
        if (time > 0) {
            timerTextView?.visibility = View.VISIBLE
            setTimerText(time)
            val showTimerTask = ShowTimerTask()
            timer = Timer()
            // The first tick comes after one second, then one per second: from 5 the text shows 4,
            // 3, 2 and 1, and the fifth tick reaches 0 and closes the page.
            timer!!.schedule(showTimerTask, 1000, 1000)
        }
    }

    internal fun setTimerText(time: Int) {
        val textStr = getString(R.string.more_secure_timer, time)
        timerTextView?.text = textStr
    }

    // Counts down once a second and leaves the screen when the time is up
    inner class ShowTimerTask : TimerTask() {

        override fun run() {
            time--
            val activity = activity
            if (time > 0) {
                if (activity != null) {
                    activity.runOnUiThread { setTimerText(time) }
                }
            } else {
                if (activity != null) {
                    activity.runOnUiThread {
                        // Cancelling here stops later ticks, which would otherwise count below
                        // zero and reach the else branch again.
                        timer?.cancel()
                        activity.onBackPressed()
                    }
                }
            }
        }
    }

    override fun isFullScreen() = true

    companion object {

        @JvmStatic
        fun newInstance() = MoreSecurityFragment()
    }
}
