/*
 * Keeps a single shared collator for Turkish ordering and resolves the "RDK Musics" folder inside
 * the public Downloads directory, from which recordings are listed and song paths are built.
 */
package com.evsaro.rdkmobile;

import java.io.File;
import java.text.Collator;
import java.util.Locale;

public class Environment {

    private Collator trCollator;

    private Environment() {
        this.trCollator = Collator.getInstance(new Locale("tr", "TR"));
    }

    private static Environment ourInstance = new Environment();

    public static Environment getInstance() {
        return ourInstance;
    }

    public Collator getTRCollator() {
        return trCollator;
    }

    /**
     * Relative folder name; musicDir resolves it against public external storage, so
     * songPath("a.mp3") yields <downloads>/RDK Musics/a.mp3.
     */
    private static String musicPath() {
        return android.os.Environment.DIRECTORY_DOWNLOADS + "/RDK Musics";
    }

    public static File musicDir() {
        return android.os.Environment.getExternalStoragePublicDirectory(musicPath());
    }

    public static String songPath(String fileName) {
        return musicDir().getAbsolutePath() + "/" + fileName;
    }

    public static String absoluteMusicPath() {
        return musicDir().getAbsolutePath();
    }
}
