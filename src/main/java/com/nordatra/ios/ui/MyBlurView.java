package com.nordatra.ios.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Layer behind dialogs and panels that shows a flat overlay colour; nothing is actually blurred. */
public class MyBlurView extends View {

    public MyBlurView(Context context) {
        this(context, null);
    }

    public MyBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverlayColor(int color) {
        setBackgroundColor(color);
    }
}
