/*
 * Draws four filled bars of random height and redraws them every 300 ms, an animation driven by
 * Random rather than by audio data. A Runnable that reposts itself runs the loop: it starts in the
 * constructor, restarts when the window becomes visible and stops when it becomes gone.
 */
package com.galronor.radiovietnamonline.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galronor.radiovietnamonline.R;

import java.util.Random;

public class MusicVisualizer extends View {
	Paint paint = new Paint();
	int viewWidth, viewHeight;
	Random random = new Random();

	public MusicVisualizer(Context context, AttributeSet attrs){
		super(context,attrs);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.paintWhite));
		// refreshRunnable is an instance field, so it is initialised before this constructor body
		// runs; removing it before posting keeps only one refresh loop queued.
		removeCallbacks(refreshRunnable);
		post(refreshRunnable);
	}

	/**
	 * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this only converts it
	 * back to int.
	 */
	private int dpToPx(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas){
		// The bars span successive eighths of the width, offset by 0, 3, 6 and 9 px, and run from
		// a random top below two thirds of the height down to the bottom; with width 80 and height
		// 60 they cover x 10-20, 23-33, 36-46 and 49-59, and each top falls between 0 and 39.
		super.onDraw(canvas);
		//draw 4 bars of random height
		canvas.drawRect(dpToPx(0 + viewWidth / 8 * 1), dpToPx(random.nextInt((int) (getHeight()/1.5f))), dpToPx(0 + viewWidth / 8 * 2), dpToPx(viewHeight), paint);
		canvas.drawRect(dpToPx(3 + viewWidth / 8 * 2), dpToPx(random.nextInt((int) (getHeight()/1.5f))), dpToPx(3 + viewWidth / 8 * 3), dpToPx(viewHeight), paint);
		canvas.drawRect(dpToPx(6 + viewWidth / 8 * 3), dpToPx(random.nextInt((int) (getHeight()/1.5f))), dpToPx(6 + viewWidth / 8 * 4), dpToPx(viewHeight), paint);
		canvas.drawRect(dpToPx(9 + viewWidth / 8 * 4), dpToPx(random.nextInt((int)(getHeight()/1.5f))), dpToPx(9 + viewWidth / 8 * 5), dpToPx(viewHeight), paint);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Rescheduling before invalidating keeps the loop running until removeCallbacks is
			// called.
			postDelayed(this, 300);
			invalidate();
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w,h,oldw,oldh);
		viewHeight = dpToPx(h);
		viewWidth = dpToPx(w);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE){
			removeCallbacks(refreshRunnable);
			post(refreshRunnable);
		}else if (visibility == GONE) {
			removeCallbacks(refreshRunnable);
		}
	}

	public void setColor(int color) {
		paint.setColor(color);
		this.invalidate();
	}
}
