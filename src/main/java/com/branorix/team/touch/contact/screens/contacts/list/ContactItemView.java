/*
 * Draws a contact tile whose height follows its width by a fixed ratio. It has a rounded
 * background, a bottom overlay band with a centered title and optional second line (each truncated
 * to fit), and a dark rounded tint while pressed. onDraw caches text positions and rects in fields
 * and recomputes them only when the repaint flag is set by a title, painter or size change.
 * setPainter must run before the first draw because it creates every paint onDraw uses. The view
 * also holds a reference-counted bitmap and a weakly held loading task.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.logic.Painter;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;

import java.lang.ref.WeakReference;

public class ContactItemView extends ImageView {

    private static final String TAG = ContactItemView.class.getSimpleName();

    private static final int OVERLAY_HEIGHT_DP = 40;

    /**
     * Height-to-width ratio; a 100 px wide tile measures (int) 111.95652 = 111 px high.
     */
    public static final float RATIO = 1.1195652F;

    private static final int TEXT_SPACE_DP = 3;

    /**
     * Converted with the dp helper in preparePaints despite the name.
     */
    private static final int TEXT_SIZE_PT = 12;

    private static final int TEXT_MARGIN_DP = 6;

    private int mainTextColor;

    private Painter painter;

    private Paint overlayPaint;

    private Paint upperTextPaint;

    private Paint bottomTextPaint;

    private RecycableBitmap recycableBitmap;

    private String upperText;

    private String bottomText;

    private Rect overlayRect;

    private RectF boundsRect;

    /**
     * Read from the XML attribute; when set, onMeasure adds the margins around the ratio-scaled
     * inner area.
     */
    private boolean enlarged = false;

    /**
     * Set by setTitle, setSecondaryTitle, setPainter and onSizeChanged; onDraw clears it after
     * recomputing layout.
     */
    private boolean repaint = false;

    private int topUpperText;

    private int leftUpperText;

    private int topBottomText;

    private int leftBottomText;

    private final int overlayHeight;
    
    private final int textSpace;

    private String title;

    private String secondaryTitle;

    private float marginHorizontal;

    private float marginVerical;

    private Paint backgroundPaint;

    /**
     * While true, onDraw fills the rounded bounds with the painter's secondary color behind the
     * image.
     */
    private boolean defaultAvatar = true;

    private final float radius;

    /**
     * Held weakly so the view does not prevent the task from being garbage collected;
     * getBitmapWorkerTask returns null once it is gone.
     */
    private WeakReference<AvatarLoader.BitmapWorkerTask> bitmapWorkerTaskReference;

    private Paint pressedPaint;
    
    /**
     * While false, requestLayout calls are dropped; only setImageDrawable clears it.
     */
    private boolean requestLayout = true;

    /**
     * Scratch rect overwritten by every truncateText attempt.
     */
    private Rect bounds;

    private int textMargin;

    /**
     * Only compared against TRANSPARENT in onDraw; any other value triggers a rounded fill drawn
     * with backgroundPaint.
     */
    private int backgroundColor = Color.TRANSPARENT;

    public ContactItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.contact_item_view);
        enlarged = typedArray.getBoolean(R.styleable.contact_item_view_enlarged, false);
        typedArray.recycle();
        radius = TeamTouchApplication.getPixelSize(R.dimen.contact_item_radius);
        overlayHeight = (int) Utils.convertDpToPixel(OVERLAY_HEIGHT_DP, getContext());
        textSpace = (int) Utils.convertDpToPixel(TEXT_SPACE_DP, getContext());
        marginHorizontal = getResources().getDimensionPixelSize(R.dimen.contact_item_margin_horizontal);
        marginVerical = getResources().getDimensionPixelSize(R.dimen.contact_item_margin_vetical);
        textMargin = (int) Utils.convertDpToPixel(TEXT_MARGIN_DP, context);
        // Makes sure onDraw is called so the overlay and text are drawn.
        setWillNotDraw(false);
        // Draws the image unscaled at the tile's center.
        setScaleType(ScaleType.CENTER);
        bounds = new Rect();
    }

    public int getTextMainColor() {
        return mainTextColor;
    }

    public void setTextManColor(final int textMainColor) {
        this.mainTextColor = textMainColor;
    }

    /**
     * Requires a non-null painter. Text color is captured from mainTextColor here, so a later
     * setTextManColor takes effect only when a different painter rebuilds the paints.
     */
    private void preparePaints() {
        float textSize = Utils.convertDpToPixel(TEXT_SIZE_PT, getContext());
        overlayPaint = new Paint();
        overlayPaint.setColor(painter.getOverlayColor());
        upperTextPaint = new Paint();
        upperTextPaint.setColor(getTextMainColor());
        upperTextPaint.setAntiAlias(true);
        bottomTextPaint = new Paint();
        bottomTextPaint.setColor(painter.getSecondaryColor());
        bottomTextPaint.setAntiAlias(true);
        upperTextPaint.setTextSize(textSize);
        bottomTextPaint.setTextSize(textSize);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(painter.getSecondaryColor());   
        backgroundPaint.setAntiAlias(true);
        pressedPaint = new Paint();
        pressedPaint.setColor(Color.BLACK);
        // Alpha 80 of 255 gives roughly a 31% black tint.
        pressedPaint.setAlpha(80);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (enlarged) {
            // Example: width 300, horizontal margin 10, vertical margin 8 gives 16 + 280 *
            // 1.1195652 = 329.48, so the height is 329.
            setMeasuredDimension(getMeasuredWidth(),
                    (int) (marginVerical * 2 + ((getMeasuredWidth() - marginHorizontal * 2) * RATIO)));
        } else {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * RATIO));
        }
    };
    
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        repaint = true;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        // Height depends only on width, so swapping images skips a relayout; the flag is restored
        // afterwards so other callers still reach requestLayout.
        requestLayout = false;
        super.setImageDrawable(drawable);
        requestLayout = true;
    };
    
    @Override
    public void requestLayout() {
        if (requestLayout) {
            super.requestLayout();
        }
    }

    @Override
    public void setPressed(final boolean pressed) {
        // Forces a redraw so the pressed tint appears or disappears.
        invalidate();
        super.setPressed(pressed);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Refreshed every draw so a painter change shows even when no layout recompute is pending.
        backgroundPaint.setColor(painter.getSecondaryColor());
        if (getTitle() != null) {
            // Text layout and rects are recomputed only after setTitle, setSecondaryTitle, a
            // painter change or a size change.
            if (repaint) {
                repaint = false;
                upperText = getTitle();
                bottomText = getSecondaryTitle();
            
                // Overlay band is the bottom overlayHeight pixels across the full width.
                overlayRect = new Rect(0, getHeight() - overlayHeight, getWidth(), getHeight());
                Rect upperBounds = new Rect();
                upperTextPaint.getTextBounds(upperText, 0, upperText.length(), upperBounds);
                // Text may use the width minus textMargin on both sides; after truncating, bounds
                // are measured again so centering uses the shortened text.
                if (upperBounds.width() > getWidth() - textMargin * 2) {
                    upperText = truncateText(upperText, getWidth() - textMargin * 2, upperTextPaint);
                    upperTextPaint.getTextBounds(upperText, 0, upperText.length(), upperBounds);
                }

                Rect bottomBounds = new Rect();
                int bottomBoundsHeight = 0;
                int bottomBoundsWidth = 0;
                // An empty second line contributes zero height and width, so the title alone is
                // centered in the band.
                if (!TextUtils.isEmpty(bottomText)) {
                    bottomTextPaint.getTextBounds(bottomText, 0, bottomText.length(), bottomBounds);
                    if (bottomBounds.width() > getWidth() - textMargin * 2) {
                        bottomText = truncateText(bottomText, getWidth() - textMargin * 2, bottomTextPaint);
                        bottomTextPaint.getTextBounds(bottomText, 0, bottomText.length(), bottomBounds);
                    }
                    bottomBoundsHeight = bottomBounds.height();
                    bottomBoundsWidth = bottomBounds.width();
                }

                // drawText takes a baseline y, so the upper height is added after centering the
                // text block. Example: band top 300, height 80, bottom text 20, upper text 24,
                // space 6 gives 300 + (80 - 20 - 24 - 6) / 2 + 24 = 339.
                topUpperText = overlayRect.top + (overlayRect.height() - bottomBoundsHeight - upperBounds.height() - textSpace) / 2 + upperBounds.height();
                leftUpperText = (overlayRect.width() - upperBounds.width()) / 2;
                leftBottomText = (overlayRect.width() - bottomBoundsWidth) / 2;
                // Continuing the example, the second baseline is 339 + 6 + 20 = 365.
                topBottomText = topUpperText + textSpace + bottomBoundsHeight;
                boundsRect = new RectF(0, 0, getWidth(), getHeight());
            }
            if (defaultAvatar) {
                canvas.drawRoundRect(boundsRect, radius, radius, backgroundPaint);
            }
            if (backgroundColor != Color.TRANSPARENT) {
                canvas.drawRoundRect(boundsRect, radius, radius, backgroundPaint);
            }
            super.onDraw(canvas);
            canvas.drawRect(overlayRect, overlayPaint);
            canvas.drawText(upperText, leftUpperText, topUpperText, upperTextPaint);
            // bottomText is never null because getSecondaryTitle maps null to an empty string.
            canvas.drawText(bottomText, leftBottomText, topBottomText, bottomTextPaint);
            if (isPressed()) {
                // Drawn last so the tint covers the image, overlay and text.
                canvas.drawRoundRect(boundsRect, radius, radius, pressedPaint);
            }
        } else {
            // Without a title the image is cleared and nothing custom is drawn.
            setImageDrawable(null);
            super.onDraw(canvas);

        }
    }

    /**
     * Tries ever shorter prefixes followed by "..". When even one character plus ".." is too wide,
     * or the text has 3 characters or fewer, the text is returned whole and the tile clips it. It
     * reuses the shared bounds field.
     */
    private String truncateText(final String text, final int maxWidth, final Paint paint) {
        
        Log.i("Truncating: " + text);
        Log.i("Max width" + maxWidth);
        
        // Starts three characters short of the full length, to offset the two added dots. Example:
        // "Alexander" (9) tries "Alexan..", then "Alexa..", down to "A..", and returns the first
        // that fits.
        for (int i = text.length() - 3;i >= 1; i--) {
            String shordenText = shortenText(text, i);
            paint.getTextBounds(shordenText, 0, shordenText.length(), bounds);
            if (bounds.width() <= maxWidth) {
                return shordenText;
            }
        }
        return text;
    }

    private String shortenText(final String text, final int boundary) {
        return text.substring(0, boundary) + "..";
    }

    /**
     * @return if the view should be enlarged
     */
    public boolean isEnlarged() {
        return enlarged;
    }

    /**
     * Set whether the view should be enlarged.
     * 
     * @param enlarged if the view should be enlarged
     */
    public void setEnlarged(final boolean enlarged) {
        this.enlarged = enlarged;
    }

    /**
     * @return the image loading task tracked by the view
     */
    public AvatarLoader.BitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference == null ? null : bitmapWorkerTaskReference.get();
    }

    /**
     * Associate this view with specified image loading task
     * 
     * @param bitmapWorkerTask
     */
    public void setBitmapWorkerTask(final AvatarLoader.BitmapWorkerTask bitmapWorkerTask) {
        bitmapWorkerTaskReference = new WeakReference<AvatarLoader.BitmapWorkerTask>(bitmapWorkerTask);
    }

    /**
     * Set painter for the view
     * 
     * @param painter - contains coloring option for the view
     */
    public void setPainter(final Painter painter) {
        // An equal painter leaves the paints and layout untouched, avoiding a rebuild on each
        // bind.
        if (this.painter == null || !this.painter.equals(painter)) {
            this.painter = painter;
            preparePaints();
            repaint = true;
        }
    }

    public void setDefaultAvatar(boolean defaultAvatar) {
        this.defaultAvatar = defaultAvatar;    
    }
    
    /**
     * Set bitmap recycable bitmap for view, and increment it's usage counter
     * 
     * @param bitmap - contains image for the view
     */
    public void setImageRecycableBitmap(final RecycableBitmap bitmap) {
        // Releases the previous bitmap's usage before taking the new one. Passing the same bitmap
        // again decrements, then increments, leaving the count unchanged.
        if (recycableBitmap != null) {
            recycableBitmap.decrementOuterReferenceCounter();
        }
        recycableBitmap = bitmap;
        // The argument must be non-null; it is dereferenced here.
        recycableBitmap.incrementOuterReferenceCounter();
        setImageBitmap(recycableBitmap.getBitmap());
    }

    /**
     * Set view title
     * 
     * @param title - text shown in the upper line
     */
    public void setTitle(final String title) {
        this.title = title;
        repaint = true;
        // Triggers onDraw, which sees repaint and recomputes text layout.
        invalidate();
    }

    public void setSecondaryTitle(final String title) {
        this.secondaryTitle = title;
        repaint = true;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSecondaryTitle() {
        // Null is mapped to an empty string so measuring and drawing need no null checks.
        return secondaryTitle == null ? "" : secondaryTitle;
    }

    @Override
    public void setBackgroundColor(final int color) {
        backgroundColor = color;
        invalidate();
    };
}
