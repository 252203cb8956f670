// Stand-in for the outside library com.baoyz.swipemenulistview (SwipeMenuItem),
// written from the app's calls (FileBrowserScreen sets background, width, title,
// titleSize and titleColor as Kotlin properties).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/** One button of a swipe menu. Width is in px, title size in sp. */
public class SwipeMenuItem {
    private Drawable background;
    private int width;
    private String title;
    private int titleSize = 14;
    private int titleColor = Color.WHITE;

    /**
     * The context is dropped here; the library's item keeps it.
     */
    public SwipeMenuItem(Context context) {
    }

    public Drawable getBackground() { return background; }
    public void setBackground(Drawable background) { this.background = background; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public int getTitleSize() { return titleSize; }
    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }

    public int getTitleColor() { return titleColor; }
    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
}
