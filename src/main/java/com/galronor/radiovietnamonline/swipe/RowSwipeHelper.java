/*
 * Sits on a RecyclerView as an item-touch listener and decides, for each gesture, whether the
 * RecyclerView keeps the touch, this class slides a row, or a tap is reported.
 * onInterceptTouchEvent records the touched row on down, claims the gesture on a sideways drag,
 * and handles taps on up; once the gesture is claimed, onTouchEvent moves the row's foreground and
 * settles it open or shut. openRow is the one piece of state shared by taps, swipes, long presses
 * and scrolling.
 */
package com.galronor.radiovietnamonline.swipe;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Touch handling for list rows: a tap, a long press, and a left swipe that slides the row's
 * foreground aside to show the option views on its background. One row is open at a time; a tap
 * on one of its options reports it and closes the row, any other tap just closes it.
 */
public class RowSwipeHelper implements RecyclerView.OnItemTouchListener {

	/**
	 * Gets taps on a row while no row is open; onViewClicked receives the visual view's id.
	 */
	public interface RowClickListener {
		void onRowClicked(int position);

		void onViewClicked(int viewId, int position);
	}

	public interface RowLongClickListener {
		void onRowLongClicked(int position);
	}

	public interface SwipeOptionsClickListener {
		void onSwipeOptionClicked(int viewId, int position);
	}

	private final RecyclerView recyclerView;
	private final GestureDetector gestureDetector;
	private final int touchSlop;
	/**
	 * 0 means no visual view, so every tap goes to onRowClicked.
	 */
	private int visualViewId;
	private RowClickListener clickListener;
	private boolean longClickable;
	private RowLongClickListener longClickListener;
	/**
	 * With no option views the reveal width is 0, so a swipe always slides back shut.
	 */
	private List<Integer> optionViewIds = Collections.emptyList();
	private int foregroundId, backgroundId;
	private SwipeOptionsClickListener optionsListener;

	// The row under the current touch, its foreground, and the row left open by a swipe.
	private View touchedRow, touchedForeground, openRow;
	private int touchedPosition = RecyclerView.NO_POSITION;
	/**
	 * startTranslation lets a drag on an already open row continue from where its foreground sits.
	 */
	private float downX, downY, startTranslation;

	public RowSwipeHelper(Activity activity, RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true makes the detector report true for the up event that ends a tap,
				// which onInterceptTouchEvent uses.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press is ignored while any row is open.
				if (longClickable && longClickListener != null && openRow == null && touchedPosition != RecyclerView.NO_POSITION)
					longClickListener.onRowLongClicked(touchedPosition);
			}
		});
		// Scrolling recycles row views for other items, so an open row is closed first.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
					closeVisibleRow();
			}
		});
	}

	/**
	 * A tap on this view inside a row goes to onViewClicked instead of onRowClicked.
	 */
	public RowSwipeHelper setVisualViewId(int viewId) {
		visualViewId = viewId;
		return this;
	}

	public RowSwipeHelper setClickable(RowClickListener listener) {
		clickListener = listener;
		return this;
	}

	public RowSwipeHelper setLongClickable(boolean longClickable, RowLongClickListener listener) {
		this.longClickable = longClickable;
		longClickListener = listener;
		return this;
	}

	public RowSwipeHelper setSwipeOptionViews(Integer... viewIds) {
		optionViewIds = Arrays.asList(viewIds);
		return this;
	}

	/**
	 * Swiping works only once this is called with a listener; without one, no foreground is looked
	 * up on touch down.
	 */
	public RowSwipeHelper setSwipeable(int foregroundId, int backgroundId, SwipeOptionsClickListener listener) {
		this.foregroundId = foregroundId;
		this.backgroundId = backgroundId;
		optionsListener = listener;
		return this;
	}

	public void closeVisibleRow() {
		if (openRow != null) {
			openRow.findViewById(foregroundId).setTranslationX(0);
			openRow = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// Every event goes to the detector first, so at ACTION_UP tapped already says whether the
		// gesture was a tap.
		boolean tapped = gestureDetector.onTouchEvent(e);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = e.getX();
				downY = e.getY();
				touchedRow = rv.findChildViewUnder(downX, downY);
				touchedPosition = touchedRow == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(touchedRow);
				touchedForeground = touchedRow == null || optionsListener == null ? null : touchedRow.findViewById(foregroundId);
				startTranslation = touchedForeground == null ? 0 : touchedForeground.getTranslationX();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = e.getX() - downX;
				// A mostly sideways drag past the touch slop is a swipe; onTouchEvent gets the rest.
				if (touchedForeground != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
					if (openRow != touchedRow)
						closeVisibleRow();
					// Returning true sends the rest of this gesture to onTouchEvent instead of the
					// rows.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (tapped && touchedPosition != RecyclerView.NO_POSITION) {
					onTap(e);
					// The up event is consumed so the row's own views do not also act on the tap.
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		int width = revealWidth();
		// Example: width 200 and an open row at -200; dragging right by 50 gives -150, while
		// dragging left by 30 gives -230, clamped to -200.
		float x = Math.max(-width, Math.min(0, startTranslation + e.getX() - downX));
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			touchedForeground.setTranslationX(x);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Past half the options' width the row stays open, otherwise it slides back.
			boolean open = width > 0 && x < -width / 2f;
			touchedForeground.setTranslationX(open ? -width : 0);
			openRow = open ? touchedRow : null;
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	private void onTap(MotionEvent e) {
		if (openRow != null) {
			// 0 means no option was hit.
			int optionId = 0;
			if (openRow == touchedRow) {
				for (int id : optionViewIds) {
					if (isTouched(touchedRow.findViewById(id), e))
						optionId = id;
				}
			}
			closeVisibleRow();
			// The row closes first, then the option is reported for the row's position.
			if (optionId != 0)
				optionsListener.onSwipeOptionClicked(optionId, touchedPosition);
		} else if (clickListener != null) {
			if (visualViewId != 0 && isTouched(touchedRow.findViewById(visualViewId), e))
				clickListener.onViewClicked(visualViewId, touchedPosition);
			else
				clickListener.onRowClicked(touchedPosition);
		}
	}

	private boolean isTouched(View view, MotionEvent e) {
		if (view == null || !view.isShown())
			return false;
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		// Converts to RecyclerView coordinates, the same ones the event's x and y use here.
		recyclerView.offsetDescendantRectToMyCoords(view, rect);
		return rect.contains((int) e.getX(), (int) e.getY());
	}

	/**
	 * How far the foreground slides: from the leftmost shown option to the background's right edge.
	 */
	private int revealWidth() {
		ViewGroup background = touchedRow.findViewById(backgroundId);
		int left = background.getWidth();
		Rect rect = new Rect();
		for (int id : optionViewIds) {
			View option = background.findViewById(id);
			if (option != null && option.isShown()) {
				option.getDrawingRect(rect);
				background.offsetDescendantRectToMyCoords(option, rect);
				left = Math.min(left, rect.left);
			}
		}
		// Example: a background 400 wide with options starting at 250 and 320 gives 400 - 250 =
		// 150; with no option shown it gives 0.
		return background.getWidth() - left;
	}
}
