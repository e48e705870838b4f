package com.ellaza.elecnorprp;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellaza.elecnorprp.adapters.FlagAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.UserSession;

/**
 * Screen that lists countries from the Paises table. Tapping one returns that row to the caller
 * under the extra "ENTIDAD" with RESULT_OK.
 */
public class pais_picker extends DrawerActivity {
	private EntityList paises;
	private FlagAdapter adapter;
	private ListView listView;
	private String paisesAutorizados;
	Context context;

	/**
	 * Actualiza el adapter que usa la listview para mostrar los datos, y notifica al
	 * listview que actualize la vista
	 */
	private void refreshList() {
		// A null list means no load has produced rows yet, so only the title is set.
		if (paises == null) {
			setTitle(getString(R.string.seleccione_pais));
		} else {
			// The adapter is built and attached only once. Later calls just notify it of changes.
			if (adapter == null)
				adapter = new FlagAdapter(getApplicationContext(), paises, R.layout.lista_paises);

			if (listView.getAdapter() == null)
				listView.setAdapter(adapter);

			adapter.notifyDataSetChanged();

			if (AppUtils.isNullOrEmpty("")) {
				paises.size();
			}
		}
	}

	/**
	 * Convierte una lista de códigos separados por comas en una lista de literales SQL
	 */
	private static String toSqlList(String codigos) {
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps trailing empty entries, and each code is quoted with sqlEscapeString.
		// For example, "ES,FR" becomes 'ES','FR', and "ES," becomes 'ES',''.
		for (String codigo : codigos.split(",", -1)) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(DatabaseUtils.sqlEscapeString(codigo));
		}
		return sb.toString();
	}

	/**
	 * Carga los países de la base de datos
	 */
	private void loadCountries() {
		try {
			// Countries are read only once. After the first load, later calls just refresh the
			// view.
			if (paises == null) {
				String query;

				// The filtered query is used only for a non-admin or superadmin user with a
				// non-empty Login, and only when at least one authorized code exists in Paises.
				// Any other user sees every country.
				if ((!UserSession.isAdmin(context) || UserSession.isSuperAdmin(context)) && !AppUtils.isNullOrEmpty(UserSession.getLoginRecord(context).getString("Login")) && DbUtils.hasRecords("Paises", "CodPais in (" + toSqlList(paisesAutorizados) + ")", context)) {
					// The session country is always added through the OR, even when it is not in
					// the authorized list.
					query = "SELECT * FROM Paises WHERE CodPais in (" + toSqlList(paisesAutorizados) + ")  OR CodPais = " + DatabaseUtils.sqlEscapeString(String.valueOf(AppUtils.getCodPaisSession(context))) + "  Order By Pais";
				} else {
					query = "SELECT * FROM Paises Order By Pais";
				}

				paises = DbUtils.queryRowList(context, query);
			}

			refreshList();
		} catch (Exception e) {
			// On failure the error is logged and toasted, and paises keeps its previous value.
			AppUtils.logAndToastError(e, this);
		}
	}

	/**
	 * Establece el <code>OnItemClickLisener</code> para la listview, de manera
	 * que al clickar en un item se guarda el item en el intent, y se resuelve
	 * el activity retornando el intent
	 */
	private void setItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				// The position indexes paises directly, which is the same list the adapter shows.
				Entity pais = paises.get(position);
				getIntent().putExtra("ENTIDAD", pais);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pais_picker);

		// This must be set before loadCountries, which reads the session through context.
		context = this;
		Entity usuario = UserSession.getLoginRecord(this);
		paisesAutorizados = usuario.getString("PaisesAutorizados");

		// With no authorized list, the session country alone becomes the filter.
		if(AppUtils.isNullOrEmpty(paisesAutorizados)) {
			paisesAutorizados = AppUtils.getCodPaisSession(context);
		}

		listView = (ListView) findViewById(R.id.lvPicker);

		setTitle(getString(R.string.seleccione_pais));

		setItemClickListener();
		loadCountries();
	}
}
