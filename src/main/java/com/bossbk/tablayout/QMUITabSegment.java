// Stands in for the app's absent tab-layout module (com.bossbk.tablayout): a QMUI 1.x-style tab strip.
package com.bossbk.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of text tabs that share the width and scroll when they don't fit. The selected tab takes
 * the selected colour and the indicator drawable under its text.
 */
public class QMUITabSegment extends HorizontalScrollView {
    public static class Tab {
        private final String text;

        public Tab(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Holds one TextView per tab, in the same order as tabs; notifyDataChanged rebuilds it.
     */
    private final LinearLayout container;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    /**
     * -1 means no tab is selected; reset goes back to it.
     */
    private int selectedIndex = -1;
    private int selectedColor = Color.BLACK;
    private int normalColor = Color.GRAY;
    private int textSize;
    /**
     * Split evenly as padding on both sides of each tab.
     */
    private int itemSpace;
    private Drawable indicator;
    private ViewPager viewPager;

    public QMUITabSegment(Context context) {
        this(context, null);
    }

    public QMUITabSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to this view's width, so weighted tabs share the
        // width when they fit.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // 14sp in pixels, e.g. 42px at a scaled density of 3.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        container = new LinearLayout(context);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public QMUITabSegment addTab(Tab tab) {
        // Each addTab rebuilds all the tab views.
        tabs.add(tab);
        notifyDataChanged();
        return this;
    }

    public Tab getTab(int index) {
        return tabs.get(index);
    }

    /** Removes every tab; the next selectTab is then a new selection. */
    public void reset() {
        tabs.clear();
        selectedIndex = -1;
        notifyDataChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /** Selecting the selected tab again does nothing. */
    public void selectTab(int index) {
        // Out-of-range indexes are ignored. The equality check also ends the loop in which
        // setCurrentItem fires onPageSelected, which calls selectTab again with the same index.
        if (index < 0 || index >= tabs.size() || index == selectedIndex) return;
        selectedIndex = index;
        notifyDataChanged();
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        // The listeners are called from a copy, so a listener may add more listeners while being
        // notified.
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onTabSelected(index);
        }
    }

    /** Rebuilds the tab views from the tabs and the current settings. */
    public void notifyDataChanged() {
        // The old views are dropped and new ones made, so colours and sizes follow the current
        // fields.
        container.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView view = new TextView(getContext());
            view.setText(tabs.get(i).getText());
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(i == selectedIndex ? selectedColor : normalColor);
            // With an item space of 20, each tab gets 10px on the left and 10px on the right.
            view.setPadding(itemSpace / 2, 0, itemSpace / 2, 0);
            view.setOnClickListener(v -> selectTab(index));
            // Wrap width plus weight 1: spare width is shared equally, and when it runs out the
            // row scrolls.
            container.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // Redraws so dispatchDraw places the indicator under the new views.
        invalidate();
    }

    public void setDefaultSelectedColor(int color) {
        selectedColor = color;
        notifyDataChanged();
    }

    public void setDefaultNormalColor(int color) {
        normalColor = color;
        notifyDataChanged();
    }

    public void setTabTextSize(int textSizePx) {
        textSize = textSizePx;
        notifyDataChanged();
    }

    public void setItemSpaceInScrollMode(int space) {
        itemSpace = space;
        notifyDataChanged();
    }

    public void setIndicatorDrawable(Drawable drawable) {
        indicator = drawable;
        invalidate();
    }

    /**
     * Keeps the selected tab and the pager's page together. With useAdapterTitle the tabs are
     * the adapter's page titles, read again whenever the pager gets another adapter.
     */
    public void setupWithViewPager(ViewPager pager, boolean useAdapterTitle) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page the user swipes to selects its tab; a selected tab's page is set in
                // selectTab.
                selectTab(position);
            }
        });
        if (useAdapterTitle) {
            tabsFromAdapter(pager.getAdapter());
            // A new adapter brings new titles, so the tabs are built again from it.
            pager.addOnAdapterChangeListener((viewPager, oldAdapter, newAdapter) -> tabsFromAdapter(newAdapter));
        }
    }

    private void tabsFromAdapter(PagerAdapter adapter) {
        // A null adapter leaves the current tabs as they are.
        if (adapter == null) return;
        // reset clears selectedIndex, so the selectTab below is not skipped as a repeat of the old
        // selection.
        reset();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null page title into the text "null".
            tabs.add(new Tab(String.valueOf(adapter.getPageTitle(i))));
        }
        notifyDataChanged();
        // Rebuilds the views again, now with the pager's current page shown in the selected
        // colour.
        selectTab(viewPager.getCurrentItem());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No indicator is drawn before a tab is selected or while the views lag behind the index.
        if (indicator == null || selectedIndex < 0 || selectedIndex >= container.getChildCount()) return;
        TextView tab = (TextView) container.getChildAt(selectedIndex);
        // The indicator is as wide as the tab's text, not as the whole tab.
        int width = (int) tab.getPaint().measureText(tab.getText().toString());
        // A drawable with no intrinsic height gets a 2dp bar.
        int height = indicator.getIntrinsicHeight() > 0 ? indicator.getIntrinsicHeight()
                : (int) (2 * getResources().getDisplayMetrics().density);
        // Centres the bar under the text: a 120px tab with 60px of text puts the bar 30px in from
        // the tab's left.
        int left = container.getLeft() + tab.getLeft() + (tab.getWidth() - width) / 2;
        // The bar sits at the bottom edge of the strip.
        indicator.setBounds(left, getHeight() - height, left + width, getHeight());
        indicator.draw(canvas);
    }
}
