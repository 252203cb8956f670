// Stand-in for the outside library com.baoyz.swipemenulistview (SwipeMenuListView),
// written from the app's calls in FileBrowserScreen: SwipeMenuListView(context),
// setMenuCreator { menu -> }, setOnMenuItemClickListener { position, menu, index -> Boolean },
// setAdapter(adapter); everything else used there is plain ListView.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left to show a menu of buttons on their right side.
 * Each row is wrapped in a {@link Row} that holds the adapter's view and the menu;
 * opening a row is just scrolling it right by the menu width.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Return true to keep the menu open, false to close it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;

    private float downX, downY;
    private int startOffset;
    private Row touchRow;   // row under the current gesture
    private Row openRow;    // row whose menu is showing
    private boolean swiping, vertical, swallow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Only these setters and setAdapter are offered. The library's SwipeMenuListView also has
     * smoothOpenMenu, setSwipeDirection and setOnSwipeListener, none of which exist in this stub.
     * Rows here only slide left.
     */
    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = vertical = swallow = false;
            touchRow = rowAt(downX, downY);
            if (openRow != null && openRow != touchRow) {
                // A touch outside the open row only closes its menu.
                openRow.smoothScrollTo(0);
                openRow = null;
                swallow = true;
            }
            startOffset = touchRow == null ? 0 : touchRow.getScrollX();
        }
        if (swallow) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && touchRow != null && !swiping && !vertical) {
            float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
            if (dy > touchSlop && dy > dx) {
                vertical = true;  // a scroll of the list, not a swipe
            } else if (dx > touchSlop && touchRow.menuWidth > 0) {
                swiping = true;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);  // drop the list's pending tap / press
                cancel.recycle();
            }
        }
        if (swiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchRow.setOffset(startOffset + (int) (downX - ev.getX()));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swiping = false;
                boolean open = touchRow.getScrollX() > touchRow.menuWidth / 2;
                touchRow.smoothScrollTo(open ? touchRow.menuWidth : 0);
                openRow = open ? touchRow : null;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private Row rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) return null;
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof Row ? (Row) child : null;
    }

    private void onMenuItemClick(Row row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.smoothScrollTo(0);
            if (openRow == row) openRow = null;
        }
    }

    /** One list row: the adapter's view at [0, width], the menu just right of it. */
    private class Row extends ViewGroup {
        final SwipeMenu menu;
        final int menuWidth;
        final LinearLayout menuView;
        final Scroller scroller;
        View content;
        int position;

        Row(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            scroller = new Scroller(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            int total = 0;
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                // Each button shows only a background, title, size and colour. The library's menu
                // items can also carry an icon, which this stub's items cannot hold.
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                Drawable bg = item.getBackground();
                if (bg != null && bg.getConstantState() != null) {
                    bg = bg.getConstantState().newDrawable();  // one drawable per view
                }
                button.setBackground(bg);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                final int index = i;
                button.setOnClickListener(v -> onMenuItemClick(this, index));
                menuView.addView(button, new LinearLayout.LayoutParams(
                        item.getWidth(), LayoutParams.MATCH_PARENT));
                total += item.getWidth();
            }
            menuWidth = total;
            addView(menuView);
        }

        void setContent(View view) {
            if (view == content) return;
            if (content != null) removeView(content);
            content = view;
            addView(view, 0);
        }

        void setOffset(int x) {
            scroller.forceFinished(true);
            scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
        }

        void smoothScrollTo(int x) {
            scroller.forceFinished(true);
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
            postInvalidateOnAnimation();
        }

        @Override
        public void computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidateOnAnimation();
            }
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            int h = 0;
            if (content != null) {
                LayoutParams lp = content.getLayoutParams();
                int childWidthSpec = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                        ? widthSpec : MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                content.measure(childWidthSpec, getChildMeasureSpec(heightSpec, 0,
                        lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
                h = content.getMeasuredHeight();
                if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
                    w = content.getMeasuredWidth();
                }
            }
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l, h = b - t;
            if (content != null) content.layout(0, 0, w, h);
            menuView.layout(w, 0, w + menuWidth, h);
        }
    }

    /** Wraps the app's adapter so every row view comes inside a Row with its menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : null;
            View oldContent = null;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(inner.getItemViewType(position));
                if (menuCreator != null) menuCreator.create(menu);
                row = new Row(getContext(), menu);
            } else {
                row.setOffset(0);  // a reused row starts closed
                if (openRow == row) openRow = null;
                oldContent = row.content;
            }
            row.position = position;
            row.setContent(inner.getView(position, oldContent, parent));
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return inner; }
        @Override public int getCount() { return inner.getCount(); }
        @Override public Object getItem(int position) { return inner.getItem(position); }
        @Override public long getItemId(int position) { return inner.getItemId(position); }
        @Override public boolean hasStableIds() { return inner.hasStableIds(); }
        @Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
        @Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
        @Override public boolean isEmpty() { return inner.isEmpty(); }
        @Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver o) { inner.registerDataSetObserver(o); }
        @Override public void unregisterDataSetObserver(DataSetObserver o) { inner.unregisterDataSetObserver(o); }
    }
}
