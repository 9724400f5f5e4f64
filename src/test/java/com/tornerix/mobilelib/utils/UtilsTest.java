/*
 * Tests MobileLib's utils_ and obb_ helpers on a Timelines activity that setUp builds after
 * Harness.reset. The network kind is set through Harness and read back as a group code. Message
 * boxes are taken as the newest AlertDialog after the main looper idles. Device facts are compared
 * with Android's own sources. Shared preferences are written and read back for each type.
 * Expansion file names are built as kind.version.package.obb, with or without the storage folder.
 */
package com.tornerix.mobilelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.talvevia.timelines.Timelines;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Timelines game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Timelines.class).setup().get();
    }

    private int networkType(int type, int subType) {
        Harness.network(game, type, subType);
        return MobileLib.utils_getNetworkType();
    }

    @Test
    public void networkTypesAreGrouped() {
        assertEquals(1, networkType(ConnectivityManager.TYPE_ETHERNET, 0));
        assertEquals(2, networkType(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(3, networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(4, networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(5, networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // A mobile NR link and Bluetooth fit none of the groups and give 255; 0 is kept for having
        // no network at all.
        assertEquals(255, networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals(255, networkType(ConnectivityManager.TYPE_BLUETOOTH, 0));
        Harness.offline(game);
        assertEquals(0, MobileLib.utils_getNetworkType());
    }

    private AlertDialog messageBox(String button2, String button3) {
        MobileLib.utils_systemMessageBox("Timelines", "Save the game?", "Yes", button2, button3);
        // Idles the looper before taking the newest dialog, so work posted to the main thread has
        // run first.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void theMessageBoxShowsTheButtonsWithLabelsAndReportsThePressedOne() {
        // An empty label and a null label both hide their button. Presses report 0 for positive, 1
        // for negative and 3 for neutral.
        AlertDialog dialog = messageBox("", null);
        assertEquals("Save the game?", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        messageBox("No", "Later").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        messageBox("No", "Later").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("utilsOnSystemMessageBoxClosed(0)", "utilsOnSystemMessageBoxClosed(1)",
                "utilsOnSystemMessageBoxClosed(3)"), NativeGame.calls());
    }

    @Test
    public void deviceFacts() throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // The internal path is the files folder with a trailing "/".
        assertEquals(game.getFilesDir().getAbsolutePath() + "/", MobileLib.utils_getInternalStoragePath());
        assertEquals("device-7", MobileLib.utils_getDeviceId());
        assertEquals("Timelines", MobileLib.utils_getSimpleName());
        // The first line of /proc/meminfo gives the total in kB, and the helper reports it in MB
        // by integer division: 8000000 / 1024 = 7812.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
        assertEquals(Long.parseLong(memTotal) / 1024, MobileLib.utils_getTotalRam());
    }

    @Test
    public void preferencesRoundTripEachType() {
        // Unset keys give "" for strings, Integer.MIN_VALUE for ints and false for booleans.
        assertEquals("", MobileLib.utils_getSharedPrefsString("name"));
        assertEquals(Integer.MIN_VALUE, MobileLib.utils_getSharedPrefsInt("level"));
        assertFalse(MobileLib.utils_getSharedPrefsBoolean("hdres"));
        MobileLib.utils_setSharedPrefs("name", "Ann");
        MobileLib.utils_setSharedPrefs("level", 7);
        MobileLib.utils_setSharedPrefs("hdres", true);
        assertEquals("Ann", MobileLib.utils_getSharedPrefsString("name"));
        assertEquals(7, MobileLib.utils_getSharedPrefsInt("level"));
        assertEquals(true, MobileLib.utils_getSharedPrefsBoolean("hdres"));
    }

    @Test
    public void expansionFilesAreNamedFromTheManifest() {
        // While storage is unmounted, the file name comes without its folder even when true is
        // passed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("main.2.com.talvevia.timelines.obb", MobileLib.obb_getAPKExpansionMainFilePath(true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String folder = Environment.getExternalStorageDirectory() + "/Android/obb/com.talvevia.timelines/";
        assertEquals(folder + "main.2.com.talvevia.timelines.obb", MobileLib.obb_getAPKExpansionMainFilePath(true));
        assertEquals(folder + "patch.1.com.talvevia.timelines.obb", MobileLib.obb_getAPKExpansionPatchFilePath(true));
        // Passing false gives only the name, even with storage mounted.
        assertEquals("patch.1.com.talvevia.timelines.obb", MobileLib.obb_getAPKExpansionPatchFilePath(false));

        Harness.reset();
        // With the app's meta-data removed after a reset, the patch name falls back to version 0.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        assertEquals("patch.0.com.talvevia.timelines.obb", MobileLib.obb_getAPKExpansionPatchFilePath(false));
    }
}
