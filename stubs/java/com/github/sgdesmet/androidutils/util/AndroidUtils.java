/*
 * Stand-in for the android-utils library's AndroidUtils (not served by any registry): the three
 * helpers RedButton calls, written from its callers.
 */
package com.github.sgdesmet.androidutils.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidUtils {

    /**
     * @return true when the string holds something other than white space.
     */
    public static boolean stringNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * @return true when the active network is connected.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true when the activity is there and not finishing, so dialogs may be shown on it.
     */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
