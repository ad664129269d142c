package com.branorix.team.touch.views;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one tap through: taps that follow the last one within a short
 * interval are ignored, so a double tap doesn't start the same thing twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
