/*
 * Key names for stored settings, plus a store name; Client saves the last downloaded radio
 * database version under appDBVersion in the default shared preferences.
 */
package com.evsaro.rdkmobile;

public class Preferences {

    public static final String NAME = "com.evsaro.rdkmobile.PREFERENCES";
    public static final String appVersion = "appVersion";
    public static final String appRecordingFolder = "appRecordingFolder";
    public static final String appDBVersion = "appDBVersion";
    public static final String appDBRadioCount = "appDBRadioCount";
    public static final String PlayerCurrentlyPlaying = "player_currentlyPlaying";
}
