/*
 * Volley request whose response bytes are decoded to a string and parsed by ParserJacksonHelper
 * into T using the given TypeReference, then passed to the listener. The request body comes from
 * an explicit string, from the params map turned into a JSON object, or is left empty. Every call
 * to getHeaders sends the token in a "pimp-token" header together with JSON Content-Type and
 * Accept headers.
 */
package com.dravabex.sylvain.pimpmywall.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.core.type.TypeReference;
import com.dravabex.sylvain.pimpmywall.helper.ParserJacksonHelper;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom Request for using Jackson's object mapper for JSON serialization
 *
 * @param <T> Request return object
 */
public class JacksonJsonRequest<T> extends Request<T> {

    public static final String TAG = "JacksonJsonRequest";

    /**
     * deliverResponse calls this without a null check.
     */
    private Response.Listener mListener;
    /**
     * Filled lazily by getBody when not given, so its value depends on whether getBody has already
     * run.
     */
    private String mBody;
    private final TypeReference<T> mTypeReference;
    private Map<String, String> mHeaders;
    private Map<String, String> mParams;
    private String token;


    /**
     * With neither a body nor params, getBody sends zero bytes.
     */
    public JacksonJsonRequest(int method,
                              String url,
                              String token,
                              Response.ErrorListener errorListener,
                              Response.Listener listener,
                              TypeReference<T> typeReference) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mTypeReference = typeReference;
        this.token = token;
    }

    /**
     * These params are returned by getParams, and because mBody stays null, getBody sends them as
     * a JSON object.
     */
    public JacksonJsonRequest(int method,
                              String url,
                              Map<String, String> params,
                              String token,
                              Response.ErrorListener errorListener,
                              Response.Listener listener,
                              TypeReference<T> typeReference) {
        super(method, url, errorListener);
        this.mParams = params;
        this.mListener = listener;
        this.mTypeReference = typeReference;
        this.token = token;
    }

    public JacksonJsonRequest(int method, String url, String body, String token, Response.ErrorListener errorListener, Response.Listener listener, TypeReference<T> typeReference) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mTypeReference = typeReference;
        this.mBody = body;
        this.token = token;
        Log.d(TAG, "New request : " + url + "\n body : " + mBody);
    }

    /**
     * A null or empty map falls back to Volley's default params.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (mParams != null && !mParams.isEmpty()) {
            return mParams;
        }
        return super.getParams();
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Params given without a body are sent as a JSON object. With neither, mBody becomes an
        // empty string. getBodyContentType then returns Volley's default type.
        if (mBody == null && mParams != null && !mParams.isEmpty()) {
            // For example, a map with a mapped to 1 becomes {"a":"1"}.
            mBody = new JSONObject(mParams).toString();
        }
        if (mBody == null) {
            mBody = "";
            try {
                mBody = URLEncoder.encode(mBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        return mBody.getBytes();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // The response is decoded with the default charset; any charset named in the response
        // headers is ignored.
        String json = new String(
                response.data);
        try {
            return Response.success(
                    ParserJacksonHelper.parse(mTypeReference, json),
                    getCacheEntry());
        } catch (Exception e) {
            Log.w(TAG, e);
            // Any exception from parsing becomes a ParseError, which Volley sends to the error
            // listener instead of the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        // When the body comes from params, mBody is still null until getBody runs, so an earlier
        // call gets Volley's default type.
        if (mBody != null && !mBody.isEmpty()) return "application/json";
        else return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map is rebuilt on each call, and its Content-Type is always JSON, whatever
        // getBodyContentType returns.
        mHeaders = new HashMap<>();
        mHeaders.put("pimp-token", token);
        mHeaders.put("Content-Type", "application/json");
        mHeaders.put("Accept", "application/json");

        return mHeaders;
    }

    public Response.Listener getListener() {
        return mListener;
    }
}
