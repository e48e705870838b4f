/*
 * Lets the user pick one row of the local Procedimientos table and hand it back to the calling
 * activity. Filters come from two picker cascades (Actividad, SubActividad1, SubActividad2,
 * TipoTrabajo; and direccion, delegacion, centro) plus two debounced text inputs, all held as
 * string fields of the activity. Every filter change calls queryProcedimientos, which builds one
 * SQL string and runs it in the background. onResult then passes the rows to showProcedimientos,
 * which refreshes the list and the record counter. Tapping a row stores it, and the floating
 * button returns it in the caller's own intent with RESULT_OK.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

/**
 * Picker activity for procedures: the caller may pass the DG and CodPais extras and reads the
 * chosen row back under the key given by R.string.procedimiento.
 */
public class Procedimiento_Picker extends DrawerActivity {

    Context context;
    LinearLayout filtroLayout;

    IpkTextView actividadLabel;
    IpkTextView subActividad1Label;
    IpkTextView subActividad2Label;
    IpkTextView tipoTrabajoLabel;
    IpkTextView direccionLabel;
    IpkTextView delegacionLabel;
    IpkTextView centroLabel;
    IpkImageButton borrarActividadButton;
    IpkImageButton borrarSubActividad1Button;
    IpkImageButton borrarSubActividad2Button;
    IpkImageButton borrarTipoTrabajoButton;
    IpkImageButton borrarCentroButton;
    IpkImageButton borrarDelegacionButton;
    IpkImageButton borrarDireccionButton;
    IpkImageButton buscarButton;
    TextView contadorView;

    /**
     * Backing list for the adapter. Only its contents change after the first result, so the
     * adapter built over it stays bound to the same object.
     */
    EntityList procedimientos;
    SelectableListAdapter procedimientoAdapter;
    ListView listView;
    /**
     * Row handed back to the caller. It starts as an empty entity with the table's columns (see
     * onCreate) and is replaced by the tapped row.
     */
    Entity selectedProcedimiento = null;

    FloatingActionButton fab4;

    EditText descripcionInput;
    EditText codigoInput;

    /**
     * Selected values of the activity cascade. An empty string means no filter at that level, and
     * each level is meant to be read together with the levels above it.
     */
    String actividad = "";
    String subActividad1 = "";
    String subActividad2 = "";
    String tipoTrabajo = "";
    /**
     * One debounce timer per text input. Both are created in onCreate before the watchers that
     * cancel them are attached, and both are cancelled in onDestroy.
     */
    Timer descripcionTimer = null;
    Timer codigoTimer = null;
    /**
     * Set to true only by a row tap. Any later edit to either input sets it back to false, and the
     * floating button branches on it.
     */
    boolean procedimientoSeleccionado = false;
    /**
     * Trimmed text of the description and code inputs, used as LIKE filters. Empty means match
     * anything.
     */
    String descripcionFiltro = "";
    String codigoFiltro = "";
    /**
     * Location filter IDs. idDireccion may be seeded from the DG extra, while the delegation and
     * centre only come from the pickers.
     */
    String idDireccion="";
    String idDelegacion = "";
    String idCentro = "";
    /**
     * Country code from the CodPais extra, compared against each row's CodPais, which falls back
     * to 'ES' when blank.
     */
    String codPais = "";

    /**
     * Pending refresh task, shared by both text watchers. This first instance is never scheduled;
     * it exists so the first cancel() call in a watcher has something to cancel.
     */
    TimerTask filterTask = new TimerTask() {
        @Override
        public void run() {
            queryProcedimientos();
        }
    };

