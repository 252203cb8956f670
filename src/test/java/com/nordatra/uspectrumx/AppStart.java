package com.nordatra.uspectrumx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.screen.module.DialogManager;
import com.nordatra.uspectrumx.util.ScandevicesDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: the launcher intent, the permission request answered "allow",
 * then the main screen with its lobby. `mvn -B test -Dtest=AppStart` prints what it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Launcher → SplashActivity → (permissions allowed) → MainActivity; returns MainActivity. */
    public static MainActivity start() throws Exception {
        // The tests share one JVM; a new process would start with these statics fresh.
        DialogManager.Companion.setDialog(null);
        MeasureConfig.connectionType = MeasureConfig.ConnectionType.BT;
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = launch();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> main = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(main, next).setup().get();
    }

    /** The launcher activity (SplashActivity) as Android starts it; it asks for its permissions. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** The lobby's labels as the grid shows them. */
    public static List<String> lobbyLabels(MainActivity main) {
        ListAdapter adapter = main.getScnBase().lobbyGridView.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                TextView text = adapter.getView(i, null, main.getScnBase().lobbyGridView).findViewById(R.id.scnLobbyItemText);
                labels.add(text.getText().toString());
            }
        }
        return labels;
    }

    /** Runs the main looper a second on, so the next request is not dropped as too soon. */
    public static void idle() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); }

    /** Waits up to the given seconds for a background job, idling the main looper meanwhile. */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out; showing: " + shown(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Adds v and every view below it to out. */
    public static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** All views of the latest dialog. */
    public static List<View> dialogViews() {
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /** The visible texts of the latest dialog, buttons too, each followed by '|'. */
    public static String texts() {
        StringBuilder s = new StringBuilder();
        for (View v : dialogViews())
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && !(v instanceof EditText)) s.append(((TextView) v).getText()).append('|');
        return s.toString();
    }

    /** The texts (no buttons) of the dialog shown last, each on its line; empty if it is no longer up. */
    public static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder s = new StringBuilder();
        if (d != null && d.isShowing())
            for (View v : dialogViews()) if (v instanceof TextView && !(v instanceof Button) && v.isShown()) s.append(((TextView) v).getText()).append('\n');
        return s.toString();
    }

    /** Taps a ThreeButtonDialog button of the latest dialog as a finger does (its buttons listen to touches). */
    public static void tap(String label) {
        for (View v : dialogViews()) {
            if (v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText())) {
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + texts());
    }

    /** The toolbar's device button, then its dialog's scan button (it has no label): the device list. */
    public static ScandevicesDialog openDeviceList(MainActivity main) {
        main.findViewById(R.id.toolbarRightButton).performClick();
        tap("");
        return (ScandevicesDialog) main.getFragmentManager().findFragmentByTag("DeviceList");
    }

    @Test
    public void startsOnTheLobby() throws Exception {
        MainActivity main = start();
        List<String> labels = lobbyLabels(main);
        System.out.println("Activity reached: " + main.getClass().getSimpleName());
        System.out.println("Screen title: " + main.getSupportActionBar().getTitle());
        System.out.println("Lobby: " + labels);

        assertEquals(MeasureConfig.getSpectrumModes().length, labels.size());
        assertTrue(labels.contains("PPFD SPECTRUM"));
        assertEquals(main.getScnBase(), main.getNavigator().getViewControllers().get(0));

        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
    }

    /** The action of the permission request that a splash starts; it stays the newest started activity unless the splash goes on to MainActivity. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void aDeniedLastPermissionOrACancelledRequestDoesNotOpenTheMainScreen() throws Exception {
        Activity splash = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(shown().contains("permissions request has been denied"));

        splash = launch();
        splash.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals("uSpectrumPAR need permissions!", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theFirstStartWritesThePreferenceDefaultsAndALaterOneKeepsTheUsersValues() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("uSpectrumPAR", Context.MODE_PRIVATE);
        start();
        assertEquals("40960", prefs.getString("FlickerGroup", null));
        assertEquals("", prefs.getString("IntegrationMode", null));
        prefs.edit().putString("IntegrationMode", "1").commit();
        start();
        assertEquals("1", prefs.getString("IntegrationMode", null));
    }
}
