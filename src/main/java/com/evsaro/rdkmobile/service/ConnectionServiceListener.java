/*
 * Tracks network connectivity for BassPlayerService and resumes playback when a connection
 * returns. Before Lollipop the system connectivity broadcast drives the receiver. From Lollipop
 * on, a NetworkCallback re-broadcasts its events as a custom action with EXTRA_NO_CONNECTIVITY
 * set, and the receiver ignores the system action. Losing the connection while playing only sets
 * stoppedBecauseConnectionLost; a later connected event calls commandPlay and clears the flag.
 * humanStopped also clears it.
 */
package com.evsaro.rdkmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class ConnectionServiceListener implements IServiceListener {
  private BroadcastReceiver mBroadcastReceiver;
  private IntentFilter intentFilter;
  private final BassPlayerService service;

  private static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";
  private boolean stoppedBecauseConnectionLost = false;
  private ConnectivityManager.NetworkCallback networkCallback;

  public ConnectionServiceListener(BassPlayerService service) {
    this.service = service;

    intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction(CONNECTIVITY_ACTION_LOLLIPOP);

    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Accepting only one action per API level keeps the two paths from handling the same
        // change twice on Lollipop and later.
        if (
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)))
                ||
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP)))
        ) {
          if (intent.getExtras() != null){
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // Example: after onLost has set the flag, onAvailable broadcasts false and the active
            // network reports connected, so playback restarts and the flag clears.
            if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting())){
              Log.d("receiver test", "detected on");

              if (stoppedBecauseConnectionLost){
                service.commandPlay();
                stoppedBecauseConnectionLost = false;
              }
            }
          }

          Log.d("receiver test", Boolean.toString(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)));
          // A missing extra defaults to false. Only the flag is recorded here; no stop command is
          // issued.
          if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)){
            Log.d("receiver test", "detected off");

            if ((service.playerState == BassPlayerService.PlayerState.PLAYING)
                && (stoppedBecauseConnectionLost == false)){
              stoppedBecauseConnectionLost = true;
            }
          }
        }
      }
    };
  }

  public void register() {
    service.registerReceiver(mBroadcastReceiver, intentFilter);
    // Does nothing before Lollipop, so networkCallback stays null there; unregister checks for
    // that.
    registerConnectivityActionLollipop();
  }

  public void unregister(){
    service.unregisterReceiver(mBroadcastReceiver);
    if (networkCallback != null) {
      ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    }
  }

  private void registerConnectivityActionLollipop() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        return;

    ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

    // The request adds no transport or capability criteria.
    NetworkRequest request = new NetworkRequest.Builder().build();
    // networkCallback is assigned inside the call so that unregister can later pass the same
    // instance to unregisterNetworkCallback.
    cm.registerNetworkCallback(request, networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        Intent i = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
        i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        service.sendBroadcast(i);
      }

      @Override
      public void onLost(Network network) {
        Intent i = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
        i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        service.sendBroadcast(i);
      }
    });
  }

  public void humanStopped() {
    stoppedBecauseConnectionLost = false;
  }
}
