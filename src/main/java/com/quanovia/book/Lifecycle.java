/*
 * Counts the app's started activities, logging "start" when the first one starts and "stop" when
 * the last one stops. On that final stop, if the network is available, it posts user actions when
 * the user_info setting is on and a ydsg_id is stored, and otherwise posts info.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.SharedPreferences;

public class Lifecycle {
    private static int count=0;

    public static void onStart(Activity activity) {
        count++;
        if (count == 1) {
            Database.getInstance(activity).writeLog("start");
        }
    }

    public static void onStop(Activity activity) {
        count--;
        if (count == 0) {
            Database.getInstance(activity).writeLog("stop");
            if (Utils.isNetworkAvailable(activity)) {
                SharedPreferences prefs = MyPreferences.getInstance(activity).get();
                boolean user_info = prefs.getBoolean("user_info", false);
                if (user_info && prefs.contains("ydsg_id")) {
                    RequestAPIs.postAction(activity, prefs);
                }
                else {
                    RequestAPIs.postInfo(prefs);
                }
            }
        }
    }
}
