package com.welvivo.swshaiwu.view.itemtouchhelper;

/**
 * An adapter whose rows can be moved by dragging and dropped by swiping.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Moves the row at fromPosition to toPosition; true when it moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Drops the row at position.
     */
    void onItemDismiss(int position);
}
