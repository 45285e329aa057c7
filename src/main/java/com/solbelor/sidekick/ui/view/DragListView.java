package com.solbelor.sidekick.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solbelor.sidekick.R;

/**
 * ListView with pull-to-refresh. Pulling down past the threshold while the list is at its top and
 * releasing calls onDragRefresh; the header shows the state until onRefreshComplete. Stopping a
 * scroll on the last row calls onDragLoadMore.
 */
public class DragListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshLoadingMoreListener {
		void onDragRefresh();
		void onDragLoadMore();
	}

	static final int STATE_DONE = 0;
	static final int STATE_PULL = 1;
	static final int STATE_RELEASE = 2;
	static final int STATE_REFRESHING = 3;

	OnRefreshLoadingMoreListener mListener;
	TextView txt_header;
	int mState = STATE_DONE;
	float mStartY = -1;
	int mThreshold;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);

		// A GONE header row still takes space in a ListView, so the text sits in a wrapper.
		LinearLayout header = new LinearLayout(context);
		txt_header = new TextView(context);
		txt_header.setGravity(Gravity.CENTER);
		txt_header.setPadding(0, mThreshold / 4, 0, mThreshold / 4);
		txt_header.setVisibility(View.GONE);
		header.addView(txt_header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the refreshing header and asks the listener for new data.
	 */
	public void refresh() {
		setState(STATE_REFRESHING);
		setSelection(0);
		if (mListener != null)
			mListener.onDragRefresh();
	}

	public void onRefreshComplete() {
		setState(STATE_DONE);
	}

	private void setState(int state) {
		mState = state;
		if (state == STATE_DONE) {
			txt_header.setVisibility(View.GONE);
			return;
		}
		txt_header.setVisibility(View.VISIBLE);
		if (state == STATE_PULL) {
			txt_header.setText(R.string.drag_pull_to_refresh);
		} else if (state == STATE_RELEASE) {
			txt_header.setText(R.string.drag_release_to_refresh);
		} else {
			txt_header.setText(R.string.drag_refreshing);
		}
	}

	private boolean isAtTop() {
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState != STATE_REFRESHING) {
				if (mStartY < 0 && isAtTop())
					mStartY = ev.getY();
				if (mStartY >= 0) {
					float dy = ev.getY() - mStartY;
					if (dy > mThreshold) {
						setState(STATE_RELEASE);
					} else if (dy > 0) {
						setState(STATE_PULL);
					} else {
						setState(STATE_DONE);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				refresh();
			} else if (mState != STATE_REFRESHING) {
				setState(STATE_DONE);
			}
			mStartY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mListener != null && mState == STATE_DONE
				&& getCount() > getHeaderViewsCount() && getLastVisiblePosition() == getCount() - 1) {
			mListener.onDragLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loading more is decided when a scroll stops, in onScrollStateChanged.
	}
}
