// Stand-in for com.google.android.material.navigation.NavigationView: a FrameLayout listing its
// header views (app:headerLayout) and the items of a real Menu (app:menu); a click on an item
// calls the OnNavigationItemSelectedListener.
package com.google.android.material.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends FrameLayout {
    private final Menu menu;
    private final LinearLayout headers, items;
    private OnNavigationItemSelectedListener listener;

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopupMenu(context, this).getMenu();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        column.addView(headers);
        column.addView(items);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        addView(scroll);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
            if ("headerLayout".equals(attrs.getAttributeName(i)))
                inflateHeaderView(attrs.getAttributeResourceValue(i, 0));
        }
        showItems();
    }

    public Menu getMenu() {
        return menu;
    }

    public View inflateHeaderView(int res) {
        View header = LayoutInflater.from(getContext()).inflate(res, headers, false);
        headers.addView(header);
        return header;
    }

    public View getHeaderView(int index) {
        return headers.getChildAt(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCheckedItem(int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) item.setChecked(true);
        showItems();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && items != null) showItems();
    }

    /** Lists the visible items again, so changed titles and checks show. */
    private void showItems() {
        // Menu changes show only after setCheckedItem or the view becoming visible; Material's
        // presenter refreshes on each change.
        items.removeAllViews();
        addItems(menu);
    }

    private void addItems(Menu m) {
        for (int i = 0; i < m.size(); i++) {
            final MenuItem item = m.getItem(i);
            if (!item.isVisible()) continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setPadding(32, 24, 32, 24);
            row.setActivated(item.isChecked());
            row.setEnabled(item.isEnabled());
            items.addView(row);
            if (item.hasSubMenu()) {
                addItems(item.getSubMenu());
            } else {
                // The listener's return value is ignored and the item is not checked; Material
                // checks it when the listener returns true.
                row.setOnClickListener(v -> {
                    if (listener != null) listener.onNavigationItemSelected(item);
                });
            }
        }
    }
}
