/*
 * Exercises the settings list reached from the Basic screen's gear button, along with each row's
 * screen or dialog, and checks what ends up in the user config. Each test gets a fresh activity
 * from AppStart.start. It compares the latest dialog's joined texts with the shared texts helper
 * and taps its buttons by label with tap. To prove a choice survives a restart, several tests
 * start a second activity after saving and check the value in a setting summary, a screen or the
 * Bluetooth measure frame. Rows the list does not show are reached through the adapter's
 * onSettingClicked.
 */
package com.nordatra.uspectrumx;

import static com.nordatra.uspectrumx.AppStart.idle;
import static com.nordatra.uspectrumx.AppStart.tap;
import static com.nordatra.uspectrumx.AppStart.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId;
import com.nordatra.uspectrumx.bluetooth.RequestType;
import com.nordatra.uspectrumx.screen.BasicSelectorScreen;
import com.nordatra.uspectrumx.screen.FlickerSettingScreen;
import com.nordatra.uspectrumx.screen.IntegrationModeScreen;
import com.nordatra.uspectrumx.screen.PpfdSpectrumScreen;
import com.nordatra.uspectrumx.screen.ScreenSetting;
import com.nordatra.uspectrumx.screen.SettingScreen;
import com.nordatra.uspectrumx.screen.module.DeviceConfig.ConfigKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Settings: the list behind a result screen's gear button, each row's screen or dialog, what each choice changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Returns the last pushed controller as a plain Object, for equality checks against the
     * expected screen.
     */
    private static Object top(MainActivity main) {
        List<?> vcs = main.getNavigator().getViewControllers();
        return vcs.get(vcs.size() - 1);
    }

    /** A result screen (Basic) → its gear button: the settings list. */
    private static SettingScreen openSettings(MainActivity main) {
        // Pushes the Basic screen with animation; after idling, the menu's child at index 2 is
        // clicked as the gear button.
        main.getNavigator().push(main.getScnBasic(), true);
        idle();
        main.getScnBasic().menu.getChildAt(2).performClick();
        idle();
        assertEquals(main.getScnSetting(), top(main));
        return main.getScnSetting();
    }

    /** "title|summary" of each row shown. */
    private static List<String> rows(SettingScreen s) {
        // Covers only the recycler's currently attached children, so a row scrolled out of view
        // would be missing.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.recycler.getChildCount(); i++) {
            View row = s.recycler.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.scnSettingItemTitle)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.scnSettingItemDescription)).getText());
        }
        return out;
    }

    private static void tapRow(SettingScreen s, String title) {
        List<String> rows = rows(s);
        // Clicks every row whose title matches, without breaking. An unknown title clicks nothing
        // but the looper is still idled.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(title + "|")) s.recycler.getChildAt(i).performClick();
        idle();
    }

    /**
     * Looks ids up in the most recently shown dialog, so the dialog must already be open.
     */
    private static View dialogView(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }

    /**
     * Config values come back as strings, including numbers and flags.
     */
    private static String config(MainActivity main, ConfigKey key) { return main.getUserConfig().getValue(key); }

    @Test
    public void listShowsEachRowWithItsIconAndSummary() throws Exception {
        SettingScreen s = openSettings(AppStart.start());
        // Six rows in a fixed order, each summary reflecting a fresh app's defaults.
        assertEquals(asList("Dark Calibration|Put the sensor cover on device", "Basic Selector|5 selected items",
                "Integration Mode|Auto", "Reference Spectrum|Chlorophyll A", "PPFD Custom Range|350 ~ 499 nm",
                "AutoShutter|On"), rows(s));
        int[] icons = {R.drawable.set_dark, R.drawable.set_basic, R.drawable.set_mode,
                R.drawable.set_reference_spectrum, R.drawable.set_ppfd_range, R.drawable.set_shutter};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = s.recycler.getChildAt(i).findViewById(R.id.scnSettingItemIcon);
            // The shadow records which resource each icon's drawable was created from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void darkCalibrationOkSendsTheDarkRequestToTheBoundDevice() throws Exception {
        MainActivity main = AppStart.start();
        main.getUserConfig().setValue(ConfigKey.ConnectDeviceAddress, "00:11:22:33:44:55"); // as binding stores it
        main.getUserConfig().saveConfig();
        SettingScreen s = openSettings(main);
        tapRow(s, "Dark Calibration");
        assertEquals("Dark Calibration|Put the sensor cover on device|Cancel|OK|", texts());
        tap("OK");
        // After OK, the service holds the DARK request, the bound address and the settings screen
        // as its callback.
        assertEquals(RequestType.DARK, main.getBtService().getCommandType());
        assertEquals("00:11:22:33:44:55", main.getBtService().getMDeviceAddress());
        assertEquals(s, main.getBtService().getCallback());
        // Bluetooth is off: the code asks the system to turn it on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        // Bluetooth on, no device bound: an error, no request
        main.getUserConfig().setValue(ConfigKey.ConnectDeviceAddress, "null");
        main.getUserConfig().saveConfig();
        // Turns the shadow adapter on so the next request passes the Bluetooth check and reaches
        // the device check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // requests within 1000 ms are dropped
        tapRow(s, "Dark Calibration");
        tap("OK");
        // The address "null" counts as no bound device, giving an error dialog.
        assertEquals("ERROR|No Selected Device.||", texts());
        // The service keeps the earlier address, so the failed attempt sent nothing new.
        assertEquals("00:11:22:33:44:55", main.getBtService().getMDeviceAddress());
    }

    /** Taps the grid cell of a parameter; its mark flips. */
    private static void toggle(BasicSelectorScreen sel, String label) {
        // Matches cells by adapter position rather than child index, because the two can differ
        // once the grid scrolls.
        RecyclerView r = sel.recycler;
        for (int i = 0; i < r.getChildCount(); i++) {
            View cell = r.getChildAt(i), mark = cell.findViewById(R.id.scnBasicSelectorItemMark);
            if (!label.equals(sel.paramsList.get(r.getChildAdapterPosition(cell)))) continue;
            int before = mark.getVisibility();
            cell.performClick();
            assertEquals(before == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, mark.getVisibility());
            return;
        }
        // Reached only when no attached cell shows the label; fails with that label.
        throw new AssertionError(label);
    }

    @Test
    public void selectorsToggleMarksAndSaveTheSelection() throws Exception {
        MainActivity main = AppStart.start();
        SettingScreen s = openSettings(main);
        tapRow(s, "Basic Selector");
        BasicSelectorScreen sel = main.getScnBasicSelector();
        assertEquals(sel, top(main));
        // A copy of the selection taken before any toggle, used to build the expected order.
        List<String> expected = new ArrayList<>(main.getSpecSelectorFile().getItems());
        // The second selected item is turned off. Parameter 7 is turned on, and the count rising
        // from 5 to 6 shows it was unselected.
        String off = expected.get(1), on = sel.paramsList.get(7);
        assertEquals("selected item ( 5 )", sel.info.getText().toString());
        toggle(sel, on);
        assertEquals("selected item ( 6 )", sel.info.getText().toString());
        toggle(sel, off);
        assertEquals("selected item ( 5 )", sel.info.getText().toString());
        main.getNavigator().pop(true); // to the list, then to the Basic screen
        idle();
        main.getNavigator().pop(true);
        idle();
        expected.remove(off);
        expected.add(on); // kept ones stay in place, new ones come last
        assertEquals(expected, main.getScnBasic().paramsLabelList);
        // A newly started app reads the same order back from the saved selector file.
        assertEquals(expected, AppStart.start().getSpecSelectorFile().getItems());

        // the flicker selector (a row this build does not list) through the list's handler for it
        main = AppStart.start();
        openSettings(main).recyclerAdapter.onSettingClicked(ScreenSetting.FlickerSelector);
        idle();
        sel = main.getScnFlickerSelector();
        assertEquals(sel, top(main));
        on = sel.paramsList.get(6);
        toggle(sel, on);
        main.getNavigator().pop(true);
        idle();
        List<String> flicker = AppStart.start().getFlkSelectorFile().getItems();
        // The flicker selection grew by one, and the added parameter was appended last at index 5.
        assertEquals(6, flicker.size());
        assertEquals(on, flicker.get(5));
    }

    @Test
    public void integrationModeClampsAndSavesTheManualTime() throws Exception {
        MainActivity main = AppStart.start();
        SettingScreen s = openSettings(main);
        tapRow(s, "Integration Mode");
        IntegrationModeScreen scn = main.getScnIntegrationMode();
        assertEquals(scn, top(main));
        scn.getScreen().findViewById(R.id.scnIntegrationTimeManual).performClick();
        // Choosing manual stores mode "0".
        assertEquals("0", config(main, ConfigKey.IntegrationMode));
        EditText edit = scn.getScreen().findViewById(R.id.scnIntegrationTimeManualValueEdit);
        // Inputs below 100 rise to 100, inputs above 1000000 fall to 1000000, and empty text
        // becomes 100; in-range values stay as typed.
        String[][] cases = {{"50", "100"}, {"99", "100"}, {"100", "100"}, {"999999", "999999"}, {"1000001", "1000000"},
                {"25000000", "1000000"}, {"", "100"}, {"5000", "5000"}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            // The Done action clamps the text and saves it. Each case checks both the field and
            // the saved time, using the input as the failure message.
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(c[0], c[1], edit.getText().toString());
            assertEquals(c[1], config(main, ConfigKey.IntegrationTime));
        }
        scn.getScreen().findViewById(R.id.scnIntegrationTimeButton).performClick();
        idle();
        assertEquals("Finished|Process Succeeded!!||", texts());
        main.getNavigator().pop(true);
        idle();
        // After the apply button's dialog and a pop, the row summary shows the manual time.
        assertTrue(rows(s).contains("Integration Mode|Manual · 5000 µs"));
        // a reopened app puts the time into the measure frame
        byte[] frame = new byte[88];
        AppStart.start().getBtService().fillIntegrationFrame(frame);
        // Bytes 28..31 hold the time as a little-endian int: 5000 is 0x1388, stored as 88 13 00
        // 00.
        assertEquals(5000, ByteBuffer.wrap(frame, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    private static List<Object> counts(FlickerSettingScreen scn) {
        List<Object> out = new ArrayList<>();
        // Lists every count the spinner currently offers.
        for (int i = 0; i < scn.numberSpinner.getCount(); i++) out.add(scn.numberSpinner.getItemAtPosition(i));
        return out;
    }

    @Test
    public void flickerSettingOffersCountsUpToTheFrequencyAndSavesBoth() throws Exception {
        MainActivity main = AppStart.start();
        openSettings(main).recyclerAdapter.onSettingClicked(ScreenSetting.FlickerSetting);
        idle();
        FlickerSettingScreen scn = main.getScnFlickerSetting();
        assertEquals(scn, top(main));
        // The resolution is frequency divided by count: 32768/1024 = 32.00, and after picking
        // 16384, 32768/16384 = 2.00.
        assertEquals(asList("32768", "1024", "32.00"), asList(scn.frequencySpinner.getSelectedItem(),
                scn.numberSpinner.getSelectedItem(), scn.resolutionText.getText().toString()));
        scn.numberSpinner.setSelection(3); // 16384
        idle();
        assertEquals("2.00", scn.resolutionText.getText().toString());
        scn.frequencySpinner.setSelection(1); // 8192: counts above it go, 16384 falls to 4096
        idle();
        assertEquals(asList("1024", "2048", "4096"), counts(scn));
        // With 8192 Hz and 4096 samples, 8192/4096 keeps the resolution at 2.00.
        assertEquals(asList("4096", "2.00"), asList(scn.numberSpinner.getSelectedItem(), scn.resolutionText.getText().toString()));
        scn.frequencySpinner.setSelection(9); // 102400: all counts again
        idle();
        assertEquals(6, counts(scn).size());
        scn.submitButton.performClick();
        idle();
        assertEquals("Flicker Setting|Are you sure you want to apply these changes?|Cancel|OK|", texts());
        // Cancel leaves the saved frequency at its default.
        tap("Cancel");
        assertEquals("32768", config(main, ConfigKey.FlickerSamplingFrequency));
        scn.submitButton.performClick();
        idle();
        tap("OK");
        assertTrue(texts().contains("Process Finished."));
        // After a restart the summary joins frequency and count; the count chosen at 8192 Hz stays
        // at 4096 through the change to 102400 Hz.
        assertEquals("102400Hz · 4096", AppStart.start().getScnSetting().getSettingSummary(ScreenSetting.FlickerSetting));
    }

    @Test
    public void referenceSpectrumChoiceIsSavedAndReadByThePpfdScreen() throws Exception {
        MainActivity main = AppStart.start();
        SettingScreen s = openSettings(main);
        tapRow(s, "Reference Spectrum");
        // Cancelling keeps the default reference, stored with underscores.
        dialogView(R.id.cancel_reference).performClick();
        idle();
        assertEquals("Chlorophyll_A", config(main, ConfigKey.ReferenceSpectrum));
        tapRow(s, "Reference Spectrum");
        dialogView(R.id.phytochrome_A_far_red_button).performClick();
        idle();
        // Picking a reference closes its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(rows(s).contains("Reference Spectrum|Phytochrome A Far Red"));
        MainActivity again = AppStart.start();
        again.getNavigator().push(again.getScnPpfdSpectrum(), false);
        idle();
        PpfdSpectrumScreen ppfd = again.getScnPpfdSpectrum();
        assertEquals("Phytochrome A Far Red", ppfd.referencePPFD.getText().toString());
        // The PPFD screen reads the chosen reference from its underscore-named text file in the
        // data directory.
        assertEquals(new File(again.getPathDataDir(), "Phytochrome_A_Far_Red.txt").getPath(), ppfd.getPpfdFilePath());
    }

    private static void applyRange(SettingScreen s, String min, String max) {
        // Opens the range dialog, fills both fields and applies; the dialog decides whether to
        // accept.
        tapRow(s, "PPFD Custom Range");
        ((EditText) dialogView(R.id.mini_nm)).setText(min);
        ((EditText) dialogView(R.id.max_nm)).setText(max);
        dialogView(R.id.dialog_apply).performClick();
        idle();
    }

    @Test
    public void ppfdCustomRangeRefusesBadEntriesAndRecomputesPfdCustom() throws Exception {
        MainActivity main = AppStart.start();
        ArrayList<Float> flat = new ArrayList<>();
        // A flat 2 mW/m²/nm spectrum over 350..800 nm, 451 points.
        for (int nm = 350; nm <= 800; nm++) flat.add(2f);
        main.getSpmFile().siColorCalc(350f, 800f, flat);
        SettingScreen s = openSettings(main);
        // The rejected entries are bounds below 350 or above 800, a minimum at or above the
        // maximum, and empty fields.
        String[][] bad = {{"36", "40"}, {"349", "500"}, {"400", "5000"}, {"4000", "500"}, {"400", "801"}, {"600", "500"},
                {"500", "500"}, {"", "500"}, {"400", ""}};
        for (String[] b : bad) {
            applyRange(s, b[0], b[1]);
            // Every rejected entry leaves the saved range at its default.
            assertEquals(b[0] + " ~ " + b[1], "350 ~ 499 nm", config(main, ConfigKey.PPFDRange));
        }
        applyRange(s, "400", "700");
        assertTrue(rows(s).contains("PPFD Custom Range|400 ~ 700 nm"));
        // 2 mW/m²/nm over 400..700 nm by the trapezoid rule: 2 × 0.008359347 × (301 × 550 − 550) / 1000
        assertEquals(2.75858f, Float.parseFloat(main.getSpmFile().getColorParamByKeyID(SPMFileKeyId.PFDCUSTOM)), 1e-4f);
        applyRange(s, "350", "800");
        // A restarted app's dialog shows the saved range in its field hints.
        tapRow(openSettings(AppStart.start()), "PPFD Custom Range");
        assertEquals("current min: 350", ((EditText) dialogView(R.id.mini_nm)).getHint().toString());
        assertEquals("current max: 800 nm", ((EditText) dialogView(R.id.max_nm)).getHint().toString());
    }

    @Test
    public void autoShutterStoresOnOffAndTheMeasureFrameCarriesIt() throws Exception {
        SettingScreen s = openSettings(AppStart.start());
        tapRow(s, "AutoShutter");
        dialogView(R.id.auto_off).performClick();
        idle();
        assertTrue(rows(s).contains("AutoShutter|Off"));
        MainActivity again = AppStart.start();
        byte[] frame = new byte[88];
        again.getBtService().fillIntegrationFrame(frame);
        // Off is saved as "Off", mode 1 as "0", and byte 36 of the measure frame as 0.
        assertEquals(asList("Off", "0", (byte) 0), asList(config(again, ConfigKey.AutoShuter), config(again, ConfigKey.IntegrationMode1), frame[36]));
        tapRow(openSettings(again), "AutoShutter");
        dialogView(R.id.auto_on).performClick();
        idle();
        // Refills the same array, overwriting the byte read before.
        again.getBtService().fillIntegrationFrame(frame);
        assertEquals(asList("On", "1", (byte) 1), asList(config(again, ConfigKey.AutoShuter), config(again, ConfigKey.IntegrationMode1), frame[36]));
    }

    @Test
    public void measuredAndListeningModesAreSavedAndListeningStopsTheMeasureButton() throws Exception {
        SettingScreen s = openSettings(AppStart.start());
        s.recyclerAdapter.onSettingClicked(ScreenSetting.MeasuredMode);
        // Picking Fast confirms with a toast naming the mode.
        tap("Fast");
        assertEquals("Measured Mode: Fast", ShadowToast.getTextOfLatestToast());
        s.recyclerAdapter.onSettingClicked(ScreenSetting.ListeningMode);
        assertTrue(texts().startsWith("Listening Mode|Cancel|On|Off|"));
        tap("On");

        MainActivity again = AppStart.start();
        // A restarted app reads both modes back in its summaries.
        assertEquals("Fast", again.getScnSetting().getSettingSummary(ScreenSetting.MeasuredMode));
        assertEquals("On", again.getScnSetting().getSettingSummary(ScreenSetting.ListeningMode));
        again.getNavigator().push(again.getScnSpectrum(), false);
        idle();
        ImageButton measure = again.getScnSpectrum().btnMeasure;
        assertEquals(R.drawable.action_listen_status, shadowOf(measure.getDrawable()).getCreatedFromResId());
        // performClick returns false when no click listener is attached, so in listening mode the
        // measure button does nothing.
        assertFalse(measure.performClick());

        again.getScnSetting().recyclerAdapter.onSettingClicked(ScreenSetting.ListeningMode);
        tap("Off");
        // Refreshes the screen after listening is turned off, restoring the measure icon and its
        // click listener.
        again.getScnSpectrum().viewWillAppear();
        assertEquals(R.drawable.action_measure, shadowOf(measure.getDrawable()).getCreatedFromResId());
        assertTrue(measure.performClick());
    }
}
