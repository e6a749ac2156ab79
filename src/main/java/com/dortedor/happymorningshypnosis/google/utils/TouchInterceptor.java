/*
 * A ListView whose rows can be dragged onto each other while a DropListener is set. A press that
 * moves further than the touch slop starts a drag of the row under it; releasing it over another
 * row calls drop(from, to). Taps that do not move, and every touch while no listener is set, reach
 * the rows and their buttons as in a plain ListView.
 */
package com.dortedor.happymorningshypnosis.google.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private final int mTouchSlop;
	private int mDragPos = INVALID_POSITION;
	private float mDownY;
	private boolean mDragging;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
		mDragging = false;
		mDragPos = INVALID_POSITION;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDropListener == null) {
			return super.dispatchTouchEvent(ev);
		}
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pos;
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mDragPos != INVALID_POSITION
					&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				// The rows and the list's own scrolling give the gesture up to the drag.
				mDragging = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mDragging) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				if (pos != INVALID_POSITION && pos != mDragPos) {
					mDropListener.drop(mDragPos, pos);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
