// Replacement for Tovuti (com.androidstudy.networkmanager), which the registry does not serve:
// reports the device's connectivity from ConnectivityManager once, then on every change.
package com.androidstudy.networkmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class Tovuti {
    public interface ConnectivityListener {
        void onConnectivityChanged(int connectionType, boolean isConnected, boolean isFast);
    }

    private static Tovuti instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectivityListener> listeners = new ArrayList<>();
    private BroadcastReceiver receiver;
    private String lastState;

    private Tovuti(Context context) {
        this.context = context;
    }

    public static synchronized Tovuti from(Context context) {
        if (instance == null) instance = new Tovuti(context.getApplicationContext());
        return instance;
    }

    public Tovuti monitor(ConnectivityListener listener) {
        listeners.add(listener);
        handler.post(() -> {
            if (listeners.contains(listener)) report(listener, active());
        });
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    NetworkInfo info = active();
                    if (state(info).equals(lastState)) return;
                    for (ConnectivityListener l : new ArrayList<>(listeners)) report(l, info);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return this;
    }

    public void stop() {
        if (receiver != null) context.unregisterReceiver(receiver);
        receiver = null;
        listeners.clear();
        lastState = null;
    }

    private NetworkInfo active() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private void report(ConnectivityListener listener, NetworkInfo info) {
        lastState = state(info);
        boolean connected = info != null && info.isConnected();
        listener.onConnectivityChanged(info == null ? -1 : info.getType(), connected, connected && isFast(info));
    }

    private static String state(NetworkInfo info) {
        return info == null ? "none" : info.getType() + ":" + info.getSubtype() + ":" + info.isConnected();
    }

    private static boolean isFast(NetworkInfo info) {
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