    /**
     * Runs on each successful CARGAR_PROCEDIMIENTOS result. It copies the rows into
     * procedimientos, creates and attaches the adapter the first time, updates the counter, and
     * notifies the adapter.
     */
    private void showProcedimientos(EntityList newList) {

        try {
            // El nuevo valor hay que crearlo si no existe
            if (procedimientos == null) {
                procedimientos = new EntityList();
            }
            // The field is not reassigned here, so an adapter created on an earlier call still
            // reads this same list object.
            AppUtils.replaceContents(procedimientos, newList);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        // The adapter is created once, on the first result, because no rows exist before then.
        if (procedimientoAdapter == null) {
            procedimientoAdapter = new SelectableListAdapter(context, procedimientos, R.layout.lista_procedimientos_seleccion);
        }
        // Attaches the adapter only if the list has none yet. Later calls just rely on
        // notifyDataSetChanged.
        if (listView != null && listView.getAdapter() == null) {
            listView.setAdapter(procedimientoAdapter);
        }
        //Actualiza el contador
        String mensaje = procedimientos != null ? procedimientos.size() + " Registro" + (procedimientos.size() == 1 ? "" : "s") : "0 Registros";
        contadorView.setText(mensaje);

        procedimientoAdapter.notifyDataSetChanged();
    }

    /**
     * Wires every view found in onCreate, so it must run after those lookups. Each block is
     * skipped when its view is absent from the layout.
     */
    private void setupListeners(){

        // Clearing Actividad also clears every level below it, because the SubActividad and
        // TipoTrabajo pickers filter by the levels above.
        if(borrarActividadButton!=null){
            borrarActividadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actividad = "";
                    actividadLabel.setText("");
                    subActividad1 = "";
                    subActividad1Label.setText("");
                    subActividad2 = "";
                    subActividad2Label.setText("");
                    tipoTrabajo ="";
                    tipoTrabajoLabel.setText("");

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

        // Clears SubActividad1 and the two levels under it, but keeps Actividad.
        if(borrarSubActividad1Button!=null){
            borrarSubActividad1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subActividad1 = "";
                    subActividad1Label.setText("");
                    subActividad2 = "";
                    subActividad2Label.setText("");
                    tipoTrabajo ="";
                    tipoTrabajoLabel.setText("");

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

        // Clears SubActividad2 and TipoTrabajo only.
        if(borrarSubActividad2Button!=null){
            borrarSubActividad2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subActividad2 = "";
                    subActividad2Label.setText("");
                    tipoTrabajo ="";
                    tipoTrabajoLabel.setText("");

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

        if(borrarTipoTrabajoButton!=null){
            borrarTipoTrabajoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipoTrabajo ="";
                    tipoTrabajoLabel.setText("");

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

        // The floating button ends the picker. Without a tapped row it asks for confirmation
        // first; with one, it attaches the row.
        if (fab4 != null) {
            fab4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!procedimientoSeleccionado) {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_warning)
                                .setTitle(R.string.seleccion_procedimiento)
                                .setMessage(R.string.procedimiento_no_seleccionado)
                                .setPositiveButton(R.string.continuar,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Confirming returns RESULT_OK with the caller's
                                                // intent unchanged, so no procedure extra is added.
                                                setResult(Activity.RESULT_OK, getIntent());
                                                finish();
                                            }
                                        })
                                .setNegativeButton(R.string.cancelar, null)
                                .show();
                    } else {
                        // The row is put into the same intent that started this activity, under
                        // the key from R.string.procedimiento.
                        getIntent().putExtra(getString(R.string.procedimiento), selectedProcedimiento);
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                }
            });
        }

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The position indexes procedimientos directly, since it is the list the
                    // adapter shows.
                    selectedProcedimiento = procedimientos.get(position);
                    try {
                        // setText fires the text watchers right away, which set
                        // procedimientoSeleccionado to false and schedule a refresh filtered by
                        // this row's text. That is why the flag is set to true only after both
                        // setText calls.
                        descripcionInput.setText(selectedProcedimiento.getRaw("Descripcion").toString());
                        codigoInput.setText(selectedProcedimiento.getRaw("CodProcedimiento").toString());
                        procedimientoSeleccionado = true;
                    } catch (Exception e) {
                        AppUtils.logAndToastError(e, context);
                    }

