/*
 * Shows a media-style status bar notification for the player service and turns taps on its buttons
 * into player commands. The constructor prepares one shared NotificationCompat builder. It
 * registers this object as a system receiver for the notification's own button actions, and
 * registers an inner local receiver for the service's status broadcasts. Status broadcasts update
 * cached title, status, percent and time strings, and only a change in one of them makes show
 * rebuild and post the notification. show swaps the play or stop button according to the service's
 * playing state, and for a radio with no supplied logo it starts a Picasso load whose bitmap lands
 * in onBitmapLoaded. hide unregisters both receivers that the constructor registered.
 */
package com.evsaro.rdkmobile.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsaro.rdkmobile.Environment;
import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.api.Recording;
import com.evsaro.rdkmobile.data.OnlineDB;
import com.evsaro.rdkmobile.service.BassPlayerService;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class StatusbarPlayerNotification extends BroadcastReceiver implements Target {
    /**
     * Action strings for the pending intents behind the notification's buttons and its delete
     * intent; the constructor's filter lists the same strings, so a new button also needs its
     * action added there.
     */
    private static final String ACTION_NEXT_IN_LIST = "com.evsaro.rdkmobile.ActionNextInList";
    private static final String ACTION_PREV_IN_LIST = "com.evsaro.rdkmobile.ActionPrevInList";
    private static final String ACTION_PLAY = "com.evsaro.rdkmobile.ActionPlay";
    private static final String ACTION_STOP = "com.evsaro.rdkmobile.ActionStop";
    private static final String ACTION_NOTIFICATION_DELETE = "com.evsaro.rdkmobile.ActionNotificationDelete";
    private static final String NOTIFICATION_TAG = "StatusbarPlayer";
    private static final String NOTIFICATION_ACTION = "StatusbarPlayerAction";
    /**
     * Channel id handed to the builder; on Android 8 and later a notification is only shown if a
     * channel with this id has been created.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "RDK_NOTIFICATION_CHANNEL";
    public static final String NOTIFICATION_CHANNEL_NAME = "Bildirimler";

    /**
     * One builder is reused by every show call, so whatever show does not overwrite carries over,
     * notably the large icon when no logo is given and no radio is current.
     */
    public NotificationCompat.Builder builder;
    public Notification notification;
    public NotificationManagerCompat manager;
    public Context mContext;
    /**
     * Its playerKind, current radio, current file name and playing flag drive both what the
     * notification shows and which command a button tap issues.
     */
    public BassPlayerService service;
    /**
     * Kept so hide can unregister this exact local receiver instance.
     */
    private BroadcastReceiver statusReceiver;


    public StatusbarPlayerNotification(BassPlayerService service) {
        mContext = service.getApplicationContext();
        this.service = service;
        // Tapping the notification body opens MainActivity through the content intent;
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its extras.
        builder = new NotificationCompat.Builder(mContext, StatusbarPlayerNotification.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_hdpi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(mContext, 1228751320,
                        new Intent(mContext, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // The same filter goes to both registrations: button intents arrive through the system
        // registration handled by onReceive, and status broadcasts arrive through the
        // LocalBroadcastManager registration below.
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_PLAY);
        f.addAction(ACTION_STOP);
        f.addAction(ACTION_PREV_IN_LIST);
        f.addAction(ACTION_NEXT_IN_LIST);
        f.addAction(BassPlayerService.ACTION_BROADCAST_STATUS);
        f.addAction(ACTION_NOTIFICATION_DELETE);
        service.registerReceiver(this, f);
        // self lets the anonymous receiver reach the outer fields without writing
        // StatusbarPlayerNotification.this each time.
        StatusbarPlayerNotification self = this;
        LocalBroadcastManager.getInstance(service).registerReceiver(statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                boolean dataChanged = false;
                // Broadcasts carrying a true noNotify extra leave the notification untouched.
                if (i.getBooleanExtra("noNotify", false)) return;
                BassPlayerService.BroadcastType status = (BassPlayerService.BroadcastType) i.getSerializableExtra("statusType");
                String statusText = i.getStringExtra("status");
                // In radio mode, PLAYING_PERCENT and PLAYING_TIMETEXT update only their own cached
                // string, and any other status type replaces the status line and sets the title to
                // the radio's name. For example, a second PLAYING_PERCENT with the same "45%"
                // leaves dataChanged false, so nothing is redrawn.
                if (self.service.playerKind == BassPlayerService.PlayerKind.RADIO) {
                    Radio currentRadio = self.service.getCurrentRadio();
                    if (currentRadio != null) {
                        if (status == BassPlayerService.BroadcastType.PLAYING_PERCENT) {
                            if (!playingPercent.equals(statusText)) {
                                dataChanged = true;
                            }
                            playingPercent = statusText;
                        } else if (status == BassPlayerService.BroadcastType.PLAYING_TIMETEXT) {
                            if (!timeText.equals(statusText)) dataChanged = true;
                            timeText = statusText;
                        } else {
                            if (!self.statusText.equals(statusText) || !titleText.equals(currentRadio.name)) {
                                dataChanged = true;
                            }
                            self.statusText = statusText;
                            titleText = currentRadio.name;
                        }
                        if (dataChanged) {
                            // The percent becomes the sub text, and the null logo makes show fetch
                            // the radio's picture again through Picasso on each redraw.
                            self.show(titleText, StatusbarPlayerNotification.this.statusText, playingPercent, null);
                        }
                    }
                } else if (self.service.playerKind == BassPlayerService.PlayerKind.FILE) {
                    // In file mode the title is the current file name, time text changes feed the
                    // sub text, and only PLAYING or STOPPED broadcasts whose text differs from the
                    // file name replace the status line.
                    String fn = self.service.currentFileName; // file name
                    if (status == BassPlayerService.BroadcastType.PLAYING_TIMETEXT) {
                        if (!timeText.equals(statusText)) dataChanged = true;
                        timeText = statusText;
                    } else {
                        if ((status == BassPlayerService.BroadcastType.PLAYING ||
                                status == BassPlayerService.BroadcastType.STOPPED) && !statusText.equals(fn)) {
                            if (!self.statusText.equals(statusText) || !titleText.equals(fn)) {
                                dataChanged = true;
                            }
                            self.statusText = statusText;
                            titleText = fn;
                        }
                    }
                    if (dataChanged) {
                        // The icon is picked by a case-insensitive extension check: "show.AAC"
                        // gets the AAC icon, and every other name gets the MP3 icon.
                        if (self.service.currentFileName.toLowerCase().endsWith(".aac")) {
                            self.show(titleText, self.statusText, timeText,
                                    BitmapFactory.decodeResource(self.service.getResources(), R.drawable.icon_aac));
                        } else {
                            self.show(titleText, self.statusText, timeText,
                                    BitmapFactory.decodeResource(self.service.getResources(), R.drawable.icon_mp3));

                        }
                    }
                }
            }
        }, f);
        manager = NotificationManagerCompat.from(service);
    }

    /**
     * Fills the notification field with a placeholder title and the app logo without posting it,
     * because showWithNotification is false.
     */
    public void build() {
        show("RDK", "", "", BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_logo_hdpi), false);
    }

    /**
     * These hold the last values shown, and incoming broadcasts are compared with them to skip
     * redundant redraws; starting them as empty strings keeps those equals calls off null.
     */
    public String statusText = "";
    public String titleText = "";
    public String playingPercent = "";
    public String timeText = "";

    public void show(String rTitle, String rStatus, String playingPercent, Bitmap logo) {
        show(rTitle, rStatus, playingPercent, logo, true);
    }

    /**
     * The title and text pass through string-resource templates, and BigTextStyle lets a long
     * status expand. The useLogoFromNet preference, default false, chooses which picture URL the
     * radio returns.
     */
    public void show(String rTitle, String rStatus, String playingPercent, Bitmap logo, boolean showWithNotification) {
        Resources re = service.getResources();
        String title = re.getString(R.string.statusbar_player_notification_title_template, rTitle);
        String text = re.getString(R.string.statusbar_player_notification_placeholder_text_template, rStatus);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isLogoFromNet = prefs.getBoolean(re.getString(R.string.pref_key_useLogoFromNet), false);

        builder.setContentTitle(title)
                .setContentText(text)
                .setSubText(playingPercent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        Radio currentRadio = service.getCurrentRadio();
        // A supplied logo takes priority. Otherwise a current radio's picture is loaded with
        // NO_CACHE, which skips Picasso's disk cache. The load finishes asynchronously in
        // onBitmapLoaded, after this method has already built and posted the notification.
        if (currentRadio != null && logo == null) {
            Picasso.get().load(currentRadio.getPictureURL(isLogoFromNet))
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(this);
        } else if (logo != null) {
            builder.setLargeIcon(logo);
        }
        // When playing, the toggle shows the stop icon and sends ACTION_STOP; otherwise it shows
        // the play icon and sends ACTION_PLAY.
        int playIcon = android.R.drawable.ic_media_play;
        String playAction = ACTION_PLAY;
        if (service.isPlaying()) {
            playIcon = R.drawable.ic_media_stop;
            playAction = ACTION_STOP;
        }
        // The actions are cleared because the builder is reused; without this, each call would
        // append three more buttons.
        builder.mActions.clear();
        builder.addAction(android.R.drawable.ic_media_previous, "",
                        PendingIntent.getBroadcast(mContext, -1629082584,
                                new Intent(ACTION_PREV_IN_LIST), PendingIntent.FLAG_CANCEL_CURRENT))
                .addAction(playIcon, "",
                        PendingIntent.getBroadcast(mContext, playAction.hashCode(),
                                new Intent(playAction), PendingIntent.FLAG_CANCEL_CURRENT))
                .addAction(android.R.drawable.ic_media_next, "",
                        PendingIntent.getBroadcast(mContext, 2059633896,
                                new Intent(ACTION_NEXT_IN_LIST), PendingIntent.FLAG_CANCEL_CURRENT));
        notification = builder.build();
        // Set on the built Notification so that swiping it away sends ACTION_NOTIFICATION_DELETE
        // to onReceive.
        notification.deleteIntent = PendingIntent.getBroadcast(mContext, 1057408296,
                new Intent(ACTION_NOTIFICATION_DELETE), PendingIntent.FLAG_CANCEL_CURRENT);
        // Only build() passes false; every other caller both rebuilds and posts under the same id,
        // which replaces the previous notification.
        if (showWithNotification) {
            manager.notify(1543053570, notification);
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must run once per constructed instance. It does not cancel the posted
     * notification.
     */
    public void hide() {
        service.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // The status action also reaches this receiver through the shared filter, but no case
        // matches it, so it falls through the switch unused.
        String action = i.getAction();
        Radio currentRadio = service.getCurrentRadio();
        MainApplication mainApp = (MainApplication) service.getApplication();
        switch (action) {
            case ACTION_PLAY:
                Log.i("Statusbar", ACTION_PLAY);
                service.commandPlay();
                break;
            // Previous wraps around. In a five-item list, index 3 plays index 2 and index 0 plays
            // index 4. The radio list arrives through an asynchronous callback, while favorites
            // and recordings are read directly.
            case ACTION_PREV_IN_LIST:
                Log.i("Statusbar", ACTION_PREV_IN_LIST);
                if (service.playerKind == BassPlayerService.PlayerKind.RADIO) {
                    if (currentRadio != null) {
                        if (mainApp.currentList == MainApplication.ListType.RADIO_LIST) {
                            mainApp.getRadioList(new OnlineDB.IGetRadios() {
                                @Override
                                public void done(List<Radio>value) {
                                    int index = value.indexOf(currentRadio);
                                    if (index > 0) {
                                        service.commandPlay(value.get(index - 1));
                                    } else {
                                        service.commandPlay(value.get(value.size() - 1));
                                    }
                                }
                            });
                        } else if (mainApp.currentList == MainApplication.ListType.FAVORITE_LIST) {
                            List<Radio> value = mainApp.getFavoriteList();
                            int index = value.indexOf(currentRadio);
                            if (index > 0) {
                                service.commandPlay(value.get(index-1));
                            } else {
                                service.commandPlay(value.get(value.size()-1));
                            }
                        }
                    }
                } else if (service.playerKind == BassPlayerService.PlayerKind.FILE) {
                    if (service.currentFileName != null) {
                        String currentFileName = service.getCurrentFileName();
                        if (mainApp.currentList == MainApplication.ListType.RECORDING_LIST) {
                            List<Recording> value = mainApp.getRecordings();
                            // Recordings are matched by full path against the service's current
                            // file name. The loop stops at the first match, and if nothing
                            // matches, nothing plays.
                            for (int index = 0; index < value.size(); index++) {
                                if (value.get(index).getFullPath().equals(currentFileName)) {
                                    if (index > 0) {
                                        service.commandPlay(Environment.songPath(value.get(index-1).fileName));
                                    } else {
                                        service.commandPlay(Environment.songPath(value.get(value.size()-1).fileName));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            // Next mirrors previous. In a five-item list, index 1 plays index 2 and index 4 wraps
            // to index 0.
            case ACTION_NEXT_IN_LIST:
                Log.i("Statusbar", ACTION_NEXT_IN_LIST);
                if (service.playerKind == BassPlayerService.PlayerKind.RADIO) {
                    if (currentRadio != null) {
                        if (mainApp.currentList == MainApplication.ListType.RADIO_LIST) {
                            mainApp.getRadioList(new OnlineDB.IGetRadios() {
                                @Override
                                public void done(List<Radio>value) {
                                    int index = value.indexOf(currentRadio);
                                    if (index < value.size()-1) {
                                        service.commandPlay(value.get(index+1));
                                    } else {
                                        service.commandPlay(value.get(0));
                                    }
                                }
                            });
                        } else if (mainApp.currentList == MainApplication.ListType.FAVORITE_LIST) {
                            List<Radio> value = mainApp.getFavoriteList();
                            int index = value.indexOf(currentRadio);
                            if (index < value.size()-1) {
                                service.commandPlay(value.get(index+1));
                            } else {
                                service.commandPlay(value.get(0));
                            }
                        }
                    }
                } else if (service.playerKind == BassPlayerService.PlayerKind.FILE) {
                    if (service.currentFileName != null) {
                        String currentFileName = service.getCurrentFileName();
                        if (mainApp.currentList == MainApplication.ListType.RECORDING_LIST) {
                            List<Recording> value = mainApp.getRecordings();
                            for (int index = 0; index < value.size(); index++) {
                                if (value.get(index).getFullPath().equals(currentFileName)) {
                                    if (index < value.size()-1) {
                                        service.commandPlay(Environment.songPath(value.get(index+1).fileName));
                                    } else {
                                        service.commandPlay(Environment.songPath(value.get(0).fileName));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case ACTION_STOP:
                Log.i("Statusbar", ACTION_STOP);
                // A stop from the notification button is passed as HUMAN.
                service.commandStop(StopCondition.HUMAN);
                break;
            // Dismissing the notification stops playback in radio mode and calls commandRecordStop
            // in every other mode, both with NO_NOTIFY.
            case ACTION_NOTIFICATION_DELETE:
                if (service.playerKind == BassPlayerService.PlayerKind.RADIO) {
                    service.commandStop(BassPlayerService.BroadcastOptionType.NO_NOTIFY);
                } else {
                    service.commandRecordStop(BassPlayerService.BroadcastOptionType.NO_NOTIFY);
                }
                break;
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Resources r = service.getResources();
        double logoAspectRatio = 1.0 * bitmap.getWidth() / bitmap.getHeight();
        // scale to the notification's large icon width, keeping the aspect ratio
        int lnWidth = (int) r.getDimension(android.R.dimen.notification_large_icon_width);
        // Height follows the large-icon width at the logo's aspect ratio. For example, a 400x200
        // logo (ratio 2.0) at a width of 64 px becomes 64x32.
        double logoNewHeight = lnWidth / logoAspectRatio;
        Bitmap logo = Bitmap.createScaledBitmap(bitmap, lnWidth, (int) logoNewHeight, false);
        // Only the builder is updated, so the new icon appears the next time show builds and posts
        // the notification.
        builder.setLargeIcon(logo);
    }

    /**
     * Failed loads are ignored and the previous large icon stays.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

}
