/*
 * Drives the app's result screens under Robolectric, starting from a measurement that each test
 * loads the way a user would. Before each test a fresh activity is started and a Gaussian spectrum
 * file is written to its data directory. The file is then opened through the browser tile and the
 * navigator is popped back to the lobby. Tests either tap a lobby tile or push a screen directly.
 * After every click or push they advance the main looper so that transitions and posted UI work
 * finish before the assertions. Flicker tests write their own sample files and parse them straight
 * into the activity's file object.
 */
package com.nordatra.uspectrumx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordatra.ios.ui.BaseViewController;
import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.MKModule.FileIO.ColorLib;
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFileKeyId;
import com.nordatra.uspectrumx.MKModule.Graph.DomainType;
import com.nordatra.uspectrumx.MKModule.Graph.FrequencyGraph;
import com.nordatra.uspectrumx.MKModule.Graph.SpectrumGraph;
import com.nordatra.uspectrumx.screen.BasicScreen;
import com.nordatra.uspectrumx.screen.CieScreen;
import com.nordatra.uspectrumx.screen.CriScreen;
import com.nordatra.uspectrumx.screen.DraggableGridAdapter;
import com.nordatra.uspectrumx.screen.FileBrowserScreen;
import com.nordatra.uspectrumx.screen.PpfdSpectrumScreen;
import com.nordatra.uspectrumx.screen.SpectrumScreen;
import com.nordatra.uspectrumx.screen.TM30Screen2;
import com.nordatra.uspectrumx.screen.module.MeasureResultScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.IntToDoubleFunction;

