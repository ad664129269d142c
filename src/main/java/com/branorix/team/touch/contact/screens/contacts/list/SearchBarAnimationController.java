/*
 * Grows the search bar's top margin while the user drags downward over a contacts list that
 * reports it is at the top. The margin is capped at a fixed size, and touches are never consumed,
 * so the list still receives them.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.branorix.team.touch.utils.Utils;

/**
 * Animates the search bar's top margin when the user drags down a list that is already at the top.
 * 
 */
public class SearchBarAnimationController implements View.OnTouchListener {

    private final static int MAX_SEARCH_BAR_TOP_MARGIN_DP = 10;
    private View searchBar;
    private ContactsListView contactsList;
    /**
     * Holds the result of Utils.convertDpToPixel applied to MAX_SEARCH_BAR_TOP_MARGIN_DP for the
     * search bar's context; it is the upper cap on the margin.
     */
    private int maxSearchBarTopMarginDp;
    private PointF lastTouched;

    public SearchBarAnimationController(View searchBar, ContactsListView listView) {
        super();
        this.searchBar = searchBar;
        this.contactsList = listView;
        this.maxSearchBarTopMarginDp = (int) Utils.convertDpToPixel(MAX_SEARCH_BAR_TOP_MARGIN_DP, searchBar.getContext());
    }

    private void shiftSearchBarTopMargin(int shift) {
        // The cast requires the search bar's layout params to be LinearLayout.LayoutParams, or a
        // ClassCastException is thrown.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchBar.getLayoutParams();
        params.topMargin += shift;
        // Example: margin 4, cap 20, shift 30 gives 34, clamped to 20. Nothing here shrinks the
        // margin.
        params.topMargin = Math.min(params.topMargin, maxSearchBarTopMarginDp);
        searchBar.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are tracked only while contactsList.isAtTop() is true, and lastTouched is not
        // updated otherwise.
        if (contactsList.isAtTop()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouched = new PointF(event.getRawX(), event.getRawY());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Only downward movement (larger raw Y) shifts the margin. Moving from Y 200
                    // to 215 adds 15; moving up adds nothing but still moves the reference point.
                    if (lastTouched != null && event.getRawY() > lastTouched.y) {
                        shiftSearchBarTopMargin((int) (event.getRawY() - lastTouched.y));
                    }
                    lastTouched = new PointF(event.getRawX(), event.getRawY());
                    break;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the list keeps scrolling normally.
        return false;
    }
}
