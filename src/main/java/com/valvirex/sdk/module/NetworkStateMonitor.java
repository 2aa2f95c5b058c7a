/*
 * Watches connectivity and posts each new NetworkState on the bus as sticky message 1000. A
 * BroadcastReceiver registered in the constructor receives Wi-Fi and connectivity broadcasts, and
 * a sticky 4163 subscription also triggers a refresh. A refresh reads the active NetworkInfo,
 * converts it to a NetworkState, and moves comparison and posting to the single RxJava scheduler.
 * lastNetworkState is shared between calls, so a repeated state is filtered out and only changes
 * reach the bus.
 */
package com.valvirex.sdk.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.log.L;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.NetworkState;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Responsible for monitor the network state.
 */
public class NetworkStateMonitor extends BroadcastReceiver {
    private final RxBus eventBus;
    private NetworkState lastNetworkState;
    private Context context;
    private boolean registered;

    public NetworkStateMonitor(Context context, RxBus eventBus) {
        this.eventBus = eventBus;
        this.registerReceiver(context);
        // refreshNetworkState reads this field, not the context given to onReceive; while it is
        // null, a refresh logs an error and returns.
        this.context = context;
        // The initial read runs while lastNetworkState is still null, so the current state is
        // posted without waiting for a broadcast.
        refreshNetworkState();

        // Any 4163 message triggers a fresh read; its payload is only logged.
        this.eventBus.observeSticky(4163).subscribe(new Consumer<MessageFactory>() {
            @Override
            public void accept(MessageFactory messageFactory) throws Exception {
                handleNetworkState(messageFactory);
            }

            public void handleNetworkState(MessageFactory messageFactory) throws Exception {
                L.i("NetworkManager", "handleNetworkState: " + messageFactory.toString());
                refreshNetworkState();
            }
        });
    }
    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        L.i("NetworkManager", "onReceive called, context=" + context + ", intent=" + intent);
        final String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            refreshNetworkState();
        }
    }

    public void refreshNetworkState(){
        if (context == null) {
            L.e("NetworkManager", "Context is null.");
            return;
        }
        // Exceptions from the system service lookup or from converting the NetworkInfo are logged
        // and swallowed, so a failed refresh posts nothing.
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo dataNetworkinfo = conn.getActiveNetworkInfo();
            handleNetworkInfo(dataNetworkinfo);
        } catch (Exception e) {
            e.printStackTrace();
            L.e("NetworkManager", "handleNetworkState exception, " + e.getMessage());
        }
    }

    /**
     * The state is converted on the calling thread inside refreshNetworkState's try block; only
     * the filter and the post run on the single thread. Errors from those steps go to logError.
     */
    private void handleNetworkInfo(NetworkInfo dataNetworkinfo) {
        // Comparison and posting happen on the single scheduler, one state after another, so the
        // broadcast thread does not post events itself.
        Observable.just(android.util.NetworkStateFactory.fromNetworkInfo(dataNetworkinfo))
                .observeOn(Schedulers.single()) // switch to single background thread
                .filter(this::shouldHandleState) // filter if state is equal last state
                .subscribe(this::handleStateChange, NetworkStateMonitor::logError);
    }

    /**
     * Example: A, A, B arriving in order. The first A passes and is recorded, the second A is
     * filtered out, and B passes and replaces A.
     */
    private boolean shouldHandleState(NetworkState newNetworkState) throws Exception {
        boolean sameState = lastNetworkState != null && lastNetworkState.equals(newNetworkState); // filter if it's same as last state
        if (!sameState) { // not same as last state
            lastNetworkState = newNetworkState; // record last state
        }
        return !sameState; // pass only changed states
    }

    private void handleStateChange(NetworkState newNetworkState) throws Exception {
        sendNetworkState(newNetworkState);
    }

    /**
     * Ends only that refresh's one-element stream; the next refresh builds a new one.
     */
    private static void logError(Throwable error) throws Exception {
        L.i("NetworkManager", "error: " + error.getMessage());
    }

    public void registerReceiver(Context context) {
        this.registered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    /**
     * CallModule's case 1000 casts this payload back to NetworkState and passes it to its
     * processor.
     */
    public void sendNetworkState (NetworkState networkState) {
        L.i("NetworkManager", "sendNetworkState called, state=" + networkState);
        this.eventBus.postSticky(MessageFactory.obtain(1000, networkState));
    }

    /**
     * The flag makes a second call a no-op, since it is cleared after the first unregister.
     */
    public void unregisterReceiver () {
        if (this.registered) {
            context.unregisterReceiver(this);
            this.registered = false;
        }
    }



}
