// Stand-in for the outside library com.baoyz.swipemenulistview (SwipeMenuCreator),
// written from the app's calls (FileBrowserScreen.setMenuCreator { menu -> ... }).
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; called once per new row view. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
