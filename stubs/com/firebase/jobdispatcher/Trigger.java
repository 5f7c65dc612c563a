// Stand-in for Firebase JobDispatcher's Trigger (not served): when a job may run, in seconds from
// scheduling; the stand-in dispatcher starts it at the window's start.
package com.firebase.jobdispatcher;

public class Trigger {

    public static final Trigger NOW = new Trigger(0, 0);

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) throw new IllegalArgumentException("Bad execution window");
        return new Trigger(windowStart, windowEnd);
    }
}