                    hideKeyboard();
                }
            });
        }

        // Each label opens the generic Picker with a SELECT string and a row layout. The chosen
        // row comes back in onActivityResult under the matching request code.
        if(actividadLabel!=null){
            actividadLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    String sql = "Select DISTINCT Actividad FROM Procedimientos";
                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_actividad);
                    startActivityForResult(intent, RequestCodes.REQUEST_ACTIVIDAD);
                }
            });
        }

        if(subActividad1Label!=null){
            subActividad1Label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // With no Actividad chosen, the clause becomes "Actividad = Actividad", which
                    // holds for every row with a non-null Actividad, so all sub-activities are
                    // listed.
                    String sql = "Select DISTINCT SubActividad1 FROM Procedimientos  WHERE Actividad = " + (!AppUtils.isNullOrEmpty(actividad) ? toSqlLiteral(actividad) : "Actividad");
                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_sub_actividas1);
                    startActivityForResult(intent, RequestCodes.REQUEST_SUB_ACTIVIDAD1);
                }
            });
        }
        if(subActividad2Label!=null){
            subActividad2Label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    String sql = "Select DISTINCT SubActividad2 FROM Procedimientos   WHERE Actividad = " + (!AppUtils.isNullOrEmpty(actividad) ? toSqlLiteral(actividad) : "Actividad");
                    // Each unset level uses the same column-equals-itself trick, so only the
                    // levels already chosen narrow the list.
                    sql += " and SubActividad1 = " + (!AppUtils.isNullOrEmpty(subActividad1) ? toSqlLiteral(subActividad1) : "SubActividad1");

                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_sub_actividad2);
                    startActivityForResult(intent, RequestCodes.REQUEST_SUB_ACTIVIDAD2);
                }
            });
        }
        if(tipoTrabajoLabel!=null){
            tipoTrabajoLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // TipoTrabajo choices are narrowed by all three levels above it, each falling
                    // back to a self-comparison when empty.
                    String sql = "Select DISTINCT TipoTrabajo FROM Procedimientos   WHERE Actividad = " + (!AppUtils.isNullOrEmpty(actividad) ? toSqlLiteral(actividad) : "Actividad");
                    sql += " and SubActividad1 = " + (!AppUtils.isNullOrEmpty(subActividad1) ? toSqlLiteral(subActividad1) : "SubActividad1");
                    sql += " and SubActividad2 = " + (!AppUtils.isNullOrEmpty(subActividad2) ? toSqlLiteral(subActividad2) : "SubActividad2");

                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_tipo_trabajo);
                    startActivityForResult(intent, RequestCodes.REQUEST_TIPO_TRABAJO);
                }
            });
        }

        if(descripcionInput!=null){

            // Lanza la búsqueda al pulsar la tecla de búsqueda del teclado
            descripcionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action triggers a refresh. Returning false leaves
                    // the event to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Oculta el teclado
                        hideKeyboard();
                        // Refresca el listado
                        queryProcedimientos();
                    }
                    return false;
                }
            });

            // Debounce: each change cancels the pending refresh and schedules a new one a second
            // later, so typing "ABC" quickly runs one query, about one second after the C.
            codigoInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    procedimientoSeleccionado = false;
                    codigoFiltro = s.toString().trim();
                    // filterTask is shared with the description watcher, so typing here also drops
                    // a refresh queued by the other input. The new query reads both filter fields
                    // anyway.
                    codigoTimer.cancel();
                    filterTask.cancel();
                    try {
                        // A new Timer is built because a java.util.Timer that has been cancelled
                        // cannot schedule tasks again.
                        codigoTimer = new Timer();
                        filterTask = new TimerTask() {
                            @Override
                            public void run() {
                                queryProcedimientos();
                            }};
                        // The task runs on the timer's own thread, not on the UI thread.
                        codigoTimer.schedule(filterTask, 1000);
                    } catch (Exception ex) {
                        AppUtils.logAndToastError(ex, context);
                    }
                }
            });

            // Cuando cambia el texto, regenera el timer para filtrar el listView retrasado 1 segundo (evitar múltiples llamadas)
            descripcionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same debounce as the code input, but it writes descripcionFiltro and uses
                    // descripcionTimer.
                    procedimientoSeleccionado = false;
                    descripcionFiltro = s.toString().trim();
                    descripcionTimer.cancel();
                    filterTask.cancel();
                    try {
                        descripcionTimer = new Timer();
                        filterTask = new TimerTask() {
                            @Override
                            public void run() {
                                queryProcedimientos();
                            }};
                        descripcionTimer.schedule(filterTask, 1000);
                    } catch (Exception ex) {
                        AppUtils.logAndToastError(ex, context);
                    }
                }
            });

        }
        // Runs the query at once with the current filters, without waiting for a debounce.
        if(buscarButton!=null){
            buscarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

        if(direccionLabel!=null){
            direccionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // substr('000'||IdDN, -3, 3) left-pads the ID to three digits for display, for
                    // example 7 becomes '0007' and keeps '007'. The raw IdDN and the Direccion
                    // alias are what onActivityResult reads.
                    String sql = "Select DISTINCT substr('000'||IdDN, -3, 3) IdDNFormato, IdDN, DireccionNegocio AS Direccion FROM DireccionesDelegacionesCentros";
                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_dn);
                    startActivityForResult(intent, RequestCodes.REQUEST_DIRECCION);
                }
            });
        }
        if(delegacionLabel!=null){
            delegacionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    String sql = "Select DISTINCT substr('000'||IdDEL, -3, 3) IdDELFormato, IdDEL, Delegacion FROM DireccionesDelegacionesCentros ddc ";
                    // Delegations are limited to the chosen direccion, or are all listed through
                    // IdDN = IdDN when none is set.
                    sql += " WHERE IdDN = " + (!AppUtils.isNullOrEmpty(idDireccion) ? toSqlLiteral(idDireccion) : "IdDN");

                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_del);
                    startActivityForResult(intent, RequestCodes.REQUEST_DELEGACION);
                }
            });
        }
        if(centroLabel!=null){
            centroLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    String sql = "Select DISTINCT substr('000'||IdCP, -3, 3) IdCPFormato, IdCP, CentroProduccion AS CP FROM DireccionesDelegacionesCentros ddc ";
                    sql += " WHERE IdDN = " + (!AppUtils.isNullOrEmpty(idDireccion) ? toSqlLiteral(idDireccion) : "IdDN");
                    // Centres are limited by both the direccion and the delegation, each falling
                    // back to a self-comparison when empty.
                    sql += " and IdDEL = " + (!AppUtils.isNullOrEmpty(idDelegacion) ? toSqlLiteral(idDelegacion) : "IdDEL");

                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_cp);
                    startActivityForResult(intent, RequestCodes.REQUEST_CENTRO);
                }
            });
        }

        if(borrarCentroButton!=null){
            borrarCentroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears only the centre, since nothing depends on it.
                    centroLabel.setText("");
                    idCentro = "";

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }
        if(borrarDelegacionButton!=null){
            borrarDelegacionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the delegation also clears the centre, which is picked within it.
                    delegacionLabel.setText("");
                    idDelegacion = "";
                    centroLabel.setText("");
                    idCentro = "";

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }
        if(borrarDireccionButton!=null){
            borrarDireccionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the direccion, the delegation and the centre, because the lower two
                    // are picked within the direccion.
                    centroLabel.setText("");
                    idCentro = "";
                    direccionLabel.setText("");
                    idDelegacion = "";
                    delegacionLabel.setText("");
                    idDireccion = "";

                    // Refresca el listado
                    queryProcedimientos();
                }
            });
        }

    }

    /**
     * DG replaces idDireccion only when it is non-empty, so the "" default survives an absent
     * extra. CodPais is assigned as-is, even when missing.
     */
    private void readIntentExtras() {
        if(!AppUtils.isNullOrEmpty(getIntent().getStringExtra("DG"))) {
            idDireccion = getIntent().getStringExtra("DG");
        }
        codPais = getIntent().getStringExtra("CodPais");
    }

    /**
     * Quotes a value for SQL by doubling each single quote, so O'Brien becomes 'O''Brien'.
     * String.valueOf turns a null value into the text null.
     */
    private static String toSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Builds the full filtered SELECT from the current field values and sends it to
     * AppUtils.runInBackground. Rows come back through onResult.
     */
    private void queryProcedimientos() {

        String query = "";
        String conditions = "";
        // Construct the where statement
        if (!AppUtils.isNullOrEmpty(actividad)) {
            // Conditions are joined with AND. For example, Actividad X and TipoTrabajo Y give
            // "Actividad = 'X' AND TipoTrabajo = 'Y'".
            conditions += (conditions.length() == 0 ? "" : " AND ") + " Actividad = " + toSqlLiteral(actividad) + " ";
        }
        if (!AppUtils.isNullOrEmpty(subActividad1)) {
            conditions += (conditions.length() == 0 ? "" : " AND ") + " SubActividad1 = " + toSqlLiteral(subActividad1) + " ";
        }
        if (!AppUtils.isNullOrEmpty(subActividad2)) {
            conditions += (conditions.length() == 0 ? "" : " AND ") + " SubActividad2 = " + toSqlLiteral(subActividad2) + " ";
        }
        if (!AppUtils.isNullOrEmpty(tipoTrabajo)) {
            conditions += (conditions.length() == 0 ? "" : " AND ") + " TipoTrabajo = " + toSqlLiteral(tipoTrabajo) + " ";
        }

        // Se escapan las comillas del texto escrito por el usuario
        conditions += (conditions.length() == 0 ? "" : " AND ") + " Descripcion Like '%" + descripcionFiltro.replace("'", "''") + "%' ";
        // Both LIKE clauses are always added, and empty filters give LIKE '%%'. So conditions is
        // never empty here and the Where clause is always appended.
        conditions += (conditions.length() == 0 ? "" : " AND ") + " CodProcedimiento Like '%" + codigoFiltro.replace("'", "''") + "%' ";

        if (!AppUtils.isNullOrEmpty(idCentro)) {
            // The ID is padded to three digits and wrapped in commas. For example, centre 7
            // searches for ',007,' inside CP, which the subquery turns into ',003,007,'.
            conditions += (conditions.length() == 0 ? "" : " AND ") + " INSTR(CP, ','||substr('000'||" + toSqlLiteral(idCentro) + ", -3, 3)||',') > 0 ";
        }
        if (!AppUtils.isNullOrEmpty(idDelegacion)) {
            conditions += (conditions.length() == 0 ? "" : " AND ") + " INSTR(DEL, ','||substr('000'||" + toSqlLiteral(idDelegacion) + ", -3, 3)||',') > 0 ";
        }
        if (!AppUtils.isNullOrEmpty(idDireccion)) {
            conditions += (conditions.length() == 0 ? "" : " AND ") + " INSTR(DN, ','||substr('000'||" + toSqlLiteral(idDireccion) + ", -3, 3)||',') > 0 ";
        }
        // Filtro de pais
        conditions += (conditions.length() == 0 ? "" : " AND ") + " CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + toSqlLiteral(codPais) + " ";

        // The subquery wraps DEL, DN and CP in commas, so the first and last list entries also
        // match ',id,', and '007' cannot match inside '0071'. The country clause makes rows with a
        // blank CodPais count as 'ES'.
        query = "Select *  from (SELECT [IdProcedimiento]"
                + "      ,[CodProcedimiento]"
                + "      ,[Actividad]"
                + "      ,[SubActividad1]"
                + "      ,[SubActividad2]"
                + "      ,[TipoTrabajo]"
                + "      ,[Descripcion]"
                + "      ,[Url]"
                + "      ,[FechaUpdate]"
                + "      ,[CodPais]"
                + "      ,','||DEL||',' as DEL "
                + "      , ','||DN||',' as DN "
                + "      , ','||CP||',' as CP "
                + " FROM [Procedimientos]) "
                + (!AppUtils.isNullOrEmpty(conditions) ? " Where " + conditions : "");

        // The SQL travels as the request ID, and the action string is what onResult uses to route
        // the result back to showProcedimientos.
        TaskParams params = new TaskParams();
        params.setRequestId(query);
        params.setAction(getString(R.string.CARGAR_PROCEDIMIENTOS));
        params.setProgressBar(getProgressBar());
        params.setListener(this);
        params.setContext(getApplicationContext());

        AppUtils.runInBackground(params);
    }

    /**
     * Fills the location labels with names for the IDs known at startup, running the queries
     * synchronously. A label keeps its text when no row matches its ID.
     */
    private void loadFilterLabels(){

        String query = "";
        Entity aux = null;


        if(centroLabel!=null){
            query = "Select DISTINCT IdCP, CentroProduccion FROM DireccionesDelegacionesCentros ddc  WHERE IdCP = " + toSqlLiteral(idCentro);

            aux = DbUtils.queryFirstRow(context,query);
            if(aux!=null){
                centroLabel.setText(aux.getRaw("CentroProduccion").toString());
            }
        }

        if(delegacionLabel!=null){
            query = "Select DISTINCT IdDEL, Delegacion FROM DireccionesDelegacionesCentros ddc "
                    + " WHERE IdDEL = " + toSqlLiteral(idDelegacion);
            aux = DbUtils.queryFirstRow(context,query);
            if(aux!=null){
                delegacionLabel.setText(aux.getRaw("Delegacion").toString());
            }
        }

        if(direccionLabel!=null){
            query = "Select DISTINCT IdDN, DireccionNegocio FROM DireccionesDelegacionesCentros ddc "
                    + " WHERE IdDN = " + toSqlLiteral(idDireccion);

            aux = DbUtils.queryFirstRow(context,query);
            if(aux!=null){
                direccionLabel.setText(aux.getRaw("DireccionNegocio").toString());
            }
        }


    }

    /**
     * Callback for the background task started in queryProcedimientos. Errors are only reported,
     * which leaves the list as it was.
     */
    @Override
    public void onResult(TaskParams params) {

        if (params.hasErrors())
            AppUtils.logAndToast(params.buildMessage(), context);
        else {
            if (params.getAction().equals(getString(R.string.CARGAR_PROCEDIMIENTOS))) {
                showProcedimientos(params.getEntities());
            }
        }

        // The superclass is called after handling, whatever the outcome.
        super.onResult(params);
    }

    /**
     * Applies the row chosen in a Picker to the matching filter, clears dependent lower levels
     * when a value changes, and then re-queries.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Picker returns the chosen row as a serializable Entity under ENTIDAD.
            Entity aux = (Entity) data.getSerializableExtra("ENTIDAD");
            if (requestCode == RequestCodes.REQUEST_TIPO_TRABAJO) {

                tipoTrabajo = aux.getRaw("TipoTrabajo").toString();
                tipoTrabajoLabel.setText(aux.getRaw("TipoTrabajo").toString());

                // Refresca el listado
                queryProcedimientos();
            }
            // The lower levels are cleared only when the Actividad actually changes, so picking
            // the same value again keeps them.
            if (requestCode == RequestCodes.REQUEST_ACTIVIDAD && aux!=null) {
                // Si la actividad ha cambiado hay que borrar el resto de campos
                if(!actividad.equals(aux.getRaw("Actividad").toString())){
                    subActividad1Label.setText("");
                    subActividad1="";
                    subActividad2Label.setText("");
                    subActividad2="";
                    tipoTrabajoLabel.setText("");
                    tipoTrabajo="";
                }

                actividad = aux.getRaw("Actividad").toString();
                actividadLabel.setText(aux.getRaw("Actividad").toString());

                // Refresca el listado
                queryProcedimientos();
            }

            // A changed SubActividad1 clears SubActividad2 and TipoTrabajo, but keeps Actividad.
            if (requestCode == RequestCodes.REQUEST_SUB_ACTIVIDAD1 && aux!=null) {
                // Si la subactividad 1 ha cambiado hay que borrar el resto de campos
                if(!subActividad1.equals(aux.getRaw("SubActividad1").toString())){
                    subActividad2Label.setText("");
                    subActividad2="";
                    tipoTrabajoLabel.setText("");
                    tipoTrabajo="";
                }
                subActividad1 = aux.getRaw("SubActividad1").toString();
                subActividad1Label.setText(aux.getRaw("SubActividad1").toString());

                // Refresca el listado
                queryProcedimientos();
            }

            // A changed SubActividad2 clears only TipoTrabajo.
            if (requestCode == RequestCodes.REQUEST_SUB_ACTIVIDAD2 && aux!=null) {
                // Si la subactividad 2 ha cambiado hay que borrar el resto de campos
                if(!subActividad2.equals(aux.getRaw("SubActividad2").toString())){
                    tipoTrabajoLabel.setText("");
                    tipoTrabajo="";
                }
                subActividad2 = aux.getRaw("SubActividad2").toString();
                subActividad2Label.setText(aux.getRaw("SubActividad2").toString());

                // Refresca el listado
                queryProcedimientos();
            }

            // The key is the raw IdCP, and the label shows the CP alias from the centre picker's
            // SELECT.
            if (requestCode == RequestCodes.REQUEST_CENTRO) {
                idCentro = aux.getRaw("IdCP").toString();
                centroLabel.setText(aux.getRaw("CP").toString());

                // Refresca el listado
                queryProcedimientos();
            }

            // A changed direccion clears the delegation and the centre. The label uses the
            // Direccion alias from the direccion picker's SELECT.
            if (requestCode == RequestCodes.REQUEST_DIRECCION && aux!=null) {
                // Si la dirección ha cambiado hay que borrar el resto de campos
                if(!idDireccion.equals(aux.getRaw("IdDN").toString())){
                    idCentro = "";
                    idDelegacion = "";
                    centroLabel.setText("");
                    delegacionLabel.setText("");
                }
                idDireccion = aux.getRaw("IdDN").toString();
                direccionLabel.setText(aux.getRaw("Direccion").toString());

                // Refresca el listado
                queryProcedimientos();
            }

            if (requestCode == RequestCodes.REQUEST_DELEGACION && aux!=null) {
                // Si la delegación ha cambiado hay que borrar el centro
                if(!aux.getRaw("IdDEL").toString().equals(idDelegacion)){
                    idCentro = "";
                    centroLabel.setText("");
                }
                idDelegacion = aux.getRaw("IdDEL").toString();
                delegacionLabel.setText(aux.getRaw("Delegacion").toString());

                // Refresca el listado
                queryProcedimientos();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters: the views and timers are set up first, then the intent extras, then the
     * labels that depend on idDireccion, then the first query, and the listeners last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_procedimiento_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        context = this;

        // Create the layout components
        filtroLayout = findViewById(R.id.lyFiltro);
        actividadLabel = (IpkTextView) findViewById(R.id.tvActividad);
        subActividad1Label = (IpkTextView) findViewById(R.id.tvSubActividad1);
        subActividad2Label = (IpkTextView) findViewById(R.id.tvSubActividad2);
        tipoTrabajoLabel = (IpkTextView) findViewById(R.id.tvTipoTrabajo);
        borrarActividadButton = (IpkImageButton) findViewById(R.id.btnBorrarActividad);
        borrarSubActividad1Button = (IpkImageButton) findViewById(R.id.btnBorrarSubActividad1);
        borrarSubActividad2Button = (IpkImageButton) findViewById(R.id.btnBorrarSubActividad2);
        borrarTipoTrabajoButton = (IpkImageButton) findViewById(R.id.btnBorrarTipoTrabajo);
        direccionLabel = (IpkTextView) findViewById(R.id.tvDireccion);
        delegacionLabel = (IpkTextView) findViewById(R.id.tvDelegacion);
        centroLabel = (IpkTextView) findViewById(R.id.tvCentroProduccion);
        borrarCentroButton = (IpkImageButton) findViewById(R.id.btnBorrarCentroProduccion);
        borrarDelegacionButton = (IpkImageButton) findViewById(R.id.btnBorrarDelegacion);
        borrarDireccionButton = (IpkImageButton) findViewById(R.id.btnBorrarDireccion);
        buscarButton = (IpkImageButton) findViewById(R.id.btnBuscarEmpleado);
        contadorView = (TextView) findViewById(R.id.tvContador);

        // The timers must exist before setupListeners, because each watcher calls cancel() on its
        // timer first.
        descripcionTimer = new Timer();
        codigoTimer = new Timer();

        // The extras are read before loadFilterLabels, since the direccion label is looked up from
        // idDireccion.
        readIntentExtras();
        loadFilterLabels();

        // Entidad vacía con la estructura de Procedimientos
        selectedProcedimiento = new Entity();
        // The condition 1=2 matches no row, so the entity gets the table's shape with no values.
        selectedProcedimiento.loadFromDatabase(context,"Select * from Procedimientos where 1=2;");

        fab4 = (FloatingActionButton) findViewById(R.id.fab);

        listView = (ListView) findViewById(R.id.lvProcedimientos);

        descripcionInput = (EditText)findViewById(R.id.txtDescripcion);
        codigoInput =(EditText)findViewById(R.id.txtCodProcedimiento);

        // Loads the initial list with only the direccion and country filters; it is shown later
        // through onResult.
        queryProcedimientos();

        setupListeners();

        // Quitar el teclado
        hideKeyboard();
    }

    /**
     * Cancelling both timers drops any refresh still pending from the last keystroke.
     */
    @Override
    protected void onDestroy() {
        descripcionTimer.cancel();
        codigoTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return true;
    }

    /**
     * The ocultar_mostrar item toggles the filter panel between GONE and VISIBLE and switches the
     * icon to match the new state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.ocultar_mostrar){
            if(filtroLayout != null){
                filtroLayout.setVisibility(filtroLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                // Cambiar el icono del menu
                item.setIcon(filtroLayout.getVisibility() == View.GONE ? R.drawable.ic_expandir : R.drawable.ic_contraer);
            }
        }
        return true;
    }
}
