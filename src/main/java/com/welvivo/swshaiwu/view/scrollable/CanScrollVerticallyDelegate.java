package com.welvivo.swshaiwu.view.scrollable;

/**
 * Tells a ScrollableLayout whether its content can still scroll (direction < 0: up, > 0: down).
 */
public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
