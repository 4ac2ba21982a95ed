/*
 * Drives BassPlayerService through the audio library's Java API, a server provided by the host,
 * and Robolectric's shadows for broadcasts, audio focus, connectivity and telephony. Each test
 * takes the service the AppHost rule built. Helpers wait for PLAYING with a nonzero channel, or
 * for STOPPED, and send delivers a broadcast and then runs the main looper, so receivers have
 * acted before the next line. The tests cover the file-name and text helpers, the preconditions
 * for recording, switching stations mid-connection, the headset and Wi-Fi settings, and the
 * listeners that stop and resume play.
 */
package com.evsaro.rdkmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsaro.rdkmobile.AppHost;
import com.evsaro.rdkmobile.api.Radio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The rules that playing, recording and the listeners rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private static final Radio BIR = new Radio(1, "Radyo Bir", "http://canli.radyo-bir.example/stream.mp3", 0);
    private static final Radio IKI = new Radio(2, "Radyo İki", "http://canli.radyo-iki.example/stream.mp3", 0);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final AppHost host = new AppHost();
    private BassPlayerService service;

    @Before
    public void start() throws Exception {
        // Before each test this is set from the service the host built, so all helpers act on that
        // one instance.
        service = host.service.get();
    }

    private void play(Radio radio) throws Exception {
        service.commandPlay(radio);
        playing();
    }

    private void playing() throws Exception {
        // PLAYING alone is not enough: the channel must also be nonzero, which means a stream
        // handle exists before titles or recording are checked.
        host.waitFor(() -> service.playerState == BassPlayerService.PlayerState.PLAYING && service.channel != 0);
    }

    private void stopped() throws Exception {
        host.waitFor(() -> service.playerState == BassPlayerService.PlayerState.STOPPED);
    }

    private void send(Intent broadcast) {
        host.app.sendBroadcast(broadcast);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uniqueFileNamesCountUpWhileTheNameIsTaken() throws Exception {
        String path = folder.getRoot().getPath();
        // With no file taken the name comes back bare. Once Radyo.mp3 and Radyo(1).mp3 exist the
        // count goes to 2, and since the check is per extension, aac is still free.
        assertEquals("Radyo", service.getUniqueFileName(path, "Radyo", "mp3"));
        folder.newFile("Radyo.mp3");
        folder.newFile("Radyo(1).mp3");
        assertEquals("Radyo(2)", service.getUniqueFileName(path, "Radyo", "mp3"));
        assertEquals("Radyo", service.getUniqueFileName(path, "Radyo", "aac"));
    }

    @Test
    public void namesTurkishTextAndTimesAreNormalized() {
        // Each of / : < > [ | ] * ? " and backslash becomes an underscore, while letters, digits
        // and spaces stay.
        assertEquals("AC_DC_ Live _1_ _a_b_ c_d_e_f_", service.getNormalizedName("AC/DC: Live <1> [a|b] c*d?e\"f\\"));
        // The Turkish fix trims the text, maps ý to ı and þ to ş, leaves text that is already
        // right as it is, and turns null into an empty string.
        assertEquals("Barış Manço", service.utf8EncodeTurkish("  Barýþ Manço "));
        assertEquals("Ayşe Çağ", service.utf8EncodeTurkish("Ayşe Çağ"));
        assertEquals("", service.utf8EncodeTurkish(null));
        // Seconds become hh:mm:ss, so 3725 is 1 h, 2 min, 5 s; hours are not capped at two digits,
        // so 360000 s gives 100 hours.
        assertEquals("01:02:05", service.formatTimeText(3725));
        assertEquals("100:00:00", service.formatTimeText(360000));
    }

    @Test
    public void channelTitlesJoinStationAndStreamTitleWithExtendedInfoOnRequest() throws Exception {
        // Channel 0, meaning no stream, gives an empty title.
        assertEquals("", service.getChannelTitle(0, true));
        play(IKI);
        assertEquals("Þebnem Ferah - Sigara", service.getStreamTitle(service.channel));
        // The raw metadata title keeps its Þ, while the channel title is the station name, a dash
        // and then the title with Þ turned into Ş.
        assertEquals("Radyo İki - Şebnem Ferah - Sigara", service.getChannelTitle(service.channel));
        host.prefs().edit().putBoolean("showExtendedInfo", true).apply();
        // With showExtendedInfo on, the bit rate, the frequency in kHz, the format and the channel
        // layout are appended in brackets, all taken from the stream served for IKI.
        assertEquals("Radyo İki - Şebnem Ferah - Sigara - [64 Kb/s @ 44 KHz ~ MP3, Mono]", service.getChannelTitle(service.channel));
    }

    @Test
    public void recordingIsRefusedWhenNotPlayingWithoutPermissionAndWhenBusy() throws Exception {
        // Before anything plays, recording is refused with REC_NOT_PLAYING and the
        // service_recording_dont_play toast is shown.
        assertEquals(BassPlayerService.RecordState.REC_NOT_PLAYING, service.commandRecordStart());
        assertTrue(ShadowToast.showedToast(service.getString(com.evsaro.rdkmobile.R.string.service_recording_dont_play)));
        play(BIR);
        // Playing without the storage permission gives REC_PERMISSION_DENIED. Once the permission
        // is granted, the first start succeeds and a second one while recording gives REC_BUSY.
        assertEquals(BassPlayerService.RecordState.REC_PERMISSION_DENIED, service.commandRecordStart());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(BassPlayerService.RecordState.REC_SUCCESS, service.commandRecordStart());
        assertEquals(BassPlayerService.RecordState.REC_BUSY, service.commandRecordStart());
        service.commandRecordStop();
        assertFalse(service.isRecording());
        // After stopping, exactly one file is left in the music folder.
        assertEquals(1, new File(com.evsaro.rdkmobile.Environment.absoluteMusicPath()).list().length);
    }

    /** Waits for the runnable of the last play request to have its stream, which waits there for the buffering timer. */
    private void connected() throws Exception {
        // join has no timeout, so a connect that never returns hangs the test instead of failing
        // it.
        ReflectionHelpers.<Thread>getField(service, "thread").join();
    }

    @Test
    public void recordingThatWouldGetNoBytesIsRefusedAndNotShownAsStarted() throws Exception {
        // Read again at the end: RECORDING must not appear in it, because refused starts must not
        // be shown as started.
        List<BassPlayerService.BroadcastType> shown = host.statusTypes();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.commandPlay(BIR);
        connected();
        // While connected but still buffering, the channel has no bytes to record yet, so the
        // start is refused with REC_INVALID_CHANNEL.
        assertEquals(BassPlayerService.RecordState.REC_INVALID_CHANNEL, service.commandRecordStart());
        playing();

        File recording = new File(folder.getRoot(), "Kayıt.mp3");
        // A local copy of BIR's stream under a .mp3 name plays as a file, and recording a file
        // channel is refused in the same way.
        Files.copy(Paths.get(System.getProperty("stubs.data"), "canli.radyo-bir.example/stream.mp3"), recording.toPath());
        service.commandPlay(recording.getPath());
        playing();
        assertEquals(BassPlayerService.RecordState.REC_INVALID_CHANNEL, service.commandRecordStart());
        // Idling the looper delivers any pending status broadcast before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.contains(BassPlayerService.BroadcastType.RECORDING));
        assertFalse(service.isRecording());
    }

    @Test
    public void anotherStationChosenWhileTheFirstConnectsOrBuffersFreesTheFirstStream() throws Exception {
        service.commandPlay(BIR);
        // runnable is replaced on each commandPlay, so every handle is captured right after its
        // own request.
        BassPlayerService.ConnectRunnable connecting = service.runnable;
        service.commandPlay(IKI);
        // IKI's request now has its stream and waits out the buffering timer, while BIR's first
        // request was captured still connecting.
        connected();
        BassPlayerService.ConnectRunnable buffering = service.runnable;
        service.commandPlay(BIR);
        playing();
        // Both superseded requests must have freed their streams and been left with channel 0.
        assertEquals(0, (int) ReflectionHelpers.getField(connecting, "channel"));
        assertEquals(0, (int) ReflectionHelpers.getField(buffering, "channel"));
    }

    @Test
    public void headsetAndWifiChecksRefuseOnlyWhenTheirSettingIsOn() {
        // With useHeadset and useWifi off, neither check refuses. With them on, both refuse until
        // a plugged headset and a Wi-Fi connection have been broadcast.
        assertFalse(service.mustUseHeadset());
        assertFalse(service.mustUseWifi());
        host.prefs().edit().putBoolean("useHeadset", true).putBoolean("useWifi", true).apply();
        assertTrue(service.mustUseHeadset());
        assertTrue(service.mustUseWifi());
        // A state extra of 1 in ACTION_HEADSET_PLUG means a headset is plugged in.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_WIFI));
        assertFalse(service.mustUseHeadset());
        assertFalse(service.mustUseWifi());
    }

    @Test
    public void mobileDataStopsAndWifiResumesWithTheWifiOnlySetting() throws Exception {
        host.prefs().edit().putBoolean("useWifi", true).apply();
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_WIFI));
        play(BIR);
        // Under the Wi-Fi-only setting a mobile-data broadcast stops play, and a later Wi-Fi
        // broadcast starts it again with no new play command.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_MOBILE));
        stopped();
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_WIFI));
        playing();
    }

    @Test
    public void audioFocusLossStopsOrMutesAndItsGainResumes() throws Exception {
        // The listener comes from the last audio focus request, so the service must already have
        // asked for focus before anything plays.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        play(BIR);
        // During plain play a transient loss stops playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        stopped();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing();

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.commandRecordStart();
        // While recording, the same transient loss only mutes and play goes on. Regaining focus
        // unmutes, and a permanent loss stops play even while recording.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.mute);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.mute);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        stopped();
    }

    @Test
    public void aLostAndRegainedConnectionResumes() throws Exception {
        play(BIR);
        // The number of requests so far marks where the reconnect's request will appear.
        int connects = host.server.requests().size();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Every registered callback is told the network is lost and the looper runs before any
            // callback is told it is back.
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        host.waitFor(() -> host.server.requests().size() > connects);
        playing();
        // The first request after the mark must be BIR's stream again.
        assertTrue(host.server.requests().get(connects).endsWith("canli.radyo-bir.example/stream.mp3"));
    }

    @Test
    public void aPhoneCallStopsAndItsEndResumes() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        play(BIR);
        // setCallState also notifies registered phone listeners, so the return to idle resumes
        // play without a second broadcast.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        send(new Intent("android.intent.action.PHONE_STATE"));
        stopped();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        playing();
    }

    @Test
    public void theServiceEndLetsGoOfTheNetworkAndPhoneListeners() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The broadcast is sent first with READ_PHONE_STATE granted. After destroy, no network
        // callback may remain and the listen flags must be LISTEN_NONE.
        send(new Intent("android.intent.action.PHONE_STATE"));
        host.service.destroy();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        // The next service, for the host to end.
        host.service = Robolectric.buildService(BassPlayerService.class).create();
    }

    @Test
    public void theVisitorCounterIsFetchedOnlyWhilePlaying() throws Exception {
        // The counter is found in serviceListeners under its class name and run directly.
        WhosAmungUsListener counter = (WhosAmungUsListener) service.serviceListeners.get(WhosAmungUsListener.class.getName());
        counter.run();
        // Run while stopped, it must not request the counter URL; run while playing, it must.
        assertFalse(host.server.requests().contains("GET whos.amung.us/swidget/WIDGET_ID.gif"));
        play(BIR);
        counter.run();
        assertTrue(host.server.requests().contains("GET whos.amung.us/swidget/WIDGET_ID.gif"));
    }
}
