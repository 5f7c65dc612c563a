/*
 * Maps integer error codes to localized messages from string resources. It also builds
 * FormattedError objects without actions for image-format, unknown and wallpaper-load failures.
 * Each method needs a Context to resolve strings, and the class keeps no state.
 */
package com.dravabex.sylvain.pimpmywall.error;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dravabex.sylvain.pimpmywall.R;

public class ErrorFactory {

    /**
     * There is no case for this value in getErrorFromCode, so passing 200 falls to default and
     * yields the server-unreachable message.
     */
    public static final int SUCCESS_CODE = 200;
    public static final int ERROR_CODE_USER_INVALID = 1;
    public static final int ERROR_CODE_AUTH = 2;
    public static final int ERROR_CODE_UNAUTHORIZED = 3;
    public static final int ERROR_CODE_USER_NOT_FOUND = 4;
    public static final int ERROR_CODE_FAIL_TO_LOG = 5;
    public static final int ERROR_CODE_FAIL_TO_SEND_FRIEND_REQUEST = 6;
    public static final int ERROR_CODE_FAIL_TO_UPDATE_FRIEND_REQUEST = 7;
    public static final int ERROR_CODE_FAIL_TO_SEND_WALL = 8;
    public static final int ERROR_CODE_UNKNOWN = 0;

    /**
     * Codes 1 to 8 each have their own string. Code 0 and any other value, such as -1 or 9, reach
     * the default branch and return the same text as getServerReachError.
     */
    public static String getErrorFromCode(int errorCode, Context context) {
        switch (errorCode) {
            case ERROR_CODE_USER_INVALID:
                return context.getString(R.string.error_user_already_exist);
            case ERROR_CODE_AUTH:
                return context.getString(R.string.error_auth);
            case ERROR_CODE_UNAUTHORIZED:
                return context.getString(R.string.error_unauthorized);
            case ERROR_CODE_USER_NOT_FOUND:
                return context.getString(R.string.error_user_not_found);
            case ERROR_CODE_FAIL_TO_LOG:
                return context.getString(R.string.error_failed_to_log_in);
            case ERROR_CODE_FAIL_TO_SEND_FRIEND_REQUEST:
                return context.getString(R.string.error_failed_to_send_friend_request);
            case ERROR_CODE_FAIL_TO_UPDATE_FRIEND_REQUEST:
                return context.getString(R.string.error_failed_to_update_friend_request);
            case ERROR_CODE_FAIL_TO_SEND_WALL:
                return context.getString(R.string.error_failed_to_send_wall);
            case ERROR_CODE_UNKNOWN:
            default:
                return context.getString(R.string.error_failed_to_reach_server);
        }
    }

    public static String getServerReachError(Context context) {
        return context.getString(R.string.error_failed_to_reach_server);
    }

    /**
     * These builders pass only a message, so the action name and Runnable are null, hasAction is
     * false, and ErrorSnackBar adds no button for them.
     */
    public static FormattedError buildImageFormatError(@NonNull Context context) {
        return new FormattedError(context.getString(R.string.error_image_format_invalid));
    }

    public static FormattedError buildUnknownError(@NonNull Context context) {
        return new FormattedError(context.getString(R.string.error_unknown));
    }

    public static FormattedError buildWallFailedToLoadError(@NonNull Context context) {
        return new FormattedError(context.getString(R.string.wallpaper_failed_to_load));
    }
}
