// Stands in for the app's absent tab-layout module (com.bossbk.tablayout): a tab listener to extend.
package com.bossbk.tablayout;

public abstract class SimpleOnTabSelectedListener implements OnTabSelectedListener {
    @Override
    public void onTabSelected(int index) {
    }
}
