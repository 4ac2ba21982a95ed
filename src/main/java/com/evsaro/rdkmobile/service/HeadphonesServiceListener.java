/*
 * Pauses BassPlayerService when a wired headset is unplugged and resumes it when the headset is
 * plugged back in. The receiver handles ACTION_HEADSET_PLUG, whose state extra is 0 for unplugged
 * and 1 for plugged; headsetPluggedIn mirrors the latest value. Unplugging while playing stops
 * playback only if the pref_key_useHeadset setting is on. It also sets playerPausedForHeadset so
 * the next plug-in resumes, and humanStopped clears that flag.
 */
package com.evsaro.rdkmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.ui.StopCondition;

public class HeadphonesServiceListener implements IServiceListener {
  private final IntentFilter intentFilter;
  private final BroadcastReceiver broadcastReceiver;
  private BassPlayerService service;

  public boolean headsetPluggedIn;
  private boolean playerPausedForHeadset;

  public HeadphonesServiceListener(BassPlayerService service) {
    this.service = service;
    
    playerPausedForHeadset = false;
    headsetPluggedIn = false;

    intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Other values, including -1 when the extra is absent, match no case and leave all state
        // unchanged.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
          case 0:
            headsetPluggedIn = false;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
            boolean useHeadset = pref.getBoolean(service.getString(R.string.pref_key_useHeadset), false);

            if ((service.playerState == BassPlayerService.PlayerState.PLAYING)
                && (playerPausedForHeadset == false)
                && useHeadset) {
              playerPausedForHeadset = true;
              service.commandStop(StopCondition.PHONE);
            }
            Log.d("HEADPHONE_LISTENER", "Headset is unplugged");
            break;
          case 1:
            headsetPluggedIn = true;
            // Resuming does not recheck the setting; the flag alone decides, since it can only be
            // set while the setting is on.
            if (playerPausedForHeadset) {
              playerPausedForHeadset = false;
              service.commandPlay();
            }
            Log.d("HEADPHONE_LISTENER", "Headset is plugged");
            break;
        }
      }
    };
  }

  public void register() {
    // ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state is delivered right
    // after registering.
    service.registerReceiver(broadcastReceiver, intentFilter);
  }

  public void unregister() {
    service.unregisterReceiver(broadcastReceiver);
  }

  public void humanStopped() {
    playerPausedForHeadset = false;
  }
}
