/*
 * Click listener that passes a click on to onDebouncedClick only when no click was accepted within
 * the last minimumInterval milliseconds of uptime.
 */
package com.pelrelix.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores clicks that come within minimumInterval milliseconds of the last accepted one.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private final long minimumInterval;
    private long lastClickTime;

    public DebouncedOnClickListener(long minimumInterval) {
        this.minimumInterval = minimumInterval;
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // Zero means nothing has been accepted yet; with an interval of 500, a click 400 ms after
        // the last one is dropped and one 501 ms after passes.
        if (lastClickTime == 0 || now - lastClickTime > minimumInterval) {
            lastClickTime = now;
            onDebouncedClick(v);
        }
    }
}
