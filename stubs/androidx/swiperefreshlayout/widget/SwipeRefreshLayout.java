// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout: a frame around its list; a
// downward drag while the list is at its top calls the refresh listener.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            startY = ev.getY();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() > startY && !canChildScrollUp();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            startY = ev.getY();
        // Fires on release after more than 100 raw pixels of pull; AndroidX uses a density-scaled
        // trigger distance and draws a spinner, which this stub never shows.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - startY > 100 && !refreshing && !canChildScrollUp()) {
            refreshing = true;
            if (listener != null)
                listener.onRefresh();
        }
        return true;
    }
}
