/*
 * Asks the user for fine location access on a full-screen page. Once access is granted, it marks
 * that in shared preferences and replaces itself with MoreSecurityFragment. initUi wires the
 * single button in one of two ways, depending on PermissionUtils.isNeedShowSettings: either to the
 * system permission settings or to a runtime permission request. It also records when and how
 * often the prompt was shown. The runtime request's result arrives in onRequestPermissionsResult,
 * which either finishes through closeFragmentWithPermission or goes back.
 */
package ru.taltavia.faktura.multibank.ui.fragment.take_geo_fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.ui.FullScreen
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment
import ru.taltavia.faktura.multibank.util.ActionUtils
import ru.taltavia.faktura.multibank.util.FakturaApp
import ru.taltavia.faktura.multibank.util.PermissionUtils

class TakeGeoFragment : BaseFragment(), FullScreen {

    companion object {
        /**
         * Request code passed with the permission settings action in initUi.
         */
        const val TAKE_GEO_REQUEST_CODE = 678

        @JvmStatic
        fun newInstance() = TakeGeoFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_take_geo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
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

    /**
     * Only results carrying PermissionUtils.REQUEST_LOCATION_PERMISSION are handled; any other
     * request code is ignored here, with no call to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionUtils.REQUEST_LOCATION_PERMISSION) {
            var isGranted = true
            // A single denied entry is enough to go back, so every requested permission must be
            // granted.
            for (grant in grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false
                }
            }
            if (isGranted) {
                closeFragmentWithPermission()
            } else {
                onBackPressed()
            }
        }
    }

    private fun initUi() {
        if (PermissionUtils.isNeedShowSettings()) {
            view!!.findViewById<Button>(R.id.takeGeoFragmentSetButton).setOnClickListener { ActionUtils.goToPermissionSettings(activity, TAKE_GEO_REQUEST_CODE, false) }
        } else {
            view!!.findViewById<Button>(R.id.takeGeoFragmentSetButton).setOnClickListener { requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 144) }
        }
        // Both records are written each time the view is created, whichever button action was
        // chosen.
        PermissionUtils.saveDateWhenSuggestTakeGeo()
        PermissionUtils.saveTimesWhenSuggestTakeGeo()
    }

    private fun closeFragmentWithPermission() {
        // Sets main_page_fragment_already_took_geo to true; apply writes it in the background
        // without blocking the UI thread.
        FakturaApp.getPrefs().edit()
                .putBoolean("main_page_fragment_already_took_geo", true)
                .apply()
        replaceLastFragment(MoreSecurityFragment.newInstance())
    }

    override fun isFullScreen() = true
}
