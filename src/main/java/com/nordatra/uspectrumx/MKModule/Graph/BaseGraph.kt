/*
 * A custom Android View that lays out a chart frame (plot area, tick label strips, an optional
 * right-hand reference scale, axis label and title) and paints it into two cached bitmaps.
 * onSizeChanged allocates the base and body bitmaps and onLayout runs layoutGraph. layoutGraph
 * measures sample text and hands each box to AxisLayout, which shrinks boundsOfPlotArea to make
 * room. onDraw repaints both bitmaps only while needRedraw is set, then composites them.
 * Subclasses draw data in drawGraphBody and map values with dataToPixel, which goes through the
 * xTicks and yTicks ranges into boundsOfPlotArea. The companion scale is shared by every instance,
 * multiplies every text size and is refreshed by layoutGraph.
 */
package com.nordatra.uspectrumx.MKModule.Graph

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.nordatra.rd.uspectrumpar.R
import com.nordatra.uspectrumx.util.UiUtils

/**
 * Subclasses override the open layout and draw hooks. The no-argument invalidate wipes both
 * bitmaps and forces a full repaint on the next onDraw.
 */
open class BaseGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
{
    /**
     * Each instance loads these faces from the app assets when it is constructed. typefaceCalibri
     * is the fallback for every paint whose Font has no typeface.
     */
    val typefaceCalibri = Typeface.createFromAsset(context.assets, fontCalibriPath)
    val typefaceCalibril = Typeface.createFromAsset(context.assets, fontCalibrilPath)
    val typefaceCalibrib = Typeface.createFromAsset(context.assets, fontCalibribPath)

    //设定参数
    enum class ScaleType { FitXY, FitCenter }

    /**
     * span() is end minus start. dataToPixel and the tick drawers divide by it. A Range whose
     * start equals its end marks yReferenceTicks as switched off.
     */
    data class Range(var start : Float = 0f, var end : Float = 1f)
    { fun span() = end - start }

    /**
     * Drives both the printf pattern for tick labels and the sample string of 8s used to measure
     * them; the defaults give "%2.3f" and the sample "88.888".
     */
    data class FloatFormat(var integerDigits : Int = 2, var fractionDigits : Int = 3)

    data class Grid(
        var isHidden : Boolean = false,
        val colorARGB : Int = Color.WHITE,
        val alpha : Int = 0xCC,
        val strokeWidthPX : Float = 1f
    )

    data class Font(
        val ttf : String = fontCalibriPath,
        val dip : Float = 14f,
        val typeface : Typeface? = null
    )

    enum class Align { LEFT, CENTER, RIGHT }
    /**
     * num is the label count given to the tick drawers and the line count for drawGridLines, where
     * 0 lets the grid choose its own count. For each strip that layoutGraph places, it overwrites
     * padding and textRect on every layout, so values passed in here do not survive.
     */
    data class Ticks(
        val font : Font = Font(),
        val range : Range = Range(),
        var num : Int = 0,
        val floatFormat : FloatFormat = FloatFormat(),
        val align: Align = Align.CENTER,
        val isOpposite  : Boolean = false,
        val isDescOrder: Boolean = false,
        var isHidden: Boolean = false,
        val padding  : Rect  = Rect(10,10,10,10),
        val colorARGB : Int = Color.WHITE,
        val alpha : Int = 0xCC,
        //output
        var textRect: Rect = Rect()//繪圖時用來判斷間隔，確保數字不會產生重疊
    )

    /**
     * For the title and x-axis label, layoutGraph recomputes padding from the measured text height
     * on every layout. isOpposite flips which side of the stacked boxes the label goes to.
     */
    data class Label @JvmOverloads constructor(
        val font : Font = Font(),
        var text : String ="TITLE",
        val align: Align = Align.CENTER,
        val isOpposite : Boolean = false,
        var isHidden: Boolean = false,
        val padding  : Rect  = Rect(3,3,3,3),
        val colorARGB : Int = Color.WHITE,
        val alpha : Int = 0xCC
    )

    //常數
    companion object
    {
        val fontCalibriPath = "fonts/calibri.ttf"
        val fontCalibrilPath = "fonts/calibril.ttf"
        val fontCalibribPath = "fonts/calibrib.ttf"
        // Shared by all BaseGraph instances and set only by layoutGraph. Every text size in this
        // class is its dp size converted to pixels and then multiplied by this factor.
        var scale : Float = 1f
            private set
    }

    //資料
    var scaleType : ScaleType = ScaleType.FitCenter
    var xGrid: Grid = Grid()
    var yGrid: Grid = Grid()
    var xTicks: Ticks = Ticks()
    var yTicks: Ticks = Ticks()
    var yReferenceTicks : Ticks = Ticks()  //右側的刻度
    var xAxisLabel: Label = Label(Font(fontCalibriPath, 15f,typefaceCalibri),"X")
    /**
     * The text of yAxisLabel is painted by drawTickLabels next to the topmost y tick rather than
     * inside boundsOfYAxisLabel.
     */
    var yAxisLabel: Label = Label(Font(fontCalibriPath, 10f,typefaceCalibri),"Y")
    var titleLabel: Label = Label(Font(fontCalibribPath, 18f,typefaceCalibrib),"UNTITLE")

