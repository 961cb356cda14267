package com.zenravio.sdk.manage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenravio.sdk.utils.DeviceInfo;

import java.util.UUID;

/** Stand-in for the maker's SDK manager: gives the device id the SDK server knows this device by. */
public class NPCSdkManager {
    private static final NPCSdkManager instance = new NPCSdkManager();

    public static NPCSdkManager getInstance() {
        return instance;
    }

    /** The Android id; a device without one gets a random id, kept in its preferences so it stays the same. */
    public String getDeviceid(Context context) {
        String id = DeviceInfo.getAndroidId(context);
        if (id != null && !id.isEmpty())
            return id;
        SharedPreferences preferences = context.getSharedPreferences("npcsdk", Context.MODE_PRIVATE);
        id = preferences.getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("deviceid", id).commit();
        }
        return id;
    }
}
