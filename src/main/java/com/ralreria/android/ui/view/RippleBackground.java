/*
 * A layout that paints expanding, fading circles behind its child views. The settings are read
 * once from XML attributes in the constructor. The start and stop methods flip a flag. While the
 * flag is set, dispatchDraw computes each ring's phase from the time since the start, draws the
 * rings, and schedules the next frame itself, so the animation runs without an Animator.
 */
package com.ralreria.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorrovan.mobi.R;

/**
 * Draws rings growing from the centre behind its children, from startRippleAnimation until
 * stopRippleAnimation. The rb_* attributes set colour, stroke, start radius, duration of one
 * ring, number of rings, final scale and fill or stroke.
 */
public class RippleBackground extends RelativeLayout {

    /**
     * Also sets the starting alpha of every ring, which fades toward 0.
     */
    private final int mRippleColor;

    /**
     * In pixels, because getDimension converts the XML dimension; the plain default of 60 is also
     * used as pixels.
     */
    private final float mRippleRadius;

    /**
     * Time in milliseconds for one ring to grow from the radius to its full size.
     */
    private final int mRippleDuration;

    /**
     * Must be above 0, because dispatchDraw divides the duration by this value.
     */
    private final int mRippleAmount;

    private final float mRippleScale;

    /**
     * One paint shared by all rings; its alpha is overwritten for each ring just before that ring
     * is drawn.
     */
    private final Paint mPaint;

    private boolean mAnimationRunning;

    /**
     * Uptime at which the animation started; it anchors the phase of every ring.
     */
    private long mStartTime;

    /**
     * Only the XML constructor exists, so the view is meant to be inflated from a layout that can
     * supply the rb_* attributes.
     */
    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        mRippleColor = a.getColor(R.styleable.RippleBackground_rb_color, Color.GREEN);
        float strokeWidth = a.getDimension(R.styleable.RippleBackground_rb_strokeWidth, 2);
        mRippleRadius = a.getDimension(R.styleable.RippleBackground_rb_radius, 60);
        mRippleDuration = a.getInt(R.styleable.RippleBackground_rb_duration, 3000);
        mRippleAmount = a.getInt(R.styleable.RippleBackground_rb_rippleAmount, 4);
        mRippleScale = a.getFloat(R.styleable.RippleBackground_rb_scale, 2.5f);
        // 0 fillRipple, 1 strokeRipple
        int type = a.getInt(R.styleable.RippleBackground_rb_type, 0);
        a.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Any rb_type other than 0 gives stroked rings.
        mPaint.setStyle(type == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(mRippleColor);
    }

    public void startRippleAnimation() {
        // A second start while the animation is running keeps the original start time, so the
        // rings do not jump.
        if (!mAnimationRunning) {
            mAnimationRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stopRippleAnimation() {
        // Clearing the flag ends the loop, because the next dispatchDraw schedules no further
        // frame; invalidate redraws once without rings.
        mAnimationRunning = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing here instead of in onDraw works even though a layout normally skips its own
        // onDraw, since dispatchDraw always runs.
        if (mAnimationRunning) {
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            // The offset i * duration / amount uses integer division; with 3000 ms and 4 rings the
            // rings are 0, 750, 1500 and 2250 ms apart.
            for (int i = 0; i < mRippleAmount; i++) {
                // The rings start one after another, evenly spread over one duration; each grows
                // from the radius to radius * scale while fading out.
                float fraction = ((elapsed + i * mRippleDuration / mRippleAmount) % mRippleDuration)
                        / (float) mRippleDuration;
                // Example with the defaults at 1000 ms elapsed: ring 0 has fraction 1000 / 3000 =
                // 0.333, so alpha is 255 * 0.667 = 170 for a fully opaque colour and the radius is
                // 60 * (1 + 1.5 * 0.333) = 90.
                mPaint.setAlpha((int) (Color.alpha(mRippleColor) * (1 - fraction)));
                // The centre is the middle of the view's own bounds, whatever its children's
                // positions.
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                        mRippleRadius * (1 + (mRippleScale - 1) * fraction), mPaint);
            }
            // Next frame in about 16 ms
            postInvalidateDelayed(16);
        }
        // Children (the switch) are drawn over the rings.
        super.dispatchDraw(canvas);
    }
}
