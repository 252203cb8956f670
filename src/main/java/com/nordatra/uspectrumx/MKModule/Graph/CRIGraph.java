/*
 * Draws fifteen horizontal color bars labelled R1 to R15, each as long as its value scaled against
 * a fixed 0 to 100 x axis, and reports which bar is touched. layoutGraph sets the tick counts and
 * ranges, then runs the base layout. onDraw lets the base draw first, then drawBars paints each
 * bar in its CRI_COLOR entry and records that bar's row rectangle in barsRangeInfo. onTouchEvent
 * hit-tests those rectangles, so touches can find a bar only after a draw, and the listener
 * receives the bar index.
 */
package com.nordatra.uspectrumx.MKModule.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.nordatra.uspectrumx.util.UiUtils;

import java.util.ArrayList;

/** Custom class CRIGraph (derived from BaseGraph)
 *
 * This class is especially suited to draws color bars
 * in horizontal type
 * Please refer to BaseGraph class for more details
 **/

public final class CRIGraph extends BaseGraph {

    //--- properties ---
    private ArrayList<Float> dataSeries = new ArrayList<>();
    /**
     * One rectangle per bar row, spanning the full plot width rather than the drawn length;
     * rebuilt on every draw and read by onTouchEvent.
     */
    private  ArrayList<Rect> barsRangeInfo = new ArrayList<>();
    /**
     * Colors by bar index. drawBars reads indices 0 to 14, so a replacement array needs at least
     * fifteen entries; the int cast keeps each long's low 32 bits.
     */
    public long[] CRI_COLOR;

    //--- custom listener ---
    private BarTouchListener eventListener;

    public CRIGraph(Context context) {
        this(context, null);
    }

