// Stand-in for Firebase JobDispatcher's Constraint (not served): the flag the code passes; the
// stand-in dispatcher does not enforce it.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
