/*
 * Screen for creating a document, or adding permits to an existing one, by picking works
 * (riesgos), subworks (tareas) and risk permits (prps) from three selectable grids backed by SQL
 * queries. The lists depend on each other: tareas are queried for the chosen riesgos, and prps for
 * the chosen riesgos and tareas, so checking a box re-runs the dependent loads and refreshes the
 * section titles. Each loaded list is also stored as a wrapped extra on the activity's own intent.
 * A later load that finds its field still null restores the list from that extra instead of
 * querying. The floating button saves through AppUtils and returns the document id to the caller
 * in the result intent.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.EntityListHolder;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.util.ArrayList;

public class DocumentoAlta extends DrawerActivity {

    private Context context;
    private FloatingActionButton fab3;
    private GridView riesgosGrid, prpsGrid, tareasGrid;
    /**
     * Starts as an empty Entity in onCreate and is replaced by the one returned from the
     * REQUEST_ENTIDAD screen.
     */
    private Entity entidad;

    private TextView riesgosTitle;
    private IpkImageView collapseTrabajosIcon;
    private TextView prpsTitle;
    private IpkImageView collapsePrpsIcon;
    private TextView tareasTitle;
    private IpkImageView collapseSubtrabajosIcon;

    /**
     * These lists stay null until their first load, and a null field is what lets a load restore
     * the list from the intent. After that the fields are not reassigned, so the adapters built on
     * them keep pointing at the same list objects.
     */
    private EntityList prps = null;
    private EntityList riesgos = null;
    private EntityList grupos = null;
    private EntityList tareas = null;

    /**
     * Set by saveDocumento, and copied into the result intent as IdDocumento when it is non-empty.
     */
    private String documentoId;
    /**
     * Read from the EDICION extra. When true, saving attaches relations to the ID_DOCUMENTO
     * document instead of creating a new one.
     */
    private boolean editing;
    private SelectableListAdapter prpsAdapter;
    private SelectableListAdapter riesgosAdapter;
    private SelectableListAdapter tareasAdapter;

    /**
     * Builds each section title as the label followed by "(countRows/size)". For example, with 3
     * rows counted by AppUtils.countRows out of a 5-row list, the title reads "Label (3/5)". The
     * counts stay 0 while their guard list is null.
     */
    private void updateTitles() {
        StringBuilder sb1 = new StringBuilder(getString(R.string.trabajos) + " ");
        StringBuilder sb2 = new StringBuilder(getString(R.string.permisos_de_riesgos_) + " ");
        StringBuilder sb3 = new StringBuilder(getString(R.string.subtrabajos) + " ");

        int prpsSeleccionados = 0;
        int trabajosSeleccionados = 0;
        if (riesgos != null) {
            prpsSeleccionados = prps.size();
        }
        if (prps != null) {
            trabajosSeleccionados = riesgos.size();
        }
        int subtrabajosSeleccionados = 0;
        if (tareas != null) {
            subtrabajosSeleccionados = tareas.size();
        }
        // The works title pairs the countRows result for riesgos with trabajosSeleccionados, and
        // the permits title pairs it with prpsSeleccionados.
        sb1.append("(").append(AppUtils.countRows(riesgos, context)).append("/")
                .append(trabajosSeleccionados).append(")");
        sb2.append("(").append(AppUtils.countRows(prps, context)).append("/")
                .append(prpsSeleccionados).append(")");
        sb3.append("(").append(AppUtils.countRows(tareas, context)).append("/")
                .append(subtrabajosSeleccionados).append(")");

        this.riesgosTitle.setText(sb1.toString());
        this.prpsTitle.setText(sb2.toString());
        this.tareasTitle.setText(sb3.toString());
    }

    /**
     * Creates the adapter once, over the current prps list, and attaches it to the grid only if
     * the grid has none. Repeat calls therefore just notify the adapter that the shared list
     * changed.
     */
    private void bindPrpsGrid() {
        if (prpsAdapter == null) {
            prpsAdapter = new SelectableListAdapter(getApplicationContext(), prps, R.layout.lista_prps);
        }
        if (prpsGrid.getAdapter() == null) {
            prpsGrid.setAdapter(prpsAdapter);
        }
        prpsAdapter.notifyDataSetChanged();
    }

    /**
     * Same lazy create-and-attach pattern as bindPrpsGrid, for the riesgos grid and its own
     * layout.
     */
    private void bindRiesgosGrid() {
        if (riesgosAdapter == null) {
            riesgosAdapter = new SelectableListAdapter(getApplicationContext(), riesgos, R.layout.lista_riesgos);
        }
        if (riesgosGrid.getAdapter() == null) {
            riesgosGrid.setAdapter(riesgosAdapter);
        }
        riesgosAdapter.notifyDataSetChanged();
    }

    /**
     * Same lazy pattern for the tareas grid. It is called at the end of each successful
     * loadTareas.
     */
    private void bindTareasGrid() {
        if (tareasAdapter == null) {
            tareasAdapter = new SelectableListAdapter(getApplicationContext(), tareas, R.layout.picker_tareas);
        }
        if (tareasGrid.getAdapter() == null) {
            tareasGrid.setAdapter(tareasAdapter);
        }
        tareasAdapter.notifyDataSetChanged();
    }

    /**
     * Must run after the loads, because each checkbox listener is attached only to an adapter that
     * already exists. If a load threw before reaching its bind method, that grid gets no listener.
     */
    private void setupListeners() {
        if (riesgosAdapter != null) {
            // A change in the works selection can change which subworks and permits apply. So
            // tareas are reloaded first, then grupos, then prps (whose query uses both riesgos and
            // tareas ids), and the titles are refreshed last.
            riesgosAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadTareas();
                    loadGrupos();
                    loadPrps();
                    updateTitles();
                }
            });
        }
        if (tareasAdapter != null) {
            // Subworks only affect the permit query, so only prps are reloaded before the titles.
            tareasAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadPrps();
                    updateTitles();
                }
            });
        }
        if (prpsAdapter != null) {
            prpsAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateTitles();
                }
            });
        }
        if (fab3 != null) {
            // Saves the selection and closes the screen with RESULT_OK and the new id, or with
            // RESULT_CANCELED when saveDocumento returns null or empty.
            fab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays true unless the confirmation dialog is shown. The dialog path saves
                    // from its own positive button, so the direct save below must be skipped.
                    boolean caca = true;

                    // A single selected daily-report risk asks for confirmation before saving
                    ArrayList<Entity> permsPDD = (ArrayList<Entity>) AppUtils.filterByField(riesgos, "SELEC", 1);
                    // The dialog appears only when exactly one risk is selected and its
                    // esParteDiario value is "1". With two selected risks, or one whose flag is
                    // "0", the save happens immediately.
                    if (permsPDD != null && permsPDD.size() == 1) {
                        Entity permiso = permsPDD.get(0);
                        if (permiso.getString("esParteDiario").equals("1")) {
                            new AlertDialog.Builder(context)
                                    .setMessage(String.format(getString(R.string.solo_otros_trabajos),
                                            permiso.getString("Descripcion")))
                                    .setTitle(R.string.alta_documento)
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            documentoId = saveDocumento();
                                            if (!AppUtils.isNullOrEmpty(documentoId)) {
                                                // The cached list extras are removed before the
                                                // intent is passed to setResult, so the result
                                                // intent carries only the selection-independent
                                                // extras plus IdDocumento.
                                                clearSelectionExtras();
                                                getIntent().putExtra("IdDocumento", documentoId);
                                                setResult(DocumentoAlta.RESULT_OK, getIntent());
                                                finish();
                                            } else {
                                                clearSelectionExtras();
                                                setResult(RESULT_CANCELED, getIntent());
                                                finish();
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancelar, null).show();
                            caca = false;
                        }
                    }

                    if (caca) {
                        documentoId = saveDocumento();
                        if (!AppUtils.isNullOrEmpty(documentoId)) {
                            clearSelectionExtras();
                            getIntent().putExtra("IdDocumento", documentoId);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            clearSelectionExtras();
                            setResult(RESULT_CANCELED, getIntent());
                            finish();
                        }
                    }
                }
            });
        }

        if (prpsGrid != null) {
            prpsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    // Toggles the grid's own checked state for the tapped cell. A tap on a checked
                    // item unchecks it.
                    prpsGrid.setItemChecked(pos, !prpsGrid.isItemChecked(pos));
                }
            });
        }
        if (riesgosTitle != null) {
            riesgosTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses or expands the grid. The title's alpha records the state: 1 means
                    // expanded and 0.5 means collapsed.
                    riesgosGrid.setVisibility(riesgosGrid.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    riesgosTitle.setAlpha(riesgosTitle.getAlpha() == 1 ? 0.5f : 1f);
                    // Context.getDrawable(int) exists only from API 21. On older devices the grid
                    // still toggles, but the arrow icon keeps its image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        collapseTrabajosIcon.setImageDrawable(getDrawable(riesgosTitle.getAlpha() == 1 ? R.drawable.ic_contraer : R.drawable.ic_expandir));
                    }
                }
            });
        }
        if (tareasTitle != null) {
            tareasTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same collapse toggle as the works section, for the subworks grid and its
                    // icon.
                    tareasGrid.setVisibility(tareasGrid.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    tareasTitle.setAlpha(tareasTitle.getAlpha() == 1 ? 0.5f : 1f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        collapseSubtrabajosIcon.setImageDrawable(getDrawable(tareasTitle.getAlpha() == 1 ? R.drawable.ic_contraer : R.drawable.ic_expandir));
                    }
                }
            });
        }
        if (prpsTitle != null) {
            prpsTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same collapse toggle, for the permits grid and its icon.
                    prpsGrid.setVisibility(prpsGrid.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    prpsTitle.setAlpha(prpsTitle.getAlpha() == 1 ? 0.5f : 1f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        collapsePrpsIcon.setImageDrawable(getDrawable(prpsTitle.getAlpha() == 1 ? R.drawable.ic_contraer : R.drawable.ic_expandir));
                    }
                }
            });
        }
    }

    /**
     * Loads the permit groups that contain PRPs for the ids taken from riesgos, filtered by the
     * country preference. Unlike the other loads, it binds no grid.
     */
    private void loadGrupos() {
        try {
            boolean reload = true;
            // The restore branch runs only while grupos is still null. Every later call takes the
            // query path, which is how a selection change makes the groups refresh.
            if (grupos == null && getIntent().getSerializableExtra("LISTA_GRUPOS") != null) {
                grupos = EntityList.unwrap((EntityListHolder) getIntent().getSerializableExtra("LISTA_GRUPOS"));
                reload = false;
            }
            if (reload) {
                if (grupos == null) {
                    grupos = new EntityList();
                }
                // A null or empty CodPais is treated as 'ES' before being compared with the
                // country preference. Rows with no country therefore show only when the preference
                // is ES.
                String sql = "SELECT DISTINCT g.*, 0 as SELEC FROM GruposPRPs g " +
                        " Inner Join PRPs p on p.IdGrupo = g.IdGrupo " +
                        " Where p.IdRiesgo in (" + AppUtils.joinFieldValues(riesgos, "IdRiesgo") + ") " +
                        "and CASE IfNull(p.CodPais,'') WHEN '' THEN 'ES' ELSE p.CodPais END = '" + AppUtils.getCodPaisPref(context) + "'";
                // The fresh rows are merged into the existing list rather than replacing the list
                // object. The cached extra is then updated so a later restore sees the new state.
                AppUtils.mergeSelected(grupos, DbUtils.queryRowList(context, sql));
                getIntent().putExtra("LISTA_GRUPOS", EntityList.wrap(grupos));
            }
        } catch (Exception e) {
            AppUtils.logAndToastError(e, this);
        }
    }

    /**
     * Loads the permits that link to both the ids taken from riesgos and from tareas, then binds
     * the grid. It is called at startup, after any selection change in riesgos or tareas, and
     * after an entity is returned.
     */
    private void loadPrps() {
        try {
            boolean reload = true;
            if (prps == null && getIntent().getSerializableExtra("LISTA_PRPS") != null) {
                prps = EntityList.unwrap((EntityListHolder) getIntent().getSerializableExtra("LISTA_PRPS"));
                reload = false;
            }
            if (reload) {
                // SELECCION_PRPS is a comma-separated id list pasted directly into the IN clauses.
                // These permits come back with both SELEC and LOCK set to 1.
                String seleccionadosPRPs = "";
                if (getIntent().getStringExtra("SELECCION_PRPS") != null) {
                    seleccionadosPRPs = getIntent().getStringExtra("SELECCION_PRPS");
                }
                if (prps == null) {
                    prps = new EntityList();
                }

                String selectedTareas = AppUtils.joinFieldValues(tareas, "IdTarea");
                String selectedRiesgos = AppUtils.joinFieldValues(riesgos, "IdRiesgo");

                // SELEC is 1 for a preselected permit. Otherwise it is 1 only when the cuenta
                // subquery finds exactly one distinct PRP for that task and risk among active
                // rows. For example, if task T under risk R has a single permit, that permit comes
                // preselected; with two permits for T and R, both start unchecked. The description
                // uses the translation for the device country code when it is non-empty.
                final String sql = "SELECT p.IdPrp, p.IdRiesgo,  CASE IfNull(pi.Descripcion,'') WHEN '' THEN  p.Descripcion ELSE pi.Descripcion END as Descripcion,  CASE       WHEN p.IdPrp IN ("
                        + seleccionadosPRPs
                        + ") THEN 1  ELSE        CASE cuenta.count WHEN 1 THEN 1        ELSE 0        END  END  as SELEC,  CASE WHEN p.IdPrp IN ("
                        + seleccionadosPRPs
                        + ") THEN 1  ELSE 0  END as LOCK,  r.Imagen FROM PRPs  p  LEFT JOIN PRPs_Idiomas pi on pi.IdPRP = p.IdPRP and pi.IdIdioma = '"
                        + AppUtils.getCountryCode()
                        + "'  INNER JOIN RiesgosPrincipales r on r.IdRiesgo = p.IdRiesgo  INNER JOIN PRPsTareas pt on pt.IdPrp = p.IdPrp   INNER JOIN ( Select Count(Distinct p.IdPrp) as count, p.IdTarea, prp.IdRiesgo               from PRPsTareas p                Inner join Tareas tt on tt.IdTarea = p.Idtarea                inner join PRPs prp on prp.IdPrp = p.IdPrp                Where Activo=1 group by p.IdTarea, prp.IdRiesgo) cuenta  on cuenta.IdTarea = pt.IdTarea and cuenta.IdRiesgo = p.IdRiesgo  WHERE p.IdRiesgo in ("
                        + selectedRiesgos + ")  AND pt.IdTarea in (" + selectedTareas
                        + ")  AND CASE IfNull(p.CodPais,'') WHEN '' THEN 'ES' ELSE p.CodPais END = '" + AppUtils.getCodPaisPref(context)
                        + "'  Group By p.IdPrp, p.IdRiesgo, p.Descripcion, r.Imagen  order by p.IdRiesgo asc, p.Descripcion ASC";
                // The rows are merged into prps rather than replacing it, and the query runs
                // against the database named by the BDName string resource.
                AppUtils.mergeSelected(prps, DbUtils.queryRowList(DbUtils.getDatabase(this, getString(R.string.BDName)), sql));
                getIntent().putExtra("LISTA_PRPS", EntityList.wrap(prps));
            }
            bindPrpsGrid();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, this);
        }
    }

    /**
     * Loads all works available for the country preference. It runs first in onCreate because the
     * tareas, grupos and prps queries all take their ids from this list.
     */
    private void loadRiesgos() {
        try {
            boolean reload = true;
            if (riesgos == null && getIntent().getSerializableExtra("LISTA_RIESGOS") != null) {
                riesgos = EntityList.unwrap((EntityListHolder) getIntent().getSerializableExtra("LISTA_RIESGOS"));
                reload = false;
            }
            if (reload) {
                String seleccionadosRiesgos = "";
                if (getIntent().getStringExtra("SELECCION_RIESGOS") != null) {
                    seleccionadosRiesgos = getIntent().getStringExtra("SELECCION_RIESGOS");
                }
                if (riesgos == null) {
                    riesgos = new EntityList();
                }
                // SELEC and LOCK are 1 for ids in SELECCION_RIESGOS. DRAWABLE_ID_SEL is one of two
                // fixed numeric constants, chosen by whether EsParteDiario is null or 0.
                final String sql = "SELECT r.IdRiesgo,  CASE IFNULL(ri.Descripcion,'') WHEN '' THEN r.Descripcion ELSE ri.Descripcion END as Descripcion,  r.EsParteDiario,  r.Imagen,  r.FechaUpdate,  CASE WHEN r.IdRiesgo IN ("
                        + seleccionadosRiesgos + ") THEN 1 ELSE 0 END as SELEC,  CASE WHEN r.IdRiesgo IN (" + seleccionadosRiesgos
                        + ") THEN 1 ELSE 0 END as LOCK, CASE IfNull(EsParteDiario,0)  WHEN 0 THEN 2131165320  ELSE 2131165318  END as DRAWABLE_ID_SEL  FROM RiesgosPrincipales r  LEFT JOIN RiesgosPrincipales_Idiomas ri on ri.IdRiesgo = r.IdRiesgo and ri.IdIdioma = '"
                        + AppUtils.getCountryCode() + "'  WHERE CASE IfNull(r.CodPais,'') WHEN '' THEN 'ES' ELSE r.CodPais END = '"
                        + AppUtils.getCodPaisPref(context) + "'";
                // Unlike the other loads, this one uses replaceContents, so the works list is
                // overwritten with the query rows instead of merged.
                AppUtils.replaceContents(riesgos, DbUtils.queryRowList(DbUtils.getDatabase(this, getString(R.string.BDName)), sql));
                getIntent().putExtra("LISTA_RIESGOS", EntityList.wrap(riesgos));
            }
            bindRiesgosGrid();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, this);
        }
    }

    /**
     * Loads the active subworks reachable from the ids taken from riesgos through PRPsTareas and
     * PRPs, then binds the grid. It runs before loadPrps, whose query needs the tareas ids.
     */
    private void loadTareas() {
        try {
            boolean reload = true;

            if (tareas == null && getIntent().getSerializableExtra("LISTA_TAREAS") != null) {
                tareas = EntityList.unwrap((EntityListHolder) getIntent().getSerializableExtra("LISTA_TAREAS"));
                reload = false;
            }
            if (reload) {
                String seleccionadosTareas = "";
                if (getIntent().getStringExtra("SELECCION_TAREAS") != null) {
                    seleccionadosTareas = getIntent().getStringExtra("SELECCION_TAREAS");
                }
                if (tareas == null) {
                    tareas = new EntityList();
                }
                String selectedRiesgos = AppUtils.joinFieldValues(riesgos, "IdRiesgo");

                // SELEC is 1 for ids in SELECCION_TAREAS. Otherwise it is 1 when the cuenta
                // subquery counts exactly one distinct active task for the task's risk. For
                // example, a risk that has a single subwork gets that subwork checked
                // automatically. LOCK marks only the preselected ids.
                final String sql = "SELECT  ta.IdTarea,  CASE IFNULL(tai.Tarea, '') WHEN '' THEN ta.Tarea ELSE tai.Tarea END as Tarea,   CASE WHEN ta.IdTarea IN ("
                        + seleccionadosTareas
                        + ") THEN 1    ELSE         CASE cuenta.cuenta            WHEN 1 THEN 1            ELSE 0        END    END   as SELEC, CASE WHEN ta.IdTarea IN ("
                        + seleccionadosTareas
                        + ") THEN 1 ELSE 0 END as LOCK,  rr.Imagen  FROM Tareas ta  LEFT JOIN Tareas_Idiomas tai ON tai.IdTarea = ta.IdTarea and tai.IdIdioma = '"
                        + AppUtils.getCountryCode()
                        + "'  INNER JOIN PRPsTareas pt  ON pt.IdTarea = ta.IdTarea  INNER JOIN PRPs pr  ON pr.IdPrp = pt.IdPrp  INNER JOIN (Select Count(DISTINCT tta.IdTarea) as cuenta, IdRiesgo                 From PRPsTareas ppt                     inner join Tareas tta on tta.IdTarea = ppt.Idtarea                      inner join PRPs ppr on ppr.IdPrp = ppt.IdPrp  Where Activo=1 group by IdRiesgo) cuenta  on cuenta.IdRiesgo = pr.IdRiesgo  INNER JOIN RiesgosPrincipales rr on rr.IdRiesgo = pr.IdRiesgo  WHERE pr.IdRiesgo IN ("
                        + selectedRiesgos
                        + ")  AND ta.Activo = 1  AND CASE IfNull(ta.CodPais,'') WHEN '' THEN 'ES' ELSE ta.CodPais END = '"
                        + AppUtils.getCodPaisPref(context) + "'  GROUP BY ta.Idtarea, ta.Tarea ";
                // Merges into the existing list so the adapter, which holds this same list object,
                // sees the update when bindTareasGrid notifies it.
                AppUtils.mergeSelected(tareas, DbUtils.queryRowList(context, sql));
                getIntent().putExtra("LISTA_TAREAS", EntityList.wrap(tareas));
            }
            bindTareasGrid();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful REQUEST_ENTIDAD result is handled. The returned entity replaces
        // entidad, is shown through fillViews, and triggers a permit reload. Any failure is logged
        // and shown as a toast.
        if (requestCode == RequestCodes.REQUEST_ENTIDAD) {
            if (resultCode == RESULT_OK) {
                entidad = (Entity) data.getSerializableExtra("ENTIDAD");
                try {
                    AppUtils.fillViews(this, null, entidad, context);
                    loadPrps();
                } catch (Exception e) {

                    AppUtils.logAndToastError(e, context);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documento_alta);
        context = this;
        setSupportActionBar(findViewById(R.id.toolbar));

        editing = getIntent().getBooleanExtra("EDICION", false);
        if (editing) {
            setTitle(R.string.añadir_permisos);
        }

        fab3 = findViewById(R.id.fab);
        prpsGrid = findViewById(R.id.gvPRPs);
        riesgosGrid = findViewById(R.id.gvRiesgos);
        tareasGrid = findViewById(R.id.gvTareas);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        entidad = new Entity();
        // The condition 1=2 is never true, so this query returns no rows.
        entidad.loadFromDatabase(context, "Select * from RiesgosPrincipales where 1=2");

        riesgosTitle = findViewById(R.id.TituloRiesgos);
        prpsTitle = findViewById(R.id.TituloPRPs);
        tareasTitle = findViewById(R.id.TituloTareas);
        collapsePrpsIcon = findViewById(R.id.ivCollapsePRPs);
        collapseTrabajosIcon = findViewById(R.id.ivCollapseTrabajos);
        collapseSubtrabajosIcon = findViewById(R.id.ivCollapseSubtrabajos);

        loadRiesgos();
        loadTareas();
        loadGrupos();
        loadPrps();
        setupListeners();

        updateTitles();
    }

    /**
     * Builds value strings from the prps, riesgos and tareas lists. In edit mode it writes them as
     * relations of the document from ID_DOCUMENTO, and returns that id, or an empty string if the
     * extra is missing. Otherwise it returns the id produced by AppUtils.createDocument.
     */
    private String saveDocumento() {
        String selectedPRPs = AppUtils.buildQuotedValues(prps, "IdPrp", true);
        String selectedRiesgos = AppUtils.buildQuotedValues(riesgos, "IdRiesgo", true);
        String selectedTareas = AppUtils.buildQuotedValues(tareas, "IdTarea", true);

        //  Here we check if it is new documento or editing documento
        String docId = "";
        if (getIntent().getStringExtra("ID_DOCUMENTO") != null) {
            docId = getIntent().getStringExtra("ID_DOCUMENTO");
        }
        if (editing) {
            AppUtils.insertDocumentRelations(docId, selectedRiesgos, selectedPRPs, selectedTareas, context);
        } else {
            docId = AppUtils.createDocument(selectedRiesgos, selectedPRPs, selectedTareas, context);
        }

        return docId;
    }

    /**
     * Removes the four cached list extras from the activity's intent. The same intent object is
     * handed to setResult, so without this those lists would travel back with the result.
     */
    private void clearSelectionExtras() {
        getIntent().removeExtra("LISTA_TAREAS");
        getIntent().removeExtra("LISTA_GRUPOS");
        getIntent().removeExtra("LISTA_PRPS");
        getIntent().removeExtra("LISTA_RIESGOS");
    }

}
