package com.ellaza.elecnorprp.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellaza.elecnorprp.Inicio;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.model.EntityList;

/**
 * Splits the header list into ViewPager pages, each a grid of at most itemsPerPage items.
 */
public class DocumentosPagerAdapter extends PagerAdapter {
	private EntityList items;
	private Context context;

	private boolean selectionEnabled = false;
	private int itemsPerPage;

	public DocumentosPagerAdapter(Context context, EntityList items, int itemsPerPage) {
		this.items = items;
		this.itemsPerPage = itemsPerPage;
		this.context = context;
	}

	/**
	 * Carga las pantallas dentro del viewPager
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Carga el layout de lo que será la pagina
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.documentos, container, false);
		// Inicia la lista de cada pagina
		GridView lvDocumentos = (GridView) layout.findViewById(R.id.lvDocumentos);

		if (context instanceof Inicio) {
			lvDocumentos.setOnItemClickListener(((Inicio) context).onItemClickListener);
			lvDocumentos.setOnItemLongClickListener(((Inicio) context).onItemLongClickListener);
		}

		DocumentosListAdapter adapter = new DocumentosListAdapter(context, getPageItems(position));

		((Inicio) context).setBusy(true);

		// On API 23 and above, busy is true only while the grid can still scroll up, meaning it is
		// not at the top. On older versions it stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			lvDocumentos.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					((Inicio) context).setBusy(v.canScrollVertically(-1));
				}
			});
		}

		// Carga el adaptador con los documentos y ajusta la vista
		lvDocumentos.setAdapter(adapter);
		// Highlight mode is set before notifying, so the rows bind with the selection checkboxes
		// in the right state.
		adapter.setHighlighted(isSelectionEnabled());
		adapter.notifyDataSetChanged();

		container.addView(layout);

		return layout;
	}

	/**
	 * Elimina una pagina
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Obtiene el numero de paginas en el que se divide el la información
	 *
	 * @see PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// Ceiling division done through the float's text form. For example, 10 items at 4 per page
		// gives "2.5", which becomes 3 pages. 8 items gives "2.0", which becomes 2, and 0 items
		// gives 0. An itemsPerPage of 0 yields "Infinity" or "NaN", and parseInt throws.
		String decimal = "" + (Float.parseFloat("" + items.size()) / Float.parseFloat("" + itemsPerPage));
		int paginas;

		if (decimal.contains(".")) {
			paginas =  Integer.parseInt(decimal.split("\\.")[0]);
			if(!(decimal.split("\\.")[1].equals("0"))) {
				paginas++;
			}
		} else {
			paginas = Integer.parseInt(decimal);
		}

		return paginas;
	}

	/**
	 * Devuelve el conjunto de datos que debe contener una pagina en el viewPager
	 */
	public EntityList getPageItems(int position) {
		EntityList pageItems = new EntityList();

		// Page 2 with 4 per page covers indexes 8 to 11, clamped to the last item. A page past the
		// end returns an empty list.
		int i = position * itemsPerPage;

		int f = i + itemsPerPage - 1;
		if (f >= items.size())
			f = items.size() - 1;

		for (; i <= f; i++) {
			pageItems.add(items.get(i));
		}

		return pageItems;
	}

	/**
	 * @return the itemsPerPage
	 */
	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * @return Devuelve si está activada la selección de cabeceras o no
	 */
	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	/**
	 * Activa o desactiva la selección múltiple de cabeceras
	 */
	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	/*
	 * ****************************************************************************************************************
	 * ************************* MÉTODOS QUE NO UTILIZAMOS, PERO OBLIGATORIOS IMPLEMENTAR ****************************
	 * ****************************************************************************************************************
	 */

	/**
	 * @see PagerAdapter#c(android.view.View)
	 */
	@Override
	public void finishUpdate(View container) {
	}

	/**
	 * @see PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated layout returned by instantiateItem, so identity is
		// enough.
		return view == object;
	}

	/*
	 * ****************************************************************************************************************
	 * ************************* FIN MÉTODOS QUE NO UTILIZAMOS, PERO OBLIGATORIOS IMPLEMENTAR ************************
	 * ****************************************************************************************************************
	 */
}
