/*
 * Linear layout that paints a scrim drawable over the strips covered by system window insets. It
 * works the same way as ScrimInsetsFrameLayout: fitSystemWindows stores the insets and enables
 * drawing, and draw paints the four strips after the children.
 */
package com.norrera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Shared by all four strips, so each frame's drawing creates no new Rect.
     */
    private Rect tempBounds = new Rect();
    private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the same ScrimInsetsFrameLayout styleable as the frame layout, so the same XML
     * attribute sets the scrim here. Drawing stays off until fitSystemWindows runs.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        this.scrim = a.getDrawable(0);
        a.recycle();
        this.setWillNotDraw(true);
    }

    /**
     * Side strips stop at the top and bottom insets so corners are covered once. Example: width
     * 720, height 1280, insets left 0, top 50, right 96, bottom 0 gives a right strip of 624,50 to
     * 720,1280 and an empty bottom strip.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrim != null) {
            int sc = canvas.save();
            // Undoes the scroll offset already applied to the canvas, so the strips stay at the
            // window edges.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Top
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.tempBounds);
            this.scrim.draw(canvas);
            // Bottom
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.tempBounds);
            this.scrim.draw(canvas);
            // Left
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.tempBounds);
            this.scrim.draw(canvas);
            // Right
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrim.setBounds(this.tempBounds);
            this.scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // The Rect is copied rather than kept, and true marks the insets as handled here. Without
        // a scrim the view keeps skipping its own drawing.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // Registering this view lets the drawable invalidate it, for example while it
            // animates; detaching clears the link.
            this.scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
