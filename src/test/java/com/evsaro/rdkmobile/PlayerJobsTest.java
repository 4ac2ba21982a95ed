/*
 * Robolectric tests of BassPlayerService driven through MainActivity's floating buttons, its
 * station list, the player notification's actions and headset broadcasts. start launches the
 * activity and then registers the status collector, so each test sees every status broadcast after
 * launch in order. Each poll of host.waitFor hands startService intents to the service, which lets
 * notification PendingIntents and the play and record buttons reach it.
 */
package com.evsaro.rdkmobile;

import static com.evsaro.rdkmobile.AppHost.TITLE;
import static com.evsaro.rdkmobile.AppHost.status;
import static com.evsaro.rdkmobile.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsaro.rdkmobile.service.BassPlayerService;
import com.evsaro.rdkmobile.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Jobs 3, 4, 12 and 16: playing a station, recording it, the player notification and the headset rule. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;
    /**
     * Filled by the LocalBroadcastManager receiver that statusTypes registers in start.
     */
    private List<BassPlayerService.BroadcastType> states;

    @Before
    public void start() throws Exception {
        main = host.launch(null);
        states = host.statusTypes();
    }

    /**
     * getCreatedFromResId gives the resource a drawable was loaded from, so the button's state can
     * be compared with R.drawable ids.
     */
    private int playIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.floating_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAStationPlaysItWithItsTitleAndTheStopButtonStopsIt() throws Exception {
        host.playFirstStation(main);
        ImageView logo = main.findViewById(R.id.status_radio_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        host.waitFor(() -> logo.getDrawable() != null);
        // The statuses must come in this order: connecting, then buffering, then playing.
        assertTrue(states.indexOf(BassPlayerService.BroadcastType.CONNECTING) < states.indexOf(BassPlayerService.BroadcastType.BUFFERING));
        assertTrue(states.indexOf(BassPlayerService.BroadcastType.BUFFERING) < states.lastIndexOf(BassPlayerService.BroadcastType.PLAYING));
        assertEquals(R.drawable.player_stop, playIcon());
        // The station's id, 1, is stored so the next start can restore it.
        assertEquals(1, host.prefs().getInt("player_currentlyPlaying", 0));

        main.findViewById(R.id.floating_play).performClick();
        host.waitFor(() -> status(main).equals(main.getString(R.string.service_stopped)));
        assertEquals(R.drawable.player_play, playIcon());
        // The server logs each request as the method, then host and path.
        assertTrue(host.server.requests().contains("GET canli.radyo-bir.example/stream.mp3"));
    }

    @Test
    public void playAndRecordDoNothingBeforeTheScreenIsBoundToThePlayer() {
        // Only create() runs, so the activity never binds to the player; both buttons must then do
        // nothing.
        MainActivity unbound = Robolectric.buildActivity(MainActivity.class).create().get();
        unbound.findViewById(R.id.floating_play).performClick();
        unbound.findViewById(R.id.floating_record).performClick();
        assertFalse(host.service.get().isPlaying());
    }

    @Test
    public void theStationLastPlayedIsRestoredAtTheNextStart() throws Exception {
        // With station 2 stored, launch sets it as the service's current station without playing;
        // the play button then starts it.
        host.prefs().edit().putInt("player_currentlyPlaying", 2).apply();
        main = host.launch(null);
        assertEquals("Radyo İki", main.mPlayerService.getCurrentRadio().name);
        main.findViewById(R.id.floating_play).performClick();
        host.waitFor(() -> status(main).equals("Radyo İki - Şebnem Ferah - Sigara"));
    }

    @Test
    public void theRecordButtonRecordsTheStreamUnderItsTitleUntilPressedAgain() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.playFirstStation(main);
        main.findViewById(R.id.floating_record).performClick();
        File recording = new File(Environment.musicDir(), TITLE + ".mp3");
        // Waits until more than 20000 bytes of the stream are written.
        host.waitFor(() -> recording.length() > 20000);
        assertEquals(main.getString(R.string.service_recording, TITLE + ".mp3"), status(main));

        main.findViewById(R.id.floating_record).performClick();
        host.waitFor(() -> !main.mPlayerService.isRecording());
        byte[] recorded = Files.readAllBytes(recording.toPath());
        byte[] stream = Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "canli.radyo-bir.example/stream.mp3"));
        // The stream plays its file over and over and recording starts at any point, so the
        // recorded bytes are checked as a stretch of that loop.
        assertTrue(isPartOfLoop(recorded, stream));
        assertEquals(R.drawable.player_record_on,
                shadowOf(((ImageView) main.findViewById(R.id.floating_record)).getDrawable()).getCreatedFromResId());
    }

    /** Whether the bytes are a stretch of the stream, which loops the file. */
    static boolean isPartOfLoop(byte[] bytes, byte[] loop) {
        // Tries each start offset in the loop and compares the bytes against it read cyclically;
        // e.g. loop ABC and bytes CAB match from offset 2, as C, A, B are loop[2], loop[0],
        // loop[1]. Empty bytes match at offset 0 unless the loop is empty.
        for (int offset = 0; offset < loop.length; offset++) {
            int i = 0;
            while (i < bytes.length && bytes[i] == loop[(offset + i) % loop.length]) i++;
            if (i == bytes.length) return true;
        }
        return false;
    }

    private Notification notification() {
        // Looks the player's notification up by its id; null once it has been cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1543053570);
    }

    private void playing(String station) throws Exception {
        // Waits until the service's station, the status line's "station - title" and the
        // notification's title all agree.
        host.waitFor(() -> main.mPlayerService.getCurrentRadio().name.equals(station) && status(main).startsWith(station + " - ")
                && station.equals(notification().extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void theNotificationShowsTheStationAndItsButtonsStepPlayStopAndDismiss() throws Exception {
        host.playFirstStation(main);
        playing("Radyo Bir");
        assertEquals(TITLE, notification().extras.getString(Notification.EXTRA_TEXT));
        // Action 0 steps back and wraps from the first station to the last, Radyo Üç; action 2
        // steps forward, so from Radyo Bir it reaches Radyo Dört.
        notification().actions[0].actionIntent.send();
        playing("Radyo Üç");
        notification().actions[2].actionIntent.send();
        playing("Radyo Bir");
        notification().actions[2].actionIntent.send();
        playing("Radyo Dört");

        // Action 1 toggles play and stop; the notification's delete intent stops playback.
        notification().actions[1].actionIntent.send();
        host.waitFor(() -> status(main).equals(main.getString(R.string.service_stopped)));
        notification().actions[1].actionIntent.send();
        playing("Radyo Dört");
        notification().deleteIntent.send();
        host.waitFor(() -> !main.mPlayerService.isPlaying());
    }

    @Test
    public void aStoppedServicesNotificationStaysGoneWhenAnotherPlayerReports() throws Exception {
        host.playFirstStation(main);
        // A status broadcast sent after the stop must not bring the cancelled notification back;
        // idle delivers it first.
        BassPlayerService.stopService(host.app);
        host.waitFor(() -> notification() == null);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(BassPlayerService.ACTION_BROADCAST_STATUS)
                .putExtra("statusType", BassPlayerService.BroadcastType.PLAYING).putExtra("status", "Radyo İki - Şebnem Ferah - Sigara"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
    }

    @Test
    public void unpluggingTheHeadsetStopsAndPluggingItInResumesWithTheHeadsetOnlySetting() throws Exception {
        // The plug broadcast with state 1 comes before playing so the app knows a headset is in;
        // unplugging stops playback, a tap while unplugged only shows the headset toast, and
        // plugging back in resumes the station.
        host.prefs().edit().putBoolean("useHeadset", true).apply();
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        host.playFirstStation(main);
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.waitFor(() -> status(main).equals(main.getString(R.string.service_stopped)));
        tap(main.findViewById(R.id.radio_list), 0);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.service_use_headset)));
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.waitFor(() -> status(main).equals(TITLE));
    }
}
