/*
 * Application object that holds app-wide state: the online database wrapper, which list the UI
 * shows, cached radio and favorite lists, and a per-activity start counter. Radio and favorite
 * lists are loaded lazily from the database and cached in fields. Favorite changes first make sure
 * the radio list is loaded, then hand both lists to the database. Recordings are read fresh from
 * the music folder on each call. It registers itself for activity lifecycle callbacks in onCreate,
 * and the start and stop callbacks keep activityCount up to date.
 */
package com.evsaro.rdkmobile;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.api.Recording;
import com.evsaro.rdkmobile.data.OnlineDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public enum ListType {
        RADIO_LIST,
        FAVORITE_LIST,
        RECORDING_LIST
    }

    public OnlineDB DB;
    public String onlineDBVersion;
    public ListType currentList;
    // Number of started instances per activity class name
    public Map<String, Integer> activityCount;
    /**
     * Both caches start null and are filled on first request; after that they are kept in these
     * fields for the life of the process.
     */
    List<Radio> favoriteList;
    List<Radio> radioList;

    public MainApplication () {
        this.currentList = ListType.RADIO_LIST;
        this.DB = new OnlineDB(this);
        this.activityCount = new HashMap<>();
        // Seeds the main activity's entry at zero before any lifecycle callback runs.
        this.activityCount.put("ui.MainActivity", 0);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Loads the secondary dex files for this process; because it runs in attachBaseContext, it
        // happens before onCreate and before other app code.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public List<Radio> getFavoriteList() {
        if (favoriteList == null) {
            favoriteList = this.DB.getFavorites();
        }
        // Sorts the cached list in place on every call, using Radio's natural order, so each
        // caller gets the same sorted instance.
        Collections.sort(favoriteList);
        return favoriteList;
    }

    public void getRadioList(final OnlineDB.IGetRadios callback) {
        if (radioList == null) {
            // On the first call the callback fires only once the database answers; later calls
            // answer at once from the cache.
            this.DB.getRadios(new OnlineDB.IGetRadios() {
                @Override
                public void done(List<Radio> radios) {
                    radioList = radios;
                    callback.done(radioList);
                }
            });
        } else {
            callback.done(radioList);
        }
    }

    public List<Recording> getRecordings() {
        File directory = Environment.musicDir();
        List<Recording> recordings = new ArrayList<>();

        if (directory == null) {
            return recordings;
        }

        // listFiles returns null if the folder is missing or unreadable, which gives an empty
        // list; subfolders are skipped, and the order is whatever the file system returns.
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    recordings.add(new Recording(file.getName()));
                }
            }
        }

        return recordings;
    }

    public void addFavorite(final Radio radio) {
        // The radio list is fetched, from cache or database, before the insert, because
        // insertFavorite takes both the favorite list and the radio list.
        this.getRadioList(new OnlineDB.IGetRadios() {
            @Override
            public void done(List<Radio> list) {
                MainApplication.this.DB.insertFavorite(radio, getFavoriteList(), list);
            }
        });
    }

    public void removeFavorite(final Radio radio) {
        this.getRadioList(new OnlineDB.IGetRadios() {
            @Override
            public void done(List<Radio> list) {
                MainApplication.this.DB.deleteFavorite(radio, getFavoriteList(), list);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object so the lifecycle methods below receive every activity's events.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        SQLiteDatabase.releaseMemory();
        super.onTerminate();
    }

    /**
     * This and the following overrides only delegate to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        super.unregisterComponentCallbacks(callback);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        super.registerOnProvideAssistDataListener(callback);
    }

    @Override
    public void unregisterOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        super.unregisterOnProvideAssistDataListener(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i("onActivityCreated", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("onActivityStarted", activity.getLocalClassName());
        // Example: the first start of a class stores 1, and a second start without a stop stores
        // 2.
        int current = 0;
        if (this.activityCount.containsKey(activity.getLocalClassName())) {
            current = activityCount.get(activity.getLocalClassName());
        }
        this.activityCount.put(activity.getLocalClassName(), ++current);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("onActivityResumed", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("onActivityPaused", activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i("onActivityStopped", activity.getLocalClassName());
        int current = 0;
        if (this.activityCount.containsKey(activity.getLocalClassName())) {
            current = activityCount.get(activity.getLocalClassName());
        }
        // Counts never stay at zero in the map: from 2 a stop stores 1, and from 1 it removes the
        // entry. A class with no entry drops to -1 and is also removed.
        if ((--current) < 1) {
            this.activityCount.remove(activity.getLocalClassName());
        } else {
            this.activityCount.put(activity.getLocalClassName(), current);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i("onSaveInstanceState", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i("onActivityDestroyed", activity.getLocalClassName());
    }
}
