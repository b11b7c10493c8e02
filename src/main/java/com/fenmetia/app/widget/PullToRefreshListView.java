/*
 * Turns a ListView's first row into a refresh header, hidden by negative top padding equal to its
 * measured height and revealed as the user drags down from the top. Touch events drive a
 * four-state machine: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING.
 * changeHeaderViewByState shows the arrow, progress bar and text for the current state and sets
 * the padding. Releasing past the full header height calls the listener and keeps the header open
 * until onRefreshComplete. The view is its own scroll listener, only to track the first visible
 * row.
 */
package com.fenmetia.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetia.recordbook.R;

/**
 * 下拉刷新列表：头部是列表的第0项（不可选）。
 * 调用者若设置了自己的OnScrollListener，需把onScroll/onScrollStateChanged转给本控件。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once at init. All padding arithmetic assumes the header keeps this height.
	 */
	private int headContentHeight;

	private int state = DONE;
	/**
	 * 0 means the header row is the top visible row, the only position where a pull may start.
	 */
	private int firstItemIndex;
	/**
	 * True once this gesture's start point is recorded. It is cleared on up or cancel.
	 */
	private boolean isRecorded;
	private int startY;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		arrowImageView = headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTextView = headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured before it is attached so its height is known for the first padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header, so it is row 0 and cannot be clicked.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
		// In DONE the pull is 0, so padding becomes -headContentHeight and the header starts
		// hidden.
		changeHeaderViewByState(0);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			// A drag that began lower in the list records its start point once the list reaches
			// the top.
			if (!isRecorded && firstItemIndex == 0) {
				isRecorded = true;
				startY = y;
			}
			if (isRecorded && state != REFRESHING) {
				// With RATIO 3 and a 60 px header: a 90 px drag gives pull 30 and PULL_TO_REFRESH;
				// a 180 px drag gives pull 60 and RELEASE_TO_REFRESH.
				int pull = (y - startY) / RATIO;
				// Dragging upward past the start point gives a negative pull and hides the header.
				if (pull <= 0) {
					state = DONE;
				} else if (pull >= headContentHeight) {
					state = RELEASE_TO_REFRESH;
				} else {
					state = PULL_TO_REFRESH;
				}
				changeHeaderViewByState(pull);
				if (state != DONE) {
					// Keeps row 0 at the top so the revealed header stays in view while dragging.
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a listener, a release past the threshold just resets the header like a short
			// pull.
			if (state == RELEASE_TO_REFRESH && refreshListener != null) {
				state = REFRESHING;
				// Padding 0 shows the whole header while the refresh runs.
				changeHeaderViewByState(headContentHeight);
				refreshListener.onRefresh();
			} else if (state != REFRESHING) {
				state = DONE;
				changeHeaderViewByState(0);
			}
			isRecorded = false;
			break;
		}
		// Always passed on so the list still scrolls normally.
		return super.onTouchEvent(event);
	}

	// pull：头部应露出的高度
	private void changeHeaderViewByState(int pull) {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow is turned over to show that releasing now will refresh.
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			// DONE always hides the header fully, whatever pull was passed.
			pull = 0;
			break;
		}
		// Padding is pull minus height. With a 60 px header, pull 0 gives -60 (hidden), 60 gives 0
		// (fully shown), and larger pulls leave a gap above the header.
		headView.setPadding(0, pull - headContentHeight, 0, 0);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * The time text is set first, then the header collapses.
	 */
	public void onRefreshComplete(String lastUpdated) {
		lastUpdatedTextView.setText(lastUpdated);
		onRefreshComplete();
	}

	/**
	 * Must be called when the refresh work ends. Until then the state stays REFRESHING and pulls
	 * are ignored.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState(0);
	}
}
