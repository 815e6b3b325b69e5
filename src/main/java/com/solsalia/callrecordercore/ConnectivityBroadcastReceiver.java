package com.solsalia.callrecordercore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solsalia.callrecordercore.cloud.SyncService;

/**
 * Starts a sync when the network comes back, so changes held back while offline reach the cloud.
 * RecordingsDatabaseHelper enables it.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            SyncService.startWithAction(context, 1);
        }
    }
}
