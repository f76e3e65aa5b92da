/*
 * Lets the rows of a list be reordered by dragging a handle view inside each row. A touch-down on
 * a visible handle is intercepted, and the row is copied into a bitmap. Each later move stores the
 * finger's y and redraws, so dispatchDraw paints the translucent copy over the list. Up or cancel
 * goes through stopDrag, which resets all drag state before it notifies the listeners. The
 * dragging flag routes events: while it is set, onInterceptTouchEvent claims every event and
 * onTouchEvent handles them instead of ListView.
 */
package com.meltanex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.meltanex.R;

/**
 * ListView whose rows can be dragged by their handle (R.id.dragHandle). While dragging, a copy of
 * the row is drawn under the finger; on release the DropListener gets the adapter positions.
 * Touches that do not start on a handle are handled by ListView as usual.
 */
public class DragNDropListView extends ListView {

	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;

	/**
	 * Set by a successful startDragIfOnHandle and cleared only in stopDrag; it decides whether
	 * touch events go to the drag code or to ListView.
	 */
	private boolean dragging = false;
	private int startPosition = INVALID_POSITION;
	private View dragItemView;
	private Bitmap dragBitmap;
	private int dragLeft;
	/**
	 * Gap between the row's top and the touch at drag start, so the copy keeps the finger at the
	 * same spot in the row: a touch at y=130 on a row whose top is 100 gives 30.
	 */
	private int dragOffsetY;
	private int dragY;
	private final Paint dragPaint = new Paint();

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 180 out of 255 makes the dragged copy partly see-through.
		dragPaint.setAlpha(180);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN can start a drag; returning true takes the gesture away from ListView,
		// so its later events arrive at onTouchEvent.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragIfOnHandle((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		// Once a drag runs, every further event is intercepted so the list cannot scroll or click
		// under it.
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			if (dragListener != null) dragListener.onDrag(x, y, this);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// The drop target is the row under the point of release, kept within the visible rows
			// by positionAt.
			stopDrag(positionAt(y));
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends the drag with an invalid target, so onDrop is not called.
			stopDrag(INVALID_POSITION);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) lies on the handle of a visible row.
	 */
	private boolean startDragIfOnHandle(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) return false;
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into a child index.
		View item = getChildAt(position - getFirstVisiblePosition());
		if (item == null) return false;
		View handle = item.findViewById(R.id.dragHandle);
		if (handle == null || handle.getVisibility() != View.VISIBLE) return false;

		int left = 0;
		int top = 0;
		View v = handle;
		// Adds up left and top offsets along the parent chain to place the handle in this list's
		// coordinates; if the chain ends before reaching this list, v is null and no drag starts.
		while (v != null && v != this) {
			left += v.getLeft();
			top += v.getTop();
			v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
		}
		if (v == null || x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight()) {
			return false;
		}

		dragging = true;
		startPosition = position;
		dragItemView = item;
		dragLeft = item.getLeft();
		dragOffsetY = y - item.getTop();
		dragY = y;
		dragBitmap = snapshot(item);
		// Stops enclosing parents from taking the gesture during the drag; stopDrag lifts this
		// again.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		if (dragListener != null) dragListener.onStartDrag(item);
		invalidate();
		return true;
	}

	private void stopDrag(int endPosition) {
		// The row and start position are read before the reset, so the listeners get them while
		// the list already counts as not dragging.
		View item = dragItemView;
		int from = startPosition;
		dragging = false;
		dragItemView = null;
		startPosition = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
		invalidate();
		if (dragListener != null && item != null) dragListener.onStopDrag(item);
		// onDrop fires only for a real move, with both positions valid and different; dropping
		// onto the starting row just ends the drag.
		if (dropListener != null && from != INVALID_POSITION && endPosition != INVALID_POSITION && from != endPosition) {
			dropListener.onDrop(from, endPosition);
		}
	}

	/**
	 * Adapter position of the row at height y; above the rows gives the first visible one, below
	 * them (or on a divider after the last) the last visible one.
	 */
	private int positionAt(int y) {
		int count = getChildCount();
		// With no children there is no row to drop on, and stopDrag then skips onDrop.
		if (count == 0) return INVALID_POSITION;
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getLastVisiblePosition();
	}

	private Bitmap snapshot(View item) {
		// A row that has no size yet gives no bitmap; the drag still runs, but nothing is drawn
		// under the finger.
		if (item.getWidth() <= 0 || item.getHeight() <= 0) return null;
		Bitmap b = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(b));
		return b;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			int top = dragY - dragOffsetY;
			// Keeps the copy inside the list: with a list height of 800 and a 100-pixel bitmap,
			// tops below 0 become 0 and tops above 700 become 700.
			top = Math.max(0, Math.min(top, getHeight() - dragBitmap.getHeight()));
			canvas.drawBitmap(dragBitmap, dragLeft, top, dragPaint);
		}
	}
}
