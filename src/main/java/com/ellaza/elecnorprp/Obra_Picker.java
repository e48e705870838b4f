/*
 * Lets the user choose one work record from the local Obras table and hands it back to the calling
 * screen as the "ENTIDAD" extra with RESULT_OK. The list is narrowed in two ways: by up to three
 * hierarchy codes (direction, delegation, centre), taken from launch extras or from sub-pickers,
 * and by three search boxes. Edits to the boxes are debounced by one-second timers before
 * loadObras rebuilds the SQL. loadObras runs the query in the background with this activity as
 * listener, and onResult passes the rows to displayObras, which refills the list backing the
 * adapter. Tapping a row sets selectedRecord and obraSelected, and the confirm button returns that
 * record, or after a warning returns a record carrying the typed text.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.util.Timer;
import java.util.TimerTask;

public class Obra_Picker extends DrawerActivity {
    /**
     * Record returned on confirm; it is first loaded in onCreate from a query that matches no
     * Obras row, and is replaced by the tapped list row.
     */
    Entity selectedRecord = null;
    /**
     * Single list instance the adapter is built on; displayObras copies new rows into it instead
     * of replacing it, so the adapter keeps showing the current data.
     */
    EntityList obraRows;

	SelectableListAdapter obraAdapter;

    String perfil = "";
    String dnCode = "";
    String delegacionCode = "";
    String centroCode = "";
    String countryCode = "";
    /**
     * Stays "0" unless the ES_RECURSO_PREVENTIVO extra is present and non-empty.
     */
    String recursoPreventivo = "0";


    /**
     * The hierarchy codes only filter the Obras query while this holds "1"; with any other value
     * only the text and country conditions apply.
     */
    String useHierarchyFilter = "1";

    /**
     * One debounce timer per search box; each is cancelled and replaced on every edit, because a
     * cancelled Timer cannot schedule again. They must exist before bindListeners attaches the
     * watchers, since the first edit cancels them.
     */
    Timer obraTimer = null;
    Timer idObraTimer = null;
    Timer clienteTimer = null;
    /**
     * True only after a list row is tapped; any edit in the three search boxes sets it back to
     * false, and it decides which branch the confirm button takes.
     */
    boolean obraSelected = false;

    /**
     * Trimmed contents of the search boxes, read by loadObras to build its LIKE conditions.
     */
    String obraQuery = "";
    String idObraQuery = "";
    String clienteQuery = "";

    Context context;

    IpkTextView direccionView;
    IpkTextView delegacionView;
    IpkTextView centroProduccionView;

    IpkImageButton clearCentroButton;
    IpkImageButton clearDelegacionButton;
    IpkImageButton clearDireccionButton;

    EditText obraText;
    EditText idObraText;
    EditText clienteText;
    ListView obraList;
    TextView contadorView;
        FloatingActionButton confirmButton;
    LinearLayout parametrosLayout;

    /**
     * Copies entityList into obraRows, creates the adapter over obraRows only once and attaches it
     * only if the list has none, then updates the counter and refreshes the adapter. Counter
     * example: 1 row gives "1 Registro", 3 rows give "3 Registros". If the copy throws, the error
     * is logged and shown, and the counter and refresh still run on whatever obraRows holds.
     */
    private void displayObras(EntityList entityList) {
        try {
            if (obraRows == null) {obraRows = new EntityList();}
            AppUtils.replaceContents(obraRows, entityList);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
        if (obraAdapter == null) {
            obraAdapter = new SelectableListAdapter(context, obraRows, R.layout.lista_obras);
        }
        if (obraList != null && obraList.getAdapter() == null) {
            obraList.setAdapter(obraAdapter);
        }
        String message = obraRows != null ? obraRows.size() + " Registro" + (obraRows.size() == 1 ? "" : "s") : "0 Registros";
        contadorView.setText(message);
		obraAdapter.notifyDataSetChanged();
}


	// Inicializar eventos de controles
	private void bindListeners() {
        // Clear buttons cascade down the hierarchy: centre clears only itself, delegation clears
        // itself and the centre, and direction clears all three codes, because a lower code sits
        // under the higher one. Each one then reloads the list.
        if (clearCentroButton != null) {
            clearCentroButton.setOnClickListener(new View.OnClickListener() {
                @Override       public void onClick(View v) {
                    centroProduccionView.setText("");
                    centroCode = "";
                    loadObras();
                }
            });
        }
        if (clearDelegacionButton != null) {
            clearDelegacionButton.setOnClickListener(new View.OnClickListener() {
                @Override       public void onClick(View v) {
                    delegacionView.setText("");
                    delegacionCode = "";
                    centroProduccionView.setText("");
                    centroCode = "";
                    loadObras();
                }
            });
        }
        if (clearDireccionButton != null) {
            clearDireccionButton.setOnClickListener(new View.OnClickListener() {
                @Override       public void onClick(View v) {
                    centroProduccionView.setText("");
                    centroCode = "";
                    direccionView.setText("");
                    delegacionCode = "";
                    delegacionView.setText("");
                    dnCode = "";
                    loadObras();
                }
            });
        }
        // With no tapped row, a warning dialog asks whether to continue. On continue,
        // selectedRecord is reloaded from a query whose 1=2 condition matches no row, then given
        // the three typed values and returned. In both branches the record goes back on this
        // activity's own launch intent as "ENTIDAD" with RESULT_OK.
        if (confirmButton!=null) confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View view) {
                if (!obraSelected) {
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_warning)
                            .setTitle(R.string.seleccion_de_obra)
                            .setMessage(R.string.obra_no_seleccionada)
                            .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedRecord.loadFromDatabase(context, "Select * From Obras where 1=2");
                                        selectedRecord.put("Obra", obraText.getText().toString());
                                        selectedRecord.put("IdObra", idObraText.getText().toString());
                                        selectedRecord.put("Cliente", clienteText.getText().toString());
                                    getIntent().putExtra("ENTIDAD", selectedRecord);
                                    setResult(RESULT_OK, getIntent());
                                    finish();

                                }
                            })
                            .setNegativeButton(R.string.cancelar, null)
                            .show();
                } else {
                    getIntent().putExtra("ENTIDAD", selectedRecord);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }

            }
        });


		// Takes the row at the clicked position from obraRows, the same list the adapter shows,
		// and copies its three fields into the search boxes.
		if (obraList != null) obraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long idRec) {
                selectedRecord = obraRows.get(position);
				try {
                            obraText.setText(selectedRecord.getRaw("Obra").toString());
                            idObraText.setText(selectedRecord.getRaw("IdObra").toString());
                            clienteText.setText(selectedRecord.getRaw("Cliente").toString());
                    // The flag must be set after the three setText calls: each call fires a
                    // TextWatcher that sets it back to false and schedules a reload filtered by
                    // the copied values.
                    obraSelected = true;
				} catch (Exception ex) {
					AppUtils.logAndToastError(ex, context);
				}
                hideKeyboard();
			}
        });
        // Opens the generic Picker with a SELECT for the distinct business directions of the
        // current country. substr('000'||IdDN, -3, 3) pads the code to three digits for display,
        // so 7 shows as 007. The choice comes back in onActivityResult under PICK_DIRECCION.
        if (direccionView != null) direccionView.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(getApplicationContext(), Picker.class);
                intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdDN, -3, 3) IdDNFormato, IdDN, DireccionNegocio AS Direccion " +
                        "FROM DireccionesDelegacionesCentros  WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(countryCode));
                intent.putExtra("LAYOUT_ID", R.layout.lista_dn);
                startActivityForResult(intent, RequestCodes.PICK_DIRECCION);
            }
        });
        if (delegacionView != null) delegacionView.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(getApplicationContext(), Picker.class);
                // When no direction is chosen the condition becomes IdDN = IdDN, which keeps every
                // row whose IdDN is not NULL, so delegations of all directions are listed.
                intent.putExtra("SELECT",
                        "Select DISTINCT substr('000'||IdDEL, -3, 3) IdDELFormato, IdDEL, Delegacion " +
                        "FROM DireccionesDelegacionesCentros ddc  " +
                                "WHERE IdDN = " + (!AppUtils.isNullOrEmpty(dnCode) ? sqlLiteral(dnCode) : "IdDN") +
                                " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(countryCode));
                intent.putExtra("LAYOUT_ID", R.layout.lista_del);
                startActivityForResult(intent, RequestCodes.PICK_DELEGACION);
            }
        });
        if (centroProduccionView != null) centroProduccionView.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {
                hideKeyboard();
                Intent intent = new Intent(getApplicationContext(), Picker.class);
                // The centre list is narrowed by both direction and delegation in the same way;
                // each empty code falls back to comparing the column with itself.
                intent.putExtra("SELECT",
                        "Select DISTINCT substr('000'||IdCP, -3, 3) IdCPFormato, IdCP, CentroProduccion AS CP " +
                        "FROM DireccionesDelegacionesCentros ddc  " +
                                "WHERE IdDN = " + (!AppUtils.isNullOrEmpty(dnCode) ? sqlLiteral(dnCode) : "IdDN") + " and IdDEL = "
                                + (!AppUtils.isNullOrEmpty(delegacionCode) ? sqlLiteral(delegacionCode) : "IdDEL") +
                                " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(countryCode));
                intent.putExtra("LAYOUT_ID", R.layout.lista_cp);
                startActivityForResult(intent, RequestCodes.PICK_CENTRO_PRODUCCION);
            }
        });

        // Each edit clears the selection, stores the trimmed text and restarts a one-second
        // debounce. The old timer and the shared searchTask are cancelled and new ones created,
        // since neither a cancelled Timer nor a cancelled TimerTask can be scheduled again. Typing
        // "abc" quickly therefore triggers one loadObras, a second after the last key.
        obraText.addTextChangedListener(new TextWatcher() {
            @Override            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override            public void afterTextChanged(Editable editable) {
                obraSelected = false;
                obraQuery = editable.toString().trim();
                obraTimer.cancel();
                // searchTask is shared by all three watchers, so an edit in any box also drops a
                // search pending from another box. loadObras reads all three queries, so the one
                // remaining search still covers every box.
                searchTask.cancel();
                try {
                    obraTimer = new Timer();
                    searchTask = new TimerTask() {
                        @Override public void run() {loadObras();}
                    };
                    obraTimer.schedule(searchTask, 1000);
                } catch (Exception e) {
                    AppUtils.logAndToastError(e,context);
                }
            }
            @Override            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        // Same debounce as the work-name box, for the client text.
        clienteText.addTextChangedListener(new TextWatcher() {
            @Override            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override            public void afterTextChanged(Editable editable) {
                obraSelected = false;
                clienteQuery = editable.toString().trim();
                clienteTimer.cancel();
                searchTask.cancel();
                try {
                    clienteTimer = new Timer();
                    searchTask = new TimerTask() {
                        @Override        public void run() {   loadObras();      }
                    };
                    clienteTimer.schedule(searchTask, 1000);
                } catch (Exception e) {
                    AppUtils.logAndToastError(e,context);
                }
            }
            @Override            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        // Same debounce, for the work id text.
        idObraText.addTextChangedListener(new TextWatcher() {
            @Override            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override            public void afterTextChanged(Editable editable) {
                obraSelected = false;
                idObraQuery = editable.toString().trim();
                idObraTimer.cancel();
                searchTask.cancel();
                try {
                    idObraTimer = new Timer();
                    searchTask = new TimerTask() {
                        @Override        public void run() {   loadObras();      }
                    };
                    idObraTimer.schedule(searchTask, 1000);
                } catch (Exception e) {
                    AppUtils.logAndToastError(e,context);
                }
            }
            @Override            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

    }

    // RECUPERAR VALORES RECIBIDOS COMO INTENT
	private void readIntentExtras() {
        // Each extra overrides its default only when present and non-empty. DG, DE and CT supply
        // the direction, delegation and centre codes used by loadObras and loadSelectionLabels.
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("PERFIL")))
            perfil = getIntent().getStringExtra("PERFIL");
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("DG")))
            dnCode = getIntent().getStringExtra("DG");
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("DE")))
            delegacionCode = getIntent().getStringExtra("DE");
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("CT")))
            centroCode = getIntent().getStringExtra("CT");
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("ES_RECURSO_PREVENTIVO")))
            recursoPreventivo = getIntent().getStringExtra("ES_RECURSO_PREVENTIVO");
        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("CodPais")))
            countryCode = getIntent().getStringExtra("CodPais");
        }


	// CARGAR DATOS
    private void loadObras() {
            // CONSTRUIMOS LA SQL CON LOS FILTROS
        StringBuilder consultaObras = new StringBuilder("Select * from Obras ");
        // Builds the WHERE from the optional hierarchy codes plus the text and country conditions,
        // which are always added, then runs it as a background task whose reply onResult handles
        // under the CARGAR_OBRAS action.
        StringBuilder filtro = new StringBuilder();

        if (useHierarchyFilter.equals("1")) {
            if (!AppUtils.isNullOrEmpty(centroCode)) {
                // The joiner adds AND only when a condition already precedes it.
                filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
                // Both sides are padded with zeros and cut to the last three characters, so codes
                // with different padding match: ct 7 and code "07" both become 007, while "1234"
                // becomes 234.
                filtro.append(" substr('000'||ct, -3, 3) = substr('000'||").append(sqlLiteral(centroCode)).append(", -3, 3) ");
            }
            if (!AppUtils.isNullOrEmpty(dnCode)) {
                filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" substr('000'||dg, -3, 3) =substr('000'||").append(sqlLiteral(dnCode)).append(", -3, 3) ");
            }
            if (!AppUtils.isNullOrEmpty(delegacionCode)) {
                filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" substr('000'||de, -3, 3)  = substr('000'||").append(sqlLiteral(delegacionCode)).append(", -3, 3) ");
            }
        }
        // Las comillas simples del texto buscado se duplican para no romper la SQL
        filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
        // An empty query gives LIKE '%%', which matches any non-NULL value. Because these three
        // text conditions are always appended, the query always gets a Where clause.
        filtro.append(" Obra Like '%").append(obraQuery.replace("'", "''")).append("%' ");
        filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
        filtro.append(" IdObra Like '%").append(idObraQuery.replace("'", "''")).append("%' ");
        filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
        filtro.append(" Cliente Like '%").append(clienteQuery.replace("'", "''")).append("%' ");
        filtro.append(AppUtils.isNullOrEmpty(filtro) ? "" : " AND ");
        // A NULL or empty CodPais counts as 'ES' when compared with the country code from the
        // extras.
        filtro.append(" CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = ").append(sqlLiteral(countryCode)).append(" ");

        consultaObras.append(!AppUtils.isNullOrEmpty(filtro) ? " Where " + filtro : "");
            // LA EJECUTA
        TaskParams obras = new TaskParams();
        // The SQL is passed as the task's request id; the action name is what onResult uses to
        // recognise the reply.
        obras.setRequestId(consultaObras.toString());
        obras.setAction(getString(R.string.CARGAR_OBRAS));
        obras.setProgressBar(getProgressBar()) ;
		obras.setListener(this);
            obras.setContext(getApplicationContext());
            AppUtils.runInBackground(obras);
        }


	// RECUPERAR VALORES DE DNS/DLS/CPS SELECCIONADOS
    private void loadSelectionLabels() {
        // Each lookup reads the display name for the current code and leaves the label unchanged
        // when no row comes back. It needs the codes from readIntentExtras, so onCreate calls it
        // after that method.
        if (centroProduccionView != null) {
            Entity direccion = DbUtils.queryFirstRow(context, "Select DISTINCT IdCP, CentroProduccion FROM DireccionesDelegacionesCentros ddc " +
                    " WHERE IdCP = " + sqlLiteral(centroCode));
            if (direccion != null) {     centroProduccionView.setText(direccion.getRaw("CentroProduccion").toString());      }
        }

        if (delegacionView != null) {
            Entity direccion = DbUtils.queryFirstRow(context, "Select DISTINCT IdDEL, Delegacion FROM DireccionesDelegacionesCentros ddc " +
                    " WHERE IdDEL = " + sqlLiteral(delegacionCode));
            if (direccion != null) delegacionView.setText(direccion.getRaw("Delegacion").toString());
        }

        if (direccionView != null)
        {
            Entity direccion = DbUtils.queryFirstRow(context,
                    "Select DISTINCT IdDN, DireccionNegocio FROM DireccionesDelegacionesCentros ddc " +
                            " WHERE IdDN = " + sqlLiteral(dnCode));
            if (direccion != null) direccionView.setText(direccion.getRaw("DireccionNegocio").toString());
        }
    }


    /**
     * Wraps a value in single quotes and doubles any quote inside it; null becomes ''. Example:
     * a'b gives 'a''b'.
     */
    private static String sqlLiteral(String value) {
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }


	// VALIDAR LOS RESULTADOS DE LAS TAREAS EJECUTADAS
	@Override
    public void onResult(TaskParams result) {
        // Errors are only reported; super.onResult runs in every case.
        if (result.hasErrors()) {
            AppUtils.logAndToast(result.buildMessage(), context);
        } else {
            // GESTIONAR RESULTADOS DE LAS TAREAS
            if (result.getAction().equals(getString(R.string.CARGAR_OBRAS))) {
                // Rows are displayed even when the list is null. A null list also shows a snackbar
                // on the confirm button whose action calls pullTablesFor with the Obras table
                // name.
                EntityList newRows = result.getEntities();
                displayObras(newRows);
                if (newRows==null) {
                    View.OnClickListener action = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pullTablesFor(getString(R.string.TABLA_OBRAS));
                        }
                    };
                    AppUtils.showErrorSnackbarWithAction(confirmButton,
                            "<b>0 " + getString(R.string.registros_encontrados).toUpperCase() + "</b>",
                            "<b>" + getString(R.string.actualizar_maestros) + "</b>",
                            action);
                }
            }
            // REALIZAR TAREAS DEPENDIENTES DE RETORNO DE OTRAS TAREAS
            if (result.getAction().equals(getString(R.string.PULL_CARGA_INICIAL))) {
                // A finished initial pull reloads the list with the current filters.
                loadObras();
            }
        }
        super.onResult(result);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the filters unchanged.
        if (resultCode == RESULT_OK) {
            Entity seleccionado = (Entity) data.getSerializableExtra("ENTIDAD");
            if (requestCode == RequestCodes.PICK_CENTRO_PRODUCCION) { // CP
                centroCode = seleccionado.getRaw("IdCP").toString();
                centroProduccionView.setText(seleccionado.getRaw("CP").toString());
                loadObras();
            }
            if (requestCode == RequestCodes.PICK_DIRECCION && seleccionado!=null) { // DNs
                // A different direction clears the delegation and centre, which sit under the old
                // direction. Example: with dnCode "5", picking IdDN "7" empties both, while
                // picking "5" again keeps them.
                if (!dnCode.equals(seleccionado.getString("IdDN"))) {
                    centroCode = "";
                    delegacionCode = "";
                    centroProduccionView.setText("");
                    delegacionView.setText("");
                }
                dnCode = seleccionado.getRaw("IdDN").toString();
                direccionView.setText(seleccionado.getRaw("Direccion").toString());
                loadObras();
            }
            if (requestCode == RequestCodes.PICK_DELEGACION && seleccionado!=null) { // DLs
                // A different delegation clears only the centre; the direction is kept.
                if (!seleccionado.getRaw("IdDEL").toString().equals(delegacionCode)) {
                    centroCode = "";
                    centroProduccionView.setText("");
                }
                delegacionCode = seleccionado.getRaw("IdDEL").toString();
                delegacionView.setText(seleccionado.getRaw("Delegacion").toString());
                loadObras();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_obra_picker);

        // Añadir la barra de herramientas en el activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set before the database and dialog calls below use it.
        context = this;

        direccionView = (IpkTextView) findViewById(R.id.tvDireccion);
        delegacionView = (IpkTextView) findViewById(R.id.tvDelegacion);
        centroProduccionView = (IpkTextView) findViewById(R.id.tvCentroProduccion);
        clearCentroButton = (IpkImageButton) findViewById(R.id.btnBorrarCentroProduccion);
        clearDelegacionButton = (IpkImageButton) findViewById(R.id.btnBorrarDelegacion);
        clearDireccionButton = (IpkImageButton) findViewById(R.id.btnBorrarDireccion);
        contadorView = findViewById(R.id.tvContador);

        // Created here so the first edit in any search box has a timer to cancel.
        obraTimer = new Timer();
        idObraTimer = new Timer();
        clienteTimer = new Timer();

        parametrosLayout = findViewById(R.id.lyParametros);

        // The codes must be read before loadSelectionLabels looks up their names.
        readIntentExtras();
        loadSelectionLabels();
        // Gives the confirm dialog a record to reload even when no row is ever tapped.
        selectedRecord = new Entity();
        selectedRecord.loadFromDatabase(context, "Select * from Obras where 1=2;");

        confirmButton = findViewById(R.id.fab);

        obraList = findViewById(R.id.lvObras);
            obraText = findViewById(R.id.txtObra);
            idObraText = findViewById(R.id.txtIdObra);
            clienteText = findViewById(R.id.txtCliente);


            // The first load runs before the watchers are attached. Its rows reach displayObras
            // through onResult, which needs obraList and contadorView, both found above.
            loadObras();
        bindListeners();
        hideKeyboard();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.ocultar_mostrar) { // OCULTAR/MOSTRAR CAMPOS
            // Toggles the filter panel between visible and gone, showing the expand icon while it
            // is hidden and the collapse icon while it is shown.
            parametrosLayout.setVisibility((parametrosLayout.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            item.setIcon((parametrosLayout.getVisibility() == View.GONE) ? R.drawable.ic_expandir : R.drawable.ic_contraer);
        }

        // Every item is reported as handled, including items other than the toggle.
        return true;
    }



    @Override
    protected void onDestroy() {
        // Cancelling the timers discards any debounced search still waiting, so it does not run
        // after the activity is destroyed.
        obraTimer.cancel();
        idObraTimer.cancel();
        clienteTimer.cancel();
        super.onDestroy();
    }


    /**
     * Starting task so that the first edit has a task to cancel; the watchers replace it with a
     * new task on every edit.
     */
    TimerTask searchTask = new TimerTask() {
        @Override
        public void run() {
            loadObras();
        }
    };

}
