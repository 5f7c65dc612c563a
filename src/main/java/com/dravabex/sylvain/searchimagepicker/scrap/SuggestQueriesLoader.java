/*
 * Fetches search suggestions for a query through a shared Volley queue and passes them to a
 * Listener as strings. getSuggestion builds the GET URL, queues the request and returns at once.
 * Volley later calls onResponse, which reads the suggestion array and notifies the listener.
 * Errors are only logged, so the listener never hears of them.
 */
package com.dravabex.sylvain.searchimagepicker.scrap;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class SuggestQueriesLoader
{
    private static final String TAG = SuggestQueriesLoader.class.getSimpleName();

    // One queue for the process: each queue starts its own dispatcher threads, which never stop.
    private static RequestQueue queue;

    public void getSuggestion(@NonNull Context context, @NonNull String query, @NonNull final Listener listener)
    {
        // The first Context passed creates the queue, and every later call reuses it whatever
        // context it brings.
        if (queue == null)
            queue = Volley.newRequestQueue(context);
        // The query is appended encoded at the end of the URL; the system property
        // sip.suggest_url, when set, replaces the address before it.
        final String url = System.getProperty("sip.suggest_url", "https://suggestqueries.google.com/complete/search?client=firefox&alt=json&q=")+Uri.encode(query);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body must be a JSON array whose element at index 1 holds the
                        // suggestion strings, e.g. ["cat",["cat food","cats"]] yields [cat food,
                        // cats]. A body of another shape makes these calls throw.
                        JsonArray results = new JsonParser().parse(response).getAsJsonArray();
                        JsonArray suggestions = results.get(1).getAsJsonArray();

                        List<String> out = new ArrayList<>();

                        for(int i = 0; i < suggestions.size(); i++) {
                            String suggest = suggestions.get(i).getAsString();
                            out.add(suggest);
                        }

                        Log.d(TAG, "Suggestion received : " + out);
                        listener.onSuggestionsFound(out);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error response : " + error);
            }

        });
        queue.add(stringRequest);
    }

    public interface Listener
    {
        void onSuggestionsFound(List<String> suggestions);
    }
}
