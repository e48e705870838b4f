/*
 * Binds photo entities into reused rows, showing the ivUrl icon only when the entity has a Url. It
 * also sets the entity as the row tag for any click or long-click listener set on the adapter.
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

public class FotosAdapter extends SelectableAdapter {

	Context context;
	EntityList items;
	int layoutId;

	public FotosAdapter(Context context, EntityList items, int layoutId) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(row == null) {
			row = inflater.inflate(layoutId, parent, false);
		}

		Entity div = items.get(position);

		try {
			// Binding failures are logged through AppUtils, and the row is still returned with its
			// listeners attached.
			AppUtils.fillViews(null, row, div, context);
			ImageView icoFoto = (ImageView) row.findViewById(R.id.ivUrl);
			icoFoto.setVisibility(AppUtils.isNullOrEmpty(div.getRaw("Url")) ? View.GONE : View.VISIBLE);
		} catch(Exception ex) {
			AppUtils.logException(ex, context);
		}

		// Escucha el evento de long click asignado al adapter
		if(getLongClickListener() != null) {
			// The tag is set in both branches, so a listener gets the bound entity even when only
			// one of the two listeners exists.
			row.setTag(div);
			row.setOnLongClickListener(getLongClickListener());
		}

		// Escucha el evento de click asignado al adapter
		if(getClickListener() != null) {
			row.setTag(div);
			row.setOnClickListener(getClickListener());
		}

		return row;
	}
}
