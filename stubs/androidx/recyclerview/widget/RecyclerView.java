// Stand-in for androidx.recyclerview.widget.RecyclerView: a LinearLayout that shows one view per
// adapter item, with the nested Adapter, ViewHolder and LayoutManager the app uses.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        setOrientation(layout.orientation);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.view = this;
        adapter.notifyDataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        // Unlike the real RecyclerView, each notifyDataSetChanged drops every row and creates a
        // fresh holder per item, so no holders are recycled.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type passed is always 0 in this stub, whatever the adapter would report.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract int getItemCount();

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public void notifyDataSetChanged() {
            if (view != null)
                view.rebuild();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static class LayoutManager {
        int orientation;
    }
}
