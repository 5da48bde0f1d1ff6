/*
 * A button that draws a progress stroke around a pill-shaped outline, then an optional inner
 * drawable and an icon bitmap on top. Measuring sets the width and height and precomputes the
 * segment lengths, endpoints and arc ovals of the path; resizing sets the inner rectangle and
 * re-renders the icon at that size. setProgress stores a 0 to 100 value and onDraw turns it into a
 * length along the path, drawing finished segments whole and the current one in part. The stroke
 * width feeds every geometry step, so changes show after the next measure and resize.
 */
package com.ralreria.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class CycleProgressButton extends Button {
	float[] mSegmentEnds; // 前一个是后一个开始点
	/**
	 * Whole path length in pixels, equal to mSegmentEnds[5]; progress 100 covers all of it.
	 */
	float mTotalLength;

	PointF[] mArcCenters; // 圆弧中心点
	PointF[] mLinePoints; // 直线端点

	private Rect mInnerDrawableRect;

	private float mProgressWidth = -1f;

	private int mWidth;

	private int mHeight;

	/**
	 * Always within 0 to 100 because setProgress clamps it.
	 */
	private int mProgress;

	Paint mProgressPaint;

	private int mProgressColor;

	private Rect mIconSrcRect;

	private Rect mIconDstRect;

	private Context mContext;

	private Drawable mInnerDrawable;

	private Bitmap mIconBitmap;

	private Drawable mIconDrawable;

	private PaintFlagsDrawFilter drawFilter;

	private RectF mOvalRect2;

	private RectF mOvalRect1;

	/**
	 * The arrays are allocated before init so that computeProgressPath() can fill them during measure.
	 */
	public CycleProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mIconSrcRect = new Rect();
		mIconDstRect = new Rect();
		mInnerDrawableRect = new Rect();
		mProgressColor = Color.WHITE;

		// Six cumulative ends (the start plus five segments) and five line endpoints.
		mSegmentEnds = new float[6];
		mArcCenters = new PointF[2];
		mLinePoints = new PointF[5];
		initCycleProgressButton();
	}

	private void initCycleProgressButton() {
		mProgressColor = 0xFF81B62F;

		mProgressPaint = new Paint();
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setAntiAlias(true); // 消除锯齿
		mProgressPaint.setColor(mProgressColor);

		// Must follow the paint's creation, since setProgressWidth writes the stroke width into
		// mProgressPaint.
		setProgressWidth(4F);

		// Turns on anti-aliasing and bitmap filtering when set on the canvas for the inner
		// drawable.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

	}

	/**
	 * Draws the drawable at the given size into a new bitmap, using RGB_565 when it reports itself
	 * opaque and ARGB_8888 otherwise. Returns null for a null drawable, a non-positive size or any
	 * error while allocating or drawing. The drawable's previous bounds are put back, so its
	 * placement elsewhere is unchanged.
	 */
	static public Bitmap createBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = null;
		if (drawable != null && width > 0 && height > 0) {
			Bitmap.Config config = drawable.getOpacity() == PixelFormat.OPAQUE ? Bitmap.Config.RGB_565
					: Bitmap.Config.ARGB_8888;
			try {
				bitmap = Bitmap.createBitmap(width, height, config);
				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					Rect rect = drawable.getBounds();
					drawable.setBounds(0, 0, width, height);
					drawable.draw(canvas);
					drawable.setBounds(rect);
				}
			} catch (OutOfMemoryError e) {
				Log.e("liqu_market", e.getMessage(), e);
			} catch (Throwable e) {
				Log.e("liqu_market", e.getMessage(), e);
			}
		}
		return bitmap;
	}

	/**
	 * Renders the icon at the inner rectangle's size; before the first onSizeChanged that
	 * rectangle is empty, so createBitmap returns null and no icon is drawn yet.
	 */
	private void initIconBitmap() {

		mIconBitmap = null;
		if (mIconDrawable != null) {

			try {
				mIconBitmap = createBitmap(mIconDrawable,
						mInnerDrawableRect.width(),
						mInnerDrawableRect.height());
			} catch (Throwable e) {
				Log.e("liqu_market", e.getMessage(), e);
			}
		}
	}

	/**
	 * The path starts at the top centre and runs clockwise: right half of the top line, right arc,
	 * bottom line right to left, left arc, left half of the top line. Example with width 200,
	 * height 60, stroke 4: ends 70, 157.96, 297.96, 385.92, 455.92; progress 50 gives 227.96,
	 * inside the bottom line, drawn 70 px leftwards from x 170 to 100.
	 */
	private void drawProgress(Canvas canvas) {
		float progressLength = (float) (mTotalLength * mProgress / 100.0);
		// 0-1，横线1
		if (progressLength < mSegmentEnds[1]) {
			float lx = mLinePoints[0].x + progressLength;
			float ly = mLinePoints[0].y;
			canvas.drawLine(mLinePoints[0].x, mLinePoints[0].y, lx, ly,
					mProgressPaint);
			return;
		}

		canvas.drawLine(mLinePoints[0].x, mLinePoints[0].y, mLinePoints[1].x,
				mLinePoints[1].y, mProgressPaint); // 横线1
		// 1-2，圆弧1
		if (progressLength < mSegmentEnds[2]) {
			// The covered fraction of the arc's length scaled to 180 degrees; 270 is the top of
			// the oval and positive sweeps turn clockwise.
			float sweepAngle = 180 * ((progressLength - mSegmentEnds[1]) / (mSegmentEnds[2] - mSegmentEnds[1]));
			canvas.drawArc(mOvalRect1, 270, sweepAngle, false, mProgressPaint);
			return;
		}
		canvas.drawArc(mOvalRect1, 270, 180, false, mProgressPaint);
		
		// 2-3，横线2
		if (progressLength < mSegmentEnds[3]) {
			float readLength=progressLength - mSegmentEnds[2];
			float lx = mLinePoints[2].x - readLength;
			float ly = mLinePoints[3].y;
			canvas.drawLine(mLinePoints[2].x, mLinePoints[2].y, lx, ly,
					mProgressPaint);
			return;
		}

		canvas.drawLine(mLinePoints[2].x, mLinePoints[2].y, mLinePoints[3].x,
				mLinePoints[3].y, mProgressPaint); // 横线2
		// 3-4，圆弧2
		if (progressLength < mSegmentEnds[4]) {
			float sweepAngle = 180 * ((progressLength - mSegmentEnds[3]) / (mSegmentEnds[4] - mSegmentEnds[3]));
			// 90 is the bottom of the left oval, so this arc climbs the left side back to the top.
			canvas.drawArc(mOvalRect2, 90, sweepAngle, false, mProgressPaint);
			return;
		}

		canvas.drawArc(mOvalRect2, 90, 180, false, mProgressPaint); 
		
		//4-5 横线3
		if(progressLength<mSegmentEnds[5])
		{
			float lineLength= progressLength - mSegmentEnds[4];
			float lx = mLinePoints[4].x + lineLength;
			float ly = mLinePoints[4].y;
			canvas.drawLine(mLinePoints[4].x, mLinePoints[4].y, lx, ly,
					mProgressPaint);
		}
		else
		{
			canvas.drawLine(mLinePoints[4].x, mLinePoints[4].y,
					mLinePoints[0].x, mLinePoints[0].y, mProgressPaint); // 横线3
		}

	}

	/**
	 * Clears the listener, tag, drawable callbacks and context and recycles the icon bitmap;
	 * drawIcon then skips the recycled bitmap, so setIconDrawable is needed to show an icon again.
	 */
	public void release() {
		this.setOnClickListener(null);
		this.setTag(null);
		if (mIconBitmap != null && !mIconBitmap.isRecycled()) {
			mIconBitmap.recycle();
		}
		if (mIconDrawable != null) {
			mIconDrawable.setCallback(null);
			mIconDrawable = null;
		}
		if (mInnerDrawable != null) {
			mInnerDrawable.setCallback(null);
			mInnerDrawable = null;
		}
		mContext = null;
	}

	/**
	 * The bitmap was rendered at the inner rectangle's size, so the source and destination sizes
	 * match and no scaling happens.
	 */
	protected void drawIcon(Canvas canvas) {
		if (mIconBitmap != null && !mIconBitmap.isRecycled()) {
			canvas.save();
			canvas.drawBitmap(mIconBitmap, mIconSrcRect, mIconDstRect,
					getPaint());
			canvas.restore();
		}
	}

	/**
	 * The stroke width also sets the line inset, the ovals and the inner rect. These are computed
	 * in computeProgressPath() and onSizeChanged, so a change takes effect only after the next measure or resize.
	 */
	public void setProgressWidth(float progressWidth) {
		mProgressWidth = progressWidth;
		mProgressPaint.setStrokeWidth(mProgressWidth);
	}

	/**
	 * Clamps the value, so 150 becomes 100 and -5 becomes 0, then posts a redraw, which is allowed
	 * off the UI thread.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}

		mProgress = progress;

		postInvalidate();
	}

	/**
	 * An icon set before layout is rendered again by onSizeChanged once the size is known.
	 */
	public void setIconDrawable(Drawable drawable) {
		mIconDrawable = drawable;
		initIconBitmap();
		postInvalidate();
	}

	public void setIconResource(int resid) {
		setIconDrawable(getContext().getResources().getDrawable(resid));
	}

	/**
	 * The callback lets the drawable request redraws through this view, and verifyDrawable accepts
	 * it; its state and visibility are synced now, and drawableStateChanged keeps the state in
	 * step later.
	 */
	public void setInnerDrawable(int resid) {
		mInnerDrawable = getResources().getDrawable(resid);
		mInnerDrawable.setCallback(this);
		if (mInnerDrawable.isStateful()) {
			mInnerDrawable.setState(getDrawableState());
		}
		if (getVisibility() == View.VISIBLE) {
			mInnerDrawable.setVisible(true, false);
		} else {
			mInnerDrawable.setVisible(false, false);
		}

		postInvalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mInnerDrawable != null) {
			if (mInnerDrawable.isStateful()) {
				mInnerDrawable.setState(getDrawableState());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Order matters: the stroke goes below the inner drawable, and the icon is painted last,
		// on top.
		drawProgress(canvas);

		if (mInnerDrawable != null) {

			canvas.setDrawFilter(drawFilter);
			mInnerDrawable.setBounds(mInnerDrawableRect);

			// The OR is zero only when both scroll offsets are zero, which skips the two
			// translations in the usual case.
			if ((getScrollX() | getScrollY()) == 0) {
				mInnerDrawable.draw(canvas);
			} else {
				canvas.translate(getScrollX(), getScrollY());
				mInnerDrawable.draw(canvas);
				canvas.translate(-getScrollX(), -getScrollY());
			}
		}

		drawIcon(canvas);
	}

	/**
	 * The final size comes from the two measure helpers, and the path is rebuilt on every measure
	 * from that size and the current stroke width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);

		computeProgressPath();
	}

	/**
	 * Uses the spec size when the mode is EXACTLY; otherwise the background's intrinsic height
	 * when there is a background, else the spec size as given.
	 */
	private int measureHeight(int measureSpec) {
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY && getBackground() != null) {
			specSize = getBackground().getIntrinsicHeight();
		}

		mHeight = specSize;

	
		return mHeight;
	}

	/**
	 * Same rule as measureHeight, applied to width.
	 */
	private int measureWidth(int measureSpec) {
		

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY && getBackground() != null) {
			specSize = getBackground().getIntrinsicWidth();
		}

		mWidth = specSize;

		
		return mWidth;
	}

	// 计算进度路径各段的长度、端点和圆弧区域
	private void computeProgressPath() {

		mSegmentEnds[0] = 0;
		// Integer division, so a width of 201 and height 60 give 70; the top line is split in two
		// halves around the start at the top centre.
		mSegmentEnds[1] = (mWidth - mHeight) / 2; // 0到1，横线1
		// Each end is measured as half a circle of diameter mHeight minus the stroke width.
		mSegmentEnds[2] = (float) (mSegmentEnds[1]  + 1 * Math.PI
				* (mHeight - mProgressWidth) / 2); // 1到2，圆弧1
		mSegmentEnds[3] = mSegmentEnds[2] + (mWidth - mHeight); // 2到3，横线2
		mSegmentEnds[4] = (float) (mSegmentEnds[3]  + 1 * Math.PI
				* (mHeight - mProgressWidth) / 2); // 3到4，圆弧2
		mSegmentEnds[5] = mSegmentEnds[4] + (mWidth - mHeight )/2; //4-5,横线
		mTotalLength = mSegmentEnds[5] ; // 总长度

		mArcCenters[0] = new PointF(mHeight / 2, mHeight / 2);
		mArcCenters[1] = new PointF((mWidth - mHeight) / 2, mHeight / 2);

		// Top and bottom endpoints sit the stroke width in from the edges; index 0 is the top
		// centre where progress starts.
		mLinePoints[0] = new PointF(mWidth / 2, (int) mProgressWidth);
		mLinePoints[1] = new PointF(mWidth - mHeight / 2, (int) mProgressWidth);
		mLinePoints[2] = new PointF(mWidth - mHeight / 2, mHeight
				- (int) mProgressWidth);
		mLinePoints[3] = new PointF(mHeight / 2, mHeight
				- (int) mProgressWidth);
		mLinePoints[4] = new PointF(mHeight / 2, (int) mProgressWidth);
		
		// mOvalRect2 is the left end square and mOvalRect1 the same square moved right by mWidth
		// minus mHeight, both inset by the stroke width.
		mOvalRect2=new RectF(mProgressWidth, mProgressWidth, mHeight-mProgressWidth, mHeight-mProgressWidth);
		mOvalRect1=new RectF(mProgressWidth +(mWidth-mHeight), mProgressWidth,
				mHeight-mProgressWidth+(mWidth-mHeight), mHeight-mProgressWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Inset by the stroke width less one pixel per side, e.g. 200 by 60 with stroke 4 gives
		// (3, 3, 197, 57); the icon rectangles follow it and the icon is re-rendered at that size.
		mInnerDrawableRect = new Rect((int) mProgressWidth - 1,
				(int) mProgressWidth - 1, (int) (w - mProgressWidth + 1),
				(int) (h - mProgressWidth + 1));

		mIconSrcRect.set(0, 0, mInnerDrawableRect.width(),
				mInnerDrawableRect.height());
		mIconDstRect.set(mInnerDrawableRect.left, mInnerDrawableRect.top,
				mInnerDrawableRect.right, mInnerDrawableRect.bottom);
		initIconBitmap();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mInnerDrawable || super.verifyDrawable(who);
	}

}
