/*
 * Stops BassPlayerService during phone calls and resumes it when the call ends. register only
 * listens for the phone-state broadcast. The first such broadcast attaches phoneStateListener to
 * TelephonyManager, and from then on call-state callbacks drive playback. Ringing or off-hook
 * while playing stops playback and sets playerPausedBecauseOfCall, and returning to idle resumes
 * only if that flag is set. unregister removes both the receiver and the telephony listener, and
 * humanStopped clears the flag.
 */
package com.evsaro.rdkmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsaro.rdkmobile.ui.StopCondition;

public class PhoneCallServiceListener implements IServiceListener {
  private final BassPlayerService service;
  private final IntentFilter stateFilter;
  private final PhoneStateListener phoneStateListener;
  private BroadcastReceiver broadcastReceiver;

  private boolean playerPausedBecauseOfCall;

  public PhoneCallServiceListener(BassPlayerService service) {
    this.service = service;
    playerPausedBecauseOfCall = false;

    stateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Ringing and off-hook share one branch, so when a call is answered after ringing the flag
        // is already set and playback is not stopped twice.
        switch (state) {
          case TelephonyManager.CALL_STATE_RINGING:
          case TelephonyManager.CALL_STATE_OFFHOOK:
            Log.i("CALL_LISTENER", "STATE RINGING");
            if (service.playerState == BassPlayerService.PlayerState.PLAYING
                && playerPausedBecauseOfCall == false) {
              Log.i("CALL_LISTENER", "STOPPING PLAYER");

              service.commandStop(StopCondition.PHONE);
              playerPausedBecauseOfCall = true;
            }
            break;

          case TelephonyManager.CALL_STATE_IDLE:
            Log.i("CALL_LISTENER", "STATE IDLE");
            // Idle also arrives for calls that never touched playback; the flag limits resuming to
            // pauses this listener caused.
            if (playerPausedBecauseOfCall) {
              Log.i("CALL_LISTENER", "RESTARTING PLAYER");

              service.commandPlay();
              playerPausedBecauseOfCall = false;
            }
        }
      }
    };

    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager;

        // Each phone-state broadcast calls listen again with the same listener instance.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      }
    };
  }

  public void register() {
    service.registerReceiver(broadcastReceiver, stateFilter);
  }

  public void unregister() {
    service.unregisterReceiver(broadcastReceiver);
    ((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
  }

  public void humanStopped() {
    playerPausedBecauseOfCall = false;
  }
}
