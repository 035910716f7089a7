package au.net.jalrimex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.net.jalrimex.R;

/**
 * A ListView with a header row that refreshes the list: tap the header, or pull the list down
 * past the header's height and let go. The header also shows when the list was last updated.
 */
public class PullToRefreshListView extends ListView {

    /**
     * Told when the user asks for a refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private final View header;
    private final ImageView image;
    private final ProgressBar progress;
    private final TextView text;
    private final TextView updatedAt;
    private boolean refreshing;
    private boolean released;
    private float downY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        image = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
        header.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        addHeaderView(header);
        onRefreshComplete();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Shows the given "last updated" line under the header's label; null hides it.
     */
    public void setLastUpdated(CharSequence lastUpdated) {
        updatedAt.setText(lastUpdated);
        updatedAt.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the header in its refreshing state: a spinner and the refreshing label.
     */
    public void prepareForRefresh() {
        refreshing = true;
        header.setPadding(0, 0, 0, 0);
        image.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text.setText(R.string.pull_to_refresh_refreshing_label);
    }

    /**
     * Puts the header back in its resting state, ready for the next tap or pull.
     */
    public void onRefreshComplete() {
        refreshing = false;
        released = false;
        header.setPadding(0, 0, 0, 0);
        progress.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        text.setText(R.string.pull_to_refresh_tap_label);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!refreshing) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY >= 0 && getFirstVisiblePosition() == 0) {
                        int pulled = (int) Math.max(0, event.getY() - downY);
                        header.setPadding(0, pulled / 2, 0, 0);
                        released = pulled / 2 > header.getHeight();
                        text.setText(released ? R.string.pull_to_refresh_release_label
                                : R.string.pull_to_refresh_pull_label);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    if (released) {
                        refresh();
                    } else {
                        onRefreshComplete();
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void refresh() {
        if (!refreshing && onRefreshListener != null) {
            prepareForRefresh();
            onRefreshListener.onRefresh();
        }
    }
}
