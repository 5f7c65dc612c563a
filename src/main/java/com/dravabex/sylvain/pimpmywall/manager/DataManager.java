/*
 * Builds every HTTP call the app makes against one base URL, types each response with a
 * TypeReference, and hands the request to RequestManager's shared Volley queue under a
 * per-operation tag. initialize must run before any request method: until then context and baseURL
 * are null, so URLs would start with the text "null" and the queue could not be created. Every
 * result flows back through the same two adapters to an optional DataRequestListener, which
 * receives the parsed object untyped and must cast it. Most calls attach the token from
 * UserProvider; the launch message and default images calls pass none. Request bodies are built
 * with org.json, or Jackson for the user, and sent as strings.
 */
package com.dravabex.sylvain.pimpmywall.manager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.DefaultImages;
import com.dravabex.sylvain.pimpmywall.modele.FriendRequest;
import com.dravabex.sylvain.pimpmywall.modele.LaunchMessage;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.FriendRequestEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.SimpleUsersEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.UserEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.WallpapersEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.WallpapersPageEnvelope;
import com.dravabex.sylvain.pimpmywall.request.JacksonJsonRequest;
import com.dravabex.sylvain.pimpmywall.utils.VolleyUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    public static final String TAG = "DataManager";

    /**
     * Tags are set on the Volley request so a whole kind of call can later be cancelled at once
     * with RequestManager.cancelRequest.
     */
    private static final String GET_USER_TAG = "GET_USER_TAG";
    private static final String GET_DEFAULT_IMAGES_TAG = "GET_DEFAULT_IMAGES_TAG";
    private static final String SEND_EDIT_USER = "SEND_EDIT_USER";
    private static final String GET_USER_LIST_TAG = "GET_USER_LIST_TAG";
    private static final String GET_FRIEND_REQUESTS_TAG = "GET_FRIEND_REQUESTS_TAG";
    private static final String UPDATE_FRIEND_REQUEST_TAG = "UPDATE_FRIEND_REQUEST_TAG";
    private static final String SEND_FRIEND_REQUEST_TAG = "SEND_FRIEND_REQUEST_TAG";
    private static final String DELETE_FRIEND_TAG = "DELETE_FRIEND_TAG";
    private static final String SEND_WALL_TAG = "SEND_WALL_TAG";
    private static final String SEND_WALL_LIST_TAG = "SEND_WALL_LIST_TAG";
    private static final String GET_WALLPAPERS_TAG = "GET_WALLPAPERS_TAG";
    private static final String GET_WALLPAPERS_PAGE_TAG = "GET_WALLPAPERS_PAGE_TAG";
    private static final String SEND_WALLPAPER_ACK_TAG = "SEND_WALLPAPER_ACK_TAG";
    private static final String LAUNCH_MESSAGE_TAG = "LAUNCH_MESSAGE_TAG";
    private static final String REGISTER_TAG = "REGISTER_TAG";
    private static final String UNREGISTER_TAG = "UNREGISTER_TAG";
    private static final String POST_DELETE_ACCOUNT = "POST_DELETE_ACCOUNT";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DataManager instance;

    private Context context;
    private String baseURL;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    private DataManager() {
    }

    /**
     * Stores the context for building the queue and error messages, and reads the base URL
     * resource once; later request methods, except sendWallpaperAck, rely on this cached value.
     */
    public void initialize(Context context) {
        this.context = context;
        this.baseURL = context.getString(R.string.base_url);
    }

    public void getLaunchMessage(@Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/launchMessage/v1/message";

        // Six-argument form: the third slot, which other GET calls fill with the user token, is
        // null here, so no token is supplied.
        JacksonJsonRequest request = new JacksonJsonRequest<LaunchMessage>(
                Request.Method.GET,
                url,
                null,
                errorListener(listener),
                responseListener(listener),
                new TypeReference<LaunchMessage>() {}
        );

        RequestManager.getInstance(context).addRequest(request, LAUNCH_MESSAGE_TAG);
    }

    public void registerDevice(@NonNull String regId, @NonNull String userId, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/registration/v1/register-user/";

        JSONObject params = new JSONObject();

        // JSONObject.put declares JSONException; if it is thrown it is only logged and the request
        // is still sent with whatever fields were set.
        try {
            params.put("regId", regId);
            params.put("userId", userId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // Seven-argument form: the JSON body text comes before the token.
        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, REGISTER_TAG);
    }

    public void unRegisterDevice(@NonNull String regId, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/registration/v1/unregister/";

        JSONObject params = new JSONObject();

        try {
            params.put("regId", regId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, UNREGISTER_TAG);
    }

    public void getUser(@Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/users/v1/user/";

        JacksonJsonRequest request = new JacksonJsonRequest<UserEnvelope>(
                Request.Method.GET,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<UserEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_USER_TAG);
    }

    public void sendEditUser(@NonNull User user, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/users/v1/edit-user/";

        // A fresh mapper with default settings, not the shared one in ParserJacksonHelper; the
        // single-value-as-array setting affects only reading, so output is the same.
        ObjectMapper mapper = new ObjectMapper();
        String userJson = null;
        try {
            userJson = mapper.writeValueAsString(user);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // Unlike the org.json builders, a serialization failure stops here: the listener gets
            // "Parsing error" and nothing is queued.
            if (listener != null) {
                listener.onError("Parsing error");
            }
            return;
        }

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                userJson,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, SEND_EDIT_USER);
    }

    public void postDeleteAccount(@Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/users/v1/delete-account/";

        // POST with no body; the token alone identifies whose account the call targets.
        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, POST_DELETE_ACCOUNT);
    }

    public void getUserList(@NonNull String query, @Nullable DataRequestListener listener) {
        // The query is encoded as one path segment, so spaces and characters such as '/' or '?'
        // stay part of the name searched.
        String url = baseURL + "/_ah/api/users/v1/user-list/" + Uri.encode(query);

        JacksonJsonRequest request = new JacksonJsonRequest<SimpleUsersEnvelope>(
                Request.Method.GET,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<SimpleUsersEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_USER_LIST_TAG);
    }

    public void getDefaultImages(@Nullable DataRequestListener listener) {
        // A static JSON file at the root of the base URL, outside the /_ah/api path, fetched
        // without a token.
        String url = baseURL + "/user_base_url.json";

        JacksonJsonRequest request = new JacksonJsonRequest<DefaultImages>(
                Request.Method.GET,
                url,
                null,
                errorListener(listener),
                responseListener(listener),
                new TypeReference<DefaultImages>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_DEFAULT_IMAGES_TAG);
    }

    public void getFriendRequests(@Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/friendRequest/v1/get/";

        JacksonJsonRequest request = new JacksonJsonRequest<FriendRequestEnvelope>(
                Request.Method.GET,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<FriendRequestEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_FRIEND_REQUESTS_TAG);
    }

    /**
     * requestStatus is sent as a plain number in the "status" field, next to the sender and
     * receiver ids copied from the existing request.
     */
    public void updateFriendRequest(@NonNull FriendRequest friendRequest, int requestStatus, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/friendRequest/v1/update";

        JSONObject params = new JSONObject();

        try {
            params.put("senderId", friendRequest.getSenderId());
            params.put("receiverId", friendRequest.getReceiverId());
            params.put("status", requestStatus);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, UPDATE_FRIEND_REQUEST_TAG);
    }

    public void sendFriendRequest(@NonNull String senderId, @NonNull String receiverId, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/friendRequest/v1/send";

        JSONObject params = new JSONObject();

        try {
            params.put("senderId", senderId);
            params.put("receiverId", receiverId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }


        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, SEND_FRIEND_REQUEST_TAG);
    }

    public void deleteFriend(@NonNull String friendId, @Nullable DataRequestListener listener) {
        // The friend id is the last path segment, appended without encoding, and the POST carries
        // no body, only the token.
        String url = baseURL + "/_ah/api/users/v1/delete-friend/" + friendId;

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, DELETE_FRIEND_TAG);
    }

    public void sendWall(@NonNull String senderId, @NonNull String receiverId, @NonNull String message, @NonNull String imageUrl, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/wallpapers/v1/send";

        JSONObject params = new JSONObject();

        try {
            params.put("senderId", senderId);
            params.put("receiverId", receiverId);
            params.put("message", message);
            params.put("imageUrl", imageUrl);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, SEND_WALL_TAG);
    }

    /**
     * Sends one body for many receivers: {"wallpapers":[...]} with one object per receiver, each
     * repeating the same sender, message and image URL. For receivers ["a","b"] the array has two
     * objects that differ only in receiverId; an empty list still sends an empty array.
     */
    public void sendWallList(@NonNull String senderId, @NonNull List<String> receiverIds, @NonNull String message, @NonNull String imageUrl, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/wallpapers/v1/sendlist";

        JSONObject params = new JSONObject();

        try {
            JSONArray paramList = new JSONArray();
            for (String receiverId: receiverIds) {
                JSONObject paramItem = new JSONObject();
                paramItem.put("senderId", senderId);
                paramItem.put("receiverId", receiverId);
                paramItem.put("message", message);
                paramItem.put("imageUrl", imageUrl);
                paramList.put(paramItem);
            }
            params.put("wallpapers", paramList);
        } catch (JSONException e) {
            // Only printed, not logged through Log; the request below still goes out with whatever
            // was built before the failure.
            e.printStackTrace();
        }

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                params.toString(),
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, SEND_WALL_LIST_TAG);
    }

    public void getWallpapersWithPage(@NonNull String userId, @Nullable String pageToken, @Nullable DataRequestListener listener) {
        // A null page token is written as the literal text "null" in the path, so user "u1"
        // without a token gives ".../wallpapers/u1/page/null".
        String url = baseURL + "/_ah/api/wallpapers/v1/wallpapers/" + userId + "/page/" + (pageToken == null ? "null" : pageToken);

        JacksonJsonRequest request = new JacksonJsonRequest<WallpapersPageEnvelope>(
                Request.Method.GET,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<WallpapersPageEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_WALLPAPERS_PAGE_TAG);
    }

    public void getWallpapers(@NonNull String userId, @Nullable DataRequestListener listener) {
        String url = baseURL + "/_ah/api/wallpapers/v1/wallpapers/" + userId;

        JacksonJsonRequest request = new JacksonJsonRequest<WallpapersEnvelope>(
                Request.Method.GET,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<WallpapersEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, GET_WALLPAPERS_TAG);
    }

    public void sendWallpaperAck(@NonNull String wallId, @Nullable DataRequestListener listener) {
        // Reads the base URL resource again instead of the cached field; both come from the same
        // string resource, but context still must be set by initialize.
        String url = context.getString(R.string.base_url) + "/_ah/api/wallpapers/v1/ack/" + wallId;

        JacksonJsonRequest request = new JacksonJsonRequest<EmptyEnvelope>(
                Request.Method.POST,
                url,
                UserProvider.getInstance().getUserToken(),
                errorListener(listener),
                responseListener(listener),
                new TypeReference<EmptyEnvelope>() {}
        );

        RequestManager.getInstance(context).addRequest(request, SEND_WALLPAPER_ACK_TAG);
    }

    /**
     * Joins pairs as "key=value" with "&" in the map's iteration order and no URL encoding; {a=1,
     * b=2} in a LinkedHashMap gives "url?a=1&b=2", and an empty map leaves a trailing "?".
     */
    private String addParamsToURL(String inputURL, Map<String, String> params) {
        String finalURL = inputURL + "?";
        int index = 0;
        for (String key: params.keySet()) {
            finalURL += (index == 0 ? "" : "&") + key + "=" + params.get(key);
            index++;
        }
        return finalURL;
    }

    /**
     * Turns a Volley failure into a display message through VolleyUtils using the stored context;
     * with a null listener the error is only logged.
     */
    private Response.ErrorListener errorListener(@Nullable final DataRequestListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "request error : " + error);
                if (listener != null) {
                    listener.onError(VolleyUtils.getErrorMessage(context, error));
                }
            }
        };
    }

    /**
     * Raw listener so one adapter serves every response type; the object passed on is whatever the
     * request parsed with its TypeReference.
     */
    private Response.Listener responseListener(@Nullable final DataRequestListener listener) {
        return new Response.Listener() {

            @Override
            public void onResponse(Object object) {
                Log.i(TAG, "request succeed");
                if (listener != null) {
                    listener.onResponse(object);
                }
            }
        };
    }

    /**
     * Callers pass this to learn the outcome; Volley delivers its callbacks on the main thread by
     * default, so UI may be updated directly.
     */
    public interface DataRequestListener {
        void onError(String errorMessage);
        void onResponse(Object response);
    }
}
