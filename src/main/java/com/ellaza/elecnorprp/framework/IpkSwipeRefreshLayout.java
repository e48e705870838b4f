/*
 * Blocks the pull-to-refresh gesture whenever the hosting Inicio activity reports itself busy, by
 * answering canChildScrollUp with that busy flag.
 */
package com.ellaza.elecnorprp.framework;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ellaza.elecnorprp.Inicio;

public class IpkSwipeRefreshLayout extends SwipeRefreshLayout {


    Context context;

    public IpkSwipeRefreshLayout(Context c, AttributeSet attr) {
        super(c, attr);
        // The constructor context must be an Inicio, or canChildScrollUp throws
        // ClassCastException.
        this.context = c;
    }


    //si retornamos true, no se refresca
    @Override
    public boolean canChildScrollUp() {
        return ((Inicio) context).getBusy();
    }
}
