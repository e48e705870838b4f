/*
 * ArrayAdapter of Entity rows that stores click, long-click and checked-change listeners plus
 * clickable and highlighted flags for its users. applyStyle paints one row's background. The
 * drawable it picks depends on the row's DRAWABLE_ID_SEL, LOCK and FinalizadoBloqueado fields, the
 * public drawable ids and the default border resources.
 */
package com.ellaza.elecnorprp.framework;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.util.List;

/**
 * Adapter para elementos multiseleccion
 */
public class SelectableAdapter extends ArrayAdapter<Entity> {

	private boolean highlighted = false;
	private boolean clickable = true;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	private CompoundButton.OnCheckedChangeListener checkedListener;


	public int extraDrawable;
	/**
	 * Drawable ids for selected and unselected rows; 0 means fall back to the default borde_sel or
	 * borde resource.
	 */
	public int selectedDrawable;

	public int borderDrawable;

	public SelectableAdapter(Context context, int resource, List items) {
		super(context, resource, items);
	}


	public void applyStyle(View convertView, boolean selected, Entity item, final Context context){

		//drawable seleccionado
		int selecId;
		// A row's own DRAWABLE_ID_SEL overrides selectedDrawable; when the field exists but is
		// empty, the default borde_sel is used rather than selectedDrawable.
		if( item.hasField("DRAWABLE_ID_SEL") ){
			if( !AppUtils.isNullOrEmpty( item.getRaw("DRAWABLE_ID_SEL")) ){
				selecId = (Integer) item.getRaw("DRAWABLE_ID_SEL");
			} else {
				selecId = R.drawable.borde_sel;
			}
		} else {
			selecId = selectedDrawable == 0 ? R.drawable.borde_sel : selectedDrawable;
		}
		
		//drawable a aplicar por defecto si no esta seleccionado
		int normalId = borderDrawable == 0 ? R.drawable.borde : borderDrawable;

		//mientras no nos digan lo contrario, items clickables
		boolean clickable = true;

		//items readonly (bloqueados)
		if (item.hasField("LOCK") && !AppUtils.isNullOrEmpty(item.getRaw("LOCK"))) {
			// A LOCK value whose text is "1" makes the row non-clickable; this local variable
			// shadows the clickable field, and the field plays no part in the styling.
			clickable = !item.getRaw("LOCK").toString().equals("1");
		}
		//tratamiento graficos items
		if (clickable) {
			// Precedence from lowest to highest: the selected or normal border for clickable rows,
			// then the disabled border for locked rows, then the blocked border whenever
			// FinalizadoBloqueado is true, which overrides all the others.
			if (!selected) {
				selecId = normalId;
			}
		}
		else {
			selecId = R.drawable.borde_disabled;
		}
		
		
		//items de terminal como finalizados
		if(item.isTrue("FinalizadoBloqueado")){
			selecId = R.drawable.borde_bloqueado;
		}
		// Context.getDrawable exists from API 21; older versions go through the Resources method.
		if (Build.VERSION.SDK_INT >= 21) {
			convertView.setBackground(context.getDrawable(selecId));
		}
		else {
			convertView.setBackground(context.getResources().getDrawable(selecId));
		}
	}
	
	public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
		return checkedListener;
	}




	public View.OnClickListener getClickListener() {
		return clickListener;
	}


	public View.OnLongClickListener getLongClickListener() {
		return longClickListener;
	}


	public boolean isClickable() {
		return clickable;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}


	public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
		this.checkedListener = checkedChangeListener;
	}


	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}


	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}
}
