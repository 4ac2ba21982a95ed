package com.evsaro.rdkmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.LocalBillingService;
import com.evsaro.rdkmobile.data.OnlineDB;
import com.evsaro.rdkmobile.service.BassPlayerService;
import com.evsaro.rdkmobile.ui.MainActivity;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * A test rule doing the host's part that Robolectric leaves undone, shared by the start and the
 * tests: the stand-in server, the manifest's content providers, BassPlayerService created and answering the start
 * intents and MainActivity's bind, the billing stand-in bound as the store would be, and a fresh
 * process's state (OnlineDB's static database handle, LocalBroadcastManager's and Picasso's instances).
 */
public final class AppHost extends ExternalResource {
    /** What the status line shows while the first station (Radyo Bir) plays its stream. */
    public static final String TITLE = "Radyo Bir - Barış Manço - Dönence";
    public StubServer server;
    public Application app;
    public final LocalBillingService billing = new LocalBillingService();
    public ServiceController<BassPlayerService> service;
    public ActivityController<? extends Activity> activity;

    @Override
    protected void before() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = ReflectionHelpers.getStaticField(OnlineDB.class, "DB");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(OnlineDB.class, "DB", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        service = Robolectric.buildService(BassPlayerService.class).create();
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BassPlayerService.class),
                new ComponentName(app, BassPlayerService.class), service.get().onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Opens the activity that the launcher, or the given intent, resolves to and waits for the tab's list. */
    public MainActivity launch(Intent intent) throws Exception {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        MainActivity main = (MainActivity) activity.get();
        waitFor(() -> {
            ListView list = main.findViewById(R.id.radio_list);
            if (list == null) list = main.findViewById(R.id.recording_list);
            return list != null && list.getAdapter() != null && (list.getAdapter().isEmpty() || list.getChildCount() > 0);
        });
        return main;
    }

    /** Hands the intents given to startService to BassPlayerService, as Android would (Robolectric lists binds there too). */
    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && new ComponentName(app, BassPlayerService.class).equals(intent.getComponent())) {
                service.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** Runs the main looper (its clock with the wall clock) until the condition holds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverServiceIntents();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Collects the type of every status the player broadcasts from now on. */
    public List<BassPlayerService.BroadcastType> statusTypes() {
        List<BassPlayerService.BroadcastType> types = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                types.add((BassPlayerService.BroadcastType) intent.getSerializableExtra("statusType"));
            }
        }, new IntentFilter(BassPlayerService.ACTION_BROADCAST_STATUS));
        return types;
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    public static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /** Taps the list's row, as a user does. */
    public static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Taps the first station and waits for its stream's title in the status line. */
    public void playFirstStation(Activity main) throws InterruptedException {
        tap(main.findViewById(R.id.radio_list), 0);
        waitFor(() -> status(main).equals(TITLE));
    }

    /** Ends the process's service, as Android does when the app's process ends. */
    @Override
    protected void after() {
        service.destroy();
    }
}
