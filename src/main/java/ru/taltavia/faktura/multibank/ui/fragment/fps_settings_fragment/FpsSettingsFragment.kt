/*
 * Shows a tabbed settings screen whose content comes from a single GetFpsSettingsFormRequest sent
 * once the view exists. The request's listener passes the result bundle to setData. setData builds
 * the pager and pushes the account list, default account and phone number into the injected view
 * model. createViewPager calls requireView, so it depends on the request being started from
 * onViewCreated, after onCreateView has returned the root view.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import org.koin.android.ext.android.inject

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFpsSettingsFormRequest
import ru.taltavia.faktura.multibank.datamanager.BanksHelper
import ru.taltavia.faktura.multibank.model.BankSettings
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.ui.view.CustomTabLayout
import ru.taltavia.faktura.multibank.ui.view.ViewState
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface

class FpsSettingsFragment : DataDroidFragment() {
	/**
	 * Stays null until onCreateView runs; getViewState hands it to the base fragment.
	 */
	private var viewState: ViewState? = null
	private val fpsSettingsFragmentViewModel by inject<IFpsSettingsFragmentViewModel>()

	override fun getViewState(): ViewStateInterface? = viewState

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_fps_settings_pager, container, false)
		viewState = ViewState(view, savedInstanceState, true)
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initUi()
	}

	private fun initUi() {
		createRequest()
	}

	private fun createRequest() {
		val request = GetFpsSettingsFormRequest()
		request.addListener(GetFpsSettingsFormRequestListener(this))
		// The result comes back asynchronously through GetFpsSettingsFormRequestListener.setBundle
		// rather than as a return value.
		sendRequest(request)
	}

	private fun createViewPager(accountList: ArrayList<String>) {
		// The first page is always present; a second page is added only when a bank is selected,
		// the account list is non-empty and the bank's setting is enabled, so an empty list yields
		// one page.
		val listPages = mutableListOf(
			resources.getString(R.string.fps_install_bank)
		)

		val selectedBank = BanksHelper.getSelectedBank()
		if (selectedBank != null && accountList.isNotEmpty()) {
			val settings: BankSettings = selectedBank.settings
			if (settings.isFpsSetDefAccEnabled) {
				listPages.add(resources.getString(R.string.fps_customization))
				val layout = requireView().findViewById<CustomTabLayout>(R.id.fpsSettingsTabLayout)
				// This is the only place the tab layout is made visible; otherwise its visibility
				// comes from the layout.
				layout.visibility = View.VISIBLE
			}
		}

		val viewPager = requireView().findViewById<ViewPager>(R.id.fpsSettingsViewPager)
		viewPager.adapter = ViewPagerFpsSettingsAdapter(listPages, childFragmentManager)
		requireView().findViewById<CustomTabLayout>(R.id.fpsSettingsTabLayout).setupWithViewPager(
			requireView().findViewById(R.id.fpsSettingsViewPager)
		)
	}

	private fun setData(resultData: Bundle) {
		val stringArrayList = resultData.getStringArrayList("listAcc")
		// Without "listAcc" no pager is built and neither the accounts nor the default account is
		// updated, yet the phone number below is still sent.
		if (stringArrayList != null) {
			createViewPager(stringArrayList)
			fpsSettingsFragmentViewModel.updateFpsAccountList(stringArrayList.toList())
			// A missing key yields an empty string, which is still passed on.
			val acc = resultData.getString("accDefault", "")
			fpsSettingsFragmentViewModel.updateFpsDefaultAccount(acc)
		}
		val phoneNumber = resultData.getString("phoneNumber", "")
		fpsSettingsFragmentViewModel.updateFpsPhoneNumber(phoneNumber)
	}


	/**
	 * Holds the fragment through its base class and forwards the result bundle to setData.
	 */
	private class GetFpsSettingsFormRequestListener(
		fragment: FpsSettingsFragment
	) :
		OverContentRequestListener<FpsSettingsFragment>(fragment) {
		override fun setBundle(resultData: Bundle) {
			fragment.setData(resultData)
		}
	}
}
