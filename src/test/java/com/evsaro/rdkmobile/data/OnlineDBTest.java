/*
 * Checks that favourites are kept both in the preference set named favorites and in the favorites
 * table, that getFavorites joins the two, and that deletion clears both.
 */
package com.evsaro.rdkmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsaro.rdkmobile.AppHost;
import com.evsaro.rdkmobile.api.Radio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Favourites: kept in the "favorites" preference set and in the favorites table. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDBTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void favouritesComeFromThePreferenceSetAndTheTableAndAreRemovedFromBoth() {
        OnlineDB db = new OnlineDB(host.app);
        Radio bir = new Radio(1, "Radyo Bir", "", 0), uc = new Radio(3, "Radyo Üç", "", 0), other = new Radio(9, "Başka", "", 0);
        List<Radio> radios = new ArrayList<>(List.of(bir, uc));
        List<Radio> favourites = new ArrayList<>();
        // insertFavoriteDB writes only the table and insertFavorite writes only the preference
        // set. The four inserts leave 3 entries in the passed list, yet the set holds just "1",
        // because station 9 is not in radios.
        db.insertFavoriteDB(uc, favourites, radios);
        db.insertFavorite(bir, favourites, radios);
        db.insertFavorite(bir, favourites, radios);
        db.insertFavorite(other, favourites, radios);
        assertEquals(3, favourites.size());
        assertEquals(Set.of("1"), host.prefs().getStringSet("favorites", Set.of()));
        assertEquals(List.of(uc), db.getFavoritesFromDB());
        // getFavorites puts the table first: uc from the table, then bir from the set.
        assertEquals(List.of(uc, bir), db.getFavorites());

        // Deleting clears each station's favorite flag and removes it from both stores, so only
        // station 9 is left in the passed list.
        db.deleteFavorite(uc, favourites, radios);
        db.deleteFavorite(bir, favourites, radios);
        assertTrue(db.getFavorites().isEmpty());
        assertEquals(0, bir.favorite + uc.favorite);
        assertEquals(List.of(other), favourites);
    }
}
