// Stands in for the app's absent tab-layout module (com.bossbk.tablayout): the tab listener of QMUITabSegment.
package com.bossbk.tablayout;

public interface OnTabSelectedListener {
    void onTabSelected(int index);
}
