package com.almelia.yidudao.widget;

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

import com.almelia.yidudao.R;

/**
 * 下拉刷新列表: a ListView whose first row is a header that shows pull / release / refreshing.
 * Pulling the header down past its own height and letting go calls OnRefreshListener.onRefresh;
 * the screen ends it with onRefreshComplete. Screens that set their own OnScrollListener must
 * forward onScroll/onScrollStateChanged here. The plain view tag is left to the screens.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /**
     * The header moves a third of the finger's distance.
     */
    private static final int RATIO = 3;

    private View headView;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private TextView tipsTextView;
    private TextView lastUpdatedTextView;
    private int headContentHeight;
    private int headPaddingTop;

    private int state = DONE;
    private int firstItemIndex;
    private boolean isRecorded;
    private int startY;

    private OnRefreshListener refreshListener;

    public interface OnRefreshListener {
        void onRefresh();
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
        // Inflated without a parent, so the list gives the header a wrap_content height that a
        // negative top padding can shrink to nothing.
        headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
        arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

        // Its bottom padding is dropped: a wrap_content RelativeLayout never gets shorter than
        // that padding, so the header could not fold away completely.
        headView.setPadding(headView.getPaddingLeft(), headView.getPaddingTop(), headView.getPaddingRight(), 0);
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headContentHeight = headView.getMeasuredHeight();
        headPaddingTop = headView.getPaddingTop();
        addHeaderView(headView);
        super.setOnScrollListener(this);
        changeHeaderViewByState();
    }

    public View getHeadView() {
        return headView;
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * The pull only starts while the first row is at the top.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstItemIndex = firstVisibleItem;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (firstItemIndex == 0 && !isRecorded) {
                isRecorded = true;
                startY = (int) event.getY();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int tempY = (int) event.getY();
            if (!isRecorded && firstItemIndex == 0) {
                isRecorded = true;
                startY = tempY;
            }
            if (state != REFRESHING && isRecorded) {
                int offset = (tempY - startY) / RATIO;
                int newState = offset <= 0 ? DONE
                        : (offset < headContentHeight ? PULL_TO_REFRESH : RELEASE_TO_REFRESH);
                if (newState != state) {
                    state = newState;
                    changeHeaderViewByState();
                }
                if (state != DONE) {
                    setSelection(0);
                    setHeadOffset(offset);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only a release (not a cancelled gesture) past the header height refreshes.
            if (state == PULL_TO_REFRESH
                    || (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_CANCEL)) {
                state = DONE;
                changeHeaderViewByState();
            } else if (state == RELEASE_TO_REFRESH) {
                state = REFRESHING;
                changeHeaderViewByState();
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
            isRecorded = false;
            break;
        }
        return super.onTouchEvent(event);
    }

    private void changeHeaderViewByState() {
        switch (state) {
        case RELEASE_TO_REFRESH:
            arrowImageView.setVisibility(View.VISIBLE);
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
            setHeadOffset(headContentHeight);
            arrowImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
            break;
        default:
            setHeadOffset(0);
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageView.setRotation(0);
            progressBar.setVisibility(View.GONE);
            tipsTextView.setText(R.string.pull_to_refresh_pull_label);
            break;
        }
    }

    /**
     * Shows the bottom offset pixels of the header: 0 hides it, headContentHeight shows it whole.
     */
    private void setHeadOffset(int offset) {
        headView.setPadding(headView.getPaddingLeft(), headPaddingTop - headContentHeight + offset,
                headView.getPaddingRight(), headView.getPaddingBottom());
    }

    public void onRefreshComplete() {
        state = DONE;
        changeHeaderViewByState();
    }

    /**
     * lastUpdated is shown under the tips, e.g. "最后更新：" plus the time.
     */
    public void onRefreshComplete(String lastUpdated) {
        lastUpdatedTextView.setText(lastUpdated);
        onRefreshComplete();
    }
}
