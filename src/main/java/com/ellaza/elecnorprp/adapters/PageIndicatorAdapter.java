/*
 * RecyclerView adapter for a fixed number of numbered page buttons, with the selected page drawn
 * with the borde_sel background and the others with borde. Each holder tags its view with itself
 * and attaches the single click listener, so that listener can read the tapped page from
 * holder.position. setOnItemClickListener must be called before holders are created, because the
 * listener is read only in the holder constructor.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellaza.elecnorprp.R;

public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorAdapter.PageHolder> {
    private int itemCount = 0;
    private Context context;
    private View.OnClickListener clickListener;
    public class PageHolder extends RecyclerView.ViewHolder {
        public int position = 0;
        public View itemView;
        public PageHolder(View view) {
            super(view);
            this.itemView = view;
            // The holder is the tag so a click handler can cast it back and read position, which
            // onBindViewHolder updates on every bind.
            itemView.setTag(this);
            itemView.setOnClickListener(PageIndicatorAdapter.this.clickListener);
        }
    }

    public PageIndicatorAdapter(Context context, int itemCount){
        this.itemCount = itemCount;
        this.context = context;
    }

    /**
     * Only stores the index; backgrounds change only after the affected items are rebound.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        TextView tv = (TextView) holder.itemView.findViewById(R.id.tvPagina);

        if (getSelectedPosition() == position) {
            tv.setBackgroundResource(R.drawable.borde_sel);
        } else {
            tv.setBackgroundResource(R.drawable.borde);
        }

        holder.position = position;

        TextView tvPagina = (TextView) holder.itemView.findViewById(R.id.tvPagina);
        // Page labels are 1-based: position 0 evaluates 0 + 1 first and then appends the empty
        // string, giving "1".
        tvPagina.setText(position +1 +"");
    }

    private int selectedPosition = 0;

    @Override
    public PageHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.pagina, viewGroup, false);

        TextView tvPagina = (TextView)(v.findViewById(R.id.tvPagina));
        // Placeholder text that onBindViewHolder replaces with the page number.
        tvPagina.setText("0");

        PageHolder pageHolder = new PageHolder(v);

        return pageHolder;

    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
