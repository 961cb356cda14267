package com.zenravio.sdk.utils;

import android.content.Context;
import android.provider.Settings;

/** Stand-in for the maker's SDK device helper. */
public class DeviceInfo {
    /** The device's Android id (Settings.Secure.ANDROID_ID), or null when it has none. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
