/*
 * Wraps a recording file name with a UI check flag, resolves its full path through Environment,
 * and compares and orders recordings by collated file name.
 */
package com.evsaro.rdkmobile.api;

import com.evsaro.rdkmobile.Environment;

public class Recording implements Comparable<Recording> {
    public final String fileName;
    public boolean isChecked;

    public Recording(final String fileName) {
        this.fileName = fileName;
        this.isChecked = false;
    }

    public String getFullPath() {
        return Environment.songPath(fileName);
    }

    public boolean equals(final Object o) {
        if (!(o instanceof Recording))
            return false;

        // Equality follows compareTo, so names the collator treats as equal count as the same
        // recording.
        return this.compareTo((Recording) o) == 0;
    }

    public int compareTo(final Recording r) {
        return Environment.getInstance().getTRCollator().compare(fileName, r.fileName);
    }
}
