// Stand-in for com.daimajia.swipe.SimpleSwipeListener (the swipe library is not served here).
package com.daimajia.swipe;

/**
 * Receives a SwipeLayout's settled states. Both methods do nothing; override the ones needed.
 */
public class SimpleSwipeListener {

    /** The bottom view is fully revealed. */
    public void onOpen(SwipeLayout layout) {
    }

    /** The surface covers the bottom view again. */
    public void onClose(SwipeLayout layout) {
    }
}
