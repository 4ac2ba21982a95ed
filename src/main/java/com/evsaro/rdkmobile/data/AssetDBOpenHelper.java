/*
 * SQLiteOpenHelper that creates the radios, favorites and settings tables. Because each statement
 * uses "if not exists", createSchema can also be run on a database that already has some of them.
 */
package com.evsaro.rdkmobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AssetDBOpenHelper extends SQLiteOpenHelper {
    AssetDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    static void createSchema(SQLiteDatabase db) {
        db.execSQL("create table if not exists radios(id INTEGER PRIMARY KEY, name TEXT, link TEXT);");
        db.execSQL("create table if not exists favorites(id INTEGER PRIMARY KEY, radio_id INTEGER)");
        db.execSQL("create table if not exists settings(id INTEGER PRIMARY KEY, name TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only radios is dropped, so onCreate rebuilds it empty while the favorites and settings
        // tables and their rows are skipped and kept.
        db.execSQL("drop table if exists radios;");
        onCreate(db);
    }
}
