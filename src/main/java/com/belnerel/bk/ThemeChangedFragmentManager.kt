/*
 * Tracks which of six tagged fragments need to redraw after a configuration change. Each starts as
 * false; markFragmentsChanged sets all six to true, and each fragment clears its own flag once it
 * has been handled.
 */
package com.belnerel.bk

object ThemeChangedFragmentManager {
    private const val TAG_FRAGMENT_MINE = "MineFragment"
    private const val TAG_FRAGMENT_FORM = "FormFragment"
    private const val TAG_FRAGMENT_ANALYSIS = "AnalysisFragment"
    private const val TAG_FRAGMENT_FUND_ACCOUNT = "FundAccountFragment"
    private const val TAG_FRAGMENT_FUND_COMMODITY = "FundCommodityFragment"
    private const val TAG_FRAGMENT_FUND_LOAN = "FundLoanFragment"
    private val changedFragmentMap: HashMap<String, Boolean> by lazy { hashMapOf(
            TAG_FRAGMENT_MINE to false,
            TAG_FRAGMENT_FORM to false,
            TAG_FRAGMENT_ANALYSIS to false,
            TAG_FRAGMENT_FUND_ACCOUNT to false,
            TAG_FRAGMENT_FUND_COMMODITY to false,
            TAG_FRAGMENT_FUND_LOAN to false
            )
    }

    fun isFragmentChanged(tagFragment: String): Boolean {
        val changed = changedFragmentMap[tagFragment]
        // An unknown tag reads as unchanged.
        return changed ?: false
    }

    fun markFragmentsChanged() {
        changedFragmentMap[TAG_FRAGMENT_MINE] = true
        changedFragmentMap[TAG_FRAGMENT_FORM] = true
        changedFragmentMap[TAG_FRAGMENT_ANALYSIS] = true
        changedFragmentMap[TAG_FRAGMENT_FUND_ACCOUNT] = true
        changedFragmentMap[TAG_FRAGMENT_FUND_COMMODITY] = true
        changedFragmentMap[TAG_FRAGMENT_FUND_LOAN] = true
    }

    fun markFragmentUnchanged(tagFragment: String) {
        // An unknown tag is added to the map rather than ignored.
        changedFragmentMap[tagFragment] = false
    }
}
