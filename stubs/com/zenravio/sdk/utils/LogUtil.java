package com.zenravio.sdk.utils;

import android.util.Log;

/** Stand-in for the maker's SDK log helper: writes to the Android log. */
public class LogUtil {
    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
