package com.welvivo.swshaiwu.view.scrollable;

/**
 * Told each time a ScrollableLayout scrolls: the new and old scroll y, and the most it can scroll.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
