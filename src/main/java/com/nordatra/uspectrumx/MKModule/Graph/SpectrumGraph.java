/*
 * Plots a spectrum as filled strips between consecutive samples, each strip painted in the color
 * that wavelengthToColor gives for its left sample's x, and can draw an orange reference polyline
 * over it. layoutGraph sets the tick counts and axis ranges from the main series, falling back to
 * fixed defaults when the series is empty. drawGraphBody then calls drawSeries, which records the
 * peak y in maxSeriesValue. It then calls drawReferenceSeries, which reads that peak to rescale
 * the reference curve. The two draw methods therefore have to run in that order on each pass.
 */
package com.nordatra.uspectrumx.MKModule.Graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.nordatra.rd.uspectrumpar.R;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public final class SpectrumGraph extends BaseGraph {

    /**
     * Peak y of the reference series. drawReferenceSeries computes it only when the main series is
     * non-empty, and uses it as the divisor of the scaling ratio.
     */
    private float maxReferenceValue;

    /**
     * Peak y of the main series. layoutGraph resets it to 0 and drawSeries recomputes it;
     * drawReferenceSeries reads it afterwards.
     */
    private float maxSeriesValue;

    private ArrayList<PointF> referenceSeries;

    private ArrayList<PointF> series;

    /**
     * Returns the live list, not a copy, so edits made through it reach the graph. The axis ranges
     * follow those edits only after layoutGraph runs again.
     */
    public final ArrayList<PointF> getReferenceSeries() {
        return this.referenceSeries;
    }

    public final ArrayList<PointF> getSeries() {
        return this.series;
    }

    /**
     * Must not be null, because layoutGraph and both draw methods call size() on this list and on
     * the main series.
     */
    public final void setReferenceSeries(ArrayList<PointF> list) {
        this.referenceSeries = list;
    }

    public final void setSeries(ArrayList<PointF> list) {
        this.series = list;
    }

    // Approximates the visible color of a wavelength (nm) as an opaque ARGB value.
    public final long wavelengthToColor(float waveLength) {
        // Each 0..1 channel comes from a piecewise-linear ramp over bands between 360 and 781 nm,
        // and every channel stays 0 outside those bands. Multiplying by 255 maps a channel onto
        // one byte.
        short intensityAttenuation = 255;
        float r = 0.0F;
        float g = 0.0F;
        float b = 0.0F;
        // Example: at 380 nm, r = -(380-440)/80 = 0.75 and b = 1. The intensity below is 0.3 +
        // 0.7*20/60 ≈ 0.533, so red becomes 102 and blue 136.
        if (waveLength >= (float) 360 && waveLength < (float) 440) {
            r = -(waveLength - (float) 440) / ((float) 440 - (float) 360);
            b = 1.0F;
        } else if (waveLength >= (float) 440 && waveLength < (float) 490) {
            g = (waveLength - (float) 440) / ((float) 490 - (float) 440);
            b = 1.0F;
        } else if (waveLength >= (float) 490 && waveLength < (float) 510) {
            b = -(waveLength - (float) 510) / ((float) 510 - (float) 490);
            g = 1.0F;
        } else if (waveLength >= (float) 510 && waveLength < (float) 580) {
            r = (waveLength - (float) 510) / ((float) 580 - (float) 510);
            g = 1.0F;
        } else if (waveLength >= (float) 580 && waveLength < (float) 645) {
            g = -(waveLength - (float) 645) / ((float) 645 - (float) 580);
            r = 1.0F;
        } else if (waveLength >= (float) 645 && waveLength < (float) 781) {
            r = 1.0F;
        }

        float intensityFactor;
        // Brightness ramps down to 0.3 at both ends of the band, and drops to 0 outside 360..781,
        // which turns every channel black there.
        if (waveLength >= (float) 360 && waveLength < (float) 420) {
            intensityFactor = 0.3F + 0.7F * (waveLength - (float) 360) / ((float) 420 - (float) 360);
        } else if (waveLength >= (float) 420 && waveLength < (float) 701) {
            intensityFactor = 1.0F;
        } else if (waveLength >= (float) 701 && waveLength < (float) 781) {
            intensityFactor = 0.3F + 0.7F * ((float) 780 - waveLength) / (float) 80;
        } else {
            intensityFactor = 0.0F;
        }

        // Red is shifted into bits 16-23, green into 8-15 and blue into the low byte; the (long)
        // casts truncate. For example, 500 nm gives g = 255 and b = 0.5*255 = 127.5, which
        // truncates to 127.
        long argb = 4278190080L | (long)(r * intensityFactor * (float)intensityAttenuation) << 16 | (long)(g * intensityFactor * (float)intensityAttenuation) << 8 | (long)(b * intensityFactor * (float)intensityAttenuation);
        return argb;
    }

    @Override
    public void drawGraphBody(Canvas canvas) {
        // The base drawing is painted first, so the strips and reference line land on top of it.
        // drawSeries must come before drawReferenceSeries, because it computes the peak used for
        // scaling.
        super.drawGraphBody(canvas);
        this.drawSeries(canvas);
        this.drawReferenceSeries(canvas);
    }

    @Override
    public void layoutGraph() {
        // Clearing both peaks keeps a maximum left over from earlier data out of the reference
        // scaling until drawSeries recomputes it.
        this.maxSeriesValue = 0.0F;
        this.maxReferenceValue = 0.0F;
        this.getXTicks().setNum(11);
        this.getYTicks().setNum(11);
        this.getYReferenceTicks().setNum(2);
        this.getXTicks().getFloatFormat().setIntegerDigits(3);
        this.getXTicks().getFloatFormat().setFractionDigits(0);
        // With no data, the graph uses a fixed 350..780 nm X axis and a 0..1 Y range, so it still
        // shows ticks.
        if (this.series.size() == 0) {
            this.getXTicks().getRange().setStart((float)350);
            this.getXTicks().getRange().setEnd((float)780);
            this.getYTicks().getRange().setStart(0.0F);
            this.getYTicks().getRange().setEnd(1.0F);
            this.getYTicks().getFloatFormat().setIntegerDigits(2);
            this.getYTicks().getFloatFormat().setFractionDigits(2);
        } else {
            // The X axis runs from the first sample's x to the last one's. It covers the data only
            // when the series is sorted ascending by x.
            this.getXTicks().getRange().setStart(this.series.get(0).x);
            this.getXTicks().getRange().setEnd(CollectionsKt.last(this.series).x);
            this.getYTicks().getRange().setStart(0.0F);
            // The Y end starts at 0 and the loop below only raises it, so data whose y values are
            // all zero or negative leaves a 0..0 range.
            this.getYTicks().getRange().setEnd(0.0F);
            this.getYTicks().getFloatFormat().setIntegerDigits(2);
            this.getYTicks().getFloatFormat().setFractionDigits(3);
            Iterator<PointF> iterator = this.series.iterator();

            // Acts as end = max(end, y) for each point; for example, y values 0.1, 0.7 and 0.4
            // leave end at 0.7.
            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                PointF symbol = iterator.next();
                BaseGraph.Range yRange = this.getYTicks().getRange();
                boolean isAboveEnd = symbol.y > this.getYTicks().getRange().getEnd();
                float end;
                if (isAboveEnd) {
                    end = symbol.y;
                } else {
                    end = this.getYTicks().getRange().getEnd();
                }

                yRange.setEnd(end);
            }
        }

        // The reference axis gets a 0..1 range with two ticks only when reference data exists;
        // otherwise its range collapses to 0..0.
        if (this.referenceSeries.size() != 0) {
            this.getYReferenceTicks().getRange().setStart(0.0F);
            this.getYReferenceTicks().getRange().setEnd(1.0F);
            this.getYReferenceTicks().getFloatFormat().setIntegerDigits(1);
            this.getYReferenceTicks().getFloatFormat().setFractionDigits(0);
        } else {
            this.getYReferenceTicks().getRange().setStart(0.0F);
            this.getYReferenceTicks().getRange().setEnd(0.0F);
        }

        // The base layout runs last, so it sees the ranges, tick counts and formats set above.
        super.layoutGraph();
    }

    public void drawSeries(Canvas canvas) {
        // A single-point series draws nothing but still sets maxSeriesValue to that point's y.
        if (this.series.size() != 0) {
            Resources resources = this.getResources();
            float density = resources.getDisplayMetrics().density;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAlpha(255);
            // A stroke width equal to the display density makes the strip outline one dp wide.
            paint.setStrokeWidth(density);
            paint.setAntiAlias(true);
            Path shapePath = new Path();
            int i = 1;
            PointF previousSymbol = this.series.get(0);
            PointF previousSymbolPixel = this.dataToPixel(previousSymbol);
            // Seeds the running peak with the first y; the loop starts at index 1 and raises the
            // peak as it walks the series.
            this.maxSeriesValue = this.series.get(0).y;

            for(int size = this.series.size(); i < size; ++i) {
                if (this.series.get(i).y > this.maxSeriesValue) {
                    this.maxSeriesValue = this.series.get(i).y;
                }

                PointF symbol = this.series.get(i);
                PointF symbolPixel = this.dataToPixel(symbol);
                // Each strip takes the color of its left sample's wavelength. Casting the long to
                // int keeps its low 32 bits, which hold the ARGB value.
                paint.setColor((int)this.wavelengthToColor(previousSymbol.x));
                shapePath.reset();
                // Each strip is a quadrilateral that rises from the origin line under the left
                // sample, runs to both sample pixels and drops back under the right sample. For
                // example, samples (500, 0.2) and (501, 0.4) fill the area under that segment in
                // the 500 nm color.
                shapePath.moveTo(previousSymbolPixel.x, this.getOrigin().y);
                shapePath.lineTo(previousSymbolPixel.x, previousSymbolPixel.y);
                shapePath.lineTo(symbolPixel.x, symbolPixel.y);
                shapePath.lineTo(symbolPixel.x, this.getOrigin().y);
                shapePath.close();
                canvas.drawPath(shapePath, paint);
                previousSymbol = symbol;
                previousSymbolPixel = symbolPixel;
            }

        }
    }

    public void drawReferenceSeries(Canvas canvas) {
        if (this.referenceSeries.size() != 0) {
            Resources resources = this.getResources();
            float density = resources.getDisplayMetrics().density;
            byte startPointIdx = 1;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAlpha(255);
            // The stroke width is 6 raw pixels, whereas the series outline is scaled by density.
            paint.setStrokeWidth((float)6);
            paint.setAntiAlias(true);
            Path shapePath = new Path();
            PointF item;
            PointF previousSymbolPixel;
            int i;
            int size;
            // With no main series there is no peak to match, so reference points are plotted at
            // their raw values.
            if (this.series.size() == 0) {
                item = this.referenceSeries.get(0);
                previousSymbolPixel = this.dataToPixel(item);
                i = startPointIdx;

                for(size = this.referenceSeries.size(); i < size; ++i) {
                    item = this.referenceSeries.get(i);
                    PointF symbolPixel = this.dataToPixel(item);
                    Context context = this.getContext();
                    paint.setColor(context.getResources().getColor(R.color.darkOrange));
                    shapePath.reset();
                    // Each segment is its own path from the previous pixel to the current one, and
                    // together the segments form a polyline.
                    shapePath.moveTo(previousSymbolPixel.x, previousSymbolPixel.y);
                    shapePath.lineTo(symbolPixel.x, symbolPixel.y);
                    shapePath.close();
                    canvas.drawPath(shapePath, paint);
                    previousSymbolPixel = symbolPixel;
                }
            } else {
                // Seeds the reference peak with the first y; the scan below then covers every
                // point from index 0.
                this.maxReferenceValue = this.referenceSeries.get(0).y;

                for(i = 0; i < this.referenceSeries.size(); ++i) {
                    if (this.referenceSeries.get(i).y > this.maxReferenceValue) {
                        this.maxReferenceValue = this.referenceSeries.get(i).y;
                    }
                }

                // Draw the reference scaled so its peak matches the series peak; its points keep
                // their own values.
                float sideRatio = this.maxSeriesValue / this.maxReferenceValue;
                // Example: a series peak of 0.8 and a reference peak of 2.0 give sideRatio 0.4, so
                // a reference point at 1.5 is plotted at y 0.6.
                item = this.referenceSeries.get(0);
                previousSymbolPixel = this.dataToPixel(new PointF(item.x, item.y * sideRatio));
                i = startPointIdx;

                for(size = this.referenceSeries.size(); i < size; ++i) {
                    item = this.referenceSeries.get(i);
                    PointF symbolPixel = this.dataToPixel(new PointF(item.x, item.y * sideRatio));
                    Context context = this.getContext();
                    paint.setColor(context.getResources().getColor(R.color.darkOrange));
                    shapePath.reset();
                    shapePath.moveTo(previousSymbolPixel.x, previousSymbolPixel.y);
                    shapePath.lineTo(symbolPixel.x, symbolPixel.y);
                    shapePath.close();
                    canvas.drawPath(shapePath, paint);
                    previousSymbolPixel = symbolPixel;
                }

            }
        }
    }

    public SpectrumGraph(Context context) {
        this(context, null);
    }

    public SpectrumGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both lists start empty, so layoutGraph and the draw methods can call size() before any
        // data is set.
        this.series = new ArrayList<>();
        this.referenceSeries = new ArrayList<>();
        this.getTitleLabel().setText("Spectrum");
        this.getXAxisLabel().setText("X (nm)");
        this.getYAxisLabel().setText("Y (mW/m\u00b2)");
    }
}
