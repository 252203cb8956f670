// Stand-in for the outside library com.gigamole.navigationtabstrip (NavigationTabStrip),
// written from the app's calls in BrowserScreen: inflated from a layout and cast via
// findViewById, setTitleSize(px), setViewPager(pager, index), setTabIndex(index, force).
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of equal-width tab titles with an underline under the selected one.
 * Titles and tab count come from the bound ViewPager's adapter (getPageTitle).
 */
public class NavigationTabStrip extends View implements ViewPager.OnPageChangeListener {

    private static final int ACTIVE_COLOR = Color.BLACK;
    private static final int INACTIVE_COLOR = Color.GRAY;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float stripHeight;
    private ViewPager pager;
    private int index;
    private float indicator;  // selected position plus pager scroll fraction

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        // Only View's own attributes are read. The library's strip also takes its colours and
        // titles from its own layout attributes.
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        stripPaint.setColor(ACTIVE_COLOR);
        stripHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    /** Title text size in pixels. */
    public void setTitleSize(float px) {
        textPaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setTitleSize(int px) {
        setTitleSize((float) px);
    }

    public void setViewPager(ViewPager viewPager, int index) {
        if (pager != null) pager.removeOnPageChangeListener(this);
        pager = viewPager;
        if (pager != null) pager.addOnPageChangeListener(this);
        setTabIndex(index, true);
    }

    /** Selects a tab and moves the pager to it; force jumps without animation. */
    public void setTabIndex(int tabIndex, boolean force) {
        int count = tabCount();
        if (count > 0) tabIndex = Math.max(0, Math.min(count - 1, tabIndex));
        index = tabIndex;
        indicator = tabIndex;
        if (pager != null && count > 0 && pager.getCurrentItem() != tabIndex) {
            pager.setCurrentItem(tabIndex, !force);
        }
        invalidate();
    }

    private int tabCount() {
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Titles come from the pager adapter's page titles. The library's strip instead shows the
     * titles given to it through setTitles or the layout.
     */
    private String title(int i) {
        CharSequence t = pager.getAdapter().getPageTitle(i);
        return t == null ? "" : t.toString();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int wanted = (int) Math.ceil(fm.descent - fm.ascent + stripHeight * 4)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize(wanted, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = tabCount();
        if (count == 0) return;
        float tabWidth = (float) getWidth() / count;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < count; i++) {
            textPaint.setColor(i == index ? ACTIVE_COLOR : INACTIVE_COLOR);
            canvas.drawText(title(i), tabWidth * (i + 0.5f), baseline, textPaint);
        }
        float left = tabWidth * indicator;
        canvas.drawRect(left, getHeight() - stripHeight, left + tabWidth, getHeight(), stripPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = tabCount();
        if (count == 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int tab = (int) (event.getX() / ((float) getWidth() / count));
            setTabIndex(tab, false);
            performClick();
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        indicator = position + offset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            indicator = index;
            invalidate();
        }
    }
}
