/*
 * Holds the single Volley request queue that all network calls go through and applies one shared
 * retry policy to each request before queueing it. The tagged overload also sets a tag, so
 * cancelRequest can drop every pending request that carries that same tag.
 */
package com.dravabex.sylvain.pimpmywall.manager;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    public static final String TAG = "RequestManager";

    private static RequestManager mInstance;

    private static final int VOLLEY_TIMER = 10000; // 10s
    /**
     * With Volley's DefaultRetryPolicy each retry grows the timeout by timeout times the
     * multiplier, so the three tries allowed after the first wait 30s, 90s and 270s.
     */
    private static final int VOLLEY_RETRY_NUMBER = 3;
    private static final float VOLLEY_RETRY_MULTIPLIER = 2F;

    private RequestQueue mRequestQueue;
    private RetryPolicy mRetryPolicy;

    private String cookie = "";

    public static RequestManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestManager(context);
        }
        return mInstance;
    }

    /**
     * Only the first caller's context is used to build the queue.
     */
    private RequestManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);

        mRetryPolicy = new DefaultRetryPolicy(
                VOLLEY_TIMER,
                VOLLEY_RETRY_NUMBER,
                VOLLEY_RETRY_MULTIPLIER
        );
    }

    public void addRequest(Request request) {
        request.setRetryPolicy(mRetryPolicy);
        mRequestQueue.add(request);
    }

    public void addRequest(Request request, String tag) {
        Log.d(TAG, "addRequest with tag = " + tag);
        request.setTag(tag);
        request.setRetryPolicy(mRetryPolicy);
        mRequestQueue.add(request);
    }

    public void cancelRequest(String tag) {
        // Cancels only requests queued with this exact tag; requests added through the untagged
        // overload cannot be cancelled this way.
        mRequestQueue.cancelAll(tag);
    }
}
