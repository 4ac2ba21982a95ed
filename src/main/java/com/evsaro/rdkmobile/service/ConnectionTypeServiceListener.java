/*
 * Enforces the Wi-Fi-only preference for BassPlayerService using the connectivity broadcast. Each
 * broadcast reads the network type and the pref_key_useWifi setting. Switching to mobile while
 * playing with the setting on stops playback and sets stoppedBecauseNoWifi. A later Wi-Fi
 * broadcast with the setting still on resumes once and clears the flag, and humanStopped also
 * clears it.
 */
package com.evsaro.rdkmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.ui.StopCondition;

public class ConnectionTypeServiceListener extends BroadcastReceiver implements IServiceListener {
  private final BassPlayerService service;
  private final IntentFilter intentFilter;

  public int networkType;
  public boolean stoppedBecauseNoWifi;

  public ConnectionTypeServiceListener(BassPlayerService service) {
    this.service = service;
    stoppedBecauseNoWifi = false;
    intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
  }

  public void register() {
    service.registerReceiver(this, intentFilter);
  }

  public void unregister() {
    service.unregisterReceiver(this);
  }

  public void onReceive(Context context, Intent intent) {
    // A missing extra gives -1, which falls to the default branch and only logs.
    networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
    // The setting is read on every broadcast, so a change takes effect at the next network change
    // without re-registering.
    boolean useWifi = pref.getBoolean(service.getString(R.string.pref_key_useWifi), false);

    switch (networkType) {
      case ConnectivityManager.TYPE_MOBILE:
        Log.i("CONNECTION_TYPE", "Connected with MOBILE");
        if ((service.playerState == BassPlayerService.PlayerState.PLAYING)
            && useWifi) {
          service.commandStop(StopCondition.PHONE);
          stoppedBecauseNoWifi = true;
        }
        break;
      case ConnectivityManager.TYPE_WIFI:
        Log.i("CONNECTION_TYPE", "Connected with WIFI");
        // If the setting was turned off after the stop, no resume happens, and the flag stays set
        // until humanStopped.
        if (useWifi && stoppedBecauseNoWifi) {
          stoppedBecauseNoWifi = false;
          service.commandPlay();
        }
        break;
      default:
        Log.i("CONNECTION_TYPE", "Unknown");
    }
  }

  public void humanStopped() {
    stoppedBecauseNoWifi = false;
  }
}
