// Stand-in for androidx.drawerlayout.widget.DrawerLayout: children with a start/end layout_gravity
// are drawers, hidden until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {
    private final ArrayList<DrawerListener> listeners = new ArrayList<>();

    /**
     * Only two callbacks; the AndroidX interface also has onDrawerSlide and onDrawerStateChanged.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++)
            if (side(getChildAt(i)) != 0) getChildAt(i).setVisibility(GONE);
    }

    private int side(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        return g == LayoutParams.UNSPECIFIED_GRAVITY ? 0
                : Gravity.getAbsoluteGravity(g, getLayoutDirection()) & (Gravity.LEFT | Gravity.RIGHT);
    }

    private View drawer(int gravity) {
        int want = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & (Gravity.LEFT | Gravity.RIGHT);
        for (int i = 0; i < getChildCount(); i++)
            if (side(getChildAt(i)) == want) return getChildAt(i);
        return null;
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isDrawerOpen(int gravity) {
        View d = drawer(gravity);
        return d != null && d.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        move(gravity, true);
    }

    public void closeDrawer(int gravity) {
        move(gravity, false);
    }

    /**
     * Without a drawer on that side this returns quietly, where AndroidX throws
     * IllegalArgumentException; listeners hear at once, not after a slide.
     */
    private void move(int gravity, boolean open) {
        View d = drawer(gravity);
        if (d == null || isDrawerOpen(gravity) == open) return;
        d.setVisibility(open ? VISIBLE : GONE);
        if (open) d.bringToFront();
        for (DrawerListener l : new ArrayList<>(listeners))
            if (open) l.onDrawerOpened(d); else l.onDrawerClosed(d);
    }
}
