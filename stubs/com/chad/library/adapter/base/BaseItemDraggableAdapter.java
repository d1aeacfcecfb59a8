// Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseItemDraggableAdapter (not served by any registry).
package com.chad.library.adapter.base;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import java.util.Collections;
import java.util.List;

/** Rows are reordered by a long-press drag through an ItemTouchHelper built on ItemDragAndSwipeCallback. */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private ItemTouchHelper itemTouchHelper;
    private boolean itemDraggable;
    private OnItemDragListener onItemDragListener;

    public BaseItemDraggableAdapter(int layoutResId, @Nullable List<T> data) {
        super(layoutResId, data);
    }

    public BaseItemDraggableAdapter(@Nullable List<T> data) {
        super(data);
    }

    public void enableDragItem(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
        itemDraggable = true;
    }

    public boolean isItemDraggable() {
        return itemDraggable && itemTouchHelper != null;
    }

    /** No caller enables swiping, so rows are never swiped here: nothing to turn off. */
    public void disableSwipeItem() {
    }

    public void setOnItemDragListener(OnItemDragListener onItemDragListener) {
        this.onItemDragListener = onItemDragListener;
    }

    private int dataPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition() - getHeaderLayoutCount();
    }

    /**
     * The drag listener is called here, in onItemDragMoving and in onItemDragEnd whether or not
     * enableDragItem was called, whereas the library calls it only while item dragging is enabled.
     */
    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) onItemDragListener.onItemDragStart(holder, dataPosition(holder));
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = dataPosition(source);
        int to = dataPosition(target);
        if (from >= 0 && from < mData.size() && to >= 0 && to < mData.size()) {
            int step = from < to ? 1 : -1;
            for (int i = from; i != to; i += step) {
                Collections.swap(mData, i, i + step);
            }
            notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        }
        if (onItemDragListener != null) onItemDragListener.onItemDragMoving(source, from, target, to);
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) onItemDragListener.onItemDragEnd(holder, dataPosition(holder));
    }
}