    //bounds
    var boundsOfPlotArea = Rect()
    /**
     * Written by layoutGraph. boundsOfPlotArea is AxisLayout's main rectangle and the other rects
     * are added to its list, so each is mutated in place as later boxes squeeze the plot area.
     */
    var boundsOfXTicks = Rect()
    var boundsOfYTicks = Rect()
    var boundsOfRefeTicks = Rect()
    var boundsOfXAxisLabel = Rect()
    var boundsOfYAxisLabel = Rect()
    var boundsOfTitleLabel = Rect()

     /**
      * When true, drawGridLines skips the two lines that frame the plot area, even when the grid
      * itself is shown.
      */
     var borderHidden = false


    //繪圖資料
    var origin : PointF = PointF()
        /**
         * Pixel position of (xTicks.range.start, yTicks.range.start), recomputed at the end of
         * each layoutGraph.
         */
        protected set

    //繪圖資源
    var bmpGraphBase: Bitmap? = null  //用來繪製座標軸，除非View大小有變(或者是強制更新)，否則可以一直重複使用
    var bmpGraphBody: Bitmap? = null  //視覺化資料，只要資料更動即要重繪


    /**
     * Set by onSizeChanged and invalidate, cleared at the end of onDraw; while it is false onDraw
     * only blits the cached bitmaps.
     */
    protected var needRedraw = true

    /**
     * Places count labels evenly across the plot width or height, centred in boundsOfXTicks or
     * boundsOfYTicks. The values step from range.start by span()/(count−1). The label argument is
     * read only for the y axis. With count 0 the loop draws nothing.
     */
    fun drawTickLabels(canvas: Canvas, label: Label, ticks: Ticks, count: Int, isXAxis: Boolean) {

        if (!ticks.isHidden) {
            val textPaint = Paint().apply {
                typeface = ticks.font.typeface ?: typefaceCalibri//預設值
                textSize = UiUtils.converter.dpToPxFloat(context, ticks.font.dip) * scale
                color = ticks.colorARGB
                alpha = ticks.alpha
                isAntiAlias = true
                style = Paint.Style.FILL
            }
            //移動的總區域長度
            val span: Float = if (isXAxis) {
                boundsOfPlotArea.width().toFloat() / (count - 1)
            } else {
                // The y step is one pixel shorter than height/(count−1). With a 401 px plot and
                // count 5 it is 99.25 instead of 100.25, so the last label lands count−1 px short
                // of a full height above boundsOfYTicks.bottom.
                boundsOfPlotArea.height().toFloat() / (count - 1) - 1
            }
            // Example: range 0..1 and count 5 give a value step of 0.25, so the labels read 0.000,
            // 0.250, 0.500, 0.750 and 1.000 with the default format.
            val rangeSpan = ticks.range.span() / (count - 1)
            for (i in 0 until count) {
                //x,y
                val y: Float
                val x: Float
                // Descending order starts at the right or top edge and walks back, so range.start
                // is drawn on that edge.
                when (ticks.isDescOrder) {
                    false -> { //asc
                        if (isXAxis) {
                            y = boundsOfXTicks.exactCenterY()
                            x = boundsOfXTicks.left + i * span
                        } else {
                            x = boundsOfYTicks.exactCenterX()
                            y = boundsOfYTicks.bottom - i * span
                        }
                    }
                    else -> {
                        if (isXAxis) {
                            y = boundsOfXTicks.exactCenterY()
                            x = boundsOfXTicks.right - i * span
                        } else {
                            x = boundsOfYTicks.exactCenterX()
                            y = boundsOfYTicks.top + i * span
                        }
                    }//desc
                }//when
                // The default digits give "%2.3f". trim() removes any padding spaces the width
                // field adds, so drawRotatedText centres only the visible digits.
                val formatStr = "%${ticks.floatFormat.integerDigits}.${ticks.floatFormat.fractionDigits}f"
                drawRotatedText(
                    canvas,
                    String.format(formatStr, ticks.range.start + i * rangeSpan).trim(),
                    x,
                    y,
                    0f,
                    textPaint
                )
                // After the last y label, the y-axis label text is drawn 40 px to its right and 42
                // px above boundsOfYTicks.top, using the tick paint. These offsets are fixed
                // pixels and are not multiplied by scale.
                if(i==(count-1) && !isXAxis){
                    drawRotatedText(
                        canvas,
                        label.text.trim(),
                        x+40f,
                        boundsOfYTicks.top.toFloat()-42f,
                        0f,
                        textPaint
                    )
                }
            }//loop
        }//if
    }

