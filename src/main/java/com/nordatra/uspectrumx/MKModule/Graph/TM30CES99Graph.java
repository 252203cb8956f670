/*
 * Draws a stack of horizontal bars, one row per Y tick, sized against a fixed 0..100 X axis and
 * labelled "R<n> <value>". layoutGraph fixes the axis ranges and sets the Y tick count that
 * drawBars uses as the bar count. drawBars colors each bar from tm30Colors and records every row's
 * rectangle in barsRangeInfo. onTouchEvent hit-tests touches against those rectangles and reports
 * the bar index to an optional listener, so the rectangles reflect the most recent draw.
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
import android.view.MotionEvent;

import com.nordatra.uspectrumx.util.UiUtils;

import java.util.ArrayList;

public final class TM30CES99Graph extends BaseGraph {

    /**
     * Receives the index of a touched bar. It may stay null, and touches are still consumed when
     * it is.
     */
    private TM30CES99Graph.BarClickListener eventListener;

    public final long[] getTM30CES99_color() {
        return this.tm30Colors;
    }

    public final ArrayList<Float> getDataSeries() {
        return this.dataSeries;
    }

    public final long[] getCRI_COLOR() {
        return this.criColors;
    }

    public interface BarClickListener {
        void onBarSelected(int index);
    }

    /**
     * Bar values, read by bar index. They are used only when the list holds at least 15 entries.
     */
    private ArrayList<Float> dataSeries;
    /**
     * Row rectangles of the bars in screen pixels. Each drawBars call rebuilds them and
     * onTouchEvent hit-tests them; a rectangle's list index equals its bar index.
     */
    private ArrayList<Rect> barsRangeInfo;
    /**
     * Per-bar colors read by bar index. The array needs at least as many entries as the Y tick
     * count.
     */
    private long[] tm30Colors;
    private long[] criColors;

    public final ArrayList<Rect> getBarsRangeInfo() {
        return this.barsRangeInfo;
    }

    public final void setCRI_COLOR(long[] colors) {
        this.criColors = colors;
    }

    public final void setTM30CES99_color(long[] colors) {
        this.tm30Colors = colors;
    }

    @Override
    public void layoutGraph() {
        // The X axis is a fixed 0..100 scale, and drawBars clips bar values above its end to it.
        this.getXTicks().setNum(11);
        this.getXTicks().getRange().setStart(0.0F);
        this.getXTicks().getRange().setEnd(100.0F);
        this.getXTicks().getFloatFormat().setIntegerDigits(3);
        this.getXTicks().getFloatFormat().setFractionDigits(0);
        // The Y tick count also sets how many bars drawBars lays out.
        this.getYTicks().setNum(99);
        this.getYTicks().getRange().setStart(0.0F);
        this.getYTicks().getRange().setEnd(0.0F);
        this.getYTicks().getFloatFormat().setIntegerDigits(7);
        this.getYTicks().getFloatFormat().setFractionDigits(0);
        // The base layout runs after the ranges and formats are set, so it sees them.
        super.layoutGraph();
    }

    @Override
    public void drawGraphBody(Canvas canvas) {
        super.drawGraphBody(canvas);
        // Saving and restoring the canvas around drawBars keeps any state changes it makes out of
        // later drawing.
        canvas.save();
        this.drawBars(canvas);
        canvas.restore();
    }

    public void drawBars(Canvas canvas) {
        int numberOfBars = this.getYTicks().getNum();
        UiUtils.DimensionConverter dimensionConverter = UiUtils.converter;
        Context context = this.getContext();
        // The gap between bars is 8 dp, converted to pixels and multiplied by the graph scale.
        float barGapSize = (float)dimensionConverter.dpToPx(context, 8) * BaseGraph.Companion.getScale();
        // Splits the plot height so n bars and n+1 gaps fill it exactly. For example, height 1990,
        // gap 10 and 99 bars give 1980/99 - 10 = 10, and 100 gaps plus 99 bars of 10 each make
        // 1990.
        float barSize = ((float)this.getBoundsOfPlotArea().height() - barGapSize) / (float)numberOfBars - barGapSize;
        // Uses the tick font's typeface when it has one, otherwise the Calibri typeface from the
        // base class.
        Typeface tickTypeFace = this.getYTicks().getFont().getTypeface() != null ? this.getYTicks().getFont().getTypeface() : this.getTypefaceCalibri();
        // Clearing the list first leaves exactly one rectangle per bar, however often drawBars
        // runs.
        this.barsRangeInfo.clear();
        Point dataOrigin = new Point(this.getBoundsOfPlotArea().left, this.getBoundsOfPlotArea().top);

        for(int i = 0; i < numberOfBars; ++i) {
            // When the list has fewer than 15 entries, every bar is drawn empty with a value of 0,
            // and so is every bar past the end of a longer list.
            float v = dataSeries.size() >= 15 && i < dataSeries.size() ? dataSeries.get(i) : 0f;
            // The bar length uses the magnitude, capped at the X range end. For example, with
            // width 400 and end 100, v = -50 gives a 200 px bar, and v = 130 is capped to fill the
            // full width.
            float value = Math.abs(v);
            if (value > this.getXTicks().getRange().getEnd()) {
                value = this.getXTicks().getRange().getEnd();
            }

            float barWidth = value * (float) this.getBoundsOfPlotArea().width() / this.getXTicks().getRange().getEnd();
            Point rectOrigin = new Point();
            rectOrigin.x = dataOrigin.x;
            // The top of bar i sits i+1 gaps and i bar heights below the plot top.
            rectOrigin.y = (int)((float)dataOrigin.y + (float)(i + 1) * barGapSize + (float)i * barSize);
            // The hit rectangle spans the full plot width, not just the filled part, so a touch
            // anywhere in the row selects the bar.
            Rect barRect = new Rect(this.getBoundsOfPlotArea().left, rectOrigin.y, this.getBoundsOfPlotArea().right, (int)((float)rectOrigin.y + barSize));
            this.barsRangeInfo.add(barRect);
            Paint paint = new Paint();
            float scaleRate = this.getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAlpha(255);
            paint.setStrokeWidth(scaleRate);
            paint.setAntiAlias(true);
            paint.setColor((int) this.tm30Colors[i]);
            Path shapePath = new Path();
            shapePath.reset();
            shapePath.moveTo((float) rectOrigin.x, (float) rectOrigin.y);
            shapePath.lineTo((float) rectOrigin.x + barWidth, (float) rectOrigin.y);
            shapePath.lineTo((float) rectOrigin.x + barWidth, (float) rectOrigin.y + barSize);
            shapePath.lineTo((float) rectOrigin.x, (float ) rectOrigin.y + barSize);
            canvas.drawPath(shapePath, paint);
            // Negative values are drawn with a white outline on top of the bar.
            if (v < (float)0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(barGapSize / (float)3);
                paint.setColor(Color.WHITE);
                canvas.drawPath(shapePath, paint);
            }
            paint.setTypeface(tickTypeFace);
            UiUtils.DimensionConverter textConverter = UiUtils.converter;
            Context textContext = this.getContext();
            paint.setTextSize(textConverter.dpToPxFloat(textContext, this.getYTicks().getFont().getDip()) * BaseGraph.Companion.getScale());
            // setColor resets alpha, so the tick alpha has to be applied after it.
            paint.setColor((int) this.tm30Colors[i]);
            paint.setAlpha(this.getYTicks().getAlpha());
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // For example, i = 4 and v = 87.6 give "R 5   88"; the sign of v is kept in the text.
            String tickTextFormat = String.format("R%2d %4d", i + 1, Math.round(v));
            // The label is centred horizontally in the Y tick area and vertically on its bar's
            // row.
            this.drawRotatedText(canvas, tickTextFormat, this.getBoundsOfYTicks().exactCenterX(), this.barsRangeInfo.get(i).exactCenterY(), (float)0, paint);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars are drawn here too, after the base onDraw.
        this.drawBars(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setDataSeries(ArrayList<Float> list) {
        this.dataSeries = list;
    }

    public final void setBarsRangeInfo(ArrayList<Rect> list) {
        this.barsRangeInfo = list;
    }

    @Override
    public boolean onTouchEvent (MotionEvent motionEvent) {
        // Any action other than ACTION_UP, such as down or move, is hit-tested, so dragging across
        // rows reports each row under the finger. Lifting the finger reports nothing. Every path
        // returns true, so the view consumes all touch events.
        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
            int i, count;
            for (i = 0, count = barsRangeInfo.size(); i < count; i++) {
                Rect rect = barsRangeInfo.get(i);
                // Half-open bounds mean a pixel on the edge shared by two rows hits only one bar.
                if (motionEvent.getX() >= rect.left && motionEvent.getX() < rect.right && motionEvent.getY() >= rect.top && motionEvent.getY() < rect.bottom) {
                    if (eventListener != null) {
                        eventListener.onBarSelected(i);
                    }
                    return true;
                }
            }

            return true;
        }
        return true;
    }

    public final TM30CES99Graph.BarClickListener getEventListener() {
        return this.eventListener;
    }

    public final void setEventListener(TM30CES99Graph.BarClickListener listener) {
        this.eventListener = listener;
    }

    public TM30CES99Graph(Context context) {
        this(context, null);
    }

    public TM30CES99Graph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TM30CES99Graph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.dataSeries = new ArrayList<>();
        this.tm30Colors = new long[]{4294949558L, 4292699507L, 4284693308L, 4292642943L, 4290724939L, 4288634967L, 4288952379L, 4288494396L, 4283121209L, 4294935395L, 4292041789L, 4293813826L, 4287647030L, 4291666830L, 4292253306L, 4288501561L, 4288503354L, 4289229138L, 4293169486L, 4293360431L, 4294948696L, 4294942531L, 4294957481L, 4294955128L, 4292973855L, 4294954081L, 4291274100L, 4285422133L, 4294953309L, 4289695324L, 4294955106L, 4292389430L, 4294956686L, 4289170221L, 4285226551L, 4292262813L, 4285951032L, 4293578641L, 4283846204L, 4286279755L, 4293580207L, 4288260155L, 4288853056L, 4282859320L, 4285894470L, 4287864933L, 4289176954L, 4288856961L, 4283920451L, 4285039713L, 4286090348L, 4282279749L, 4278223451L, 4291418814L, 4290302392L, 4283939228L, 4278228861L, 4278226297L, 4291353027L, 4293056197L, 4289444267L, 4288715152L, 4283649096L, 4279080599L, 4282146912L, 4278218875L, 4278220934L, 4286028191L, 4286019706L, 4286951620L, 4281357160L, 4290491310L, 4282616751L, 4282728252L, 4281552230L, 4282609059L, 4283851905L, 4282606488L, 4289767870L, 4288647602L, 4285290891L, 4293447373L, 4290487220L, 4282989632L, 4285159012L, 4289825200L, 4285549171L, 4290149024L, 4285744741L, 4287057523L, 4292327854L, 4288966785L, 4290809239L, 4286792540L, 4292055197L, 4293699247L, 4289158767L, 4292833157L, 4290793323L};
        this.criColors = new long[]{4293437360L, 4291604868L, 4289446241L, 4285515167L, 4286563039L, 4287608575L, 4291601919L, 4293829615L, 4293468492L, 4294964310L, 4279020682L, 4278213568L, 4294961370L, 4285300047L, 4293832877L};
        // Starts empty; it is filled on the first drawBars call, and until then touches match no
        // bar.
        this.barsRangeInfo = new ArrayList<>();
        // FitXY scaling is set, and the Y ticks, Y grid and both axis labels are explicitly made
        // visible.
        this.setScaleType((BaseGraph.ScaleType.FitXY));
        this.getYTicks().setHidden(false);
        this.getYGrid().setHidden(false);
        this.getYAxisLabel().setHidden(false);
        this.getXAxisLabel().setHidden(false);
    }
}
