/*
 * Checks the text filters of the station and recording list adapters and how the Next and Prev
 * notification actions move through the current list. Filtering finishes off the calling thread,
 * so results are awaited through the host. The stepping tests set MainApplication.currentList,
 * take that list from the app, start play on one element and broadcast the step actions, each
 * named com.evsaro.rdkmobile.Action plus Next or Prev plus InList.
 */
package com.evsaro.rdkmobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evsaro.rdkmobile.AppHost;
import com.evsaro.rdkmobile.Environment;
import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.api.Recording;
import com.evsaro.rdkmobile.service.BassPlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The list filters and the notification's stepping through favourites and recordings. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theRadioFilterMatchesPartsOfNamesIgnoringCaseAndKeepsTheWholeList() throws Exception {
        List<Radio> radios = new ArrayList<>(List.of(new Radio(1, "Radyo Bir", "", 0), new Radio(4, "Radyo Dört", "", 0), new Radio(5, "Kral FM", "", 0)));
        RadioListAdapter adapter = new RadioListAdapter(host.app, radios, null);
        // The query is matched case-insensitively as one substring, spaces included, so RADYO d
        // hits only Radyo Dört, whose item id is its index 4.
        adapter.getFilter().filter("RADYO d");
        host.waitFor(() -> adapter.getCount() == 1);
        assertEquals(4, adapter.getItemId(0));
        // An empty query brings back all three stations, and mRadios still holds the whole list
        // after filtering.
        adapter.getFilter().filter("");
        host.waitFor(() -> adapter.getCount() == 3);
        assertEquals(3, adapter.mRadios.size());
    }

    @Test
    public void theRecordingFilterMatchesPartsOfFileNamesIgnoringCase() throws Exception {
        List<Recording> recordings = new ArrayList<>(List.of(new Recording("A.mp3"), new Recording("Akşam.aac"), new Recording("B.mp3")));
        RecordingListAdapter adapter = new RecordingListAdapter(host.app, recordings, null);
        // .MP3 matches both mp3 names regardless of case and keeps their order, so B.mp3 is
        // second.
        adapter.getFilter().filter(".MP3");
        host.waitFor(() -> adapter.getCount() == 2);
        assertEquals("B.mp3", ((Recording) adapter.getItem(1)).fileName);
        // Non-ASCII text matches too: şa is found only in Akşam.aac.
        adapter.getFilter().filter("şa");
        host.waitFor(() -> adapter.getCount() == 1);
        assertEquals("Akşam.aac", ((Recording) adapter.getItem(0)).fileName);
    }

    private void step(String action) {
        host.app.sendBroadcast(new Intent("com.evsaro.rdkmobile.Action" + action + "InList"));
    }

    @Test
    public void theNotificationStepsThroughFavouritesWrappingAround() throws Exception {
        MainApplication app = (MainApplication) host.app;
        BassPlayerService service = host.service.get();
        // The favourites are set to stations 1 and 3 before the list is read from the app.
        host.prefs().edit().putStringSet("favorites", Set.of("1", "3")).apply();
        app.currentList = MainApplication.ListType.FAVORITE_LIST;
        List<Radio> favourites = app.getFavoriteList();
        // Starting on the last favourite, Next wraps round to the first and Prev wraps back to the
        // last.
        service.commandPlay(favourites.get(1));
        step("Next");
        host.waitFor(() -> service.getCurrentRadio().equals(favourites.get(0)));
        step("Prev");
        host.waitFor(() -> service.getCurrentRadio().equals(favourites.get(1)));
    }

    @Test
    public void theNotificationStepsThroughRecordingsWrappingAround() throws Exception {
        MainApplication app = (MainApplication) host.app;
        BassPlayerService service = host.service.get();
        Environment.musicDir().mkdirs();
        // Three empty files in the music folder make up the recordings list.
        for (String name : new String[]{"A.mp3", "B.mp3", "C.mp3"}) new File(Environment.musicDir(), name).createNewFile();
        app.currentList = MainApplication.ListType.RECORDING_LIST;
        List<Recording> recordings = app.getRecordings();
        // Starting on the third recording, Next wraps round to the first, and two Prev steps go to
        // the third and then the second.
        service.commandPlay(recordings.get(2).getFullPath());
        step("Next");
        host.waitFor(() -> service.getCurrentFileName().equals(recordings.get(0).getFullPath()));
        step("Prev");
        host.waitFor(() -> service.getCurrentFileName().equals(recordings.get(2).getFullPath()));
        step("Prev");
        host.waitFor(() -> service.getCurrentFileName().equals(recordings.get(1).getFullPath()));
    }
}
