/*
 * Main screen of the radio app. It hosts the navigation drawer, the tabbed radio list and a
 * floating player bar, and it binds to BassPlayerService from onStart to onStop. The service
 * reports player state through a local broadcast receiver registered in onCreate, which maps each
 * BroadcastType to button icons, the progress bar, the seek bar, the time text and the status
 * line; button clicks and seeks go back to the service as commands. Once the service connects, the
 * radio list is fetched and the tab fragment is shown. A radio is then either played from an http
 * link or restored from preferences. Drawer choices are stored and acted on only after the drawer
 * closes, and the exit paths stop the service and may end the process, depending on the
 * playBackground preference and mFromExitMenu.
 */
package com.evsaro.rdkmobile.ui;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Client;
import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.data.OnlineDB;
import com.evsaro.rdkmobile.service.BassPlayerService;
import com.evsaro.rdkmobile.service.BillingClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, RadioListFragment.OnFragmentInteractionListener, RecordingListFragment.OnFragmentInteractionListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created and started in onCreate and stopped in onDestroy while bound; purchase results, the
     * options menu and the drawer's purchase item all go through it.
     */
    private BillingClient billingClient;
    /**
     * Built in onCreate, registered with LocalBroadcastManager there, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Last status string shown, so the status TextView is rewritten only when the text changes;
     * starting empty means the first non-empty status is always shown.
     */
    private String prevStatusText = "";
    /**
     * Built while the activity is constructed, so it posts to that thread's Looper; the exit
     * runnables are delayed through it.
     */
    private Handler handler = new Handler();

    /**
     * Request code that onRequestPermissionsResult matches to start recording once storage access
     * is answered.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static result of the most recent write-permission check; the record button reads it right
     * after verifyStoragePermissionsActivity updates it.
     */
    private static int permission;

    /**
     * Id of the drawer item picked, or -1 for none; set in onNavigationItemSelected and consumed
     * and reset in onDrawerClosed.
     */
    private int mNavigationItemId = -1;
    private Context mApplicationContext;

    /**
     * Reads the default preferences and is false when the key is absent; onDestroy and
     * applicationExitHandler use it to decide whether the process is killed.
     */
    public boolean isPlayBackground() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String prefKey = "playBackground";
        return sp.getBoolean(prefKey, false);
    }

    /**
     * When true, actionMenuExit asks in a dialog before exiting; absent means exit at once.
     */
    public boolean isConfirmExit() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String prefKey = "confirmExit";
        return sp.getBoolean(prefKey, false);
    }

    /**
     * Falls back to the label of the all-radios tab when no tag has been saved.
     */
    public String getLastTabTag() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String prefKey = "lastTabTag";
        return sp.getString(prefKey, getString(R.string.nav_all_radios));
    }

    /**
     * apply() writes the tag asynchronously, so a read right after still sees the new value from
     * memory.
     */
    public void setLastTabTag(String tabTag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String prefKey = "lastTabTag";
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(prefKey, tabTag);
        editor.apply();
    }

    /**
     * Only write access is checked, but both storage permissions are requested. The request is
     * asynchronous, so for the current click permission stays not granted, and recording then
     * starts from onRequestPermissionsResult.
     */
    private void verifyStoragePermissionsActivity() {

        // Check if we have read or write permission
        permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_WRITE_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPlayerService.commandRecordStart();
                } else {
                    Toast.makeText(this, R.string.toast_write_access_denied, Toast.LENGTH_LONG).show();
                }
                // Returning here means super is called only for request codes this activity does
                // not own.
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String accountName = data.getStringExtra("authAccount");
                    billingClient.setPurchaseEmail(accountName);
                    billingClient.purchaseProVersion();
                    break;
                case 1:
                    int responseCode = data.getIntExtra("QUERY_RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (responseCode == 0) {
                        try {
                            // Only save purchase data that parses as JSON
                            new JSONObject(purchaseData);
                            billingClient.savePurchase(purchaseData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }


    /**
     * This and the following visibility setters look the view up on each call and cast it, so they
     * rely on activity_main containing that id.
     */
    public void setSeekbarVisibility(int visibility) {
        AppCompatSeekBar seekbar = (AppCompatSeekBar) findViewById(R.id.floating_seekbar);
        seekbar.setVisibility(visibility);
    }

    public void setRecordVisibility(int visibility) {
        FloatingActionButton record = (FloatingActionButton) findViewById(R.id.floating_record);
        record.setVisibility(visibility);
    }

    public void setPlayVisibility(int visibility) {
        FloatingActionButton play = (FloatingActionButton) findViewById(R.id.floating_play);
        play.setVisibility(visibility);
    }

    public void setTimeVisibility(int visibility) {
        TextView timetext = (TextView) findViewById(R.id.floating_timetext);
        timetext.setVisibility(visibility);
    }

    public void setStatusRadioLogoVisibility(int visibility) {
        ImageView logo = (ImageView) findViewById(R.id.status_radio_logo);
        logo.setVisibility(visibility);
    }

    /**
     * The useLogoFromNet preference chooses which URL Radio gives for the logo. If Picasso fails
     * to load it, the fallback from Radio.setNoPictureUrl is loaded into the same view. The values
     * are final so the callback can reach them.
     */
    public void setStatusRadioLogoImage(final Radio r) {
        final ImageView logo = (ImageView) findViewById(R.id.status_radio_logo);
        final boolean useLogoFromNet = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext())
                .getBoolean(getString(R.string.pref_key_useLogoFromNet), false);
        Picasso.get().load(r.getPictureURL(useLogoFromNet)).into(logo, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                Picasso.get().load(Radio.setNoPictureUrl(r, useLogoFromNet)).into(logo);
            }
        });
    }

    /**
     * Safe to call repeatedly and when the layout has no progress bar; the view is touched only if
     * it isn't already visible.
     */
    public void showLoadingProgressBar() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.status_progressbar);
        if (pb != null) {
            if (pb.getVisibility() != View.VISIBLE) {
                pb.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides with GONE, so the bar gives up its layout space, and only when it is currently
     * visible.
     */
    public void hideLoadingProgressBar() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.status_progressbar);
        if (pb != null) {
            if (pb.getVisibility() == View.VISIBLE) {
                pb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created lazily and then reused, so each service reconnect puts the same fragment instance
     * back into the frame.
     */
    TabbedRadioListFragment mFTabbedRadioList;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public TabbedRadioListFragment getTabbedRadioList() {
        if (mFTabbedRadioList == null) {
            mFTabbedRadioList = TabbedRadioListFragment.newInstance("nav", "nav_all_radios");
        }
        return mFTabbedRadioList;
    }

    /**
     * Null until the first onServiceConnected; the button listeners return early while it is null.
     */
    public BassPlayerService mPlayerService;

    ServiceConnection mPlayerServiceConnection = new ServiceConnection() {

        // Runs on every bind, since onStart binds again after each onStop. The service reference
        // is stored first, then the radio list is requested, and the rest happens in its callback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the player service, cast the IBinder and get the service instance
            BassPlayerService.LocalBinder binder = (BassPlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mBounded = true;
            Log.i("MAIN ACTIVITY", "onServiceConnected");
            mMainApplication.getRadioList(new OnlineDB.IGetRadios() {
                @Override
                public void done(List<Radio> radios) {
                    // commitAllowingStateLoss lets the replace go ahead even if the activity's
                    // state was already saved when the list arrives; such a transaction is not
                    // restored afterwards.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_main_frame, getTabbedRadioList())
                            .commitAllowingStateLoss();
                    // A launch intent with the http scheme whose last path segment is 1 to 9
                    // digits plays the radio with that index. Nine digits stay below
                    // Integer.MAX_VALUE, so parseInt can't overflow. For example, a path ending in
                    // 42 plays the radio whose index is 42. If no radio matches, the saved radio
                    // is restored instead.
                    boolean playedFromIntent = false;
                    Intent paramIntent = getIntent();
                    String proto = paramIntent.getScheme();
                    if (proto != null) {
                        if (proto.equals("http")) {
                            Uri uri = paramIntent.getData();
                            String pathSegment = uri.getLastPathSegment();
                            if (pathSegment != null) {
                                if (pathSegment.matches("[0-9]{1,9}")) {
                                    int playRadioIndex = Integer.parseInt(pathSegment);
                                    for (Radio r : radios) {
                                        if (r.index == playRadioIndex) {
                                            mPlayerService.commandPlay(r);
                                            playedFromIntent = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!playedFromIntent) {
                        // The saved index 0 means nothing was playing. A match becomes the
                        // service's current radio and sets the logo, but playback does not start.
                        int currentlyPlaying = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("player_currentlyPlaying", 0);
                        if (currentlyPlaying != 0) {
                            for (Radio r : radios) {
                                if (r.index == currentlyPlaying) {
                                    mPlayerService.setCurrentRadio(r);
                                    setStatusRadioLogoImage(r);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (mBounded) {
                unbindService(mPlayerServiceConnection);
            }
            mBounded = false;
            Log.i("MAIN ACTIVITY", "onServiceDisconnected");
        }
    };
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; it guards unbindService
     * against a second call.
     */
    private boolean mBounded;


    @Override
    protected void onStart() {
        super.onStart();
        Log.i("ACTIVITY", "onStart: " + String.valueOf(mBounded));
        // BIND_AUTO_CREATE is not passed, so binding does not create the service itself; it
        // connects to the one started in onCreate.
        bindService(new Intent(this, BassPlayerService.class),
                mPlayerServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MAIN ACTIVITY", "onStop: " + String.valueOf(mBounded));
        if (mBounded) {
            unbindService(mPlayerServiceConnection);
            Log.i("MAIN ACTIVITY", "unbindService");
            mBounded = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Log.i("MAIN ACTIVITY", "onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Set when exit is chosen from the drawer or confirmed in the dialog. The exit paths stop the
     * service themselves, and onDestroy then skips its own stop and kill.
     */
    private boolean mFromExitMenu;

    @Override
    protected void onDestroy() {
        Log.i("MAIN ACTIVITY", "onDestroy: " + String.valueOf(mFromExitMenu));
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (billingClient.isBound) {
            billingClient.stopService();
        }
        if (!isPlayBackground() && !mFromExitMenu) {
            actionStopService();
            System.exit(0);
        }
    }

    private DrawerLayout mDrawerLayout;
    private MainApplication mMainApplication;

    /**
     * Loaded once in onCreate from the bundled asset and public so other views can share it.
     */
    public Typeface mTypeFace;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.app_name);
        // AdMob
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Setup Notification
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(StatusbarPlayerNotification.NOTIFICATION_CHANNEL_ID,
                    StatusbarPlayerNotification.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // Load the typeface for the app.
        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.ttf");

        // Reset on every creation so an earlier exit choice never carries into a new activity.
        mFromExitMenu = false;
        // The status logo stays invisible until some caller makes it visible.
        setStatusRadioLogoVisibility(View.INVISIBLE);

        Log.i("MAIN ACTIVITY", "onCreate");

        mMainApplication = (MainApplication) getApplication();

        mApplicationContext = getApplicationContext();
        // Starting the service here, with the application context, keeps it running past
        // unbinding, so playback survives onStop.
        BassPlayerService.startService(mApplicationContext);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // DRAWER
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets the icon
        // to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // DRAWER END

        // LISTENER
        mDrawerLayout.addDrawerListener(mDrawerListener);
        // LISTENER END

        // SET FONTS START
        TextView appNameTextView = (TextView) navigationView.getHeaderView(0)
                .findViewById(R.id.text_app_name);
        if (appNameTextView != null) {
            appNameTextView.setTypeface(mTypeFace);
        }
        // SET FONTS END


        FloatingActionButton btnPlay = (FloatingActionButton) findViewById(R.id.floating_play);
        FloatingActionButton btnRecord = (FloatingActionButton) findViewById(R.id.floating_record);
        AppCompatSeekBar seekBar = (AppCompatSeekBar) findViewById(R.id.floating_seekbar);
        TextView textTime = (TextView) findViewById(R.id.floating_timetext);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        // Selecting the status text lets it scroll as a marquee when the layout sets that
        // ellipsize mode.
        if (statusText != null) {
            statusText.setSelected(true);
        }

        // Toggles playback. While the service is unbound the click is ignored, and the icon
        // changes only when the service broadcasts PLAYING or STOPPED.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayerService == null) {
                    return;
                }
                if (mPlayerService.isPlaying()) {
                    mPlayerService.commandStop(StopCondition.HUMAN);
                } else {
                    mPlayerService.commandPlay();
                }
            }
        });

        // Stops an active recording. Otherwise the permission is checked: recording starts now
        // when granted, or later from onRequestPermissionsResult once the user answers.
        btnRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mPlayerService == null) {
                    return;
                }
                if (mPlayerService.isRecording()) {
                    mPlayerService.commandRecordStop();
                } else {

                    verifyStoragePermissionsActivity();
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        mPlayerService.commandRecordStart();
                    }
                }
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user drags seek. Progress set by PLAYING_PERCENT broadcasts has fromUser
                // false, so it doesn't loop back into a seek.
                if (fromUser && mPlayerService != null) {
                    mPlayerService.commandSeek(progressValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });



        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                BassPlayerService.BroadcastType broadcastType = (BassPlayerService.BroadcastType) intent.getSerializableExtra("statusType");
                String status = intent.getStringExtra("status");
                if (broadcastType != null) {
                    switch (broadcastType) {
                        case CONNECTING:
                            showLoadingProgressBar();
                            break;
                        case BUFFERING:
                            showLoadingProgressBar();
                            break;
                        case PLAYING: {
                            // The share intent is rebuilt only when the status text equals the
                            // connecting string. It shares a link built from the current radio's
                            // index, and setShareIntent drops it if the menu isn't created yet.
                            Radio currentRadio = mPlayerService.getCurrentRadio();
                            if (currentRadio != null) {
                                if (status.equals(getString(R.string.service_connecting))) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TITLE, "Arkadaşın bir internet radyosu paylaştı!");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Arkadaşın bir internet radyosu paylaştı!");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://api.share-host.example/radios/share/" + currentRadio.index);
                                    setShareIntent(shareIntent);
                                }
                            }
                            hideLoadingProgressBar();
                            btnPlay.setImageResource(R.drawable.player_stop);
                        }
                    break;
                        case STOPPED: {
                            btnPlay.setImageResource(R.drawable.player_play);
                            hideLoadingProgressBar();
                        }
                        break;
                        case RECORDING: {
                            btnRecord.setImageResource(R.drawable.player_record_off);
                            btnPlay.setImageResource(R.drawable.player_stop);
                        }
                        break;

                        case RECORDING_STOP: {
                            btnRecord.setImageResource(R.drawable.player_record_on);
                            btnPlay.setImageResource(R.drawable.player_play);

                        }
                        break;
                        case PLAYING_PERCENT: {
                            // The status text carries a whole number; for example "37" sets the
                            // seek bar to 37. Text that isn't an integer makes parseInt throw.
                            int i = Integer.parseInt(intent.getStringExtra("status"));
                            seekBar.setProgress(i);
                        }
                        break;
                        case PLAYING_TIMETEXT: {
                            String i = intent.getStringExtra("status");
                            textTime.setText(i);
                        }
                        break;
                        default:
                            break;
                    }

                    // Every type except the percent and time ticks updates the status line. The
                    // text is written only when it differs from the previous one, and
                    // prevStatusText follows even a null status.
                    TextView statusText = (TextView) findViewById(R.id.status_text);
                    if (statusText != null) {
                        if (broadcastType != BassPlayerService.BroadcastType.PLAYING_PERCENT &&
                                broadcastType != BassPlayerService.BroadcastType.PLAYING_TIMETEXT) {
                            status = intent.getStringExtra("status");
                            if (status != null) {
                                if (!status.equals(prevStatusText)) {
                                    statusText.setText(status);
                                }
                            }
                            prevStatusText = status;
                        }
                    }
                }
            }

        };

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        // The local manager delivers only broadcasts sent inside this process with the service's
        // status action.
        manager.registerReceiver(broadcastReceiver, new IntentFilter(BassPlayerService.ACTION_BROADCAST_STATUS));

        // SET BILLINGCLIENT
        billingClient = new BillingClient(this);
        // Started here and queried in onPrepareOptionsMenu once its service field is set.
        billingClient.startService();

        // SET FCM
        // Subscribe to a topic "rdk_pro_update"
        FirebaseMessaging.getInstance().subscribeToTopic("rdk_pro_update");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Null until onCreateOptionsMenu, so share intents built before the menu exists are dropped.
     */
    private ShareActionProvider mShareActionProvider;

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (billingClient != null) {
            if (billingClient.mBillingService != null) {
                billingClient.isProVersionPurchased();
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);


        MenuItem mPreferencesMenuItem = menu.findItem(R.id.action_preferences);
        mPreferencesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                actionShowPreferences();
                return true;
            }
        });


        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = new ShareActionProvider(this) {
            @Override
            public View onCreateActionView() {
                return null;
            }
        };


        MenuItemCompat.setActionProvider(item, mShareActionProvider);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        // The searchable config comes from the manifest entry for this activity, and the submit
        // button is enabled.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // FILTER FOR RADIOS
                ListView listView = (ListView) findViewById(R.id.radio_list);
                if (listView != null) {
                    RadioListAdapter radioListAdapter = (RadioListAdapter) listView.getAdapter();
                    if (radioListAdapter != null) {
                        Filter filter = radioListAdapter.getFilter();
                        if (filter != null) {
                            filter.filter(query);
                            return true;
                        }
                    }
                } else {
                    // FILTER FOR RECORDINGS
                    listView = (ListView) findViewById(R.id.recording_list);
                    if (listView != null) {
                        RecordingListAdapter recordingListAdapter = (RecordingListAdapter) listView.getAdapter();
                        if (recordingListAdapter != null) {
                            Filter filter = recordingListAdapter.getFilter();
                            if (filter != null) {
                                filter.filter(query);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

        });


        return true;
    }

    /**
     * Recording and playback are stopped without notifying the UI before the service is stopped.
     * It needs mPlayerService to have been set by an earlier bind.
     */
    private void actionStopService() {
        mPlayerService.commandRecordStop(BassPlayerService.BroadcastOptionType.NO_NOTIFY);
        mPlayerService.commandStop(BassPlayerService.BroadcastOptionType.NO_NOTIFY);
        BassPlayerService.stopService(mApplicationContext);
    }

    /**
     * finish() only schedules destruction, so the service is stopped next. One second later
     * applicationExitHandler kills the process when background play is off or the exit came from
     * the menu.
     */
    private void doExitApplication() {
        finish();
        actionStopService();
        handler.postDelayed(applicationExitHandler, 1000);
    }

    private void actionMenuAdminDownload() {
        Client client = new Client(mMainApplication);
        // Asks Client for the admin download with the fixed argument "25".
        client.adminDownloadBroadcast("25");
    }

    /**
     * Posted by doExitApplication; it checks the flags again at run time rather than when posted.
     */
    Runnable applicationExitHandler = new Runnable() {
        @Override
        public void run() {
            if (!isPlayBackground() || mFromExitMenu) {
                System.exit(0);
            }
        }
    };

    /**
     * Runs actionMenuExit when posted to the handler.
     */
    Runnable menuExitWaitHandler = new Runnable() {
        @Override
        public void run() {
            actionMenuExit();
        }
    };

    /**
     * Posted 333 ms after a confirmed exit so the dialog can dismiss before the activity finishes.
     */
    Runnable applicationDialogExitHandler = new Runnable() {
        @Override
        public void run() {
            doExitApplication();
        }
    };

    /**
     * Yes marks the exit as from the menu and delays the exit. No clears the flag, so a later
     * onDestroy can still stop the service and kill the process.
     */
    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mFromExitMenu = true;
                    handler.postDelayed(applicationDialogExitHandler, 333);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mFromExitMenu = false;
                    break;
            }
        }
    };

    /**
     * With confirmExit set, the dialog decides; otherwise the exit runs at once.
     */
    private void actionMenuExit() {
        if (isConfirmExit()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exitdialog_message)
                    .setPositiveButton(R.string.exitdialog_yes, exitDialogListener)
                    .setNegativeButton(R.string.exitdialog_no, exitDialogListener)
                    .show();
        } else {
            doExitApplication();
        }
    }

    private void actionShowPreferences() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        Log.i("MAIN ACTIVITY", "onOptionsMenuClosed");
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The selected item is handled once the drawer has closed
        mNavigationItemId = item.getItemId();
        mDrawerLayout.closeDrawers();

        return true;
    }

    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            String tabTag = "";
            if (mNavigationItemId >= 0) {
                switch (mNavigationItemId) {
                    default:

                        break;


                    case R.id.nav_admin_download:
                        actionMenuAdminDownload();
                        tabTag = "";
                        break;

                    case R.id.nav_all_radios:
                        tabTag = getString(R.string.nav_all_radios);
                        break;


                    case R.id.nav_recordings:
                        tabTag = getString(R.string.nav_recordings);
                        break;
                    case R.id.nav_favorites:
                        tabTag = getString(R.string.nav_favorites);
                        break;

                    case R.id.nav_purchase_pro:
                        tabTag = "";
                        billingClient.startPurchaseProVersion();
                        break;

                    case R.id.nav_preferences:
                        tabTag = "";
                        actionShowPreferences();
                        break;

                    case R.id.nav_exit:
                        // The flag is set before actionMenuExit, so onDestroy skips its own stop
                        // whether or not the dialog is shown.
                        mFromExitMenu = true;
                        tabTag = "";
                        actionMenuExit();
                        break;
                }
                if (!tabTag.isEmpty()) {
                    tabHost.setCurrentTabByTag(tabTag);
                }
            }
            mNavigationItemId = -1;
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };
}
