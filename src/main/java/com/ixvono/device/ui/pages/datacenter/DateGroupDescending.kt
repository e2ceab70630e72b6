package com.ixvono.device.ui.pages.datacenter

/** 日期降序（最新在前） */
private class DateGroupDescending : Comparator<com.ixvono.device.ui.pages.datacenter.DataCenterViewModel.DateGroup> {
    /**
     * Swapping b and a gives newest first; with compareValues a null date sorts last.
     */
    override fun compare(a: com.ixvono.device.ui.pages.datacenter.DataCenterViewModel.DateGroup, b: com.ixvono.device.ui.pages.datacenter.DataCenterViewModel.DateGroup): Int = compareValues(b.date, a.date)
}
