/*
 * Draws a knob as a ring, a pointer mark at the angle for its progress, the value in the centre
 * and a caption below. Size changes fix the centre and radius that drawing and touch both use; a
 * touch becomes an angle and then a progress value, which setProgress clamps, redraws and reports.
 */
package com.galronor.radiovietnamonline.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galronor.radiovietnamonline.R;

/**
 * A rotary knob with a caption. Progress 0..19 spans 270 degrees, from lower left to lower right;
 * dragging around the centre turns it.
 */
public class AnalogController extends View {
	/**
	 * Steps run from 0 to MAX inclusive, so the knob has 20 positions.
	 */
	private static final int MAX = 19;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String label = "";
	private int progress;
	private OnProgressChangedListener listener;
	private float centreX, centreY, radius;

	public interface OnProgressChangedListener {
		void onProgressChanged(int progress);
	}

	public AnalogController(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * density);
		ringPaint.setColor(getResources().getColor(R.color.inactiveGray));
		markPaint.setStrokeWidth(4 * density);
		markPaint.setStrokeCap(Paint.Cap.ROUND);
		markPaint.setColor(getResources().getColor(R.color.foregroundColorRed));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setColor(getResources().getColor(R.color.inactiveGray));
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	/**
	 * Like SeekBar.setProgress, this also reports the value to the listener when one is set.
	 */
	public void setProgress(int progress) {
		// Out-of-range values are clamped: setProgress(25) stores 19 and setProgress(-3) stores 0.
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
		if (listener != null)
			listener.onProgressChanged(this.progress);
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The caption takes two text lines under the knob.
		float textRoom = 2 * textPaint.getTextSize();
		centreX = w / 2f;
		centreY = (h - textRoom) / 2f;
		// The ring's stroke stays inside the view; a view too short for the caption gets radius 0
		// rather than a negative one.
		radius = Math.max(0, Math.min(centreX, centreY) - ringPaint.getStrokeWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(centreX, centreY, radius, ringPaint);
		// Angle from straight up, clockwise.
		double angle = Math.toRadians(-135 + 270f * progress / MAX);
		float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
		// The mark runs from half to 85 percent of the radius.
		canvas.drawLine(centreX + sin * radius * 0.5f, centreY - cos * radius * 0.5f,
				centreX + sin * radius * 0.85f, centreY - cos * radius * 0.85f, markPaint);
		float textSize = textPaint.getTextSize();
		canvas.drawText(String.valueOf(progress), centreX, centreY + textSize / 3, textPaint);
		canvas.drawText(label, centreX, getHeight() - textSize / 2, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops a scrolling parent from taking over a drag that starts on the knob.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			getParent().requestDisallowInterceptTouchEvent(true);
		// atan2 of (dx, -dy) measures from straight up, clockwise, matching onDraw; a touch
		// directly right of centre gives 90.
		double degrees = Math.toDegrees(Math.atan2(event.getX() - centreX, centreY - event.getY()));
		// The gap at the bottom, outside the 270 degree sweep, leaves the value as it is.
		if (Math.abs(degrees) <= 135) {
			// Example: 90 degrees gives (225 / 270) * 19 = 15.83, rounded to 16.
			int value = (int) Math.round((degrees + 135) / 270 * MAX);
			// Only an actual change reaches setProgress, so the listener is not called on every
			// move.
			if (value != progress)
				setProgress(value);
		}
		return true;
	}
}
