/*
 * An ImageView whose width is its measured height times the screen's width-to-height ratio, so it
 * keeps the screen's shape. Layout requests are dropped while setImageBitmap runs, so swapping
 * bitmaps does not cause a new layout pass.
 */
package com.branorix.team.touch.organization.screens.add;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;

/**
 * An ImageView that keeps the screen's aspect ratio and skips layout requests while a Bitmap is being set.
 */
public class PreviewImageView extends ImageView {

    private static final String TAG = PreviewImageView.class.getName();

    /**
     * False only for the duration of setImageBitmap.
     */
    private boolean requestLayout = true;

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        Dimensions screenDimension = DimensionsHelper.getScreenDimensions();
        float ratiosCoefficient = (float) screenDimension.getWidth() / (float) screenDimension.getHeight();
        // Example: on a 1080x1920 screen the ratio is 0.5625, so a height of 800 gives a width of
        // 450 after truncation.
        int width = (int) (height * ratiosCoefficient);

        setMeasuredDimension(width, height);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        requestLayout = false;
        super.setImageBitmap(bm);
        requestLayout = true;
    }

    @Override
    public void requestLayout() {
        if (requestLayout) {
            super.requestLayout();
        }
    }
}
