/*
 * Robolectric tests that drive MainActivity through the AppHost rule: each test may seed
 * preferences first, then calls host.launch, which waits until the tab's list has its adapter,
 * acts on views, dialogs or the list's action mode, and polls with host.waitFor until the screen,
 * the preferences or the server's recorded requests reach the asserted state. The station-list
 * tests tell the two list sources apart by row count: 4 rows for the downloaded list, 3 for the
 * list the app keeps when the version is unchanged or the fetch fails. The tests that change
 * http.proxyPort restore the earlier value in a finally block, so the change does not outlive the
 * test.
 */
package com.evsaro.rdkmobile;

import static com.evsaro.rdkmobile.AppHost.status;
import static com.evsaro.rdkmobile.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

/** Jobs 1, 2 and 5 to 10: the start, the station list, recordings, favourites, search, feedback and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * JUnit runs the rule's before() ahead of every test and after() once it ends, so each test
     * starts with a fresh server, a newly created BassPlayerService and a cleared database handle
     * and singletons.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Counts through the adapter, not the child views, so rows that are not laid out are included
     * too.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * The cast only holds on the station lists; the recording list's adapter holds other items.
     */
    private static Radio radio(ListView list, int position) {
        return (Radio) list.getAdapter().getItem(position);
    }

    /**
     * Clicking the tab's indicator view goes through TabWidget's own click handling, as a user's
     * tap would, so the activity's tab-change handling runs and stores the new tab, as the first
     * test checks through lastTabTag.
     */
    private static void selectTab(MainActivity main, int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
    }

    @Test
    public void theStartShowsTheThreeTabsOnTheTabLastUsed() throws Exception {
        // Stored before launch so the activity finds it when it builds its tabs; index 1, the
        // favourites tab, must then be the selected one.
        host.prefs().edit().putString("lastTabTag", "nav_favorites").apply();
        MainActivity main = host.launch(null);
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Kayıtlar", ((TextView) tabs.getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString());
        // Same as asserting that the favourites tab at index 1 is selected.
        assertEquals(1, tabs.getChildTabViewAt(1).isSelected() ? 1 : 0);
        assertEquals(MainApplication.ListType.FAVORITE_LIST, ((MainApplication) main.getApplication()).currentList);
        // A non-null mPlayerService shows that the bind AppHost wired to BassPlayerService
        // completed during launch; the foreground notification shows that the service went to the
        // foreground.
        assertNotNull(main.mPlayerService);
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());

        selectTab(main, 0);
        // The list view is looked up again on every poll because switching tabs can swap in a
        // different view; 4 rows is the downloaded list.
        host.waitFor(() -> main.findViewById(R.id.radio_list) != null && count(main.findViewById(R.id.radio_list)) == 4);
        assertEquals("nav_all_radios", host.prefs().getString("lastTabTag", ""));
    }

    @Test
    public void aNewListVersionIsDownloadedAndStored() throws Exception {
        // With no stored version, launch downloads the list: 4 stations, Radyo Dört second, and
        // version 26 with count 4 written to the preferences, along with the update toast.
        MainActivity main = host.launch(null);
        assertEquals(4, count(main.findViewById(R.id.radio_list)));
        assertEquals("Radyo Dört", radio(main.findViewById(R.id.radio_list), 1).name);
        assertTrue(ShadowToast.showedToast("Radyo listesi güncellendi."));
        assertEquals("26", host.prefs().getString(Preferences.appDBVersion, ""));
        assertEquals(4, host.prefs().getInt(Preferences.appDBRadioCount, 0));
    }

    @Test
    public void theSameVersionKeepsTheStoredList() throws Exception {
        // With version 26 already stored, the app keeps its stored list of 3 stations and shows no
        // update toast.
        host.prefs().edit().putString(Preferences.appDBVersion, "26").apply();
        // Requests made before launch are counted first, so the check sees exactly one request
        // made by the launch.
        int fetched = host.server.requests().size();
        MainActivity main = host.launch(null);
        assertEquals(3, count(main.findViewById(R.id.radio_list)));
        assertEquals(1, host.server.requests().size() - fetched);
        assertFalse(ShadowToast.showedToast("Radyo listesi güncellendi."));
    }

    @Test
    public void noServerGivesAToastAndTheStoredList() throws Exception {
        // The test relies on the app's HTTP requests going through the proxy that http.proxyPort
        // names; port 1 makes them fail to connect.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            MainActivity main = host.launch(null);
            assertEquals(3, count(main.findViewById(R.id.radio_list)));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("sunucuya bağlanamadık"));
            // The default "25" lets the check pass whether the key is unset or still 25; it only
            // fails if the version moved on to 26.
            assertEquals("25", host.prefs().getString(Preferences.appDBVersion, "25"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void anAnswerWithoutTheVersionGivesAToastAndTheStoredList() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Port 0 lets the system pick a free port, read back through getAddress; the handler
        // answers every path with 200 and a body that carries no version.
        HttpServer noVersion = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noVersion.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no length given in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<d></d>".getBytes());
            exchange.close();
        });
        noVersion.start();
        System.setProperty("http.proxyPort", String.valueOf(noVersion.getAddress().getPort()));
        try {
            MainActivity main = host.launch(null);
            // An answer without a version is handled like an unreachable server: the stored 3
            // stations and the same toast.
            assertEquals(3, count(main.findViewById(R.id.radio_list)));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("sunucuya bağlanamadık"));
        } finally {
            System.setProperty("http.proxyPort", port);
            noVersion.stop(0);
        }
    }

    @Test
    public void aRecreatedScreenLeavesNoStatusReceiverBehind() throws Exception {
        // The recreate below builds a new MainActivity in place of the old one; the receiver count
        // shows the old one unregistered its status receiver.
        host.prefs().edit().putBoolean("playBackground", true).apply();
        host.launch(null);
        host.activity.recreate();
        // mReceivers is LocalBroadcastManager's private map keyed by each registered receiver.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        // getEnclosingClass is MainActivity only for receiver classes declared inside
        // MainActivity, so other receivers, such as the service's, are not counted; exactly one
        // means only the new instance's receiver is left.
        assertEquals(1, receivers.keySet().stream().filter(receiver -> receiver.getClass().getEnclosingClass() == MainActivity.class).count());
    }

    /**
     * Robolectric denies permissions until they are granted, so storage access is granted before
     * the files are written; the names passed must differ, because Files.copy refuses an existing
     * target.
     */
    private MainActivity openRecordings(String... files) throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Environment.musicDir().mkdirs();
        for (String file : files) {
            // Each recording is a copy of the stream file the server plays, found under the
            // directory named by the stubs.data property.
            Files.copy(Paths.get(System.getProperty("stubs.data"), "canli.radyo-bir.example/stream.mp3"), new File(Environment.musicDir(), file).toPath());
        }
        // Makes launch open the recordings tab.
        host.prefs().edit().putString("lastTabTag", "nav_recordings").apply();
        return host.launch(null);
    }

    @Test
    public void aRecordingPlaysWithTheSeekBarAndTimeMovingAndSeeks() throws Exception {
        MainActivity main = openRecordings("Kayıt.mp3");
        ListView list = main.findViewById(R.id.recording_list);
        assertEquals("Kayıt.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.recorded_filename)).getText().toString());
        tap(list, 0);
        TextView time = main.findViewById(R.id.floating_timetext);
        SeekBar seekBar = main.findViewById(R.id.floating_seekbar);
        // The copied stream reads as 5 seconds long; the wait needs both the time text at one
        // second and the bar moved along with it.
        host.waitFor(() -> time.getText().toString().equals("00:00:01/00:00:05") && seekBar.getProgress() >= 20);
        assertEquals("Kayıt.mp3", status(main));

        // Presses at the bar's middle, drags to 60% of its width and lifts there, so the release
        // lands near 0.6 × 5 s = 3 s, matching the 00:00:03 asserted below.
        int y = seekBar.getHeight() / 2, x = seekBar.getWidth() * 6 / 10;
        // All three events share the same down time and are 10 ms apart, so the view treats them
        // as one gesture.
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // The player's next tick reports the new position: past the middle, not a second on.
        host.waitFor(() -> !time.getText().toString().startsWith("00:00:01"));
        assertEquals("00:00:03/00:00:05", time.getText().toString());
        assertTrue(seekBar.getProgress() >= 55);
    }

    /** Taps an item of the list's choice action mode, as its bar does. */
    private static void clickActionModeItem(ListView list, int id) {
        // mChoiceActionMode is AbsListView's private field for the running multi-choice action
        // mode; it is only set after the long-press below starts that mode.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void selectedRecordingsAreDeletedAfterConfirming() throws Exception {
        MainActivity main = openRecordings("A.mp3", "B.mp3");
        ListView list = main.findViewById(R.id.recording_list);
        assertEquals(2, count(list));
        // A long-press starts the choice mode, which shows each row's check box; the wait lets the
        // list redraw.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        host.waitFor(() -> list.getChildAt(0).findViewById(R.id.recorded_check).getVisibility() == View.VISIBLE);
        // Selecting all first makes the delete dialog count both files, giving the message with 2.
        clickActionModeItem(list, R.id.action_delete_select_all);
        clickActionModeItem(list, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bu 2 kaydı silmek istiyor musunuz?", shadowOf(dialog).getMessage().toString());
        // Only the confirm button deletes; both the list and the music folder must then be empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> count(list) == 0);
        assertEquals(0, Environment.musicDir().list().length);
    }

    @Test
    public void theHeartAddsAndRemovesAFavourite() throws Exception {
        MainActivity main = host.launch(null);
        ListView list = main.findViewById(R.id.radio_list);
        list.getChildAt(0).findViewById(R.id.radio_list_element_favorite).performClick();
        // The heart stores the station's id, "1" for the first station, in the favorites set.
        host.waitFor(() -> host.prefs().getStringSet("favorites", Set.of()).contains("1"));
        selectTab(main, 1);
        host.waitFor(() -> main.findViewById(R.id.radio_list) != null && count(main.findViewById(R.id.radio_list)) == 1);
        assertEquals("Radyo Bir", radio(main.findViewById(R.id.radio_list), 0).name);

        // On the favourites tab the same heart removes the station, so the stored set and the
        // application's in-memory list must both end up empty.
        main.<ListView>findViewById(R.id.radio_list).getChildAt(0).findViewById(R.id.radio_list_element_favorite).performClick();
        host.waitFor(() -> host.prefs().getStringSet("favorites", Set.of()).isEmpty()
                && ((MainApplication) main.getApplication()).getFavoriteList().isEmpty());
    }

    @Test
    public void theSearchViewFiltersTheRadioList() throws Exception {
        MainActivity main = host.launch(null);
        // The search field is the action view of the toolbar's search item; setQuery with false
        // filters as typing would, without submitting.
        SearchView search = (SearchView) main.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("dö", false);
        ListView list = main.findViewById(R.id.radio_list);
        // "dö" matches "Radyo Dört" only by ignoring case, since the name has a capital D; none of
        // the other stations contains it.
        host.waitFor(() -> count(list) == 1);
        assertEquals("Radyo Dört", radio(list, 0).name);
    }

    @Test
    public void feedbackFromALongPressIsPostedToTheServer() throws Exception {
        MainActivity main = host.launch(null);
        ListView list = main.findViewById(R.id.radio_list);
        // The long-press opens the feedback dialog for the row's station; the text typed into it
        // is sent when confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.feedbackText)).setText("ses yok");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records each post as host and path, then the body; the station's id appears
        // both in the path and as radio_id.
        host.waitFor(() -> host.server.posts().contains(
                "api.stations.example/radios/feedback/1 { \"radio_id\": 1, \"explanation\": \"ses yok\", \"android_id\": \"android_id\" }"));
    }

    @Test
    public void thePlayingStationIsSharedAndASharedLinkPlaysIt() throws Exception {
        // A share link whose last part is not a station number opens the app without starting
        // playback.
        MainActivity notAStation = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.share-host.example/radios/share/iki")));
        assertFalse(notAStation.mPlayerService.isPlaying());
        MainActivity main = host.launch(null);
        host.playFirstStation(main);
        // What the share action's chooser carries (ShareActionProvider hands it to its data model).
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(Context.class, main),
                ReflectionHelpers.ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The chooser model holds the share intent the activity set for the playing station; its
        // text is the share link ending in that station's id.
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals("http://api.share-host.example/radios/share/1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A link ending in 2 opens the app and starts that station, seen by its stream's title in
        // the status line.
        MainActivity opened = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.share-host.example/radios/share/2")));
        host.waitFor(() -> status(opened).equals("Radyo İki - Şebnem Ferah - Sigara"));
    }
}
