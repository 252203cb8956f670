/*
 * Plots an x/y point series either as a green line (time domain) or as filled orange steps
 * (frequency), with a frequency caption above the plot. layoutGraph derives axis ranges and label
 * precision from the series before running the base layout. drawGraphBody draws the base body,
 * then the series, then the caption. reset empties the series, after which layoutGraph falls back
 * to unit ranges.
 */
package com.nordatra.uspectrumx.MKModule.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.nordatra.uspectrumx.util.UiUtils;

import java.util.ArrayList;

public final class FrequencyGraph extends BaseGraph {
    /**
     * Points should be in ascending x order, because layoutGraph takes the x range from the first
     * and last points only.
     */
    private ArrayList<PointF> xySeries = new ArrayList<>();
    private int frequency;
    private DomainType dataType = DomainType.TimeDomain;

    public FrequencyGraph(Context context) {
        this(context, null);
    }

    public FrequencyGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrequencyGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }


    @Override
    public void drawGraphBody(Canvas canvas) {
        // The base body is drawn first so the series and caption paint over it.
        super.drawGraphBody(canvas);

        this.drawXySeries(canvas);
        this.drawFrequencyLabel(canvas);
    }

    @Override
    public void reset() {
        super.reset();
        // A fresh list is assigned, so a list given to setXySeries is left untouched.
        this.xySeries = new ArrayList<>();
    }

    @Override
    public void layoutGraph()
    {
        // Enable
        this.getTitleLabel().setHidden(false);
        this.getXAxisLabel().setHidden(false);
        this.getYAxisLabel().setHidden(false);

        if(this.xySeries.size() > 0){

            //calculate x dimension range
            this.getXTicks().getRange().setStart(this.xySeries.get(0).x);
            this.getXTicks().getRange().setEnd(this.xySeries.get(this.xySeries.size() - 1).x);

            //calculate y dimension range
            this.getYTicks().getRange().setStart(Float.MAX_VALUE);
            this.getYTicks().getRange().setEnd(-Float.MAX_VALUE);
            for (PointF pt : this.xySeries){
                if(pt.y > this.getYTicks().getRange().getEnd()){
                    this.getYTicks().getRange().setEnd(pt.y);
                }
                if(pt.y < this.getYTicks().getRange().getStart()){
                    this.getYTicks().getRange().setStart(pt.y);
                }
            }

            // Adjust cPrecision of Y_AXIS Label
            String str = String.format("%.0f",this.getYTicks().getRange().getEnd());
            // Integer digits come from the rounded y maximum as text: 1234.5 formats as "1235",
            // giving 4; a maximum of -12 counts its sign, giving 3.
            this.getYTicks().getFloatFormat().setIntegerDigits(str.length());
            this.getYTicks().getFloatFormat().setFractionDigits(4);
            switch(dataType){
                case TimeDomain:
                    // Adjust cPrecision of X_AXIS Label
                    str = String.format("%.0f",this.getXTicks().getRange().getEnd());
                    this.getXTicks().getFloatFormat().setIntegerDigits(str.length());
                    this.getXTicks().getFloatFormat().setFractionDigits(3);
                    break;
                case Frequency:
                    // Adjust cPrecision of X_AXIS Label
                    str = String.format("%.0f",this.getXTicks().getRange().getEnd());
                    this.getXTicks().getFloatFormat().setIntegerDigits(str.length());
                    this.getXTicks().getFloatFormat().setFractionDigits(0);
                    // Frequency mode pins the x start to 0 whatever the first x, and gives y one
                    // more fraction digit.
                    this.getXTicks().getRange().setStart(0.0f);

                    this.getYTicks().getFloatFormat().setFractionDigits(5);
                    break;
            }
        }else{
            // An empty series gets unit ranges so ticks and labels still lay out.
            this.getXTicks().getRange().setStart(0.0f);
            this.getXTicks().getRange().setEnd(1.0f);
            this.getYTicks().getRange().setStart(0.0f);
            this.getYTicks().getRange().setEnd(1.0f);

            this.getYTicks().getFloatFormat().setIntegerDigits(1);
            this.getYTicks().getFloatFormat().setFractionDigits(2);
        }

        // 4 vertical values
        this.getXTicks().setNum(4);
        // 11 horizontal values
        this.getYTicks().setNum(11);
        super.layoutGraph();
    }
    public void drawFrequencyLabel(Canvas canvas) {

        DisplayMetrics matrics = this.getResources().getDisplayMetrics();
        float scale = matrics.density;
        Paint RFPaint = new Paint();
        RFPaint.setAlpha(255);
        RFPaint.setStrokeWidth(scale);
        RFPaint.setAntiAlias(true);
        RFPaint.setColor((int) 4279416240L);

        // Example: frequency 440 gives "Frequency · 440Hz".
        String s = String.format("Frequency \u00b7 %dHz", this.frequency);
        Font font = new Font(BaseGraph.Companion.getFontCalibriPath(), 22.0f, null);
        // The caption is anchored at the plot's right edge less half the measured width, one text
        // height above the plot top.
        Rect textRect = this.measureText(font, s);
        RFPaint.setTextSize(UiUtils.converter.dpToPxFloat(this.getContext(), font.getDip()) * BaseGraph.Companion.getScale());
        //draw frequency
        // draw without rotating
        this.drawRotatedText(
                canvas,
                s,
                this.getBoundsOfPlotArea().right - textRect.width()/2,
                this.getBoundsOfPlotArea().top - (textRect.height()),
                0,
                RFPaint
        );
    }

    public void drawXySeries(Canvas canvas) {

        // A series of fewer than two points draws nothing: frequency mode needs two for its
        // first step, and one point alone makes no line.
        if(this.xySeries.size() < 2){
            return;
        }
        DisplayMetrics matrics = this.getResources().getDisplayMetrics();
        float scale = matrics.density;
        Paint RFPaint = new Paint();
        RFPaint.setAlpha(255);
        RFPaint.setStrokeWidth(scale);
        RFPaint.setAntiAlias(true);

        Path RFPath = new Path();

        // Any other data type returns without drawing.
        switch(dataType){
            case TimeDomain:
                RFPaint.setStyle(Paint.Style.STROKE);
                RFPaint.setColor(Color.GREEN);

                // lineTo visits every point, including the first again, which adds a zero-length
                // segment.
                PointF pt = this.dataToPixel(this.xySeries.get(0));
                RFPath.moveTo(pt.x, pt.y);
                for (PointF pt1 : this.xySeries) {
                    pt = this.dataToPixel(pt1);
                    RFPath.lineTo(pt.x, pt.y);
                }
                break;
            case Frequency:
                RFPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                RFPaint.setColor( Color.parseColor("#ff7f00"));//orange

                // Each neighbouring pair forms a step: up from the origin's y at x_i to y_i,
                // across to x_{i+1}, then back down. Points (0,2),(10,5),(20,3) give steps [0,10]
                // at 2 and [10,20] at 5; the last point's y never sets a height.
                PointF pt0 = this.dataToPixel(this.xySeries.get(0));
                PointF pt1 = this.dataToPixel(this.xySeries.get(1));
                RFPath.moveTo(pt0.x, this.getOrigin().y);
                RFPath.lineTo(pt0.x, pt0.y);
                RFPath.lineTo(pt1.x, pt0.y);
                RFPath.lineTo(pt1.x, this.getOrigin().y);

                // The loop stops at size - 2, the first point of the last pair.
                int len = this.xySeries.size() - 1;
                // With two points, len is 1 and the loop is skipped, leaving the step built above
                // as the only one.
                for(int i = 1; i < len; ++i){
                    pt0 = this.dataToPixel(this.xySeries.get(i));

                    pt1 = this.dataToPixel(this.xySeries.get(i+1));
                    RFPath.lineTo(pt0.x, this.getOrigin().y);
                    RFPath.lineTo(pt0.x, pt0.y);
                    RFPath.lineTo(pt1.x, pt0.y);
                    RFPath.lineTo(pt1.x, this.getOrigin().y);
                }
                break;
        default:
                return;
        }

        // One path holds the whole line or all the steps, so a single call paints the series.
        canvas.drawPath(RFPath, RFPaint);

    }

    public final int getFrequency() {
        return this.frequency;
    }

    public final void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public final ArrayList<PointF> getXySeries() {
        return this.xySeries;
    }

    public final void setXySeries(ArrayList<PointF> xySeries) {
        // Stores the caller's list; axis ranges change only when layoutGraph runs again.
        this.xySeries = xySeries;
    }

    public final DomainType getDataType() {
        return this.dataType;
    }

    public final void setDataType(DomainType dataType) {
        // The type sets both the label precision in layoutGraph and the draw style in
        // drawXySeries.
        this.dataType = dataType;
    }

}
