/*
 * Keeps a CoordinatorLayout child as a sheet hanging from the top edge, moving it by shifting its
 * top rather than resizing it. onLayoutChild captures the child and creates a ViewDragHelper on
 * the first layout, then places the child at the top that topFor gives for the current state.
 * setState animates between positions: it reports STATE_SETTLING, asks the helper to slide, and
 * SettleRunnable steps the slide once per animation frame until it ends and the target state is
 * reported. Each position change on the way goes through dispatchSlide, which turns the top into a
 * slide offset for the callback.
 */
package com.belnerel.bk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A CoordinatorLayout behavior for a sheet that slides down from the top of the screen: expanded
 * it shows whole, collapsed it shows its bottom [peekHeight] pixels, hidden it sits above the
 * top edge. The states use the same numbers as BottomSheetBehavior. State changes are animated.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    /** Told when the sheet has moved to a new state and while it slides. */
    public interface TopSheetCallback {
        void onStateChanged(@NonNull View bottomSheet, int newState);

        /**
         * @param slideOffset 1 expanded, 0 collapsed, below 0 towards hidden (-1)
         * @param isOpening true while it moves down
         */
        void onSlide(@NonNull View bottomSheet, float slideOffset, @Nullable Boolean isOpening);
    }

    private int state = STATE_COLLAPSED;
    private int peekHeight;
    private boolean hideable;
    private TopSheetCallback callback;
    private V sheet;
    private ViewDragHelper dragHelper;
    /**
     * The sheet's last known top: onSlide fires only when it changes, and a relayout during a
     * settle or drag puts the sheet back there.
     */
    private int lastTop;
    /**
     * Only one settle runs at a time; a new setState removes the pending runnable before posting
     * its own.
     */
    private SettleRunnable settleRunnable;

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Asking for the current state does nothing, and hiding is refused unless
        // setHideable(true) was called first.
        if (state == this.state) {
            return;
        }
        if (state == STATE_HIDDEN && !hideable) {
            return;
        }
        if (sheet == null) {
            // Not laid out yet: onLayoutChild puts the sheet where this state says.
            if (state == STATE_EXPANDED || state == STATE_COLLAPSED || state == STATE_HIDDEN) {
                this.state = state;
            }
            return;
        }
        // Settling is reported first; when the sheet already sits at the target, smoothSlideViewTo
        // returns false and the target state follows at once.
        setStateInternal(STATE_SETTLING);
        if (settleRunnable != null) {
            sheet.removeCallbacks(settleRunnable);
        }
        // The left edge is passed unchanged, so the sheet only moves vertically.
        if (dragHelper.smoothSlideViewTo(sheet, sheet.getLeft(), topFor(state))) {
            settleRunnable = new SettleRunnable(state);
            ViewCompat.postOnAnimation(sheet, settleRunnable);
        } else {
            setStateInternal(state);
        }
    }

    /**
     * Tops are zero or negative. Expanded is 0 and hidden is the full height above the edge.
     * Collapsed leaves peekHeight pixels showing: a 600px sheet with peekHeight 150 sits at -450.
     * A peek taller than the sheet is clamped to 0, the same as expanded. Any other state maps to
     * the collapsed top.
     */
    private int topFor(int state) {
        switch (state) {
            case STATE_EXPANDED:
                return 0;
            case STATE_HIDDEN:
                return -sheet.getHeight();
            default:
                return Math.min(0, peekHeight - sheet.getHeight());
        }
    }

    private void setStateInternal(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        // No callback fires before the first layout, since sheet is still null then.
        if (callback != null && sheet != null) {
            callback.onStateChanged(sheet, state);
        }
    }

    private void dispatchSlide(int top) {
        if (callback != null && top != lastTop) {
            // The offset runs linearly, 0 to 1 from collapsed to expanded and 0 to -1 from
            // collapsed to hidden. With a 600px sheet collapsed at -450, top -225 gives 225/450 =
            // 0.5, and top -525 gives -75/150 = -0.5. When the collapsed top is 0, the upper range
            // reports 1.
            int collapsed = topFor(STATE_COLLAPSED);
            float offset = top >= collapsed
                    ? (collapsed == 0 ? 1f : (float) (top - collapsed) / -collapsed)
                    : (float) (top - collapsed) / (sheet.getHeight() + collapsed);
            // isOpening is true when the top grew since the last report, that is, the sheet moved
            // down.
            callback.onSlide(sheet, offset, top > lastTop);
        }
        lastTop = top;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The parent lays the child out first; the behavior then shifts it from that position.
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        if (dragHelper == null) {
            // tryCaptureView refuses every view, so the helper never takes a drag; it drives the
            // animated slides started in setState.
            dragHelper = ViewDragHelper.create(parent, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(@NonNull View view, int pointerId) {
                    return false;
                }

                @Override
                public void onViewPositionChanged(@NonNull View view, int left, int top, int dx, int dy) {
                    // Each step of a slide reports the sheet's new top.
                    dispatchSlide(top);
                }
            });
        }
        // While settling or dragging, the sheet goes back to its last top, so a relayout
        // mid-animation does not make it jump to a resting position.
        int target = state == STATE_SETTLING || state == STATE_DRAGGING ? lastTop : topFor(state);
        // offsetTopAndBottom moves by a delta, hence the difference from where the parent placed
        // the child.
        ViewCompat.offsetTopAndBottom(child, target - child.getTop());
        lastTop = child.getTop();
        return true;
    }

    private class SettleRunnable implements Runnable {
        private final int targetState;

        SettleRunnable(int targetState) {
            this.targetState = targetState;
        }

        @Override
        public void run() {
            // continueSettling(true) moves the sheet one step and returns true while the slide
            // goes on; each step reposts this runnable for the next frame.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(sheet, this);
            } else {
                setStateInternal(targetState);
            }
        }
    }
}
