// Stand-in for the outside library com.baoyz.swipemenulistview (SwipeMenu),
// written from the app's calls (menu.addMenuItem(item) in FileBrowserScreen).
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items shown behind one list row. */
public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<>();
    final int viewType;

    /**
     * The library's constructor takes a Context instead.
     */
    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
