// Stand-in for com.google.android.material.tabs.TabLayout: a HorizontalScrollView with one text
// per tab; a click or select() switches tabs and tells the listeners. A tab's custom view is kept
// as its key and not shown.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final LinearLayout strip;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        TabLayout parent;
        View custom;
        TextView label;
        int position = -1;

        public View getCustomView() {
            return custom;
        }

        public void select() {
            parent.select(this);
        }

        public int getPosition() {
            return position;
        }

        public Tab setText(int resId) {
            label.setText(resId);
            return this;
        }

        public Tab setCustomView(View view) {
            custom = view;
            return this;
        }
    }

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        tab.label = new TextView(getContext());
        tab.label.setPadding(32, 24, 32, 24);
        tab.label.setOnClickListener(v -> tab.select());
        return tab;
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.label);
        if (selected == null) select(tab);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    /**
     * Does nothing in this stub; in the library this call sets the height of the selected tab's
     * indicator line.
     */
    public void setSelectedTabIndicatorHeight(int height) {
    }

    /**
     * Ignored here; in the library MODE_FIXED makes the tabs share the width and MODE_SCROLLABLE
     * lets them scroll.
     */
    public void setTabMode(int mode) {
    }

    void select(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        if (old != null) old.label.setSelected(false);
        tab.label.setSelected(true);
        if (old != null) for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabUnselected(old);
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabSelected(tab);
    }
}
