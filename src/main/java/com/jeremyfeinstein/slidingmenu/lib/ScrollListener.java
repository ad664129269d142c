package com.jeremyfeinstein.slidingmenu.lib;

/**
 * Called once a scroll has finished moving.
 */
public interface ScrollListener {
    /**
     * Called after scrolling has ended.
     */
    public void afterScrollEnded();
}
