package com.altavo.ssra1_us.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A list whose rows reveal a menu when swiped: each row is a HorizontalScrollView holding the
 * content and, past it, the menu. At most one row's menu is open at a time.
 */
public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected HorizontalScrollView scrollingMenu;

    /** Opens nothing but closes the open menu when another (or null) is given. */
    public void setScrollingMenu(HorizontalScrollView menu) {
        if (scrollingMenu != null && scrollingMenu != menu) {
            scrollingMenu.smoothScrollTo(0, 0);
        }
        scrollingMenu = menu;
    }

    /** Shuts the row (a recycled row may come back scrolled) and lets a swipe snap it. */
    protected void bindSwipe(final HorizontalScrollView row, final View menu) {
        row.scrollTo(0, 0);
        if (scrollingMenu == row) {
            scrollingMenu = null;
        }
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN && scrollingMenu != row) {
                    setScrollingMenu(null);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The row snaps open when swiped past half of the menu, shut otherwise, once
                    // the scroll view has taken the lift.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            int menuWidth = menu.getWidth();
                            if (row.getScrollX() >= menuWidth / 2) {
                                row.smoothScrollTo(menuWidth, 0);
                                setScrollingMenu(row);
                            } else {
                                row.smoothScrollTo(0, 0);
                                if (scrollingMenu == row) {
                                    scrollingMenu = null;
                                }
                            }
                        }
                    });
                }
                return false;
            }
        });
    }
}
