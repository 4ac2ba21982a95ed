/*
 * Checks the public network calls and the parsing the station list rests on, with every test run
 * under the AppHost rule, which supplies the app and a server whose recorded requests and posts
 * the tests read. The encrypted list is fetched, Base64-decoded and decrypted in that order, then
 * compared with the file kept under the stubs.data directory. Favourite and player-event posts are
 * sent and their exact bodies awaited. The XML and ASX parsers are fed inline documents, and
 * Radio's picture-URL rules are checked, including that the no-picture fallback sticks.
 */
package com.evsaro.rdkmobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.BitmapFactory;

import com.evsaro.rdkmobile.AppHost;
import com.evsaro.rdkmobile.data.OnlineDB2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Job 17, the public calls, and the parsers and Radio rules that the station list rests on. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theEncryptedListIsDownloadedDecodedAndDecrypted() throws Exception {
        OnlineDB2 db = new OnlineDB2();
        // Each step consumes the one before it: download's result goes to decodeBase64, and
        // decodeBase64's result goes to decrypt, so the order cannot change.
        String list = db.decrypt(db.decodeBase64(db.download()));
        // The expected text is the file stored for the list URL's host and path under the
        // stubs.data directory, read as UTF-8, so decryption must reproduce it exactly.
        assertEquals(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "api.stations.example/radios/list")),
                StandardCharsets.UTF_8), list);
        // Parsing the decrypted text must give 4 stations, the number of rows that file holds.
        List<Radio> radios = new XmlParser().parse(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, radios.size());
    }

    @Test
    public void favouritesAndPlayerEventsArePostedAndTheBigPictureIsServed() throws Exception {
        // These calls give no result to check, so the test waits until the server has recorded
        // each expected entry: host and path followed by the exact JSON body, carrying the radio
        // id, the event type for player events and the android_id.
        Radio.sendFavorite(3);
        Radio.sendPlayerEvent(3, "play");
        host.waitFor(() -> host.server.posts().contains("api.stations.example/radios/favorite { \"radio_id\": 3, \"android_id\": \"android_id\" }")
                && host.server.posts().contains("api.stations.example/radios/player_event { \"radio_id\": 3, \"event_type\": \"play\", \"android_id\": \"android_id\" }"));

        // findByIndex looks a station up by its index field, not by list position: index 3 is the
        // second element here, and an index no station has gives null.
        Radio radio = Radio.findByIndex(List.of(new Radio(2, "İki", "", 0), new Radio(3, "Üç", "", 0)), 3);
        assertEquals("Üç", radio.name);
        assertNull(Radio.findByIndex(List.of(radio), 4));
        // The big picture URL must open and decode to a bitmap, so it has to point at an image the
        // server really serves.
        try (InputStream picture = new URL(radio.getBigPictureURL()).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(picture));
        }
    }

    @Test
    public void xmlParserReadsEveryRowAndRefusesAnotherRoot() throws Exception {
        // Rows are r elements under a playlist root, with i read as the index, n as the name and l
        // as the link.
        List<Radio> radios = new XmlParser().parse(new ByteArrayInputStream(
                "<playlist>\n <r i=\"7\" n=\"Yedi\" l=\"applehttp://yedi.example/canli\"/>\n <r i=\"9\" n=\"Dokuz\" l=\"http://dokuz.example/\"/>\n</playlist>"
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, radios.size());
        assertEquals(7, radios.get(0).index);
        assertEquals("Yedi", radios.get(0).name);
        // A link given with the applehttp scheme is read back as http.
        assertEquals("http://yedi.example/canli", radios.get(0).getLink());
        // A row without a favourite attribute leaves favorite at 0.
        assertEquals(0, radios.get(1).favorite);
        // Any root other than playlist is refused with XmlPullParserException rather than giving
        // an empty list.
        assertThrows(XmlPullParserException.class, () -> new XmlParser().parse(new ByteArrayInputStream("<list/>".getBytes())));
    }

    @Test
    public void asxParserReadsEntriesFromAReaderAndFromAnAsxDocument() throws Exception {
        // The three entries cover the tag orders: two refs before Author, Author before ref, and a
        // ref with its own closing tag.
        String entries = "<repeat><entry><ref href=\"http://a.example/1\"/><ref href=\"http://a.example/2\"/><Author>Ali</Author></entry>"
                + "<entry><Author>Veli</Author><ref href=\"http://b.example/\"/></entry>"
                + "<entry><ref href=\"http://c.example/\"></ref><Author>Can</Author></entry></repeat>";
        List<Radio> radios = new ASXParser().parse(new StringReader(entries));
        assertEquals(3, radios.size());
        // The first entry, with two refs, gets index 2 and keeps the second ref's href as its
        // link.
        assertEquals(2, radios.get(0).index);
        assertEquals("Ali", radios.get(0).name);
        assertEquals("http://a.example/2", radios.get(0).getLink());
        assertEquals("Veli", radios.get(1).name);
        assertEquals("http://b.example/", radios.get(1).getLink());
        assertEquals("http://c.example/", radios.get(2).getLink());

        // The InputStream overload takes a whole asx document that has a version attribute and
        // finds the same three entries.
        List<Radio> fromDocument = new ASXParser().parse(new ByteArrayInputStream(("<asx version=\"3.0\">" + entries + "</asx>").getBytes()));
        assertEquals(3, fromDocument.size());
        // The same entries wrapped in an asx root without a version attribute are refused by the
        // Reader overload.
        assertThrows(XmlPullParserException.class, () -> new ASXParser().parse(new StringReader("<asx>" + entries + "</asx>")));
    }

    @Test
    public void pictureUrlsComeFromTheNetOrTheAssetsAndFallBackToNoPicture() {
        // Station 5's picture is named after its index: the network URL when true is passed, the
        // asset path when false is passed.
        Radio radio = new Radio(5, "Beş", "http://bes.example/", 0);
        assertEquals("http://api.stations.example/pics/5.png", radio.getPictureURL(true));
        assertEquals("file:///android_asset/pics/5.png", radio.getPictureURL(false));
        // setNoPictureUrl returns the asset no-picture path and makes it stick, so afterwards even
        // the network form gives that path.
        assertEquals("file:///android_asset/pics/no.png", Radio.setNoPictureUrl(radio, false));
        assertEquals("file:///android_asset/pics/no.png", radio.getPictureURL(true));
        // The placeholder must resolve to a real resource id, not 0.
        assertNotEquals(0, Radio.getPlaceholderId(host.app));
    }
}
