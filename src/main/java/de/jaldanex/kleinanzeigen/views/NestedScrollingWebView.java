/*
 * A WebView that acts as a nested-scrolling child. Its NestedScrollingChild methods delegate to a
 * NestedScrollingChildHelper, and onTouchEvent turns vertical finger movement into pre-scroll and
 * scroll dispatches to the parent. Each event is handled as a copy shifted by nestedOffsetY, which
 * is the total distance the view has been moved in the window since the last ACTION_DOWN. This
 * keeps the coordinates the WebView sees consistent while the view itself moves.
 */
package de.jaldanex.kleinanzeigen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedScrollingWebView extends WebView implements NestedScrollingChild {

	// Accumulated vertical offset applied to touch events during nested scrolling
	private int nestedOffsetY;
	/**
	 * Reused output arrays. scrollOffset receives how far the view moved in the window, and
	 * scrollConsumed receives how much the parent took; index 1 is the vertical axis.
	 */
	private final int[] scrollOffset = {0, 0};
	private final int[] scrollConsumed = {0, 0};

	/**
	 * The y of the previous event, corrected for parent movement, used to compute each move's
	 * delta.
	 */
	private int lastTouchY;
	private NestedScrollingChildHelper childHelper;

	public NestedScrollingWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// enable nested scrolling
		childHelper = new NestedScrollingChildHelper(this);
		// This must come after childHelper is created, because the override delegates to it.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Work on a copy of the event
		MotionEvent eventCopy = MotionEvent.obtain(event);

		final int actionMasked = MotionEventCompat.getActionMasked(eventCopy);

		if (actionMasked == MotionEvent.ACTION_DOWN) {
			// Each new gesture starts with no accumulated offset.
			nestedOffsetY = 0;
		}

		int eventY = (int) eventCopy.getY();
		eventCopy.offsetLocation(0, nestedOffsetY);

		boolean retValue = false;
		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
				retValue = super.onTouchEvent(eventCopy);
				lastTouchY = eventY;
				// start NestedScroll
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				break;

			case MotionEvent.ACTION_MOVE:
				// A positive deltaY means the finger moved up. For example, a last y of 500 and a
				// current y of 470 give deltaY 30. If the parent consumes 20 and moves the view by
				// -20, deltaY becomes 10, lastTouchY becomes 490 and nestedOffsetY becomes -20.
				int deltaY = lastTouchY - eventY;
				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					lastTouchY = eventY - scrollOffset[1];
					eventCopy.offsetLocation(0, -scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				retValue = super.onTouchEvent(eventCopy);

				// NestedScroll
				if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
					eventCopy.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
					lastTouchY -= scrollOffset[1];
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			// Up, cancel, a second pointer and every other action end the nested scroll after the
			// WebView has handled the event.
			default:
				retValue = super.onTouchEvent(eventCopy);
				stopNestedScroll();
				break;
		}

		eventCopy.recycle();
		return retValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean nestedScrollingEnabled) {
		childHelper.setNestedScrollingEnabled(nestedScrollingEnabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll();
	}

}
