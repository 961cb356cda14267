package com.zenravio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Stand-in for the maker's SDK network receiver: on each connectivity broadcast it notes whether a network is up. */
public class NetBroadcastReceiver extends BroadcastReceiver {
    public static boolean netEnable = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        netEnable = info != null && info.isConnected();
    }
}