    public CRIGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CRIGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setScaleType(ScaleType.FitXY);
        this.getYTicks().setHidden(false);
        this.getYGrid().setHidden(false);
        this.getYAxisLabel().setHidden(false);
        this.getXAxisLabel().setHidden(false);
        CRI_COLOR = new long[] {
                4293437360L, 4291604868L, 4289446241L, 4285515167L, 4286563039L, 4287608575L,
        4291601919L, 4293829615L, 4293468492L, 4294964310L, 4279020682L,
        4278213568L, 4294961370L, 4285300047L, 4293832877L};
    }

    /** set CRIGraph properties
     *
     */
    @Override
    public void layoutGraph()
    {
        // x axis is CRI
        this.getXTicks().setNum(11);
        // Eleven ticks over 0 to 100 put one every 10; drawBars also uses this end value to clamp
        // and scale bar widths.
        this.getXTicks().getRange().setStart(0.0f);
        this.getXTicks().getRange().setEnd(100.0f);
        this.getXTicks().getFloatFormat().setIntegerDigits(3);
        this.getXTicks().getFloatFormat().setFractionDigits(0);

        // y axis is color bar from R1->R15
        this.getYTicks().setNum(15);
        this.getYTicks().getRange().setStart(0.0f);
        // Both ends are 0 because the y axis has no numeric scale; drawBars writes the R labels
        // itself.
        this.getYTicks().getRange().setEnd(0.0f);
        this.getYTicks().getFloatFormat().setIntegerDigits(7);
        this.getYTicks().getFloatFormat().setFractionDigits(0);

        // The base layout runs last so it sees the tick settings above.
        super.layoutGraph();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Draw CRIBody view
     *  ViewBody drawing
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars are drawn after the base so they sit on top of the grid and axes.
        drawBars(canvas);
    }
    public void drawBars(Canvas canvas) {
        int      i;
        float    rvalue; //value of color bar
        float    barHeight;
        Point bar = new Point(); //current bar position
        Typeface ytFontType;

        // y - axis label is from R1 - R15
        float barGap = UiUtils.converter.dpToPxFloat(this.getContext(), 8) * BaseGraph.Companion.getScale();
        // The plot height holds fifteen bars and sixteen gaps of barGap. Example: height 400
        // and gap 10 gives (400 - 10) / 15 - 10 = 16 per bar.
        barHeight = ((this.getBoundsOfPlotArea().height() - barGap * 1.0f) / 15) - barGap;

        // font type
        if(this.getYTicks().getFont().getTypeface() != null){
            ytFontType = this.getYTicks().getFont().getTypeface();
        }else{
            // The base Calibri typeface is used when the y tick font has none.
            ytFontType = this.getTypefaceCalibri();
        }

        // Draw R1-R15 bar
        barsRangeInfo.clear();
        bar.set(this.getBoundsOfPlotArea().left, this.getBoundsOfPlotArea().top);
        for (i = 0; i < 15; i++) {

            //get value of color bar
            if(this.dataSeries.size() >= 15){
                // Values are used only when the series has at least fifteen entries; a shorter or
                // empty series draws every bar at zero with label 0, and entries past index 14 are
                // ignored.
                rvalue = this.dataSeries.get(i);
            }else{
                rvalue = 0;
            }
            // bar length uses the magnitude, clamped to the x axis maximum
            float barLength = Math.abs(rvalue);
            if(barLength > this.getXTicks().getRange().getEnd()){
                barLength = this.getXTicks().getRange().getEnd();
            }
            // Example: value 50 on a 600 px plot gives 50 * 600 / 100 = 300 px; -120 clamps to 100
            // and fills the whole width.
            float barWidth = barLength * this.getBoundsOfPlotArea().width()/ this.getXTicks().getRange().getEnd();

            //bar offset y
            Point barOffset = new Point();
            // Bar i sits one gap below the top plus i steps of gap plus height: gap 10 and height
            // 16 put bar 2 at top + 10 + 26 * 2 = top + 62.
            barOffset.set(bar.x, (int) (bar.y + (barGap) + (barGap + barHeight) * i));
            //bar record
            Rect dynamicBar = new Rect();
            dynamicBar.set(
                    this.getBoundsOfPlotArea().left,
                    barOffset.y,
                    this.getBoundsOfPlotArea().right,
                    (int) (barOffset.y + barHeight));
            barsRangeInfo.add(dynamicBar);

            //draw color bar
            Paint barPaint = new Paint();
            DisplayMetrics matrics = this.getResources().getDisplayMetrics();
            float scale = matrics.density;
            barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            barPaint.setAlpha(255);
            barPaint.setStrokeWidth( 1.0f * scale);
            barPaint.setAntiAlias(true);
            barPaint.setColor((int) this.CRI_COLOR[i]);

            Path barPath = new Path();
            barPath.reset();
            barPath.moveTo(barOffset.x, barOffset.y);
            barPath.lineTo(barOffset.x + barWidth, barOffset.y);
            barPath.lineTo(barOffset.x + barWidth, barOffset.y + (barHeight));
            barPath.lineTo(barOffset.x, barOffset.y + (barHeight));
            canvas.drawPath(barPath, barPaint);

            // if the value is negative, outline the bar in white
            if (rvalue < 0) {
                // The same path is stroked again, so a negative value appears as a white-edged bar
                // of its magnitude.
                barPaint.setStyle(Paint.Style.STROKE);
                barPaint.setStrokeWidth(barGap / 3);
                barPaint.setColor(Color.WHITE);
                canvas.drawPath(barPath, barPaint);
            }


            //draw axis label R1 - R15
            barPaint.setTypeface(ytFontType);
            // The paint is reused, so every text property is reset after the fill and outline
            // settings.
            barPaint.setTextSize(UiUtils.converter.dpToPxFloat(this.getContext(), this.getYTicks().getFont().getDip()) * BaseGraph.Companion.getScale());
            barPaint.setColor((int) this.CRI_COLOR[i]);
            barPaint.setAlpha(this.getYTicks().getAlpha());
            barPaint.setAntiAlias(true);
            barPaint.setStyle(Paint.Style.FILL);
            // Example: i = 0 and 87.6 give "R 1   88"; a negative value keeps its sign here though
            // its bar shows the magnitude.
            String yTickLabel = String.format("R%2d %4d", i + 1, Math.round(rvalue));
            this.drawRotatedText(
                    canvas,
                    yTickLabel,
                    this.getBoundsOfYTicks().exactCenterX(),
                    this.barsRangeInfo.get(i).exactCenterY(),
                    0,
                    barPaint
            );
        }
    }



    /** Touch CRIBody view
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Down and move events hit-test the bar rows, while up and other events skip the test.
        // Every event returns true, so this view consumes the whole gesture.
        boolean     is_click = true;
        int      action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                is_click = true;
                break;
            case MotionEvent.ACTION_MOVE:
                is_click = true;
                break;
            case MotionEvent.ACTION_UP:
                is_click = false;
                break;
            default:
                break;
        }
        if (is_click)
        {
            for (int i = 0; i < this.barsRangeInfo.size(); i++) {
                Rect bar = this.barsRangeInfo.get(i);
                // Bounds are half-open, so a touch on a row's right or bottom edge misses it. The
                // first matching row wins, and the touch is consumed even without a listener.
                if ((event.getX() >= bar.left) && (event.getX() < bar.right) &&
                        (event.getY() >= bar.top) && (event.getY() < bar.bottom)) {
                    if(eventListener != null){
                        eventListener.onBarTouched(i);
                    }
                    return true;
                }
            }
        }
        return true;
    }
    public void setDataSeries(ArrayList<Float> dataSeries) {
        // Stores the caller's list itself, so later changes to it show on the next draw.
        this.dataSeries = dataSeries;
    }

    public interface BarTouchListener
    {
        void onBarTouched(int barIdx);
    }

    public void setEventListener(BarTouchListener listener)
    {
        this.eventListener = listener;
    }

    //---- get and set methods ---------------------------------------------------------------
    public long[] getCRI_COLOR() {
        return CRI_COLOR;
    }

    public void setCRI_COLOR(long[] CRI_COLOR) {
        this.CRI_COLOR = CRI_COLOR;
    }

    public CRIGraph.BarTouchListener getEventListener() {
        return eventListener;
    }

    public ArrayList<Float> getDataSeries() {
        return dataSeries;
    }

    public ArrayList<Rect> getBarsRangeInfo() {
        return barsRangeInfo;
    }

    public void setBarsRangeInfo(ArrayList<Rect> barsRangeInfo) {
        // A replaced list is cleared and refilled at the next draw.
        this.barsRangeInfo = barsRangeInfo;
    }
}
