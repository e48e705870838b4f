/*
 * Shows rows in a list and returns a choice to the calling activity. onCreate reads the intent
 * extras and takes the rows from the serialized LISTA extra when no SELECT query is given;
 * otherwise loadEntities runs the query. refreshList then binds the rows to a
 * SelectableListAdapter and puts a row count in the title. In single mode, tapping a row merges it
 * into the ENTIDAD entity and returns it. In multiple mode, the validate button gathers the rows
 * whose SELEC is 1 into a LISTA extra. onResult can replace the rows when a result's action
 * matches tag.
 */
package com.ellaza.elecnorprp.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;

/**
 * Activity que permite seleccionar una o varias filas que se devuelven en la
 * propia intencion
 * 
 */
public class Picker extends DrawerActivity {

	ListView						listView;
	ProgressBar						progressBar4;

	EntityList						records;
	Entity							selected, clicked;
	int								layoutId;

	SelectableListAdapter			adapter;
	String							tag;
	FloatingActionButton			validateButton;
	EntityList						selection		= null;
	String							selectQuery		= "";
	/**
	 * False means a tap on a row returns at once; true means rows are confirmed with the validate
	 * button.
	 */
	boolean							multipleSelection	= false;
	String title = "";
	
	int							pendingCount	= 0;

	/**
	 * Actualiza el contenido el adapter
	 */
	private void refreshList() {

		// With no rows yet, the title still reports zero records unless the caller supplied its
		// own title.
		if (records == null) {
			if(AppUtils.isNullOrEmpty(title)){
				this.setTitle("0 " + this.getString(R.string.registros_encontrados));
			}
		}
		else {
			// Built on the first call with the current records list; later calls reuse it and only
			// notify it of changes.
			if (adapter == null) {
				adapter = new SelectableListAdapter(this.getApplicationContext(), records,
						layoutId);
			}
			adapter.readOnly = true;
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}

			adapter.notifyDataSetChanged();
			if( AppUtils.isNullOrEmpty(title) ){
				int numListas = records.size();
				// Singular text only for exactly one row; zero and larger counts use the plural,
				// e.g. 3 rows gives "3 " followed by the plural string.
				if( numListas == 1 ){
					this.setTitle(numListas + " " + this.getString(R.string.registro_enocontrado));
				}else{
					this.setTitle(numListas + " " + this.getString(R.string.registros_encontrados));
				}
			}
		}
	}

	/**
	 * Genera una lista con los seleccionados
	 */
	private void collectSelected() {
		// The selection list is reused between calls: it is cleared here and created lazily, so it
		// stays null when no row has ever been selected.
		if (selection != null) {
			selection.clear();
		}
		if (records != null) {
			for (Entity c : records) {
				// A row counts only when its SELEC value equals the Integer 1; the copy drops
				// SELEC, so the returned rows keep only their own fields.
				if (c.getRaw("SELEC").equals(1)) {
					if (selection == null) {
						selection = new EntityList();
					}
					Entity copy = c.clone();
					copy.removeField("SELEC");
					selection.add(copy);
				}
			}
		}
	}

	/**
	 * Carga la lista
	 */
	private void loadEntities() {
		try {
			// si es una lista que se recibe no hace falta ejecutar query, sino si
			if (records == null) {
				// The query runs against the database named by the BDName string; a failure is
				// logged and toasted, refreshList is skipped and records stays null.
				records = DbUtils.queryRowList(DbUtils.getDatabase(this, getString(R.string.BDName)), selectQuery);
			}
			
			refreshList();

		}
		catch (Exception ex) {
			AppUtils.logAndToastError(ex, this);
		}
	}

	/**
	 * Asigna los listerns a los distintos controles
	 */
	private void bindListeners() {
		
		
		if (validateButton != null) {
			validateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The selected rows go back wrapped in the LISTA extra of the same intent that
					// started the picker.
					collectSelected();
					getIntent().putExtra("LISTA", EntityList.wrap(selection));
					Picker.this.setResult(Activity.RESULT_OK,
							getIntent());
					Picker.this.finish();
				}
			});
		}
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				
				// In multiple mode this listener ignores taps and leaves confirmation to the
				// validate button.
				if (multipleSelection) {
					return;
				}
				clicked = records.get(position);

				// Merges the tapped row with selected through AppUtils.mergeRows; selected is the
				// object returned as ENTIDAD.
				AppUtils.mergeRows(clicked, selected);
				
				getIntent().putExtra("ENTIDAD", selected);
				Picker.this.setResult(Activity.RESULT_OK,
						getIntent());
				Picker.this.finish();
			}
		});
	}

	@Override
	public void onResult(TaskParams params) {
		// Only results whose action equals tag replace the rows and refresh the list; every result
		// still reaches the superclass.
		if (params.getAction().equals(tag)) {
			records = params.getEntities();
			refreshList();
		}
		super.onResult(params);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("RestrictedApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picker);
		
		

		// Row layout for the adapter; 0 when the extra is absent.
		layoutId = getIntent().getIntExtra("LAYOUT_ID", 0);
		selectQuery = getIntent().getStringExtra("SELECT");

		multipleSelection = getIntent().getBooleanExtra("SELECCION_MULTIPLE", false);
		
		title = getIntent().getStringExtra("TITULO");
		
		if (!AppUtils.isNullOrEmpty(title)) {
			setTitle(title);
		}

		// si es una lista que se recibe no hace falta ejecutar query, sino si.
		if (selectQuery == null) {
			// Reached only when selectQuery is null, so loadEntities later finds records set and
			// skips the query.
			records = EntityList.unwrap((EntityListHolder) getIntent().getSerializableExtra("LISTA"));
		}

		if (!multipleSelection) {
			selected = (Entity) getIntent().getSerializableExtra("ENTIDAD");
			// With no ENTIDAD supplied, the query is wrapped in a Where 1=0 clause that matches no
			// rows, so the template is loaded without any row data.
			if (selected == null && !TextUtils.isEmpty(selectQuery)) {
				selected = new Entity();
				selected.loadFromDatabase(this, "Select * from ( " + selectQuery + ") Where 1=0");
			}
			clicked = selected.clone();
		}
		progressBar4 = (ProgressBar) findViewById(R.id.pbProgreso);
		listView = (ListView) findViewById(R.id.lvPicker);
		progressBar4 = (ProgressBar) findViewById(R.id.pbProgreso);
		validateButton = (FloatingActionButton) findViewById(R.id.fab_validar_seleccion);
		
		// The validate button shows only in multiple mode, the one mode in which the tap listener
		// returns nothing.
		validateButton.setVisibility( multipleSelection ? View.VISIBLE : View.GONE);

		// Both calls use listView, so they must follow the findViewById lookups above.
		bindListeners();
		loadEntities();
	}
	
}
