/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served by any registry): a small working
 * replacement with the members that the app calls. The content lies above the menu ("behind"
 * view); showing the menu moves the content aside and shows the menu, showing the content hides
 * it again. Moves happen at once (no dragging or animation); the listeners fire on each change.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;

    private final FrameLayout above;

    private final View shadow;

    private int behindOffset;

    private float behindScrollScale;

    private float fadeDegree;

    private boolean menuShowing;

    private OnOpenedListener onOpenedListener;

    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadow = new View(context);
        shadow.setVisibility(View.GONE);
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        above.removeAllViews();
        above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /**
     * How much of the content stays in sight while the menu shows.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * The menu opens and closes only through showMenu and showContent, so where a touch may drag
     * it has no effect here.
     */
    public void setTouchModeAbove(int mode) {
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        int contentLeft = getWidth() - behindOffset;
        behind.setVisibility(View.VISIBLE);
        behind.setAlpha(1 - fadeDegree * (1 - behindScrollScale));
        above.setTranslationX(contentLeft);
        shadow.setTranslationX(contentLeft - shadow.getLayoutParams().width);
        shadow.setVisibility(View.VISIBLE);
        menuShowing = true;
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    public void showContent(boolean animate) {
        above.setTranslationX(0);
        behind.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
        menuShowing = false;
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    /**
     * Lets the listener change the content once it is out of sight, then shows the content.
     */
    public void changeContent(ScrollListener listener) {
        listener.afterScrollEnded();
        showContent(true);
    }
}