/**
 * The result screens, opened from the lobby after a measurement file made here was opened in the
 * browser: a 20 nm wide peak of 100 mW/m² at 555 nm over 380..780 nm.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Replaced before every test; every helper reaches the navigator, screens and loaded file
     * through this one activity.
     */
    private MainActivity main;

    @Before
    public void openMeasurement() throws Exception {
        main = AppStart.start();
        File file = new File(main.getPathDataDir(), "Peak555.xls");
        try (FileWriter out = new FileWriter(file)) {
            // The header rows end in CRLF and the data rows in LF, so the file mixes both line
            // ends.
            out.write("Model Name\tTestMeter\r\nI-Time (us)\t100\r\n");
            for (int nm = 380; nm <= 780; nm++) {
                // Writes 401 rows of 100·exp(−½((nm−555)/20)²). At 555 nm the exponent is 0 and
                // the row reads 100.000000; at 575 nm exp(−0.5) gives 60.653066. Locale.US keeps a
                // dot as the decimal separator whatever the default locale is.
                out.write(String.format(Locale.US, "%dnm(mW/m^2)\t%.6f\n", nm, 100 * Math.exp(-0.5 * Math.pow((nm - 555) / 20.0, 2))));
            }
        }
        openFromLobby("browser");
        FileBrowserScreen page = (FileBrowserScreen) main.getScnBrowser().vcList.get(0);
        ListAdapter files = page.browserListView.getAdapter();
        // Every item whose text equals the full path is clicked, and the loop does not break. If
        // nothing matches, nothing opens and the wait below simply runs out.
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItem(i).toString().equals(file.getPath())) {
                page.browserListView.performItemClick(null, i, i);
            }
        }
        // Waits at most 100 rounds of 50 ms sleep plus 50 ms looper time for the activity to
        // report this file as its spectrum. If the path never matches, the loop falls through
        // without failing and the later assertions fail instead.
        for (int i = 0; i < 100 && !file.getPath().equals(main.getSpmFile().getFilepathOfSpectrum()); i++) {
            SystemClock.sleep(50);
            idle(50);
        }
        idle(500);
        // Returns to the lobby root so that each test starts from the same stack with the
        // measurement already loaded.
        main.getNavigator().popToRoot(false);
        idle(500);
    }

    private void idle(long ms) {
        // Runs the main-looper tasks due within the span and advances the Robolectric clock, so
        // delayed UI work such as toasts and transitions takes place.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Taps the lobby's tile for the mode, as a user does. */
    private BaseViewController openFromLobby(String mode) {
        // Matches the mode string against each grid item with equals. An unknown mode taps
        // nothing, and the caller's cast of whatever screen is on top then fails.
        ListAdapter modes = main.getScnBase().lobbyGridView.getAdapter();
        for (int i = 0; i < modes.getCount(); i++) {
            if (mode.equals(modes.getItem(i))) {
                main.getScnBase().lobbyGridView.performItemClick(null, i, i);
            }
        }
        idle(500);
        // The last controller in the navigator stack is the screen the tap just pushed.
        return main.getNavigator().getViewControllers().get(main.getNavigator().getViewControllers().size() - 1);
    }

    /** Opens a screen that is not in this build's lobby list as the lobby's click handler does. */
    private void push(BaseViewController screen) {
        main.getNavigator().push(screen, false);
        idle(500);
    }

    /** Draws the view at its laid-out size, as the screen shows it. */
    private static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Opens a flicker file of count samples at rate Hz in the app, the volts given per sample. */
    private void openFlicker(int count, int rate, IntToDoubleFunction volts) throws IOException {
        // The file name carries the count, so successive calls with different counts write
        // separate files.
        File file = new File(main.getPathDataFlkDir(), "Flicker" + count + ".xls");
        try (FileWriter out = new FileWriter(file)) {
            out.write(String.format("Sample Number\t%d\nSample Frequency\t%d\nTime(sec)\tVoltage\n", count, rate));
            for (int i = 0; i < count; i++) {
                // Each row is the time i/rate in seconds with its voltage; at 2000 Hz, sample 1
                // sits at 0.000500 s.
                out.write(String.format(Locale.US, "%.6f\t%.6f\n", i / (double) rate, volts.applyAsDouble(i)));
            }
        }
        // Parses the file directly instead of going through the browser; screens pushed afterwards
        // read it from the activity's file object.
        main.getSpmFile().parseFile(file.getPath());
    }

    /**
     * On a phone-sized display the value line shows below the toolbar, the cursor rises from the
     * graph's bottom to the curve's peak, and the seek bar lies above the menu bar, where a finger
     * dragged to its right end moves the cursor and the value line to 780 nm.
     */
    private void fitsAndFollowsADrag(MeasureResultScreen screen, TextView value, SpectrumGraph graph, SeekBar bar, View cursor, PointF peak) {
        // Each array receives the window x at index 0 and the window y at index 1.
        int[] content = new int[2], line = new int[2], plot = new int[2], mark = new int[2], at = new int[2], menu = new int[2];
        main.findViewById(R.id.container).getLocationInWindow(content);
        value.getLocationInWindow(line);
        graph.getLocationInWindow(plot);
        cursor.getLocationInWindow(mark);
        bar.getLocationInWindow(at);
        screen.menu.getLocationInWindow(menu);
        // The value line's top must not lie above the activity's content container.
        assertTrue(line[1] + " < " + content[1], line[1] >= content[1]);
        assertEquals(graph.getWidth(), graph.getHeight());
        // The cursor view's bottom edge lines up with the graph's bottom edge.
        assertEquals(plot[1] + graph.getHeight(), mark[1] + cursor.getHeight());
        // The cursor's top sits within 1 px of the pixel the graph maps the peak to.
        assertEquals(plot[1] + graph.dataToPixel(peak).y, mark[1], 1);
        assertTrue(at[1] + bar.getHeight() + " > " + menu[1], at[1] + bar.getHeight() <= menu[1]);

        // The touch y is the seek bar's vertical middle in window coordinates. The events are
        // dispatched to the decor view so that normal dispatch routes them to the bar.
        float cursorX = cursor.getTranslationX(), y = at[1] + bar.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        // Presses at the bar's centre, then drags to its last pixel, because x at the full width
        // would fall just outside the bar. The event times are 0, 50 and 100 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 2f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() - 1, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, at[0] + bar.getWidth() - 1, y, 0));
        // The right end gives the maximum progress of 400, that is 380 + 400 = 780 nm.
        assertTrue(value.getText().toString().startsWith("780 nm"));
        assertTrue(cursor.getTranslationX() > cursorX);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void spectrumCursorStartsAtThePeakAndTheSeekBarStaysInTheData() {
        SpectrumScreen screen = (SpectrumScreen) openFromLobby("spectrum");
        // The peak row of 100.000000 shows with two decimals.
        assertEquals("555 nm, 100.00 mW/m²", screen.spectrumValue.getText().toString());
        // Progress counts nanometres from 380, so 555 − 380 = 175, and 401 data points give a
        // maximum of 400.
        assertEquals(175, screen.seekBar.getProgress());
        assertEquals(400, screen.seekBar.getMax());
        fitsAndFollowsADrag(screen, screen.spectrumValue, screen.spectrumGraph, screen.seekBar, screen.seekBarCursor, new PointF(555, 100));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void ppfdSpectrumShowsPhotonFluxAndTheChosenReference() {
        PpfdSpectrumScreen screen = (PpfdSpectrumScreen) openFromLobby("ppfd spectrum");
        // Photon flux grows with the wavelength, so its peak sits 1 nm above the irradiance peak.
        double peak = 100 * Math.exp(-0.5 * Math.pow(1 / 20.0, 2)) * 556 * 0.008359347 / 1000;
        // Built with the default locale and four decimals, the same way the value line is expected
        // to render.
        assertEquals(String.format("556 nm, %.4f umol/m²/s", peak), screen.ppfdSpectrumValue.getText().toString());
        fitsAndFollowsADrag(screen, screen.ppfdSpectrumValue, screen.ppfdspectrumGraph, screen.ppfdseekBar, screen.ppfdseekBarCursor, new PointF(556, (float) peak));
        // The reference series is read from the chosen reference file in the data directory;
        // deleting that file below empties it.
        assertEquals(451, screen.ppfdspectrumGraph.getReferenceSeries().size());
        assertEquals("Chlorophyll A", screen.referencePPFD.getText().toString());
        assertEquals(400, screen.ppfdseekBar.getMax());

        // a dark measurement: drawing the reference to its zero peak leaves the reference's values
        main.getSpmFile().siColorCalc(380f, 780f, new ArrayList<>(Collections.nCopies(401, 0f)));
        // Re-reads the recalculated all-zero spectrum over 380..780 nm before point 100 of the
        // reference is captured.
        screen.viewWillAppear();
        float reference = screen.ppfdspectrumGraph.getReferenceSeries().get(100).y;
        draw(screen.ppfdspectrumGraph);
        // Compared with a delta of 0, so drawing must leave the stored value exactly as it was.
        assertEquals(reference, screen.ppfdspectrumGraph.getReferenceSeries().get(100).y, 0);

        new File(main.getPathDataDir(), "Chlorophyll_A.txt").delete();
        screen.viewWillAppear();
        // Gives the posted toast time to be shown before it is read.
        idle(10);
        assertEquals("No File Found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.ppfdspectrumGraph.getReferenceSeries().size());
    }

    @Test
    public void cieDiagramsShowThePointInBothSpaces() {
        CieScreen cie1931 = (CieScreen) openFromLobby("cie1931");
        // Read from the static colour-space object filled from the loaded spectrum; the 1976
        // screen's expected u′ and v′ are derived from these same x and y.
        float x = ColorLib.colorSpace.smallX, y = ColorLib.colorSpace.smallY;
        assertTrue(x > 0.3 && x < 0.4 && y > 0.6);
        assertEquals(new PointF(x, y), cie1931.graphCIE.getXyPt());
        assertTrue(cie1931.textCieCCT.getText().toString().startsWith("CCT · "));
        assertTrue(cie1931.textCieCoordinate.getText().toString().startsWith("x: 0.3"));
        // Returns to the lobby between the two tiles, because both tiles open a CieScreen.
        main.getNavigator().popToRoot(false);
        idle(500);

        CieScreen cie1976 = (CieScreen) openFromLobby("cie1976");
        // Standard CIE 1976 conversion. For example, x = 0.3 and y = 0.6 give a denominator of
        // −0.6 + 7.2 + 3 = 9.6, so u′ = 1.2/9.6 = 0.125 and v′ = 5.4/9.6 = 0.5625.
        float u = 4 * x / (-2 * x + 12 * y + 3), v = 9 * y / (-2 * x + 12 * y + 3);
        String text = cie1976.textCieCoordinate.getText().toString();
        // Formatting through the file object with the Unknown key is expected to match the
        // screen's own text for both coordinates.
        assertTrue(text, text.startsWith(String.format("u': %s", main.getSpmFile().formatValue(u, SPMFileKeyId.Unknown))));
        assertTrue(text, text.endsWith(String.format("v': %s", main.getSpmFile().formatValue(v, SPMFileKeyId.Unknown))));
        assertEquals("u'", cie1976.graphCIE.getXAxisLabel().getText());
    }

    @Test
    public void criBarTouchShowsItsValue() {
        CriScreen screen = (CriScreen) openFromLobby("cri");
        // Lays out and draws explicitly at 320×320 px so that the plot-area bounds are computed
        // before the touch.
        screen.graphCRI.layout(0, 0, 320, 320);
        screen.graphCRI.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        android.graphics.Rect plot = screen.graphCRI.getBoundsOfPlotArea();
        // 2.5/15 of the plot height is the middle of the third of fifteen equal bands, the one the
        // screen reports as R3.
        float y = plot.top + plot.height() * 2.5f / 15;
        screen.graphCRI.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, plot.left + 1, y, 0));
        assertEquals("R3 · 0.00", screen.textCriSelectedValue.getText().toString());
    }

    @Test
    public void tm30ViewsSwitchAndCesShowsItsBars() throws Exception {
        push(main.getScnTm30());
        // Reads the private flag by reflection; choosing switcher item 1 turns it from false to
        // true.
        java.lang.reflect.Field plot = main.getScnTm30().graph.getClass().getDeclaredField("isRfRgPlot");
        plot.setAccessible(true);
        assertEquals(false, plot.get(main.getScnTm30().graph));
        ((RadioButton) main.getScnTm30().switcher.findViewById(R.id.scnTM30SwitcherItem1)).performClick();
        assertEquals(true, plot.get(main.getScnTm30().graph));

        TM30Screen2 ces = main.getScnTm30Ces();
        push(ces);
        assertEquals("Rf · 0.00", ces.textRfValue.getText().toString());
        assertEquals("Rg · 0.00", ces.textRgValue.getText().toString());
        assertEquals(99, ces.graphCes.getDataSeries().size());
        // a series of 15 values draws all 99 rows, the rest empty
        ces.graphCes.getDataSeries().subList(15, 99).clear();
        // Drawing after cutting the series to 15 values must still yield bar ranges for all 99
        // rows.
        draw(ces.graphCes);
        assertEquals(99, ces.graphCes.getBarsRangeInfo().size());
    }

    @Test
    public void basicTilesShowTheSelectedValuesAndFollowADrag() {
        BasicScreen screen = (BasicScreen) openFromLobby("basic");
        // Measures with unspecified specs, then lays out at 320×480 px so that the holder at
        // position 0 is bound and can be found.
        screen.recyclerView.measure(0, 0);
        screen.recyclerView.layout(0, 0, 320, 480);
        assertTrue(screen.getItemSpacing() > 0);
        String first = screen.paramsLabelList.get(0);
        assertEquals(main.getSpecSelectorFile().getItems(), screen.paramsLabelList);
        DraggableGridAdapter.MyViewHolder tile = (DraggableGridAdapter.MyViewHolder) screen.recyclerView.findViewHolderForAdapterPosition(0);
        String value = main.getSpmFile().getParamByKeyID(main.getSpmFile().getSPMFileKeyIdForName(first));
        // The tile shows the stored string parsed to a float and reformatted with the key's own
        // formatting.
        assertEquals(main.getSpmFile().formatValue(Float.parseFloat(value), main.getSpmFile().getSPMFileKeyIdForName(first)), tile.getValue().getText().toString());
        // a tile is as tall as the 145.7 dp image
        assertEquals((int) (145.7f * main.getResources().getDisplayMetrics().density), tile.itemView.getLayoutParams().height);

        DraggableGridAdapter adapter = (DraggableGridAdapter) ((com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.findWrappedAdapter(screen.wrappedAdapter, DraggableGridAdapter.class)));
        // Moving position 0 to 2 reorders the screen's label list itself, so the first label ends
        // up at index 2.
        adapter.onMoveItem(0, 2);
        assertEquals(first, screen.paramsLabelList.get(2));
    }

    @Test
    public void flickerScreenSwitchesDomainsAndShowsTheFrequency() throws IOException {
        // 2000 samples at 2000 Hz cover one second of a 100 Hz sine around 1 V, so the graph is
        // expected to report 100 Hz.
        openFlicker(2000, 2000, i -> 1 + 0.5 * Math.sin(2 * Math.PI * 100 * i / 2000.0));
        push(main.getScnFrequency());
        assertEquals(100, main.getScnFrequency().graph.getFrequency());
        assertEquals(DomainType.TimeDomain, main.getScnFrequency().graph.getDataType());
        ((RadioButton) main.getScnFrequency().switcher.findViewById(R.id.scnFrequencySwitcherItem1)).performClick();
        assertEquals(DomainType.Frequency, main.getScnFrequency().graph.getDataType());
        assertTrue(main.getScnFrequency().graph.getXySeries().size() > 0);
        // a single sample: no time-domain point to plot
        openFlicker(1, 2000, i -> 1);
        ((RadioButton) main.getScnFrequency().switcher.findViewById(R.id.scnFrequencySwitcherItem0)).performClick();
        assertEquals(0, main.getScnFrequency().graph.getXySeries().size());

        // The flicker screen's tiles follow the flicker selector file's items.
        push(main.getScnFlicker());
        assertEquals(main.getFlkSelectorFile().getItems(), main.getScnFlicker().paramsLabelList);
    }

    @Test
    public void frequencyBarsReachTheLastPointAndOnePointDrawsNoBar() throws IOException {
        // An impulse of six samples at 6 Hz: bars at 1, 2 and 3 Hz, the last one from 2 to 3 Hz.
        openFlicker(6, 6, i -> i == 0 ? 1 : 0);
        push(main.getScnFrequency());
        ((RadioButton) main.getScnFrequency().switcher.findViewById(R.id.scnFrequencySwitcherItem1)).performClick();
        idle(500);
        FrequencyGraph graph = main.getScnFrequency().graph;
        android.graphics.Rect plot = graph.getBoundsOfPlotArea();
        // With the axis spanning 0..3 Hz, 5/6 of the width is 2.5 Hz, the middle of the last bar.
        // The pixel 3 px above the bottom must have that bar's colour.
        assertEquals(0xffff7f00, draw(graph).getPixel(plot.left + plot.width() * 5 / 6, plot.bottom - 3));

        // two samples give one point past 0 Hz
        openFlicker(2, 2, i -> i);
        // Popping and pushing again makes the screen load the two-sample file; the graph variable
        // still holds the same graph instance.
        main.getNavigator().popToRoot(false);
        idle(500);
        push(main.getScnFrequency());
        assertEquals(1, graph.getXySeries().size());
        // Drawing a single point must finish without throwing.
        draw(graph);
    }

    @Test
    @Config(qualifiers = "w360dp-h120dp")
    public void flickerScreenOpensInAShortWindow() {
        // The switcher takes the whole body, so the graph's weighted slot gets no height.
        push(main.getScnFrequency());
        // A height of exactly 0 shows the screen still opens with no room left for the graph.
        assertEquals(0, main.getScnFrequency().graph.getHeight());
    }
}
