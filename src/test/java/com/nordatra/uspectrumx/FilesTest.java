/*
 * Robolectric tests that drive the app's file features from its start screen: opening spectrum and
 * flicker files, saving as, renaming, deleting, mailing, and round trips under two locales. Each
 * test starts the app with AppStart.start() before any helper runs, because the helpers take the
 * MainActivity for its data directories and its shared SPMFile. That SPMFile holds whatever file
 * is loaded, and results are read from it through value(). The UI helpers fire taps, swipes or
 * navigator pushes and then idle the main looper, so posted work has run before a test asserts
 * anything.
 */
package com.nordatra.uspectrumx;

import static com.nordatra.uspectrumx.AppStart.dialogViews;
import static com.nordatra.uspectrumx.AppStart.tap;
import static com.nordatra.uspectrumx.AppStart.texts;
import static com.nordatra.uspectrumx.AppStart.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordatra.uspectrumx.MKModule.FileIO.SPMFile;
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId;
import com.nordatra.uspectrumx.screen.FileBrowserScreen;
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen;
import com.nordatra.rd.uspectrumpar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Files: open, save as, rename, delete and mail a measurement, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /** A spectrum with one peak at 555 nm, set into the app and written by its own saveAsSpectrumFile. */
    private static File spectrumFile(MainActivity main, String name) {
        // The file is written through the app's own SPMFile, which is then cleared. A test that
        // wants these values must parse the file back, so it cannot pass on data left in memory.
        SPMFile spm = main.getSpmFile();
        ArrayList<Float> buf = new ArrayList<>();
        // Adds 401 samples, from 380 to 780 nm inclusive, of a Gaussian with height 10 at 555 nm.
        // For example, nm 595 gives 10·e^-1 ≈ 3.68, and nm 555 gives the exact maximum that the
        // LambdaP assertions expect.
        for (int nm = 380; nm <= 780; nm++) buf.add((float) (10 * Math.exp(-Math.pow((nm - 555) / 40.0, 2))));
        spm.siColorCalc(380f, 780f, buf);
        File f = new File(main.getPathDataDir(), name + ".xls");
        spm.saveAsSpectrumFile(f.getPath());
        spm.clearSpectrumData();
        return f;
    }

    /** Types into the latest dialog's text field. */
    private static void type(String text) {
        // Every EditText found in the latest dialog gets the same text, so a dialog with several
        // fields would have all of them set.
        for (View v : dialogViews()) if (v instanceof EditText) ((EditText) v).setText(text);
    }

    /** Lobby → BROWSER, as a tap on the lobby's item. */
    private static void openBrowserFromLobby(MainActivity main) {
        // Finds the adapter item equal to "browser" and clicks it by position, with the id set to
        // the same value. If no item matches, nothing is clicked and the later assertions fail.
        ListAdapter a = main.getScnBase().lobbyGridView.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if ("browser".equals(a.getItem(i))) main.getScnBase().lobbyGridView.performItemClick(null, i, i);
        // Idling for one second lets the navigator push and its posted setup run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A flicker series as the meter writes it: 1 + 0.5 cos(2π·100 Hz·t), 1000 samples at 1000.0 Hz. */
    private static File flickerFile(MainActivity main, String name) throws Exception {
        // Three header lines with tab-separated values, then one "time<TAB>voltage" row per
        // sample, all ending in CRLF.
        StringBuilder s = new StringBuilder("Sample Number\t1000\r\nSample Frequency\t1000.0\r\nTime(sec)\tVoltage\r\n");
        // At 1000 Hz a 100 Hz cosine repeats every 10 samples: i=0 gives 1.5 and i=5 gives 0.5,
        // the FlkMax and FlkMin the tests expect. Locale.US keeps '.' as the decimal sign, so the
        // input is the same under a German default locale.
        for (int i = 0; i < 1000; i++) s.append(String.format(Locale.US, "%.6f\t%.6f\r\n", i / 1000.0, 1 + 0.5 * Math.cos(2 * Math.PI * 100 * i / 1000.0)));
        File f = new File(main.getPathDataFlkDir(), name + ".xls");
        // Closing the writer flushes the text to disk before anything parses it.
        try (FileWriter w = new FileWriter(f)) { w.write(s.toString()); }
        return f;
    }

    private static float value(MainActivity main, SPMFileKeyId id) {
        // Float.parseFloat takes only '.' as the decimal sign, whatever the default locale, so a
        // param string written with a comma would throw here.
        return Float.parseFloat(main.getSpmFile().getParamByKeyID(id));
    }

    private static String row(FileBrowserScreen page, int i) {
        // Builds a new row view (a null convertView) and reads its text. This assumes the
        // adapter's row view is itself a TextView.
        return ((TextView) page.browserAdapter.getView(i, null, page.browserListView)).getText().toString();
    }

    /** Taps row i of the page's list and waits for the file to load. */
    private static void openRow(FileBrowserScreen page, int i) throws Exception {
        page.browserListView.performItemClick(null, i, i);
        // The loading dialog must already be showing right after the click, before any idling.
        assertTrue(texts().contains("Loading..."));
        Dialog loading = ShadowDialog.getLatestDialog();
        // Polls for at most 5 s of wall time. Idling runs the callbacks posted to the main thread,
        // and the sleep gives the background loader time to progress.
        for (long end = System.currentTimeMillis() + 5000; loading.isShowing() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);  // the file loads on a background thread
        }
        assertTrue(!loading.isShowing());
    }

    /** The result screen's tool panel: taps one of its buttons. */
    private static void tool(MeasureResultScreen screen, int button) {
        // The menu's first child opens the tool panel dialog, and the button is looked up by id in
        // that newest dialog.
        screen.menu.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static MeasureResultScreen push(MainActivity main, MeasureResultScreen screen) {
        // Idles after the push so the screen has finished its setup; the same instance is returned
        // so calls can be chained.
        main.getNavigator().push(screen, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String subtitle(MainActivity main) {
        // String.valueOf turns a styled CharSequence into a plain String that can equal a literal,
        // and turns a null subtitle into "null".
        return String.valueOf(main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void opensASpectrumFileFromTheBrowser() throws Exception {
        MainActivity main = AppStart.start();
        // The older mtime fixes the newest-first order: "lamp" is row 0 and "older" is row 1.
        spectrumFile(main, "older").setLastModified(System.currentTimeMillis() - 60000);
        spectrumFile(main, "lamp");
        openBrowserFromLobby(main);
        // Index 1 means the browser sits directly above the lobby in the navigator's stack.
        assertEquals(main.getScnBrowser(), main.getNavigator().getViewControllers().get(1));
        FileBrowserScreen page = (FileBrowserScreen) main.getScnBrowser().vcList.get(0);
        assertEquals(2, page.browserListView.getAdapter().getCount());
        assertEquals("lamp", row(page, 0));
        assertEquals("older", row(page, 1));

        openRow(page, 0);
        assertEquals(555f, value(main, SPMFileKeyId.LambdaP), 0);
        assertTrue(value(main, SPMFileKeyId.LUX) > 0);
        back(main);
        // Back returns to the lobby, whose title is the app name. The spectrum screen's subtitle
        // then names the file that was loaded.
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        push(main, main.getScnSpectrum());
        assertEquals("lamp", subtitle(main));
    }

    @Test
    public void opensAFlickerFileFromAFlickerScreensToolPanel() throws Exception {
        MainActivity main = AppStart.start();
        flickerFile(main, "strobe");
        // The frequency screen becomes stack index 1, so the browser opened from its tool panel
        // lands at index 2.
        tool(push(main, main.getScnFrequency()), R.id.toolPanelBtnOpen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.getScnBrowser(), main.getNavigator().getViewControllers().get(2));
        // Reads the page the pager shows after opening from the flicker screen, not a fixed index.
        FileBrowserScreen page = (FileBrowserScreen) main.getScnBrowser().vcList.get(main.getScnBrowser().vcViewPager.getCurrentItem());
        assertEquals("strobe", row(page, 0));
        openRow(page, 0);
        // 100 Hz within 1 Hz, a 1.5 peak and a 0.5 trough, as traced in flickerFile.
        assertEquals(100f, value(main, SPMFileKeyId.FlkFrequency), 1);
        assertEquals(1.5f, value(main, SPMFileKeyId.FlkMax), 0.01);
        assertEquals(0.5f, value(main, SPMFileKeyId.FlkMin), 0.01);
        back(main);
        assertEquals("strobe", subtitle(main));
        assertEquals(100, main.getScnFrequency().graph.getFrequency());
    }

    @Test
    public void savesAsANamedFileThatOpensAgain() throws Exception {
        MainActivity main = AppStart.start();
        // spectrumFile cleared the data, so parsing loads it back. The lux value is kept to
        // compare after the round trip.
        main.getSpmFile().parseFile(spectrumFile(main, "lamp").getPath());
        float lux = value(main, SPMFileKeyId.LUX);
        MeasureResultScreen screen = push(main, main.getScnSpectrum());

        tool(screen, R.id.toolPanelBtnSave);
        assertTrue(texts().contains("Save File"));
        // OK with no name typed has to be refused with a message.
        tap("OK");
        assertTrue(texts().contains("Filename is empty!"));

        File copy = new File(main.getPathDataDir(), "copy.xls");
        // The first pass writes copy.xls; the second finds it already there and asks before
        // overwriting.
        for (int i = 0; i < 2; i++) {
            tool(screen, R.id.toolPanelBtnSave);
            type("copy");
            tap("OK");
        }
        assertTrue(texts().contains("The file already exists. Do you want to overwrite it?"));
        // Deleting the file before confirming means exists() can only pass if the overwrite really
        // wrote it.
        copy.delete();
        tap("OK");
        assertTrue(copy.exists());
        assertEquals("copy", subtitle(main));

        // Clearing first ensures the lux compared next was read from copy.xls. The tolerance is
        // relative, 1e-4 of the value.
        main.getSpmFile().clearSpectrumData();
        assertEquals(SPMFile.SPMFileType.Spectrometer, main.getSpmFile().parseFile(copy.getPath()));
        assertEquals(lux, value(main, SPMFileKeyId.LUX), lux * 1e-4);
    }

    @Test
    public void renamesAndDeletesBySwipingARow() throws Exception {
        MainActivity main = AppStart.start();
        // "other" is made older, so "lamp" is row 0. Opening it makes it the loaded file, which
        // the rename must then follow.
        spectrumFile(main, "other").setLastModified(System.currentTimeMillis() - 60000);
        spectrumFile(main, "lamp");
        openBrowserFromLobby(main);
        FileBrowserScreen page = (FileBrowserScreen) main.getScnBrowser().vcList.get(0);
        openRow(page, 0);

        swipeAndTap(page, 0, "Rename");
        assertTrue(texts().contains("Please type the new name"));
        type("");
        tap("OK");
        assertTrue(texts().contains("Filename is empty!"));

        swipeAndTap(page, 0, "Rename");
        // Renaming onto an existing name prompts, and Cancel leaves both files as they are.
        type("other");
        tap("OK");
        assertTrue(texts().contains("The file already exists. Do you want to overwrite it?"));
        tap("Cancel");

        swipeAndTap(page, 0, "Rename");
        type("bulb");
        tap("OK");
        File bulb = new File(main.getPathDataDir(), "bulb.xls");
        assertTrue(bulb.exists());
        // After the rename, the loaded path points to the new file and the row shows the new name.
        assertEquals(bulb.getPath(), main.getSpmFile().getFilepathOfSpectrum());
        assertEquals("bulb", row(page, 0));

        // the list reads the count when it is told of the change
        int[] told = {-1};
        // The observer records the count at notification time, so the expected 1 shows the row was
        // removed before observers were told.
        page.browserAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { told[0] = page.browserAdapter.getCount(); }
        });
        swipeAndTap(page, 0, "Delete");
        assertTrue(texts().contains("Are you sure you want to delete \"bulb\"?"));
        tap("OK");
        assertEquals(1, told[0]);
        assertTrue(!bulb.exists());
        // Deleting the loaded file also clears the SPMFile's path.
        assertEquals(null, main.getSpmFile().getFilepathOfSpectrum());
        assertEquals(1, page.browserListView.getAdapter().getCount());
    }

    /** Swipes row i to the left to open its menu, then taps the menu item. */
    private static void swipeAndTap(FileBrowserScreen page, int i, String item) {
        // Idling first lets the list lay out its rows, so getChildAt(i) and the row's size are
        // real.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup row = (ViewGroup) page.browserListView.getChildAt(i);
        // The touch starts 10 px from the row's right edge, at its vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        page.browserListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a twentieth of the width, end half a width to the left. For a 200 px row
        // x goes 190, 180 … 90, and UP is sent at 90 after 120 ms.
        for (int k = 1; k <= 10; k++)
            page.browserListView.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x - k * row.getWidth() / 20f, y, 0));
        page.browserListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - row.getWidth() / 2f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A positive scrollX shows the row slid open to reveal its menu.
        assertTrue(row.getScrollX() > 0);
        // Clicks every TextView in the row whose text matches the item; views collects the row's
        // descendants into the given list.
        for (View v : views(row, new ArrayList<>())) if (v instanceof TextView && item.contentEquals(((TextView) v).getText())) v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String attachments(Intent mail) {
        List<String> names = new ArrayList<>();
        // Keeps the EXTRA_STREAM order, since the tests compare the joined names as one string.
        for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) names.add(u.getLastPathSegment());
        return names.toString();
    }

    @Test
    public void mailsAReportWithChartsAndTheDataFile() throws Exception {
        MainActivity main = AppStart.start();
        main.getSpmFile().parseFile(spectrumFile(main, "lamp").getPath());
        MeasureResultScreen screen = push(main, main.getScnSpectrum());
        tool(screen, R.id.toolPanelBtnMail);
        // Idles so the mail work posted to the looper runs before the started activity is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Measurement Report of Spectrometer"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("- Sensor Type: Spectrometer"));
        assertEquals("[Spectrum.jpg, PPFDSpectrum.jpg, CIE1931.jpg, CIE1976.jpg, CRI.jpg, lamp.xls]", attachments(mail));
        byte[] jpeg = Files.readAllBytes(new File(main.getPathTmpDir(), "CRI.jpg").toPath());
        // JPEG data starts with the bytes FF D8. The length check rules out a near-empty image.
        assertTrue(jpeg.length > 1000 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

        // flicker: the flicker file is attached as a flicker file
        File strobe = flickerFile(main, "strobe");
        main.getSpmFile().parseFile(strobe.getPath());
        // Returns from the spectrum screen before pushing the frequency screen, so the stack does
        // not grow.
        back(main);
        screen = push(main, main.getScnFrequency());
        tool(screen, R.id.toolPanelBtnMail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Flicker_Time Domain.jpg, Flicker_Frequency Domain.jpg, strobe.xls]", attachments(mail));
        // After mailing, the file holds a "Hz<TAB>Amplitude" header it did not have before, and it
        // still parses as a flicker file.
        assertTrue(new String(Files.readAllBytes(strobe.toPath())).contains("Hz\tAmplitude"));  // re-saved
        assertEquals(SPMFile.SPMFileType.Flicker, main.getSpmFile().parseFile(strobe.getPath()));

        // no mail app: the chooser finds nothing
        shadowOf(main.getApplication()).checkActivities(true);
        tool(screen, R.id.toolPanelBtnMail);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedFilesOpenWithTheSameValuesInEnglishAndEuropeanLocales() throws Exception {
        // The default locale is restored in finally so later tests are not run under German
        // formatting.
        Locale initial = Locale.getDefault();
        try {
            for (String qualifiers : new String[] {"en-rUS", "de-rDE"}) {
                // Qualifiers set the resource locale and setDefault sets number formatting, and a
                // fresh app is started for each pair.
                RuntimeEnvironment.setQualifiers(qualifiers);
                Locale.setDefault(qualifiers.equals("en-rUS") ? Locale.US : Locale.GERMANY);
                MainActivity main = AppStart.start();
                SPMFile spm = main.getSpmFile();
                spm.parseFile(spectrumFile(main, "lamp").getPath());
                float lux = value(main, SPMFileKeyId.LUX), x = value(main, SPMFileKeyId.SmallX);
                File copy = new File(main.getPathDataDir(), "copy.xls");
                spm.saveAsSpectrumFile(copy.getPath());
                spm.clearSpectrumData();
                assertEquals(SPMFile.SPMFileType.Spectrometer, spm.parseFile(copy.getPath()));
                assertEquals(lux, value(main, SPMFileKeyId.LUX), lux * 1e-4);
                // SmallX is a small fraction, so an absolute 1e-5 is used here instead of a
                // relative tolerance.
                assertEquals(x, value(main, SPMFileKeyId.SmallX), 1e-5);

                spm.parseFile(flickerFile(main, "strobe").getPath());
                float max = value(main, SPMFileKeyId.FlkMax), f = value(main, SPMFileKeyId.FlkFrequency);
                copy = new File(main.getPathDataFlkDir(), "copy.xls");
                spm.saveAsFlickerFile(copy.getPath());
                assertEquals(SPMFile.SPMFileType.Flicker, spm.parseFile(copy.getPath()));
                assertEquals(max, value(main, SPMFileKeyId.FlkMax), 1e-5);
                assertEquals(f, value(main, SPMFileKeyId.FlkFrequency), 1e-5);
                assertEquals(1000, spm.getFlkData().getTimeDomain().size());
                // Only the German save writes the 1.5 maximum as "1,500000". The values above
                // still match, so the reader accepts a comma as well.
                assertEquals(qualifiers.equals("de-rDE"), new String(Files.readAllBytes(copy.toPath())).contains("\t1,500000"));
            }
        } finally {
            Locale.setDefault(initial);
        }
    }

    @Test
    public void theReaderTakesCrlfAndLfLinesSkipsLinesWithoutATabAndReadsExponents() throws Exception {
        MainActivity main = AppStart.start();
        // Mixes CRLF and bare LF lines. The "SPD:" line and the blank line have no tab and must be
        // skipped.
        StringBuilder s = new StringBuilder("Model Name\tM1\r\nI-Time (us)\t2000\nSPD:\r\n\r\n");
        // Every value is zero except 1.5E1 = 15 at 600 nm, so the peak is 600 nm at 15. Even
        // wavelengths end in CRLF and odd ones in LF.
        for (int nm = 380; nm <= 780; nm++) s.append(nm).append("nm(mW/m^2)\t").append(nm == 600 ? "1.5E1" : "0.000000").append(nm % 2 == 0 ? "\r\n" : "\n");
        File f = new File(main.getPathDataDir(), "hand.xls");
        try (FileWriter w = new FileWriter(f)) { w.write(s.toString()); }
        assertEquals(SPMFile.SPMFileType.Spectrometer, main.getSpmFile().parseFile(f.getPath()));
        assertEquals("M1", main.getSpmFile().getColorParamByKeyID(SPMFileKeyId.ModelName));
        assertEquals(2000f, value(main, SPMFileKeyId.IntegrationTime), 0);
        assertEquals(600f, value(main, SPMFileKeyId.LambdaP), 0);
        assertEquals(15f, value(main, SPMFileKeyId.LambdaPValue), 1e-4);

        // the same rows in a bundled sample, opened by its name, start at their first wavelength too
        File sample = new File("Standard A.xls");
        Files.copy(f.toPath(), sample.toPath());
        try {
            assertEquals(SPMFile.SPMFileType.Spectrometer, main.getSpmFile().parseFile(sample.getPath()));
            assertEquals(600f, value(main, SPMFileKeyId.LambdaP), 0);
        } finally {
            sample.delete();
        }
    }

    @Test
    public void theBrowsersNewestFirstOrderIsAConsistentComparison() throws Exception {
        File a = File.createTempFile("new", ".xls"), b = File.createTempFile("old", ".xls");
        // Giving both files the same mtime makes the comparator see equal dates. Comparator's
        // contract then requires compare(a,b) and compare(b,a) to have opposite signs, which this
        // sum checks.
        b.setLastModified(a.lastModified());
        Comparator<File> newestFirst = FileBrowserScreen.FileAdapter.DateComparator.INSTANCE;
        assertEquals(0, newestFirst.compare(a, b) + newestFirst.compare(b, a));
    }
}
