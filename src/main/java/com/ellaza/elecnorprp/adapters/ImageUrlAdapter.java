/*
 * Binds entities to list rows after AppUtils.fillViews and shows the ivUrl icon only when the
 * entity's Url field has a value. Errors are logged, and click and long-click listeners from
 * SelectableAdapter are attached with the entity as the row tag.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

public class ImageUrlAdapter extends SelectableAdapter {
    int layoutId;
    Context context;
    EntityList items;

    public ImageUrlAdapter(Context context, EntityList items, int layoutId) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(layoutId, parent, false);
        }

        Entity e = items.get(position);
        try {
            AppUtils.fillViews(null, row, e, context);

            ImageView ivUrl = (ImageView) row.findViewById(R.id.ivUrl);
            // GONE collapses the icon's space for entities without a Url.
            ivUrl.setVisibility(AppUtils.isNullOrEmpty(e.getRaw("Url")) ? View.GONE : View.VISIBLE);

        } catch (Exception ex) {
            AppUtils.logException(ex, context);
        }

        // Tagging the row with the entity lets the shared listener tell which item was pressed.
        if (getLongClickListener() != null) {
            row.setTag(e);
            row.setOnLongClickListener(getLongClickListener());
        }
        if (getClickListener() != null) {
            row.setTag(e);
            row.setOnClickListener(getClickListener());
        }

        return row;
    }
}
