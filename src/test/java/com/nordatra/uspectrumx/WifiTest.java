/*
 * Runs the whole app under Robolectric against a WifiMeter listening on the loopback address.
 * start() points the app's telnet host there. joinMeterWifi feeds scan results and a connection to
 * the shadow WifiManager through the device dialog. measure saves a measured mode and taps the
 * screen's button. Each test then waits, through AppStart.await and shown(), for a dialog text and
 * checks which command files the meter reports taken and what the app parsed. The started flag and
 * tearDown make sure only a running meter is stopped, and reset the static connection type that
 * joining switches to WIFI.
 */
package com.nordatra.uspectrumx;

import static com.nordatra.uspectrumx.AppStart.await;
import static com.nordatra.uspectrumx.AppStart.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId;
import com.nordatra.uspectrumx.bluetooth.TelnetController;
import com.nordatra.uspectrumx.bluetooth.TelnetController.CommandId;
import com.nordatra.uspectrumx.screen.module.DeviceConfig.ConfigKey;
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen;
import com.nordatra.uspectrumx.util.FileUtils;
import com.nordatra.uspectrumx.util.ScandevicesDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.WifiMeter;

/** The meter's Wi-Fi: find and join it, measure a spectrum and flicker, errors; against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * The meter's access point. The same value goes into the scan result and the connection info,
     * so the network the app picks is the one the system reports as joined.
     */
    private static final String BSSID = "0a:1b:2c:3d:4e:5f";
    private final WifiMeter meter = new WifiMeter();
    /**
     * Set only by startMeter and cleared by a test that stops the meter itself, so tearDown stops
     * only a meter that is still running.
     */
    private boolean started;

    @After
    public void tearDown() throws Exception {
        if (started) meter.stop();
        // connectionType is static and joinMeterWifi leaves it at WIFI. Putting it back to BT
        // keeps one test's join from leaking into the next.
        MeasureConfig.connectionType = MeasureConfig.ConnectionType.BT;
    }

    /** The app from its start, its Wi-Fi device address pointed at loopback. */
    private static MainActivity start() throws Exception {
        MainActivity main = AppStart.start();
        // Sends the app's device address to this machine, where the test's meter listens.
        main.getSpmTelnet().setHost(InetAddress.getLoopbackAddress().getHostAddress());
        return main;
    }

    private void startMeter() throws Exception {
        meter.start();
        // Set only after start() returns, so a meter that failed to start is not stopped in
        // tearDown.
        started = true;
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Opens the device list from the toolbar's device button, lets the scan report the APs, picks the meter's and binds it. */
    private static ScandevicesDialog joinMeterWifi(MainActivity main) {
        WifiManager wm = wifi(main.getApplicationContext());
        // Three access points: an open one with an unrelated name, a secured one with the meter's
        // prefix, and the meter's open one. The list asserted below expects only the last, so the
        // other two check that an unrelated name and a secured network are both left out.
        shadowOf(wm).setScanResults(asList(
                ShadowScanResult.newInstance("Office", "11:11:11:11:11:11", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("NordaTra_secured", "22:22:22:22:22:22", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("NordaTra_meter", BSSID, "[ESS]", -50, 2437)));
        ScandevicesDialog dialog = AppStart.openDeviceList(main);
        // the system's broadcast when the scan has finished
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // Runs the broadcast receiver and the list refresh it posts on the main looper before the
        // rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = dialog.getDialog().findViewById(R.id.list_device);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        // A row reads "SSID : BSSID", then a line with the connection state and the device type.
        assertEquals(asList("NordaTra_meter : " + BSSID + "\nNot Connected    WIFI AP"), rows);
        // Selects row 0 with no view. The dialog's first button then acts on that selection.
        list.performItemClick(null, 0, 0);
        dialog.getDialog().findViewById(R.id.dialog_button_one).performClick();
        ShadowLooper.idleMainLooper();
        // the system has joined the access point
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wm).setConnectionInfo(info);
        return dialog;
    }

    private static void measure(MainActivity main, MeasureResultScreen screen, int measuredMode) {
        main.getUserConfig().setValue(ConfigKey.CommandMeasuredMode, String.valueOf(measuredMode));
        main.getUserConfig().saveConfig();
        // Each call advances 1100 ms, so two calls in a row both pass that guard. A second call
        // therefore reaches the app's own busy check instead.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // the button ignores taps within 1000 ms
        screen.getBtnMeasure().performClick();
    }

    @Test
    public void findsAndJoinsTheMetersWifi() throws Exception {
        MainActivity main = start();
        ScandevicesDialog dialog = joinMeterWifi(main); // lists only the meter's open access point
        assertEquals(MeasureConfig.ConnectionType.WIFI, MeasureConfig.connectionType);
        // The pair's first value is the network id the app last enabled. It is matched against the
        // configured networks to get the SSID, stored in quotes, and the BSSID that were joined.
        int enabled = shadowOf(wifi(main)).getLastEnabledNetwork().first;
        List<String> joined = new ArrayList<>();
        for (WifiConfiguration c : wifi(main).getConfiguredNetworks()) if (c.networkId == enabled) joined.add(c.SSID + " " + c.BSSID);
        assertEquals(asList("\"NordaTra_meter\" " + BSSID), joined);
        // Joining closes the device dialog.
        assertFalse(dialog.isAdded());
        main.findViewById(R.id.toolbarRightButton).performClick();
        // After joining, the device button shows the Wi-Fi device text instead of reopening the
        // scan list.
        assertEquals("Device\nMeasures over the meter's Wi-Fi.\n", shown());
    }

    @Test
    public void measuresASpectrumOverWifi() throws Exception {
        meter.modelInfo = "MODEL=CV600";
        meter.startNm = 380;
        meter.iTimeUs = 20000;
        meter.spectrum = new float[401];
        // A Gaussian peak over 401 samples starting at 380 nm. The exponent is 0 at i = 222, that
        // is 380 + 222 = 602 nm, with width 30. The LambdaP assertion below expects the app to
        // find that 602 within 0.5.
        for (int i = 0; i < 401; i++) meter.spectrum[i] = (float) (10 * Math.exp(-Math.pow((380 + i - 602) / 30.0, 2)));
        meter.busyRemounts = 2; // the command file is still there after two remounts
        startMeter();
        MainActivity main = start();
        joinMeterWifi(main);
        main.getNavigator().push(main.getScnSpectrum(), false);

        measure(main, main.getScnSpectrum(), 0);
        await(() -> shown().contains("Process Finished."), 30);
        // The first run asks for the model (Model.cfg), then picks the measure file named after
        // it, CV600 giving Measure_CV600.cfg.
        assertEquals(asList("Model.cfg", "Measure_CV600.cfg"), meter.taken);
        // The result is saved in the data folder as lower-case wifiSD.xls, while the meter-side
        // name removed later is wifiSD.XLS.
        assertEquals(FileUtils.join(main.getPathDataDir(), "wifiSD.xls"), main.getSpmFile().getFilepathOfSpectrum());
        assertEquals("CV600", main.getSpmFile().getColorParamByKeyID(SPMFileKeyId.ModelName));
        assertEquals(602f, Float.parseFloat(main.getSpmFile().getColorParamByKeyID(SPMFileKeyId.LambdaP)), 0.5f);

        // Measured mode 1: the spectrum command; model and access point are known, so no model query
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared so that index 0 below is the first command of the second run.
        meter.commands.clear();
        measure(main, main.getScnSpectrum(), 1);
        await(() -> shown().contains("Process Finished."), 30);
        // taken is not cleared, so the second run adds only Measure_Spec.cfg. A second Model.cfg
        // would have meant a new model query.
        assertEquals(asList("Model.cfg", "Measure_CV600.cfg", "Measure_Spec.cfg"), meter.taken);
        assertEquals("rm /mnt/sd/wifiSD.XLS;sync", meter.commands.get(0)); // the old result goes first
    }

    @Test
    public void measuresFlickerOverWifi() throws Exception {
        meter.modelInfo = "MODEL=MK350N PREMIUM";
        meter.flicker = new float[64]; // one period at 8192 Hz: 128 Hz
        // One sine period of 1 ± 0.5 across the 64 samples. At 8192 Hz that gives 8192 / 64 = 128
        // Hz, the frequency asserted below.
        for (int i = 0; i < 64; i++) meter.flicker[i] = (float) (1 + 0.5 * Math.sin(2 * Math.PI * i / 64));
        startMeter();
        MainActivity main = start();
        // Set before the measurement so the flicker command uses 8192 Hz and 1024 samples.
        main.getUserConfig().setValue(ConfigKey.FlickerSamplingFrequency, "8192");
        main.getUserConfig().setValue(ConfigKey.FlickerSamplingNumber, "1024");
        joinMeterWifi(main);
        main.getNavigator().push(main.getScnFrequency(), false);

        measure(main, main.getScnFrequency(), 0);
        await(() -> shown().contains("Process Finished."), 30);
        // The model line "MK350N PREMIUM" selects Flicker_mk350np.cfg.
        assertEquals(asList("Model.cfg", "Flicker_mk350np.cfg"), meter.taken);
        assertEquals(FileUtils.join(main.getPathDataFlkDir(), "wifiSD.xls"), main.getSpmFile().getFilepathOfFlicker());
        // The time domain holds the configured 1024 samples, not the 64 the meter was given.
        assertEquals(1024, main.getSpmFile().getFlkData().getTimeDomain().size());
        assertEquals(128f, Float.parseFloat(main.getSpmFile().getFlickerParamByKeyID(SPMFileKeyId.FlkFrequency)), 1f);
    }

    @Test
    public void errorsShowTheErrorCodeDialog() throws Exception {
        // Background threads of the app report exceptions here instead of ending silently. The
        // list is synchronized because the handler runs on those threads, and the old handler is
        // put back in the finally block.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            MainActivity main = start();
            joinMeterWifi(main);
            main.getNavigator().push(main.getScnSpectrum(), false);

            // nothing answers at the device's address
            measure(main, main.getScnSpectrum(), 0);
            // With nothing listening yet, connecting fails with code 4 and the timeout text.
            await(() -> shown().contains("Error - Code:4"), 20);
            assertTrue(shown().contains("Connection timeout occurred."));

            // a second tap while the command runs; then the device hangs up in the middle
            meter.modelInfo = "MODEL=CV600";
            // Started only now, after the timeout case, so the next run finds the meter answering.
            startMeter();
            measure(main, main.getScnSpectrum(), 0);
            measure(main, main.getScnSpectrum(), 0);
            // The second tap comes while the first command is still running and is refused with
            // code 6.
            assertTrue(shown().contains("Error - Code:6\nCommand is running, please wait."));
            // Waits until the meter has taken Model.cfg, so stopping it below cuts the command off
            // in the middle.
            await(() -> meter.taken.contains("Model.cfg"), 20);
            meter.stop();
            // Already stopped here, so tearDown must not stop it again.
            started = false;
            await(() -> shown().contains("Error - Code:4"), 20);
            // The hang-up must end in the error dialog only, with no exception escaping a
            // background thread.
            assertEquals(asList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void fileNamesFollowCommandAndModel() throws Exception {
        MainActivity main = start();
        TelnetController t = main.getSpmTelnet();
        // The command file depends on command and model. MeasureSpec gives Measure_spc.cfg for
        // MK350N PREMIUM but Measure_Spec.cfg for CV600. An unknown model falls back to mk350sp.
        // FlickerRaw ignores the model. Flicker and DarkCalibration append the model name as
        // given.
        assertEquals("Measure_spc.cfg Measure_Spec.cfg Measure_mk350sp.cfg Flicker_raw.cfg Flicker_PG100N.cfg Dark_MK350H.cfg",
                String.join(" ", t.cmdFileName(CommandId.MeasureSpec, "MK350N PREMIUM"), t.cmdFileName(CommandId.MeasureSpec, "CV600"),
                        t.cmdFileName(CommandId.Measure, "unknown"), t.cmdFileName(CommandId.FlickerRaw, "CV600"),
                        t.cmdFileName(CommandId.Flicker, "PG100N"), t.cmdFileName(CommandId.DarkCalibration, "MK350H")));
        // Setting has no data file and yields an empty string, which is why the expected text ends
        // in a space.
        assertEquals("Info_MODEL.cfg wifiSD.XLS Data_FLICKER.xls ",
                String.join(" ", t.dataFileName(CommandId.Model, ""), t.dataFileName(CommandId.MeasureSpec, ""),
                        t.dataFileName(CommandId.Flicker, ""), t.dataFileName(CommandId.Setting, "")));

        // a model line without "=": the default model code
        meter.modelInfo = "MK350S";
        meter.startNm = 380;
        meter.iTimeUs = 1000;
        meter.spectrum = new float[] {1, 2, 3};
        startMeter();
        joinMeterWifi(main);
        main.getNavigator().push(main.getScnSpectrum(), false);
        measure(main, main.getScnSpectrum(), 0);
        await(() -> shown().contains("Process Finished."), 30);
        // With no "=" in the model line, the default code mk350sp is used, the same as for
        // "unknown" above.
        assertEquals(asList("Model.cfg", "Measure_mk350sp.cfg"), meter.taken);
    }
}
