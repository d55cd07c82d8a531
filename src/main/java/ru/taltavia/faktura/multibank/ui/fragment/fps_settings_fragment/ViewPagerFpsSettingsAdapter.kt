/*
 * Supplies the pages of the FPS settings pager. Position 0 shows an FpsInstallBankFragment and
 * every other position an FpsCustomizationFragment. The page count and tab labels both come from
 * the titles list passed in.
 */
package ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment.FpsCustomizationFragment
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment.FpsInstallBankFragment

class ViewPagerFpsSettingsAdapter(
    private val titles: List<String>,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Each call builds a new fragment, and any position other than 0, including one past 1, gets
     * the customization page.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> FpsInstallBankFragment()
            else -> FpsCustomizationFragment()
        }
    }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
