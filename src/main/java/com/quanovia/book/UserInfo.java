/*
 * Static helpers that read device identifiers and build details from the Android platform. They
 * keep no state, and getUUID makes a new random UUID on every call rather than returning a stored
 * one.
 */
package com.quanovia.book;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

// Device fields stored by the privacy dialog and sent when registering.
public class UserInfo {
    public static String getUUID() { return UUID.randomUUID().toString(); }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceBrand() { return Build.BRAND; }

    public static String getDeviceModel() { return Build.MODEL; }

    public static String getSystemVersion() { return Build.VERSION.RELEASE; }
}
