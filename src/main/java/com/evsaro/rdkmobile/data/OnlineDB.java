/*
 * Keeps the station list and favorites in a local SQLite database, seeded on first use by copying
 * a bundled asset, and merges in favorite ids kept as a string set in the default
 * SharedPreferences. openDB owns one static connection shared by all instances, and every method
 * that touches tables goes through it. getRadios fetches a fresh list through Client and replaces
 * the radios table if the list is non-empty. It then rebuilds the list from the table, marks
 * favorites and hands it sorted to a delegate. The favorite methods update either the favorites
 * table or the preference set, and also patch the caller's in-memory lists.
 */
package com.evsaro.rdkmobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evsaro.rdkmobile.api.Client;
import com.evsaro.rdkmobile.api.Radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OnlineDB {
    private static final String dbNameCipher = "rdk.db"; // old database, deleted when opening
    private static final String dbName = "broadcast.db", dbPass = "DB_PASSWORD";
    private static final String sqlDeleteRadios = "delete from radios";
    /**
     * The left join flags a radio 1 if any favorites row points at it; distinct collapses the
     * identical rows produced when one radio has several favorites rows.
     */
    private static final String sqlGetRadios = "select distinct r.id, r.name, r.link, case when f.id is not null then 1 else 0 end favorite from radios r left join favorites f on f.radio_id = r.id";
    private static final String sqlGetFavorites = "select r.id, r.name, r.link from radios r inner join favorites f on f.radio_id = r.id";

    private Context mContext;

    /**
     * Static, so one connection is reused by every OnlineDB instance until the process ends.
     */
    private static SQLiteDatabase DB;

    public OnlineDB(Context context) {
        mContext = context;
    }

    private SQLiteDatabase openDB() {

        // DELETE OLD DB -radios-
        File dbFile2 = mContext.getDatabasePath(dbNameCipher);
        // This check runs on every call, before any cached handle is returned.
        if (dbFile2.exists())
            dbFile2.delete();

        final File dbFile = mContext.getDatabasePath(dbName);

        // A cached handle is returned as is, or reopened read-write at the same path if it was
        // closed; this branch skips the asset copy and schema steps.
        if (DB != null) {
            if(!DB.isOpen())
                DB = SQLiteDatabase.openDatabase(mContext.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            return DB;
        }

        Log.i("ONLINEDB OPENDB", "DBFILE " + dbFile.getPath() + " EXISTS: " + dbFile.exists());

        if (!dbFile.exists()) {
            // mkdirs creates the parent folders plus a directory at the file's own path, and
            // delete removes just that leaf, so the FileOutputStream below can create the file.
            dbFile.mkdirs();
            dbFile.delete();

            InputStream in = null;
            OutputStream out = null;
            try
            {
                try
                {
                    //open your local db as the input stream
                    in = mContext.getAssets().open(dbName);
                    // Path to the just created empty db
                    out =
                            new FileOutputStream(mContext.getDatabasePath(dbName).getPath());

                    //transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[10240];
                    int length;
                    // Copies in 10240-byte chunks until read returns -1 at the end of the asset.
                    while ((length = in.read(buffer))!=-1)
                    {
                        out.write(buffer, 0, length);
                    }
                }
                finally
                {
                    //Close the streams
                    if (in != null) in.close();
                    if (out != null) out.close();
                }
            }
            catch (IOException e)
            {
                Log.e("RDK.DB", "yazamadim: " + e.getMessage());
            }

            // Reached even after a failed copy, because the IOException is only logged.
            // openOrCreateDatabase creates the file if nothing was written, and createSchema then
            // adds any missing tables.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), null);
            RadioDBOpenHelper.createSchema(db);
            DB = db;
            return db;
        }

        // Opening through the helper at version 3 runs onCreate for a version-0 file, or onUpgrade
        // when the stored version is lower, which empties radios.
        DB = new RadioDBOpenHelper(mContext, dbFile.getPath(), null, 3).getWritableDatabase();

        return DB;
    }

    private void insertRadio(SQLiteDatabase db, Radio r) {
        final ContentValues cv = new ContentValues();
        cv.put("id", r.index);
        cv.put("name", r.name);
        // getLink is stored, so an applehttp scheme is saved already rewritten. insert returns -1
        // instead of throwing on a duplicate id, so only the first radio with a given index is
        // kept.
        cv.put("link", r.getLink());
        db.insert("radios", null, cv);
    }

    /**
     * Called only with a non-empty, sorted list whose favorite flags are already set.
     */
    public interface IGetRadios {
        void done(List<Radio> radios);
    }

    // get radios, get favorites id's, mark radios as favorites and then return
    public void getRadios(final IGetRadios delegate) {

        final SQLiteDatabase db = openDB();
        // Favorites are read before the network call, so the marks applied in the callback reflect
        // the state at call time.
        final List<Radio> favorites = getFavorites();

        Client c = new Client(mContext);
        c.getRadioList(new Client.IGetRadioListDelegate() {
            @Override
            public void onResult(List<Radio> list, boolean noNet) {
                // A null or empty list leaves the table as it was, and the toast appears only when
                // noNet is set; the table is read back in both cases.
                if (list == null || list.isEmpty()) {
                    if (noNet)
                        Toast.makeText(mContext, "Radyo listesi alınamadı! (sunucuya bağlanamadık)", Toast.LENGTH_LONG).show();
                }
                else {
                    // Clearing the table first removes stations the server no longer lists; db2
                    // below is normally the same cached handle as db.
                    db.execSQL(sqlDeleteRadios);

                    Log.i("OPENDB", "SAVING RADIOS TO DATABASE: " + list.size());

                    SQLiteDatabase db2 = openDB();
                    try {
                        // All inserts commit together. If any insert throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls the batch
                        // back.
                        db2.beginTransaction();
                        for (Radio r : list) {
                            insertRadio(db2, r);
                        }
                        db2.setTransactionSuccessful();
                    }
                    finally {
                        db2.endTransaction();
                        Toast.makeText(mContext, "Radyo listesi güncellendi.", Toast.LENGTH_LONG).show();
                    }
                }

                // always get the list from DB...

                final Cursor cr = db.rawQuery(sqlGetRadios, null);
                try {
                    List<Radio> result = new ArrayList<>();

                    while (cr.moveToNext()) {
                        // Column order follows sqlGetRadios: id, name, link, favorite.
                        Radio rr = new Radio(cr.getInt(0), cr.getString(1), cr.getString(2), cr.getInt(3));
                        // The SQL flag is overridden by membership in the merged favorites list,
                        // compared by index, so id 12 listed only in the preference set still gets
                        // favorite 1.
                        int idx = favorites.indexOf(rr);
                        rr.favorite = (idx >= 0) ? 1 : 0;
                        result.add(rr);
                    }

                    // With an empty table the delegate is never called. The appDBRadioCount
                    // preference is written only when there is a list to deliver.
                    if (!result.isEmpty()) {
                        Collections.sort(result);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                        sp.edit().putInt("appDBRadioCount", result.size()).apply();

                        delegate.done(result);
                    }
                } finally {
                    if (cr != null) cr.close();
                }
            }
        });
    }

    public List<Radio> getFavoritesFromDB() {

        // The inner join drops favorites rows whose radio id is no longer in radios; every
        // returned radio has favorite 1.
        SQLiteDatabase db = openDB();

        List<Radio> result = new ArrayList<Radio>();

        final Cursor cr = db.rawQuery(sqlGetFavorites, null);

        try {
            while (cr.moveToNext()) {
                Radio r = new Radio(cr.getInt(0), cr.getString(1), cr.getString(2), 1);
                result.add(r);
            }
        } finally {
            if (cr != null) cr.close();
        }

        return result;
    }

    public List<Radio> getFavorites() {

        // Adds radios whose ids are in the "favorites" preference set to the table favorites; a
        // radio present in both sources appears twice.
        final List<Radio> result = getFavoritesFromDB();

        // also take the favorites stored in the SharedPreferences entry
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Second argument is the default value for this preference
        Set<String> setHash = sp.getStringSet("favorites", new HashSet<String>());
        // Needed because it.next() below throws NoSuchElementException on an empty set.
        if(setHash.isEmpty()) return result;

        SQLiteDatabase db = openDB();

        StringWriter sql = new StringWriter();
        Iterator<String> it = setHash.iterator();
        // Ids are joined with ", " into an IN list, so {"3", "17"} yields "where id in (3, 17)",
        // in the set's iteration order.
        sql.append(it.next());

        while(it.hasNext()) {
            sql.append(", ").append(it.next());
        }

        final Cursor cr = db.rawQuery("select * from radios where id in (" + sql.toString() + ")", null);
        try {
            while (cr.moveToNext()) {
                // select * relies on the column order id, name, link set by createSchema.
                Radio r = new Radio(cr.getInt(0), cr.getString(1), cr.getString(2), 1);
                result.add(r);
            }
        } finally {
            if (cr != null) cr.close();
        }

        return result;
    }

    public HashSet<String> getFavoritesHash() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Second argument is the default value for this preference
        Set<String> setHash = sp.getStringSet("favorites", new HashSet<String>());

        HashSet<String> data = new HashSet<>();
        // Copying into a new set lets callers add or remove ids without touching the instance that
        // getStringSet returned.
        data.addAll(setHash);

        String lg = "";
        Iterator<String> it = data.iterator();
        while(it.hasNext()) {
            String d = it.next();
            // Builds a space-separated log line, such as " 3 17".
            lg += " " + d;
        }
        Log.d("FAVORITES_HASH", lg);

        return data;
    }

    public void setFavoritesHash(Set<String> faves) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Storing data into SharedPreferences
        SharedPreferences.Editor myEdit = sp.edit();

        // Replaces the whole stored set; apply updates memory at once and writes to disk in the
        // background.
        myEdit.putStringSet("favorites", faves);

        myEdit.apply();
    }

    public void insertFavoriteDB(Radio r, List<Radio> favorites, List<Radio> radios) {

        int idx = favorites.indexOf(r);
        // Membership is by index, so an already-favorite radio causes no second favorites row; the
        // table itself is not checked.
        if (idx >= 0) return;

        final SQLiteDatabase db = openDB();
        final ContentValues cv = new ContentValues();
        cv.put("radio_id", r.index);
        // Only the favorites table changes here; the preference set is left as it was.
        db.insert("favorites", null, cv);

        r.favorite = 1;
        favorites.add(r);

        idx = radios.indexOf(r);
        if (idx >= 0) radios.get(idx).favorite = 1;
    }

    public void insertFavorite(Radio r, List<Radio> favorites, List<Radio> radios) {

        int idx = favorites.indexOf(r);
        // The same by-index check as insertFavoriteDB.
        if (idx >= 0) return;

        r.favorite = 1;
        favorites.add(r);

        idx = radios.indexOf(r);
        // The id is saved to the preference set only when r is also found in radios; otherwise the
        // favorite flag is set only in memory.
        if (idx >= 0) {
            radios.get(idx).favorite = 1;

            HashSet<String> favoriteHash = getFavoritesHash();

            String log = String.valueOf(r.index);
            Log.d("ADDING FAVORITE", log);
            // Ids are stored as decimal strings, so index 7 becomes "7", the same form
            // deleteFavorite removes with Long.toString.
            favoriteHash.add(String.valueOf(r.index));

            setFavoritesHash(favoriteHash);
        }
    }

    public void deleteFavorite(Radio r, List<Radio> favorites, List<Radio> radios) {

        HashSet<String> favoriteHash = getFavoritesHash();

        String log = Long.toString(r.index);
        Log.d("REMOVING FAVORITE", log);
        // Removing an id that is not in the set leaves it unchanged.
        favoriteHash.remove(Long.toString(r.index));

        setFavoritesHash(favoriteHash);

        final SQLiteDatabase db = openDB();
        // Deletes every favorites row for this radio, so favorites added through either path are
        // cleared.
        db.delete("favorites", "radio_id = ?", new String[] { String.valueOf(r.index)});

        r.favorite = 0;
        // remove uses equals, so it drops only the first element with the same index; a duplicate
        // from getFavorites would remain.
        favorites.remove(r);

        int idx = radios.indexOf(r);
        if (idx >= 0) radios.get(idx).favorite = 0;
    }
}
