package me.tangke.slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for me.tangke.slidemenu.SlideMenu (not served by any registry), written from
 * MainActivity's calls: a layout with a content child and a left menu child. The first child
 * added is the content (in the layout file); the next one (MainActivity inflates
 * slidemenu_main_left into it) is the left menu, as wide as its layout_width. The menu is kept
 * at child index 0, under the content, so the content draws over it and findViewById looks in
 * the menu first. Opening moves the content right by the menu's width.
 * State: STATE_CLOSE, STATE_DRAG (moving), STATE_OPEN; the listener hears each state change and
 * each offset (0 closed .. 1 open).
 */
public class SlideMenu extends ViewGroup {
	public static final int STATE_CLOSE = 0;
	public static final int STATE_DRAG = 1;
	public static final int STATE_OPEN = 2;

	private static final int EDGE_DP = 20;
	private static final long DURATION_MS = 250;

	public interface OnSlideStateChangeListener {
		void onSlideStateChange(int slideState);

		void onSlideOffsetChange(float offsetPercent);
	}

	private View mContent;
	private View mMenu;
	private float mOffset = 0;
	private int mState = STATE_CLOSE;
	private int mSlideMode = 1;
	private boolean mEdgeSlideEnable = false;
	private OnSlideStateChangeListener mListener;
	private ValueAnimator mAnimator;

	private final int mEdgeWidth;
	private final int mTouchSlop;
	private boolean mTracking = false;
	private boolean mDragging = false;
	private float mDownX;
	private float mDownOffset;

	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mEdgeWidth = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		if (mContent == null) {
			mContent = child;
			super.addView(child, index, params);
		} else {
			mMenu = child;
			super.addView(child, 0, params);
		}
	}

	/** A swipe from the left edge opens the menu. */
	public void setEdgeSlideEnable(boolean enable) {
		mEdgeSlideEnable = enable;
	}

	/** 1: the menu slides in beside the content; any other: the menu lies still under it. */
	public void setSlideMode(int slideMode) {
		mSlideMode = slideMode;
		requestLayout();
	}

	public void setOnSlideStateChangeListener(OnSlideStateChangeListener listener) {
		mListener = listener;
	}

	/** isSlideRight asks for a right menu, which this layout does not hold: nothing happens then. */
	public void open(boolean isSlideRight, boolean isAnimated) {
		if (!isSlideRight && mMenu != null)
			slideTo(1, isAnimated);
	}

	public void close(boolean isAnimated) {
		slideTo(0, isAnimated);
	}

	public boolean isOpen() {
		return mState == STATE_OPEN;
	}

	private void slideTo(float offset, boolean isAnimated) {
		if (mAnimator != null)
			mAnimator.cancel();
		if (!isAnimated) {
			setOffset(offset);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, offset);
		mAnimator.setDuration(DURATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setOffset(float offset) {
		mOffset = Math.max(0, Math.min(1, offset));
		requestLayout();
		if (mListener != null)
			mListener.onSlideOffsetChange(mOffset);
		int state = mOffset == 0 ? STATE_CLOSE : (mOffset == 1 ? STATE_OPEN : STATE_DRAG);
		if (state != mState) {
			mState = state;
			if (mListener != null)
				mListener.onSlideStateChange(state);
		}
	}

	private int getMenuWidth() {
		return mMenu == null ? 0 : mMenu.getMeasuredWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mContent != null)
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		if (mMenu != null)
			mMenu.measure(getChildMeasureSpec(widthMeasureSpec, 0, mMenu.getLayoutParams().width), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = getMenuWidth();
		int contentLeft = Math.round(mOffset * menuWidth);
		if (mContent != null)
			mContent.layout(contentLeft, 0, contentLeft + r - l, b - t);
		if (mMenu != null) {
			int menuLeft = mSlideMode == 1 ? contentLeft - menuWidth : 0;
			mMenu.layout(menuLeft, 0, menuLeft + menuWidth, b - t);
		}
	}

	/**
	 * Down on the content of an open menu (a tap closes it, a drag moves it) or, with edge slide,
	 * at the left edge of a closed one starts tracking.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownOffset = mOffset;
			mDragging = false;
			boolean onOpenContent = mState == STATE_OPEN && mDownX >= mOffset * getMenuWidth();
			mTracking = mMenu != null && (onOpenContent || (mState == STATE_CLOSE && mEdgeSlideEnable && mDownX <= mEdgeWidth));
			return onOpenContent;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mTracking && Math.abs(ev.getX() - mDownX) > mTouchSlop)
			mDragging = true;
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging && getMenuWidth() > 0) {
				if (mAnimator != null)
					mAnimator.cancel();
				setOffset(mDownOffset + (ev.getX() - mDownX) / getMenuWidth());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			// A drag settles on the nearer end; a tap on the open content closes the menu.
			slideTo(mDragging && mOffset > 0.5f ? 1 : 0, true);
			break;
		}
		return true;
	}
}
