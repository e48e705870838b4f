/*
 * Binds country entities to list rows. Each row shows a flag drawable chosen from the entity's
 * CodPais and an icon when CargaInicial is true. Binding errors are logged through AppUtils and
 * never stop the row from being returned. Click and long-click listeners come from
 * SelectableAdapter and are attached with the entity as the row tag.
 */
package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.SelectableAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

public class FlagAdapter extends SelectableAdapter {
    int layoutId;
    Context context;
    EntityList items;

    public FlagAdapter(Context context, EntityList items, int layoutId) {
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

            ImageView ivBandera = (ImageView) row.findViewById(R.id.ivBandera);
            ImageView ivDescargaInicial = (ImageView) row.findViewById(R.id.ivDescargaInicial);

            int resourceId = 0;

            // The drawable is looked up by the lower-cased country code, so ES looks for es. Any
            // failure, such as a missing CodPais, is swallowed and leaves resourceId at 0, which
            // hides the flag below.
            try {
                resourceId = AppUtils.getDrawableId(context, e.getString("CodPais").toLowerCase());
            } catch (Exception ex) { }

            if (resourceId > 0) {
                ivBandera.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                ivBandera.setVisibility(View.VISIBLE);
            } else {
                ivBandera.setVisibility(View.INVISIBLE);
            }

            if (e.isTrue("CargaInicial"))
                ivDescargaInicial.setVisibility(View.VISIBLE);
            else
                ivDescargaInicial.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            AppUtils.logException(ex, context);
        }

        // The entity is stored as the row tag only when a listener exists, so the shared listener
        // can find which item was pressed. This code sits outside the try, so listeners are
        // attached even when binding failed.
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
