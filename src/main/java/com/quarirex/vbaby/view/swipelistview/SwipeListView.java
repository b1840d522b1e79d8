/*
 * Lets one row at a time slide its front layer left to reveal the views behind it. Touch events
 * reach handleSwipe from both onInterceptTouchEvent and onTouchEvent. A sideways move past the
 * touch slop starts a swipe on the row under the finger, later moves drag its front layer, and
 * release opens or closes it. mOpenedPosition is the single record of the open row: layoutChildren
 * reapplies it to recycled rows, and setAdapter, the data observer, closeOpenedItems and a touch
 * on another row clear it.
 */
package com.quarirex.vbaby.view.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quarirex.hoopato.R;

/**
 * 可左滑删除的列表。每行是叠在一起的两层：后层是删除按钮，前层（id fornt_content_layout 或
 * item_layout，没有时取行的最后一个子视图）向左滑开 (行宽 - offsetLeft) 露出后层。
 * 同一时间只有一行打开。
 */
public class SwipeListView extends ListView {
	/**
	 * Defaults to 0, so without setOffsetLeft an open row slides its full width.
	 */
	private int mOffsetLeft;
	/**打开的行的位置*/
	private int mOpenedPosition = INVALID_POSITION;
	private final int mTouchSlop;

	private float mDownX;
	private float mDownY;
	/**
	 * The adapter position under the finger at ACTION_DOWN; INVALID_POSITION when the touch is not
	 * on a row.
	 */
	private int mTouchPosition = INVALID_POSITION;
	private boolean mSwiping;
	/**
	 * The row view being dragged; set by startSwipe and cleared on release.
	 */
	private View mSwipeRow;
	/**
	 * The front's translation when the swipe began, so dragging an open row continues from its
	 * open offset instead of jumping.
	 */
	private float mStartTranslation;

	private ListAdapter mAdapter;
	/**数据变化后位置不再对应原来的行，关闭打开的行*/
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only the position is cleared; the layout pass after the data change closes the row
			// views.
			mOpenedPosition = INVALID_POSITION;
		}

		@Override
		public void onInvalidated() {
			mOpenedPosition = INVALID_POSITION;
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * How much of the row stays in view when it is open, in pixels, counted from the left.
	 */
	public void setOffsetLeft(int offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved to the new adapter, so changes in the old one no longer reset the
		// open row.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mOpenedPosition = INVALID_POSITION;
		super.setAdapter(adapter);
	}

	/**
	 * Closes every open row.
	 */
	public void closeOpenedItems() {
		mOpenedPosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			setOpen(getChildAt(i), false);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// 行会被复用：每次布局按位置重新设置开合
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// The row under the finger keeps its drag offset; otherwise a layout pass during a
			// drag would snap it back.
			if (mSwiping && row == mSwipeRow) {
				continue;
			}
			// Example: first visible 10, child 2 is position 12; it is opened only when
			// mOpenedPosition is 12.
			setOpen(row, first + i == mOpenedPosition);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting from the list lets a swipe take over even when the touch started on a
		// clickable child.
		return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Returns true while a horizontal swipe owns the gesture.
	 */
	private boolean handleSwipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
			// 点到别的行时关闭打开的行
			if (mOpenedPosition != INVALID_POSITION && mTouchPosition != mOpenedPosition) {
				closeOpenedItems();
			}
			// Down is never consumed, so normal taps and scrolling still work.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mSwiping && !startSwipe(ev)) {
				return false;
			}
			float max = swipeDistance(mSwipeRow);
			// Example: row width 720 and offset 200 give max 520. An open row starts at -520; a
			// finger moved 300 right gives -220, which the clamp keeps inside -520 to 0.
			float t = mStartTranslation + ev.getX() - mDownX;
			findFront(mSwipeRow).setTranslationX(Math.max(-max, Math.min(0, t)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSwiping) {
				return false;
			}
			mSwiping = false;
			// 滑过一半就打开，否则弹回
			if (findFront(mSwipeRow).getTranslationX() < -swipeDistance(mSwipeRow) / 2f) {
				closeOpenedItems();
				// Other rows are closed first, so at most one row stays open.
				mOpenedPosition = mTouchPosition;
				setOpen(mSwipeRow, true);
			} else {
				if (mOpenedPosition == mTouchPosition) {
					mOpenedPosition = INVALID_POSITION;
				}
				setOpen(mSwipeRow, false);
			}
			mSwipeRow = null;
			return true;
		default:
			// Other actions, such as a second finger, are consumed only while a swipe is under
			// way.
			return mSwiping;
		}
	}

	/**
	 * Starts a swipe when the finger has moved sideways more than it has moved up or down.
	 */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// The slop and the sideways-over-vertical test leave vertical scrolls to the list.
		if (mTouchPosition == INVALID_POSITION || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// The child index is the position minus the first visible position; a row scrolled out of
		// view gives null and no swipe.
		View row = getChildAt(mTouchPosition - getFirstVisiblePosition());
		View front = row == null ? null : findFront(row);
		if (front == null) {
			return false;
		}
		mSwiping = true;
		mSwipeRow = row;
		mStartTranslation = front.getTranslationX();
		// The start point moves to the current finger so the front does not jump by the slop
		// distance.
		mDownX = ev.getX();
		showBack(front, true);
		// Stops parent views from taking the gesture while the row is dragged.
		requestDisallowInterceptTouchEvent(true);
		// 取消列表的按下和长按状态
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// A cancel sent to ListView clears the pressed and long-press state begun at ACTION_DOWN.
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private View findFront(View row) {
		View front = row.findViewById(R.id.fornt_content_layout);
		if (front == null) {
			front = row.findViewById(R.id.item_layout);
		}
		// The last child is the fallback only when the row has at least two children, so a
		// single-layer row cannot swipe.
		if (front == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
			ViewGroup group = (ViewGroup) row;
			front = group.getChildAt(group.getChildCount() - 1);
		}
		return front;
	}

	private float swipeDistance(View row) {
		// Clamped at 0, so an offset wider than the row means the row does not move.
		return Math.max(0, row.getWidth() - mOffsetLeft);
	}

	private void setOpen(View row, boolean open) {
		View front = findFront(row);
		if (front == null) {
			return;
		}
		front.setTranslationX(open ? -swipeDistance(row) : 0);
		showBack(front, open);
	}

	/**
	 * The back views (the front's siblings) show only while the row is open or swiped, so a closed
	 * row's delete button never takes a tap through the front.
	 */
	private void showBack(View front, boolean show) {
		ViewParent parent = front.getParent();
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) parent;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child != front) {
				child.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
