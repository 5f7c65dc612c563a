// Stand-in for Firebase JobDispatcher's Lifetime (not served): the value the code passes; the
// stand-in dispatcher does not keep jobs across reboots.
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
