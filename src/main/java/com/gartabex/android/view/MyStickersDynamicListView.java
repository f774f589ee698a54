/*
 * Lets the user reorder the list by long-pressing a row and dragging it. The long-press handler
 * records that row. Then onTouchEvent, on each move, swaps it in mDataSourceList with the row
 * under the finger and refreshes the adapter. Lifting or cancelling ends the drag and tells the
 * StickerStoreInterface. setDataInList must be given the same list the adapter shows, and the
 * adapter must be a BaseAdapter, or the swaps won't appear.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.gartabex.android.interfaces.StickerStoreInterface;
import com.gartabex.network.responses.StickersResponse.StickerEntitlement;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The "my stickers" list: a long press picks a pack up, moving the finger moves it through the
 * list, and lifting it reports the new order.
 */
public class MyStickersDynamicListView extends ListView {

    /** The list shown, in the user's order (shared with the adapter). */
    public ArrayList<StickerEntitlement> mDataSourceList;

    private StickerStoreInterface stickerStoreInterface;
    /**
     * Holds INVALID_POSITION while no drag is in progress; otherwise it holds the dragged row's
     * current index, which follows the row as it is swapped.
     */
    private int draggedPosition = INVALID_POSITION;

    public MyStickersDynamicListView(Context context) {
        this(context, null);
    }

    public MyStickersDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener((parent, view, position, id) -> {
            draggedPosition = position;
            if (stickerStoreInterface != null) {
                stickerStoreInterface.onListReOrderInitiated(position);
            }
            // Returning true consumes the long press.
            return true;
        });
    }

    public void setDataInList(ArrayList<StickerEntitlement> dataSourceList) {
        mDataSourceList = dataSourceList;
    }

    public void setStickerStoreInterFace(StickerStoreInterface stickerStoreInterface) {
        this.stickerStoreInterface = stickerStoreInterface;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag, or before a list is set, touches scroll and click as in a plain
        // ListView.
        if (draggedPosition == INVALID_POSITION || mDataSourceList == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                // Ignores moves over empty space, over the dragged row itself, and over positions
                // at or past the end of the data list.
                if (target != INVALID_POSITION && target != draggedPosition && target < mDataSourceList.size()) {
                    // Rows are swapped, not removed and reinserted: dragging row 1 straight onto
                    // row 4 exchanges those two and leaves rows 2 and 3 in place.
                    Collections.swap(mDataSourceList, draggedPosition, target);
                    draggedPosition = target;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                // Move events are consumed during a drag, so the list does not scroll under the
                // finger.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled like a lift, so the drag ends and the listener hears of it in
                // both cases.
                draggedPosition = INVALID_POSITION;
                if (stickerStoreInterface != null) {
                    stickerStoreInterface.onListReorderComplete();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