    /**
     * Draws the right-hand scale like the ascending y branch of drawTickLabels, at the horizontal
     * centre of boundsOfRefeTicks. It uses the darkOrange colour resource instead of
     * ticks.colorARGB and checks neither ticks.isHidden nor isDescOrder.
     */
    fun drawReferenceLabels(canvas: Canvas, ticks: Ticks, count: Int, isXAxis: Boolean) {

            val textPaint = Paint().apply {
                typeface = ticks.font.typeface ?: typefaceCalibri//預設值
                textSize = UiUtils.converter.dpToPxFloat(context, ticks.font.dip) * scale
                color = getContext().getResources().getColor(R.color.darkOrange)
                alpha = ticks.alpha
                isAntiAlias = true
                style = Paint.Style.FILL
            }
            //移動的總區域長度
            val span: Float = if (isXAxis) {
                boundsOfPlotArea.width().toFloat() / (count - 1)
            } else {
                boundsOfPlotArea.height().toFloat() / (count - 1) - 1
            }
            val rangeSpan = ticks.range.span() / (count - 1)
            for (i in 0 until count) {
                //x,y
                val x = boundsOfRefeTicks.exactCenterX()
                val y = boundsOfRefeTicks.bottom - i * span
                val formatStr = "%${ticks.floatFormat.integerDigits}.${ticks.floatFormat.fractionDigits}f"
                drawRotatedText(
                    canvas,
                    String.format(formatStr, ticks.range.start + i * rangeSpan).trim(),
                    x,
                    y,
                    0f,
                    textPaint
                )
            }//loop
    }

    /**
     * Centres the text on (x, y) from its measured bounds: half the width to the left and half the
     * height down, halved as integers from Rect. The canvas is rotated about that point only for a
     * positive angle, and save/restore keep the rotation from leaking. Each call in this class
     * passes 0f.
     */
    fun drawRotatedText(
        canvas: Canvas, text: String, x: Float, y: Float, rotation: Float, paint: Paint
    ) {
        val tempRect = Rect()
        paint.getTextBounds(text, 0, text.length, tempRect)
        if (rotation > 0f) {
            canvas.save()
            canvas.rotate(rotation, x, y)
        }
        canvas.drawText(text, x - tempRect.width() / 2, y + tempRect.height() / 2, paint)
        if (rotation > 0f) {
            canvas.restore()
        }
    }

