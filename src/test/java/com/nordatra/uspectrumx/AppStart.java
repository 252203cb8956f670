package com.nordatra.uspectrumx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.screen.module.DialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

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
}
