/*
 * Robolectric tests that drive MainActivity's navigation drawer: pick opens the drawer, fires a
 * NavigationView item and waits for the drawer to close, with settle stepping the drawer's slide
 * through computeScroll on each poll of host.waitFor. Settings are checked by building
 * SettingsActivity from the intent MainActivity recorded as started. The Pro state comes either
 * from AppHost's billing binding, marked owned before launch, or from calling onActivityResult
 * directly with purchase data. The exit test catches System.exit with a SecurityManager that turns
 * the exit into an exception.
 */
package com.evsaro.rdkmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evsaro.rdkmobile.api.Client;
import com.evsaro.rdkmobile.ui.MainActivity;
import com.evsaro.rdkmobile.ui.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.zip.ZipInputStream;

/** Jobs 11 and 13 to 15: settings, the drawer, the Pro purchase and the admin download. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Each test sets this by launching before calling settle, pick or openSettings, which all read
     * it.
     */
    private MainActivity main;

    /** Waits for the drawer's slide to end; Robolectric draws no frames, so computeScroll stands in for them. */
    private void settle(boolean open) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        host.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    /** Opens the drawer, picks the item and waits for the drawer to close. */
    private void pick(int item) throws Exception {
        main.<DrawerLayout>findViewById(R.id.drawer_layout).openDrawer(GravityCompat.START);
        settle(true);
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(item, 0);
        settle(false);
    }

    private SettingsActivity openSettings() throws Exception {
        pick(R.id.nav_preferences);
        // Robolectric records started activities instead of running them, so the recorded intent
        // is taken and built into a SettingsActivity by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void settingsShowThePreferencesAndTheAppsFigures() throws Exception {
        main = host.launch(null);
        SettingsActivity settings = openSettings();
        // Without Pro, the encoder options are disabled and the encoder's title carries the Pro
        // marker.
        CheckBoxPreference encoder = (CheckBoxPreference) settings.findPreference("useEncoder");
        assertFalse(encoder.isEnabled());
        assertTrue(encoder.getTitle().toString().endsWith(" (*PRO*)"));
        assertFalse(settings.findPreference("encoderType").isEnabled());
        // The summary joins the chosen format and its description with a CRLF.
        assertEquals("OGG\r\nKayıt dosyasının biçimi", settings.findPreference("encoderType").getSummary().toString());
        for (String key : new String[]{"useWifi", "useHeadset", "showExtendedInfo", "playBackground", "confirmExit", "useLogoFromNet"}) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        assertEquals("v21", settings.findPreference("appVersion").getSummary().toString());
        // Shows the version and the station count stored after the launch's download, 26 and 4.
        assertEquals("v26 / (4 radyo)", settings.findPreference("appDBVersion").getSummary().toString());
        assertEquals(com.evsaro.rdkmobile.Environment.absoluteMusicPath(), settings.findPreference("appRecordingFolder").getSummary().toString());
    }

    @Test
    public void theDrawerSwitchesTabsAndBackClosesIt() throws Exception {
        main = host.launch(null);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Each drawer item switches the tab host to the tab with the same tag.
        pick(R.id.nav_favorites);
        assertEquals("nav_favorites", tabs.getCurrentTabTag());
        pick(R.id.nav_recordings);
        assertEquals("nav_recordings", tabs.getCurrentTabTag());
        assertEquals(MainApplication.ListType.RECORDING_LIST, ((MainApplication) main.getApplication()).currentList);
        pick(R.id.nav_all_radios);
        assertEquals("nav_all_radios", tabs.getCurrentTabTag());

        main.<DrawerLayout>findViewById(R.id.drawer_layout).openDrawer(GravityCompat.START);
        settle(true);
        // With the drawer open, Back only closes it; the activity keeps running.
        main.onBackPressed();
        settle(false);
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitAfterConfirmingStopsTheServiceAndEndsTheApp() throws Exception {
        // With confirmExit on, the exit item asks first; the confirm button below starts the exit.
        host.prefs().edit().putBoolean("confirmExit", true).apply();
        main = host.launch(null);
        host.playFirstStation(main);
        pick(R.id.nav_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // checkPermission allows every other check, including the setSecurityManager(null) in the
        // finally block; checkExit throws, so the app's System.exit comes out of waitFor as a
        // SecurityException carrying the status.
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitTrap);
        try {
            // A condition that never holds keeps the looper running until the exit call throws; if
            // no exit comes, waitFor's timeout ends the test.
            host.waitFor(() -> false);
            fail("the app did not end");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // By then the activity is finishing and the service has stopped playing and stopped
        // itself.
        assertTrue(main.isFinishing());
        assertFalse(host.service.get().isPlaying());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void unpaidThePurchaseGivesNoProAndOnlyAJsonPurchaseIsSaved() throws Exception {
        main = host.launch(null);
        pick(R.id.nav_purchase_pro);
        // The purchase item first asks for an account; the result is handed back as the account
        // picker would return it.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "dinleyici@example.com"));
        // No further activity is started after the account is chosen, and the title and Pro state
        // stay as before.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("RDK", main.getTitle().toString());
        assertFalse(SettingsActivity.isProVersionActive(main));

        // The store's answer to a purchase: only data that parses as JSON is kept.
        purchaseResult("rdk_pro");
        // "rdk_pro" alone is not JSON, so nothing is saved and Pro stays off; the JSON object
        // below turns it on.
        assertFalse(SettingsActivity.isProVersionActive(main));
        purchaseResult("{\"productId\":\"rdk_pro\"}");
        assertTrue(SettingsActivity.isProVersionActive(main));
    }

    private void purchaseResult(String data) {
        // onActivityResult is protected, so it is called reflectively with request code 1 and the
        // purchase data under the INAPP_PURCHASE_DATA key.
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("INAPP_PURCHASE_DATA", data)));
    }

    @Test
    public void anOwnedProEnablesTheEncoderAndRecordsEncoded() throws Exception {
        // Marked before launch so the check at the start finds the product owned: the title turns
        // to "RDK Pro" and the purchase item is hidden.
        host.billing.markOwned("rdk_pro");
        main = host.launch(null);
        host.waitFor(() -> main.getTitle().toString().equals("RDK Pro"));
        assertFalse(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_purchase_pro).isVisible());
        SettingsActivity settings = openSettings();
        CheckBoxPreference encoder = (CheckBoxPreference) settings.findPreference("useEncoder");
        assertTrue(encoder.isEnabled());
        // Setting the preference objects stores the values in the preferences, so the recording
        // below uses the FLAC encoder and the .flac name.
        encoder.setChecked(true);
        ((ListPreference) settings.findPreference("encoderType")).setValue("ENCODER_FLAC");

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.playFirstStation(main);
        main.findViewById(R.id.floating_record).performClick();
        File recording = new File(com.evsaro.rdkmobile.Environment.musicDir(), AppHost.TITLE + ".flac");
        // The file passing 8192 bytes shows encoded data being written; the second click stops
        // recording, and the wait confirms the service has stopped.
        host.waitFor(() -> recording.length() > 8192);
        main.findViewById(R.id.floating_record).performClick();
        host.waitFor(() -> !main.mPlayerService.isRecording());
    }

    @Test
    public void theAdminDownloadWritesTheEncryptedZippedList() throws Exception {
        main = host.launch(null);
        pick(R.id.nav_admin_download);
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "broadcast25.zip");
        host.waitFor(zip::exists);
        // decrypt is private, so it is called reflectively on a Client built with the activity;
        // the decrypted bytes are read as a zip.
        byte[] plain = ReflectionHelpers.callInstanceMethod(new Client(main), "decrypt",
                ClassParameter.from(byte[].class, Files.readAllBytes(zip.toPath())));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(plain));
        assertEquals("broadcast.xml", entries.getNextEntry().getName());
        // The first entry must equal, byte for byte, the file the server answered the list request
        // with.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "api.maker.example/rdk/xml.php")), entries.readAllBytes());
    }
}
