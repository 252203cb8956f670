/*
 * Loads typefaces from the app's font assets once, at construction. Only the light face from
 * fonts/calibril.ttf is kept and handed out by getCalibriLight, so one instance can be shared
 * instead of reloading.
 */
package com.nordatra.uspectrumx.screen.module;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public final class FontLoader {
    private Typeface calibriLight;

    public final Typeface getCalibriLight() {
        return this.calibriLight;
    }

    public FontLoader(AssetManager assetManager) {
        super();
        Typeface.createFromAsset(assetManager, "fonts/calibri.ttf");
        this.calibriLight = Typeface.createFromAsset(assetManager, "fonts/calibril.ttf");
        Typeface.createFromAsset(assetManager, "fonts/calibrib.ttf");
        Typeface.createFromAsset(assetManager, "fonts/century_gothic_regular.ttf");
    }
}
