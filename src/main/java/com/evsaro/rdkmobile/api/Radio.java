/*
 * Models one radio station and sends fire-and-forget JSON POSTs about a station to the stations
 * API. A station has an integer index, a display name, a stream link and a favorite flag. When no
 * picture URL has been stored, the picture getters build one from the index. Stations sort by name
 * through a shared collator but are equal by index alone, so sorting and list lookups use
 * different keys. Each send method formats a body and hands it to a new SendTask, which posts it
 * off the calling thread; nothing reads the task's Boolean result.
 */
package com.evsaro.rdkmobile.api;

import android.content.Context;
import android.os.AsyncTask;

import com.evsaro.rdkmobile.Environment;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class Radio implements Comparable<Radio> {
    public final int index;
    public final String name;
    /**
     * Stored exactly as given; getLink rewrites the scheme only when it is read.
     */
    private String link;
    private String pictureUrl;
    private String pictureBigUrl;

    public int favorite;

    public String getLink() {
        return link.replaceFirst("^applehttp", "http");
    }

    public String getPictureURL(boolean isOnline) {
        if (pictureUrl.isEmpty()) {
            if (isOnline)
                return "http://api.stations.example/pics/" + index + ".png";
            else
                return "file:///android_asset/pics/" + index + ".png";
        }
        else
            return this.pictureUrl;
    }

    public String getBigPictureURL() {
        // Uses the same empty-string fallback, but always points at the API host as .jpg, with no
        // offline branch.
        if (pictureBigUrl.isEmpty())
            return "http://api.stations.example/pics_big/" + index + ".jpg";
        else
            return this.pictureBigUrl;
    }

    /**
     * Overwrites r's stored URL, so later getPictureURL calls return this placeholder even if the
     * online state changes.
     */
    public static String setNoPictureUrl(Radio r, boolean isOnline) {
        if (isOnline)
            r.pictureUrl = "http://api.stations.example/pics/no.png";
        else
            r.pictureUrl = "file:///android_asset/pics/no.png";
        return r.pictureUrl;
    }

    public static int getPlaceholderId(Context c) {
        // Resolves a drawable named "no" in the app package at runtime; getIdentifier returns 0 if
        // no such resource exists.
        return c.getResources().getIdentifier("no", "drawable", c.getPackageName());
    }

    public Radio(final int index, final String name, final String link, final int favorite) {
        this.index = index;
        this.name = name;
        this.link = link;
        this.favorite = favorite;
        // Empty picture URLs make the getters fall back to index-based paths.
        this.pictureUrl = "";
        this.pictureBigUrl = "";
    }

    public static Radio findByIndex(final List<Radio> radios, final long index) {
        for (Radio r : radios) {
            // The long index is compared with the int field by widening, so 7L matches index 7;
            // the first match wins, and null means none matched.
            if (r.index == index) {
                return r;
            }
        }
        return null;
    }

    public boolean equals(final Object o) {
        if (!(o instanceof Radio))
            return false;

        // Equality ignores name and link, so indexOf and remove match rows read from the database
        // against parsed or cached objects by index alone.
        return this.index == ((Radio) o).index;
    }

    public int compareTo(final Radio r) {
        // Two different stations with the same collated name compare as 0 even though equals says
        // they differ.
        return Environment.getInstance().getTRCollator().compare(name, r.name);
    }

    public static void sendFeedback(final int radioId, final String explanation) {
        final String postUrl = "http://api.stations.example/radios/feedback/" + radioId;
        // JSONObject.quote adds the surrounding quotes and escaping itself, which is why the
        // format uses a bare %s for explanation but a quoted "%s" for the fixed id.
        final String postData = String.format(Locale.getDefault(), "{ \"radio_id\": %d, \"explanation\": %s, \"android_id\": \"%s\" }",
                radioId, JSONObject.quote(explanation), "android_id");
        new SendTask(postUrl, postData).execute();
    }

    public static void sendFavorite(final int radioId) {
        final String postUrl = "http://api.stations.example/radios/favorite";
        final String postData = String.format(Locale.getDefault(), "{ \"radio_id\": %d, \"android_id\": \"%s\" }",
                radioId, "android_id");
        new SendTask(postUrl, postData).execute();
    }

    public static void sendPlayerEvent(final int radioId, final String eventType) {
        final String postUrl = "http://api.stations.example/radios/player_event";
        // eventType is quoted the same way as explanation in sendFeedback.
        final String postData = String.format(Locale.getDefault(), "{ \"radio_id\": %d, \"event_type\": %s, \"android_id\": \"%s\" }",
                radioId, JSONObject.quote(eventType), "android_id");
        new SendTask(postUrl, postData).execute();
    }

    /**
     * An AsyncTask can be executed only once, so each send creates a new instance; doInBackground
     * ignores its varargs and uses the constructor's URL and body.
     */
    private static class SendTask extends AsyncTask<String, Integer, Boolean> {
        private String mUrl;
        private String mData;
        private OutputStream output = null;
        private HttpURLConnection conn = null;

        SendTask(String url, String data) {
            mUrl = url;
            mData = data;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                // Enabling output is needed before getOutputStream can send the JSON body.
                conn.setDoOutput(true);

                output = conn.getOutputStream();
                output.write(mData.getBytes());
                output.flush();
                // Reading the response code makes the request complete. The code itself is
                // discarded, so any HTTP status counts as success and only an IOException returns
                // false.
                conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on both the success and failure paths; the stream is closed before the
                // connection is released.
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
            return true;
        }
    }
}