    //方便 override, 修改形態比較好
    open fun layoutGraph()
    {
        // Example: if getScreenWidth returns 1080 and dpToPx(context, 320) returns 960, scale
        // becomes 1.125 and every later text size grows by that factor. Because scale sits in the
        // companion, the text in every other BaseGraph changes too.
        scale = UiUtils.converter.getScreenWidth(context).toFloat() / UiUtils.converter.dpToPx(context, 320)//unit:px
        // AxisLayout's init copies the padded view rectangle into boundsOfPlotArea. Each place
        // call then shrinks the plot and stacks the new box outside everything placed so far, so
        // the order below decides which boxes sit nearest the plot.
        val plotAreaLayout = AxisLayout(boundsOfPlotArea,
            Rect(
                paddingLeft, paddingTop, width - paddingRight, height - paddingBottom
            )
        )

        //測量 與 佈置
        xTicks.textRect = measureFloatFormat(xTicks.font, xTicks.floatFormat)
        // Only the height matters here, because placeAbove and placeBelow overwrite left and right
        // with the plot area's edges.
        boundsOfXTicks.apply {
            set(0, 0, width, xTicks.textRect.height())
        }
        // Padding is 0.8 of the sample label size on each side. Example: a 40×12 px sample gives
        // padding (32, 9, 32, 9). On this first placement placeAbove pulls the plot's left and
        // right in by 32 and its bottom up by 9+9+12 = 30, leaving the strip 9 px under the plot.
        xTicks.padding.apply {
            set(
                (xTicks.textRect.width() * 0.8f).toInt(), (xTicks.textRect.height() * 0.8f).toInt(),
                (xTicks.textRect.width() * 0.8f).toInt(), (xTicks.textRect.height() * 0.8f).toInt()
            )
        }
        // placeAbove keeps the plot above the strip, so by default the x labels sit under the
        // plot; isOpposite puts them over it through placeBelow.
        if (xTicks.isOpposite == false) {
            plotAreaLayout.placeAbove(boundsOfXTicks, xTicks.padding)
        } else {
            plotAreaLayout.placeBelow(boundsOfXTicks, xTicks.padding)
        }

        //測量 與 佈置
        yTicks.textRect = measureFloatFormat(yTicks.font, yTicks.floatFormat)
        // A full-height strip one sample label wide; placeLeft and placeRight replace its top and
        // bottom with the plot area's.
        boundsOfYTicks.apply {
            set(0, 0, yTicks.textRect.width(), height)
        }
        yTicks.padding.apply {
            set(
                (yTicks.textRect.height() * 0.5f).toInt(),
                (yTicks.textRect.height() * 0.5f).toInt(),
                (yTicks.textRect.height() * 0.5f).toInt(),
                (yTicks.textRect.height() * 0.5f).toInt()
            )
        }
        // By default the y labels go to the left of everything placed so far; with isOpposite they
        // go to the right.
        if (yTicks.isOpposite == false) {
            plotAreaLayout.placeLeft(boundsOfYTicks, yTicks.padding)
        } else {
            plotAreaLayout.placeRight(boundsOfYTicks, yTicks.padding)
        }
        //yReferenceTicks : 測量 與 佈置
        if(yReferenceTicks.range.start!=yReferenceTicks.range.end) {//有啟用
            yReferenceTicks.textRect = measureFloatFormat(yReferenceTicks.font, yReferenceTicks.floatFormat)
            boundsOfRefeTicks.apply {
                set(0, 0, yReferenceTicks.textRect.width(), height)
            }
            yReferenceTicks.padding.apply {
                set(
                    (yReferenceTicks.textRect.height() * 0.5f).toInt(),
                    (yReferenceTicks.textRect.height() * 0.5f).toInt(),
                    (yReferenceTicks.textRect.height() * 0.5f).toInt(),
                    (yReferenceTicks.textRect.height() * 0.5f).toInt()
                )
            }
            plotAreaLayout.placeRight(boundsOfRefeTicks, yReferenceTicks.padding)
        }

        //XAxis label : 測量 與 佈置
        if (xAxisLabel.isHidden || xAxisLabel.text.length <= 0) {
            // A hidden or empty label gets an empty rect and takes no space.
            boundsOfXAxisLabel.set(Rect())
        } else {
            var tempRect = measureText(xAxisLabel.font, xAxisLabel.text)
            boundsOfXAxisLabel.apply {
                set(0, 0, tempRect.width(), tempRect.height())
            }
            xAxisLabel.padding.apply {
                set(
                    (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt(),
                    (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt()
                )
            }
            //先增加區域(肚量)
            if (xAxisLabel.isOpposite == false) {
                // placeAbove stacks the label box under every earlier box, so by default it ends
                // up below the x tick strip.
                plotAreaLayout.placeAbove(boundsOfXAxisLabel, xAxisLabel.padding)
            } else {
                plotAreaLayout.placeBelow(boundsOfXAxisLabel, xAxisLabel.padding)
            }
        }
        //YAxis label : 測量
        if (yAxisLabel.isHidden || yAxisLabel.text.length <= 0) {
            boundsOfYAxisLabel.set(Rect())
        } else {
            var tempRect = measureText(yAxisLabel.font, yAxisLabel.text)
            // Width and height are swapped, as for text turned 90°. This box is not given to
            // plotAreaLayout, so it stays at the view origin and takes no space.
            boundsOfYAxisLabel.apply {
                set(0, 0, tempRect.height(), tempRect.width())
            }
            yAxisLabel.padding.apply {
                set(
                        (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt(),
                        (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt()
                )
            }
        }

        //Title : 測量 與 佈置
        if (titleLabel.isHidden || titleLabel.text.length <= 0) {
            boundsOfTitleLabel.set(Rect())
        } else {
            var tempRect = measureText(titleLabel.font, titleLabel.text)
            // The title box spans the full view width. By default placeBelow puts it above all
            // earlier boxes, so it lands at the top of the view.
            boundsOfTitleLabel.apply {
                set(0, 0, width, tempRect.height())
            }
            titleLabel.padding.apply {
                set(
                    (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt(),
                    (tempRect.height() * 0.5f).toInt(), (tempRect.height() * 0.5f).toInt()
                )
            }
            //先增加區域(肚量)
            if (titleLabel.isOpposite == false) {
                plotAreaLayout.placeBelow(boundsOfTitleLabel, titleLabel.padding)
            } else {
                plotAreaLayout.placeAbove(boundsOfTitleLabel, titleLabel.padding)
            }
        }

        //options
        when (scaleType) {
            // FitCenter trims the longer side of the plot area until it is square and shifts the
            // attached strips with it; FitXY keeps whatever space is left.
            ScaleType.FitCenter -> plotAreaLayout.fitSquare()
            else -> {}
        }
        //convert real-world data to pixel
        origin = dataToPixel(PointF(xTicks.range.start, yTicks.range.start))
    }

    /**
     * yAxisLabel is passed here too, but drawTickLabels reads it only on the y axis.
     */
    open fun drawXTickLabels(canvas: Canvas, count: Int) = drawTickLabels(canvas, yAxisLabel, xTicks, count, true)

    open fun drawYTickLabels(canvas: Canvas, count: Int) = drawTickLabels(canvas, yAxisLabel, yTicks, count, false)

    open fun drawReferenceTicks(canvas: Canvas, count: Int) = drawReferenceLabels(canvas, yReferenceTicks, count, false)

    open fun reset() { }
    open fun clearBitmapBase() { bmpGraphBase?.eraseColor(Color.TRANSPARENT) }
    open fun clearBitmapBody() { bmpGraphBody?.eraseColor(Color.TRANSPARENT) }
    //繪圖 Graph body (通常資料會在這裡繪製)
    open fun drawGraphBody(canvas: Canvas) { }
    //繪圖 Graph base (繪圖之前要執行layoutGraph(), image的基底)
    open fun drawGraphBase(canvas: Canvas)
    {
        // The call order sets the stacking: grid lines first, then tick labels, axis label,
        // reference ticks and the title on top. Tick labels use ticks.num directly, so with num 0
        // the grid picks its own count while no tick labels are drawn.
        drawXGrid(canvas)
        drawYGrid(canvas)
        drawXTickLabels(canvas, xTicks.num)
        drawYTickLabels(canvas, yTicks.num)
        drawAxisLabels(canvas)
        if (yReferenceTicks.range.start != yReferenceTicks.range.end) {
            drawReferenceTicks(canvas, yReferenceTicks.num)
        }
        drawTitle(canvas)
    }
    //繪圖 Grid
    open fun drawXGrid(canvas: Canvas) = drawGridLines(canvas, xGrid, xTicks, true)
    open fun drawYGrid(canvas: Canvas) = drawGridLines(canvas, yGrid, yTicks, false)
    open fun drawAxisLabels(canvas: Canvas) = drawLabel(canvas, xAxisLabel, PointF(boundsOfXAxisLabel.exactCenterX(), boundsOfXAxisLabel.exactCenterY()), 0f)
    open fun drawTitle(canvas: Canvas) = drawLabel(canvas, titleLabel, PointF(boundsOfTitleLabel.exactCenterX(), boundsOfTitleLabel.exactCenterY()), 0f)

    private fun drawLabel(canvas: Canvas, label: Label, pt: PointF, rotation: Float) {
        if(!label.isHidden && label.text.length>0) {
            val textPaint = Paint().apply {
                typeface = label.font.typeface ?: typefaceCalibri //預設值
                textSize = UiUtils.converter.dpToPxFloat(context, label.font.dip) * scale
                color = label.colorARGB
                alpha = label.alpha
                isAntiAlias = true
                style = Paint.Style.FILL
            }
            drawRotatedText(canvas, label.text, pt.x, pt.y, rotation, textPaint)
        }
    }

    /**
     * Works out the line count, draws the first and last lines as the plot frame unless
     * borderHidden is set, then draws the inner lines at even steps. A hidden grid still gets a
     * count of 2, so only the frame remains.
     */
    fun drawGridLines(canvas: Canvas, grid: Grid, ticks: Ticks, isXAxis: Boolean) {
        val sampleTextRect = measureFloatFormat(ticks.font, ticks.floatFormat)
        var tickCount = ticks.num
        if (grid.isHidden) {
            tickCount = 2//只留兩側
        } else {//固定
            if (tickCount == 0) {
                when (isXAxis) {
                    // With num == 0 the count is chosen automatically as the number of sample
                    // labels plus one font-size gap that fit. A very small area can give 0 or 1,
                    // which is raised to 2 below.
                    true -> tickCount = (boundsOfXTicks.width().toFloat() / (sampleTextRect.width().toFloat() + (UiUtils.converter.dpToPxFloat(context, ticks.font.dip)))).toInt()
                    // Example: a 400 px tall y strip, a sample 12 px tall and a font size that
                    // dpToPxFloat turns into 28 px give 400/40 = 10 lines. The gap term is not
                    // multiplied by scale, while the measured sample is.
                    false -> tickCount = (boundsOfYTicks.height().toFloat() / (sampleTextRect.height().toFloat() + (UiUtils.converter.dpToPxFloat(context, ticks.font.dip)))).toInt()
                }
            }
            if (tickCount < 2) {
                tickCount = 2
            }
        }
        //grid pen
        val gridPaint = Paint().apply {
            color = grid.colorARGB
            alpha = grid.alpha
            style = Paint.Style.FILL
            strokeWidth = grid.strokeWidthPX
            isAntiAlias = true
        }

        //Draw border lines////////////////////////////////////////////////////////////////////
        if(!borderHidden) {
            if (isXAxis) {
                //vertical lines
                val span = boundsOfPlotArea.width().toFloat() / (tickCount - 1)
                // The frame lines sit at step 0 and step count−1, on the plot's left and right
                // edges, or its top and bottom for the y axis.
                canvas.drawLine(
                    boundsOfPlotArea.left + 0 * span,
                    boundsOfPlotArea.top.toFloat(),
                    boundsOfPlotArea.left + 0 * span,
                    boundsOfPlotArea.bottom.toFloat(),
                    gridPaint
                )
                canvas.drawLine(
                    boundsOfPlotArea.left + (tickCount - 1) * span,
                    boundsOfPlotArea.top.toFloat(),
                    boundsOfPlotArea.left + (tickCount - 1) * span,
                    boundsOfPlotArea.bottom.toFloat(),
                    gridPaint
                )
            } else {
                val span = boundsOfPlotArea.height().toFloat() / (tickCount - 1)
                //horizontal lines
                canvas.drawLine(
                    boundsOfPlotArea.left.toFloat(),
                    boundsOfPlotArea.top + 0 * span,
                    boundsOfPlotArea.right.toFloat(),
                    boundsOfPlotArea.top + 0 * span,
                    gridPaint
                )
                canvas.drawLine(
                    boundsOfPlotArea.left.toFloat(),
                    boundsOfPlotArea.top + (tickCount - 1) * span,
                    boundsOfPlotArea.right.toFloat(),
                    boundsOfPlotArea.top + (tickCount - 1) * span,
                    gridPaint
                )
            }
        }

        // With two lines or fewer the frame is all there is to draw.
        if(tickCount <= 2)
            return

        if (isXAxis) {
            //vertical lines
            val span = boundsOfPlotArea.width().toFloat() / (tickCount - 1)
            for (i in 1..tickCount-2) {//consider plotarea width
                canvas.drawLine(
                    boundsOfPlotArea.left + i * span,
                    boundsOfPlotArea.top.toFloat(),
                    boundsOfPlotArea.left + i * span,
                    boundsOfPlotArea.bottom.toFloat(),
                    gridPaint
                )
            }
        } else {
            val span = boundsOfPlotArea.height().toFloat() / (tickCount - 1)
            for (i in 1 until tickCount-1 ) { //consider plotarea height
                //horizontal lines
                canvas.drawLine(
                    boundsOfPlotArea.left.toFloat(),
                    boundsOfPlotArea.top + i * span,
                    boundsOfPlotArea.right.toFloat(),
                    boundsOfPlotArea.top + i * span,
                     gridPaint
                )
            }
        }
    }

    //====================================================================================================
    //參數設定
    fun measureFloatFormat(font : Font, floatFormat: BaseGraph.FloatFormat): Rect
    {
        // Builds a sample such as "88.888" from the digit counts and measures it in the given
        // font. integerDigits of 0 or less returns an empty Rect, and fractionDigits 0 leaves out
        // the dot.
        var text = ""
        if(floatFormat.integerDigits <=0)
            return Rect()
        for (i in 1..floatFormat.integerDigits)
        {
            text += "8"
        }
        if(floatFormat.fractionDigits > 0) {
            text += "."
            for (i in 1..floatFormat.fractionDigits)
            {
                text += "8"
            }
        }
        return measureText(font, text)
    }
    /**
     * getTextBounds runs at the same scaled size the draw paints use, so measured and drawn text
     * agree as long as scale has not changed in between.
     */
    fun measureText(font : Font, text:String):Rect {
        val rect = Rect()
        val textPaint = Paint().apply {
            typeface = font.typeface ?: typefaceCalibri //預設值
            textSize = UiUtils.converter.dpToPxFloat(context, font.dip) * scale
        }
        textPaint.getTextBounds(text, 0, text.length, rect)
        return rect
    }

    //方便 override, 修改形態比較好
    open fun dataToPixel(pt: PointF): PointF
    {
        // Clamps the point into the tick ranges, turns each coordinate into a 0..1 fraction of its
        // span, then maps it into boundsOfPlotArea, with y growing upward unless
        // yTicks.isDescOrder. Example: x range 0..10, plot left 100 and width 400; x = 2.5 gives
        // fraction 0.25 and pixel 200, or 500 − 100 = 400 when descending.
        var dataPt = PointF(pt.x, pt.y)
        //限制範圍
        dataPt.x = when {
            dataPt.x > xTicks.range.end -> xTicks.range.end
            dataPt.x < xTicks.range.start -> xTicks.range.start
            else -> dataPt.x
        }
        dataPt.y = when {
            dataPt.y > yTicks.range.end -> yTicks.range.end
            dataPt.y < yTicks.range.start -> yTicks.range.start
            else -> dataPt.y
        }
        //轉換成比例
        dataPt = PointF(
            (dataPt.x - xTicks.range.start) / xTicks.range.span(),
            (dataPt.y - yTicks.range.start) / yTicks.range.span()
        )

        //轉換成px
        val pixelPt =  PointF()
        when (xTicks.isDescOrder) {
            false -> pixelPt.x = boundsOfPlotArea.left + boundsOfPlotArea.width() * dataPt.x
            else -> pixelPt.x = boundsOfPlotArea.right - boundsOfPlotArea.width() * dataPt.x
        }
        when (yTicks.isDescOrder) {
            false -> pixelPt.y = boundsOfPlotArea.bottom - boundsOfPlotArea.height() * dataPt.y
            else -> pixelPt.y = boundsOfPlotArea.top + boundsOfPlotArea.height() * dataPt.y
        }

        return pixelPt
    }

    //====================================================================================================
    //override
    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        if (needRedraw) {
            // The !! relies on onSizeChanged having created both bitmaps before the first draw.
            // Base and body are redrawn together whenever needRedraw is set, and the body is
            // composited over the base at the view's top-left.
            val graphBase = Canvas(bmpGraphBase!!)
            val graphBody = Canvas(bmpGraphBody!!)
            drawGraphBase(graphBase)
            drawGraphBody(graphBody)
        }

        //繪圖
        canvas.drawBitmap(bmpGraphBase!!, 0f, 0f, null)
        canvas.drawBitmap(bmpGraphBody!!, 0f, 0f, null)

        // Cleared after compositing, so later onDraw calls reuse the bitmaps until invalidate or a
        // size change sets the flag again.
        needRedraw = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
    {
        super.onLayout(changed, left, top, right, bottom)
        // Every layout pass recomputes scale and all the bounds rects from the current width and
        // height.
        layoutGraph()
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        //更新繪圖資源
        //clean and create new
        bmpGraphBase?.recycle()
        // New bitmaps match the new view size, at least 1 px a side, as a bitmap cannot be empty.
        // The old ones are recycled first, so nothing may keep references to them.
        bmpGraphBase = Bitmap.createBitmap(maxOf(newWidth, 1), maxOf(newHeight, 1), Bitmap.Config.ARGB_8888)
        bmpGraphBody?.recycle()
        bmpGraphBody = Bitmap.createBitmap(maxOf(newWidth, 1), maxOf(newHeight, 1), Bitmap.Config.ARGB_8888)
        needRedraw = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Both bitmaps are wiped before the next onDraw paints into them; otherwise the new frame
     * would be drawn over the old pixels.
     */
    override fun invalidate()
    {
        super.invalidate()
        clearBitmapBase()
        clearBitmapBody()
        needRedraw = true
    }

    /**
     * Arranges boxes around a main rectangle inside drawRect. Each place call moves mainObj's
     * edges in just enough for the new box and its margins, shifts the boxes already placed so
     * they stay attached, then puts the new box outside the current union. It mutates the Rects it
     * is given and keeps references to them in objList.
     */
    class AxisLayout(private val mainObj: Rect, private val drawRect: Rect)
    {
        private val objList = ArrayList<Rect>()

        init {
            //set default values
            mainObj.set(drawRect)
        }

        /**
         * Each field of newMainBounds is a delta added to the matching edge of mainObj, applied
         * left, right, top, then bottom. Boxes wholly on the moving side travel with that edge.
         * Boxes that do not overlap the plot along the other axis, such as a strip under it when
         * the left edge moves, have only that edge moved and so keep the plot's width. Boxes
         * beside the plot stay put.
         */
        private fun shiftObjects(newMainBounds: Rect) {

            //shift left
            if (newMainBounds.left != 0) {

                for (index in 0..objList.size - 1) {

                    val piece = objList[index]
                    val isOverlap =
                        when (piece.bottom <= mainObj.top || piece.top >= mainObj.bottom) {
                            true -> false//上下沒有重疊
                            else -> true//有重疊
                        }//when

                    if (piece.right<=mainObj.left) {//左側區域(含邊線即算)
                        piece.left += newMainBounds.left
                        piece.right += newMainBounds.left
                    } else if (!isOverlap) {//不可以移動,僅能擠壓
                        piece.left += newMainBounds.left
                    }
                }
                // mainObj moves only after the loop, so every box is tested against the plot's old
                // edge.
                mainObj.left += newMainBounds.left
            }

            //shift right
            if (newMainBounds.right != 0) {

                for (index in 0..objList.size - 1) {

                    val piece = objList[index]

                    val isOverlap =
                        when (piece.bottom <= mainObj.top || piece.top >= mainObj.bottom) {
                            true -> false//上下沒有重疊
                            else -> true//有重疊
                        }//when

                    if (piece.left>=mainObj.right) {//右側區域(含邊線即算)
                        piece.left += newMainBounds.right
                        piece.right += newMainBounds.right
                    } else if (!isOverlap) {
                        piece.right += newMainBounds.right
                    }
                }
                mainObj.right += newMainBounds.right

            }

            //shift top
            if (newMainBounds.top != 0) {

                for (index in 0..objList.size - 1) {

                    val piece = objList[index]

                    val isOverlap =
                        when (piece.right <= mainObj.left || piece.left >= mainObj.right) {
                            true -> false//左右沒有重疊
                            else -> true//有重疊
                        }//when

                    if (piece.bottom<=mainObj.top) {//上側區域(含邊線即算)
                        piece.top += newMainBounds.top
                        piece.bottom += newMainBounds.top
                    }
                    else if (!isOverlap)
                        piece.top += newMainBounds.top
                }
                mainObj.top += newMainBounds.top
            }

            //shift bottom
            if (newMainBounds.bottom != 0) {

                for (index in 0..objList.size - 1) {

                    val piece = objList[index]

                    val isOverlap =
                        when (piece.right <= mainObj.left || piece.left >= mainObj.right) {
                            true -> false//左右沒有重疊
                            else -> true//有重疊
                        }//when

                    if (piece.top>=mainObj.bottom) {//下側區域
                        piece.top  += newMainBounds.bottom
                        piece.bottom += newMainBounds.bottom

                    }
                    else if (!isOverlap)
                        piece.bottom += newMainBounds.bottom
                }
                mainObj.bottom += newMainBounds.bottom
            }
        }

        /**
         * Union of mainObj and every placed box, the space already taken; the place methods
         * measure free room from it.
         */
        fun computeBounds(): Rect {
            val rect1 = Rect()
            var rect2 = Rect()
            rect2.set(mainObj)
            for (index in 0..objList.size - 1) {
                rect1.set(objList[index])
                rect2.left = if (rect1.left < rect2.left) rect1.left else rect2.left
                rect2.top = if (rect1.top < rect2.top) rect1.top else rect2.top
                rect2.right = if (rect1.right > rect2.right) rect1.right else rect2.right
                rect2.bottom = if (rect1.bottom > rect2.bottom) rect1.bottom else rect2.bottom
            }
            return rect2
        }

        //////////////////////////////////////////////////////////////////////////////
        fun placeAbove(obj: Rect, margin: Rect) {
            // Puts obj under the current union, spanning the plot's width. The plot's bottom moves
            // up by obj's height plus its top and bottom margins, less any room already free under
            // the union. Its left and right move in only as far as needed to leave margin.left and
            // margin.right to drawRect.
            val totalHeight = obj.height()
            val marginTopBottom = margin.top + margin.bottom
            val bounds = computeBounds()

            val offsetLeft = (margin.left - (mainObj.left - drawRect.left))
            val offsetRight = (margin.right - (drawRect.right - mainObj.right))
            val offsetTop = (marginTopBottom + totalHeight - (drawRect.bottom - bounds.bottom))

            // A negative offset means there is already enough room, so it becomes 0. Right and
            // bottom deltas are negated so that those edges move inward.
            val newMainBounds = Rect(
                if (offsetLeft < 0) 0 else offsetLeft,
                0,
                -if (offsetRight < 0) 0 else offsetRight,
                -if (offsetTop < 0) 0 else offsetTop
            )
            shiftObjects(newMainBounds)
            val newbounds = computeBounds()
            obj.left = mainObj.left
            obj.right = mainObj.right
            obj.top = newbounds.bottom + margin.top
            obj.bottom = obj.top + totalHeight

            //add
            objList.add(obj)
        }

        /**
         * Example: a 600×400 plot has diff 200, so left and right each move in by 100, leaving
         * 400×400. With 601×400 the halves round down to 100 and the width ends at 401.
         */
        fun fitSquare() {
            val totalWidth = mainObj.width()
            val totalHeight = mainObj.height()
            val diff = Math.abs(totalWidth - totalHeight)
            if (totalWidth > totalHeight) {
                //收縮向內
                val newMainBounds = Rect(diff / 2, 0, -diff / 2, 0)
                shiftObjects(newMainBounds)
            } else if (totalHeight > totalWidth) {
                //收縮向內
                val newMainBounds = Rect(0, diff / 2, 0, -diff / 2)
                shiftObjects(newMainBounds)
            }
        }

        /**
         * Puts obj left of the current union at the plot's full height. The plot's left edge moves
         * right by obj's width plus both side margins, less the free room left of the union. Its
         * top and bottom move in only if the margin to drawRect is short.
         */
        fun placeLeft(obj: Rect, margin: Rect) {
            val totalWidth = obj.width()

            val marginLeftRight = margin.left + margin.right
            val bounds = computeBounds()

            val offsetTop = margin.top - (mainObj.top - drawRect.top)
            val offsetBottom = margin.bottom - (drawRect.bottom - mainObj.bottom)
            val offsetLeft = marginLeftRight + totalWidth- (bounds.left - drawRect.left)

            val newMainBounds = Rect(
                if (offsetLeft < 0) 0 else offsetLeft,
                if (offsetTop < 0) 0 else offsetTop,
                0,
                -if (offsetBottom < 0) 0 else offsetBottom
            )
            shiftObjects(newMainBounds)
            // Taken after the shift so the box lands margin.right px clear of the new union's left
            // edge.
            obj.left = computeBounds().left -margin.right- totalWidth
            obj.right = obj.left + totalWidth
            obj.top = mainObj.top
            obj.bottom = mainObj.bottom
            //add
            objList.add(obj)
        }

        /**
         * Mirror of placeLeft: the room comes off the plot's right edge, and obj is placed
         * margin.left px right of the union.
         */
        fun placeRight(obj: Rect, margin: Rect) {
            val totalWidth = obj.width()

            val marginLeftRight = margin.left + margin.right
            val bounds = computeBounds()

            val offsetTop = margin.top - (mainObj.top - drawRect.top)
            val offsetBottom = margin.bottom - (drawRect.bottom - mainObj.bottom)
            val offsetRight = marginLeftRight + totalWidth - (drawRect.right - bounds.right)

            val newMainBounds = Rect(
                0,
                if (offsetTop < 0) 0 else offsetTop,
                -if (offsetRight < 0) 0 else offsetRight,
                -if (offsetBottom < 0) 0 else offsetBottom
            )
            shiftObjects(newMainBounds)
            obj.left = computeBounds().right + margin.left
            obj.right = obj.left + totalWidth
            obj.top = mainObj.top
            obj.bottom = mainObj.bottom
            //add
            objList.add(obj)
        }

        /**
         * Mirror of placeAbove: the plot's top edge moves down, and obj is placed above the
         * current union, margin.bottom px clear of it, spanning the plot's width.
         */
        fun placeBelow(obj: Rect, margin: Rect) {
            val totalHeight = obj.height()

            val marginTopBottom = margin.top + margin.bottom
            val bounds = computeBounds()

            val offsetLeft = margin.left -(mainObj.left - drawRect.left)
            val offsetRight = margin.right - (drawRect.right - mainObj.right)
            val offsetBottom = marginTopBottom + totalHeight - (bounds.top - drawRect.top)

            val newMainBounds = Rect(
                if (offsetLeft < 0) 0 else offsetLeft,
                if (offsetBottom < 0) 0 else offsetBottom,
                -if (offsetRight < 0) 0 else offsetRight,
                0
            )
            shiftObjects(newMainBounds)
            val newbounds = computeBounds()
            obj.left = mainObj.left
            obj.right = mainObj.right
            obj.top = newbounds.top - margin.bottom - totalHeight
            obj.bottom = obj.top + totalHeight

            //add
            objList.add(obj)
        }
    }
}//class
