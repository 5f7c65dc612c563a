package com.dravabex.sylvain.pimpmywall.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.dravabex.sylvain.pimpmywall.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Utility class for Volley associated operations
 * </p>
 */

public final class VolleyUtils {

    private VolleyUtils() {}

    /**
     * Get the error message associated with the {@link VolleyError}.
     * If the error contain's no specific message, then a generic one will be return.
     *
     * @param volleyError may contain no error message information.
     * @return the error message to display to the user
     */

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public static String getErrorMessage(@NonNull Context context, @Nullable VolleyError volleyError) {

        // Only responses other than 500 and 404 have their body read. A null error, or one with no
        // response (no network, timeout), gets the generic message.
        if (volleyError != null && volleyError.networkResponse != null &&
                volleyError.networkResponse.statusCode != 500 && volleyError.networkResponse.statusCode != 404) {

            String data = new String(volleyError.networkResponse.data);

            // A blank or "{}" body carries no message: the generic one is returned.
            if (data.isEmpty() || data.equals("{}")) {
                return context.getString(R.string.error_failed_to_reach_server);
            }

            // Convert the error to a usable JSON Object
            try {
                return new JSONObject(data).getString("error");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The generic message is returned when the body is not JSON or has no "error" string.
            return context.getString(R.string.error_failed_to_reach_server);

        } else if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 404) {
            // A 404 gets the same text as the fallback below.
            return context.getString(R.string.error_failed_to_reach_server);

        }
        // General message in case of troubles
        return context.getString(R.string.error_failed_to_reach_server);
    }
}
