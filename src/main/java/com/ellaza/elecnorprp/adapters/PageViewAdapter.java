package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pager over a fixed list of prebuilt views; each page's key object is the view itself.
 */
public class PageViewAdapter extends PagerAdapter  {
    private List<View> pageViews;
    private Context context;

    public PageViewAdapter(Context context, List<View> pageViews){
        this.pageViews = pageViews;
        this.context = context;
    }



    /**
     * The view must be detached here, since a view can have only one parent and the same instance
     * is added again when its page returns.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }
    /**
     * Creates the page for the given position and adds its view to the container.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same instance is reused for a position and made visible in case it was hidden.
        View v = this.pageViews.get(position);
        v.setVisibility(View.VISIBLE);
        container.addView(v);

        return v;
    }

    /**
     * Page-update callback; nothing to do here.
     */
    @Override
    public void finishUpdate(View container) {

    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}.
     *
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself.
        return view == object;
    }

    /**
     * Nothing is restored; see {@link #saveState()}.
     *
     * @param state  State previously saved.
     * @param loader A ClassLoader that should be used to instantiate any restored
     *               objects.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * No state is saved for this adapter.
     *
     * @return Saved state for this adapter
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Page-update callback; nothing to do here.
     */
    @Override
    public void startUpdate(View container) {

    }
}
