// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: the orientation of the list.
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;

    /**
     * Ignores reverseLayout; AndroidX reverses the item order.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }
}
