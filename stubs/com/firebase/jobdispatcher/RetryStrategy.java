// Stand-in for Firebase JobDispatcher's RetryStrategy (not served): the value the code passes; the
// stand-in retries after a fixed FirebaseJobDispatcher.RETRY_SECONDS.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
