/*
 * Pauses and resumes BassPlayerService as Android audio focus changes. register requests
 * music-stream focus and records whether it was granted, and the system then calls
 * onAudioFocusChange. A transient loss sets stoppedBecauseFocusLost and either mutes (while
 * recording) or stops, and a later gain undoes exactly that step. A permanent loss stops without
 * setting the flag, so no automatic resume follows. humanStopped clears the flag so that a later
 * gain does not undo a user's stop.
 */
package com.evsaro.rdkmobile.service;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.evsaro.rdkmobile.ui.StopCondition;

public class AudioFocusServiceListener implements AudioManager.OnAudioFocusChangeListener, IServiceListener {
  private final AudioManager manager;
  private final BassPlayerService service;

  public boolean gotFocus;
  public boolean stoppedBecauseFocusLost;

  public AudioFocusServiceListener(BassPlayerService service) {
    this.service = service;
    stoppedBecauseFocusLost = false;
    manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
  }

  public void register() {
    int result = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    gotFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
  }

  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS:
        Log.i("AUDIO_FOCUS", "LOSS PERMANENT!");

        manager.abandonAudioFocus(this);
        service.commandStop(StopCondition.PHONE);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        Log.i("AUDIO_FOCUS", "LOSS_TRANSIENT");

        // Checking the flag keeps a repeated transient loss from overwriting the mute-or-stop
        // choice made the first time.
        if ((service.playerState == BassPlayerService.PlayerState.PLAYING) && (stoppedBecauseFocusLost == false)) {
          stoppedBecauseFocusLost = true;
          if (service.recorderState == BassPlayerService.RecorderState.RECORDING)
            service.setMute(true);
          else if (service.isPlaying())
            service.commandStop(StopCondition.PHONE);
        }
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        Log.i("AUDIO_FOCUS", "GAINED!!!");

        if (stoppedBecauseFocusLost) {
          if (service.mute)
            service.setMute(false);
          else
            service.commandPlay();

          stoppedBecauseFocusLost = false;
        }
        break;
    }
  }

  public void unregister() {
    manager.abandonAudioFocus(this);
  }

  public void humanStopped() {
    stoppedBecauseFocusLost = false;
  }
}
