package com.renmevan.libcitifyd.components;

/**
 * Defines the delegate methods for the Swipeable view
 */
public interface SwipeableViewDelegate {
    /**
     * Called when the row is marked open, before any animation ends.
     */
    public void onSwipeOpen();
    public void onSwipeClose();
}
