/*
 * Computes UI sizes scaled to the screen width, with a 320dp-wide screen as the baseline; all
 * values are fixed in the constructor.
 */
package com.nordatra.uspectrumx.screen.module;

import android.content.Context;

import com.nordatra.uspectrumx.util.UiUtils;

public final class ScaledDimens {
    /**
     * Spacing fields are in pixels: the sp size is converted to pixels and then multiplied by
     * scale, unlike the text-size getters, which return unconverted sp numbers.
     */
    private float spacing14;
    private float spacing16;
    /**
     * The screen width divided by 320dp in pixels. A 1080px screen at density 3 gives 1080 / 960 =
     * 1.125, so getTextSize returns 16 × 1.125 = 18.
     */
    private float scale;
    private float spacing18;
    private float spacing20;

    public final float getScale() {
        return this.scale;
    }

    /** Text sizes in sp for a 320dp-wide screen, scaled to the real width. */
    public final float getSmallTextSize() {
        return 14 * this.scale;
    }

    public final float getTextSize() {
        return 16 * this.scale;
    }

    public final float getValueText() {
        return 18 * this.scale;
    }

    public final float getLargeTextSize() {
        return 20 * this.scale;
    }

    public final float getSpacing14() {
        return this.spacing14;
    }

    public final float getSpacing16() {
        return this.spacing16;
    }

    public final float getSpacing18() {
        return this.spacing18;
    }

    public final float getSpacing20() {
        return this.spacing20;
    }

    public ScaledDimens(Context context) {
        super();
        // The cast makes this a float division, so a screen narrower than 320dp gives a scale
        // below 1 rather than 0.
        this.scale = (float) UiUtils.converter.getScreenWidth(context) / UiUtils.converter.dpToPx(context, 320);
        UiUtils.converter.spToPxFloat(context, 10);
        UiUtils.converter.spToPxFloat(context, 12);
        this.spacing14 = UiUtils.converter.spToPxFloat(context, 14) * this.scale;
        this.spacing16 = UiUtils.converter.spToPxFloat(context, 16) * this.scale;
        this.spacing18 = UiUtils.converter.spToPxFloat(context, 18) * this.scale;
        this.spacing20 = UiUtils.converter.spToPxFloat(context, 20) * this.scale;
        UiUtils.converter.spToPxFloat(context, 22);
        UiUtils.converter.spToPxFloat(context, 26);
        UiUtils.converter.spToPxFloat(context, 30);
    }
}
