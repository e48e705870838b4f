// Stand-in for androidx.viewpager.widget.ViewPager: shows the current page of its PagerAdapter,
// without swiping; setCurrentItem switches pages and tells the listeners.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    private PagerAdapter adapter;
    private int current;
    private Object page;
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            drop();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current && page != null) return;
        drop();
        current = item;
        populate();
        // Only onPageSelected fires; onPageScrolled and onPageScrollStateChanged, which AndroidX
        // also calls during a change, never do here.
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(item);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the current page is instantiated; AndroidX also keeps neighbouring pages attached.
     */
    void populate() {
        if (page != null || adapter == null || adapter.getCount() == 0) return;
        adapter.startUpdate(this);
        page = adapter.instantiateItem(this, current);
        adapter.finishUpdate(this);
    }

    private void drop() {
        if (page == null) return;
        adapter.startUpdate(this);
        adapter.destroyItem(this, current, page);
        adapter.finishUpdate(this);
        page = null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
