// Stand-in for BaseRecyclerViewAdapterHelper 2.x OnItemDragListener (not served by any registry).
package com.chad.library.adapter.base.listener;

import androidx.recyclerview.widget.RecyclerView;

/** Positions are data positions (header rows not counted). */
public interface OnItemDragListener {
    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
