/*
 * Converts between dp, sp and pixels using display density and scaled density cached in two static
 * fields shared by every caller. DimensionConverter fills the cache from the Context's
 * DisplayMetrics when a needed value is still zero or negative. getScreenWidth and getScreenHeight
 * overwrite the cache on every call. The integer conversions round half away from zero.
 */
package com.nordatra.uspectrumx.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UiUtils {
    /**
     * Zero until first loaded; any value at or below zero counts as unset.
     */
    private static float density;
    private static float scaledDensity;
    public static final DimensionConverter converter = new DimensionConverter(null);

    static {
        new Handler();
    }

    public static final float getDensity() {
        return UiUtils.density;
    }

    public static final void setDensity(float density) {
        UiUtils.density = density;
    }

    public static final float getScaledDensity() {
        return UiUtils.scaledDensity;
    }

    public static final void setScaledDensity(float scaledDensity) {
        UiUtils.scaledDensity = scaledDensity;
    }

    public static final class DimensionConverter {
        public final void initDensity(Context context) {
            // Both values are loaded together, so either one being unset refreshes the pair.
            if (getDensity() <= 0 || getScaledDensity() <= 0) {
                Resources resources = context.getResources();
                Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                setDensity(displayMetrics.density);
                setScaledDensity(displayMetrics.scaledDensity);
            }

        }

        public final float spToPxFloat(Context context, float sp) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (getScaledDensity() <= 0) {
                initDensity(context);
            }

            return sp * getScaledDensity();
        }

        public final float dpToPxFloat(Context context, float dp) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (getDensity() <= 0) {
                initDensity(context);
            }

            return dp * getDensity();
        }

        public final int dpToPx(Context context, int dp) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (getDensity() <= 0) {
                initDensity(context);
            }

            // Adding 0.5 with the sign of dp before the cast rounds half away from zero: 3 dp at
            // density 1.5 gives 4.5 + 0.5 = 5, and -3 dp gives -5.
            return (int) ((float) dp * getDensity() + (float) (dp >= 0 ? 1 : -1) * 0.5F);
        }

        public final int dpToSp(Context context, int dp) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Rounds twice, first to whole pixels and then to whole sp.
            return pxToSp(context, dpToPx(context, dp));
        }

        public final int pxToDp(Context context, int px) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (getDensity() <= 0) {
                initDensity(context);
            }

            // Uses the same rounding: 100 px at density 2.625 is 38.1 + 0.5, truncated to 38.
            return (int) ((float) px / getDensity() + (float) (px >= 0 ? 1 : -1) * 0.5F);
        }

        public final int pxToSp(Context context, int px) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (getScaledDensity() <= 0) {
                initDensity(context);
            }

            return (int) ((float) px / getScaledDensity() + (float) (px >= 0 ? 1 : -1) * 0.5F);
        }

        public final int getScreenWidth(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            setDensity(displayMetrics.density);
            setScaledDensity(displayMetrics.scaledDensity);
            return displayMetrics.widthPixels;
        }

        public final int getScreenHeight(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            setDensity(displayMetrics.density);
            setScaledDensity(displayMetrics.scaledDensity);
            return displayMetrics.heightPixels;
        }

        /** Label text size in sp for a grid column of the given width in px. */
        public final float scaleForColumn(Context context, int columnWidth) {
            // Returns the column width converted to whole dp, as a float, so 300 px at density 2
            // gives 150.
            return pxToDp(context, columnWidth);
        }

        /** The given sp size scaled from a 320dp-wide screen to this one. */
        public final int toTextSize(Context context, int sp) {
            // Multiplies sp by the screen width in px and divides by the px width of 320 dp, then
            // truncates. The width call runs first and refreshes the density that dpToPx uses. At
            // 1080 px and density 3 this is 14 × 1080 / 960 = 15.75, so 14 gives 15.
            return (int) ((float) sp * getScreenWidth(context) / dpToPx(context, 320));
        }

        private DimensionConverter() {
        }

        /**
         * Ignores its argument; converter is built through this constructor.
         */
        public DimensionConverter(DefaultConstructorMarker marker) {
            this();
        }
    }
}
