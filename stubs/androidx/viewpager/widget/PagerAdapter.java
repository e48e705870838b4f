// Stand-in for androidx.viewpager.widget.PagerAdapter.
package androidx.viewpager.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract boolean isViewFromObject(View view, Object object);

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void startUpdate(View container) {
    }

    public void finishUpdate(View container) {
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public Parcelable saveState() {
        return null;
    }

    /**
     * Only adds a page when none is shown; AndroidX also re-queries getItemPosition for existing
     * pages.
     */
    public void notifyDataSetChanged() {
        if (pager != null) pager.populate();
    }
}
