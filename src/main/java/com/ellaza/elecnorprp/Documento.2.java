package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.ImageUrlAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import java.util.ArrayList;

/**
 * Screen for one document: its PRP question groups, tasks, procedures and alert areas on the map.
 * All lists are read from the local database using the document's IdDocumento.
 */
public class Documento extends DrawerActivity implements e_2 {

    /* Componentes del layout */
    private Menu menu;
    private GoogleMap map;
    private FloatingActionButton actionButton;
    private IpkImageButton botonEstadoDiez;
    private RelativeLayout layout;
    LinearLayout linearLayout;
    private ExpandableListView expandableList;
    private GridView gridActualizaciones;
    private TextToSpeech textToSpeech;
    private ListView procedureList;
    ArrayList<com.google.android.gms.maps.model.c_2> mapObjects;
    SpeechRecognizer speechRecognizer;
    /* Adaptadores */
    private QuestionListAdapter groupAdapter;
    private SelectableListAdapter epiAdapter;
    private FloatingActionButton fab2;
    private FotosAdapter documentacionAdapter;
    private SelectableListAdapter selectableAdapter;
    private ImageUrlAdapter observationAdapter;
    private DocumentosAdapter dbHelper;
    private final int requestId;
    Boolean blockedFlag;
    /* Listas con los datos */
    private EntityList groupList, taskList, documentList, documentoOriginal, formatList;
    private Context context;

    /**
     * Carga las preguntas del documento y del PRP.
     */
    private void loadQuestions() {
        if (getDocumento() == null)
            return;
        // Question groups: each PRP linked to the document at position 0, plus two fixed groups.
        // Id -1 (common questions) sits at position -1 so it sorts first, and id -2 (brigade
        // leader signature) at 999 so it sorts last. The description falls back to the base PRP
        // text when the translation is null or empty.
        String contentQuery =
                " Select * " +
                        "from ( " +

                        " select DISTINCT d.IdDocumento as 'IdDocumento', " +
                        " p.IdPrp as 'IdPrp', " +
                        " p.IdRiesgo as 'IdRiesgo', " +
                        " CASE IFNULL(pi.Descripcion,'') " +
                        "   WHEN '' THEN UPPER(p.Descripcion) " +
                        "   ELSE UPPER(pi.Descripcion)  " +
                        " END as 'Descripcion', " +
                        " p.FechaUpdate as 'FechaUpdate', " +
                        " 0 as Posicion " +

                        " from PRPs p " +
                        " LEFT JOIN PRPs_Idiomas pi ON pi.IdPrp = p.IdPrp and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                        " inner join DocumentosPRPsPreguntas d on d.IdPrp = p.IdPrp inner join DocumentosPRPsPRPs prp on prp.IdPrp = d.IdPrp and d.IdDocumento = prp.IdDocumento " +
                        " where d.IdDocumento = " + quoted(getDocumento().getString("IdDocumento")) + " " +
                        " UNION Select " + quoted(getDocumento().getString("IdDocumento")) + ", -1, -1, " + quoted(getString(R.string.PREGUNTAS_COMUNES)) + ", NULL, -1 " +
                        " UNION Select " + quoted(getDocumento().getString("IdDocumento")) + ",-2,-2," + quoted(getString(R.string.FIRMA_MANDO_DE_BRIGADA)) + ", NULL, 999 " +
                        ") Order By Posicion ";

        // One row per question. Text fields prefer the document's own value (dp), then the
        // translation (pi), then the base question (p); an empty string counts as missing at each
        // step. Position prefers PRPsPreguntas, then the document row, then the question, then 0.
        String innerQuery =
                " Select gg.Posicion as PosicionGrupo, pp.* " +
                        "FROM  " +
                        " (Select * FROM ( " +
                        "Select p.IdGrupo, IfNull(prp.Posicion,IfNull(dp.Posicion,IfNull(p.Posicion,0))) as Posicion,  " +

                        "CASE IfNull(dp.Pregunta,'') " +
                        "      WHEN '' THEN " +
                        "                    CASE IfNull(pi.Pregunta,'') " +
                        "                           WHEN '' THEN p.Pregunta" +
                        "                           ELSE pi.Pregunta" +
                        "                    END" +
                        "    ELSE dp.Pregunta" +
                        " END  as Pregunta, " +
                        " dp.IdDocumento, dp.IdPregunta, dp.SI, dp.NO, dp.NA, " +
                        " dp.Foto, dp.FechaUpdateFoto, RequiereFoto, RequiereFotoNA, " +

                        " CASE IfNull(dp.TextoSI,'') " +
                        "   WHEN '' THEN " +
                        "            CASE IfNull(pi.TextoSI,'') " +
                        "                   WHEN '' THEN p.TextoSI " +
                        "                   ELSE pi.TextoSI END " +
                        "  ELSE dp.TextoSI END as TextoSI, " +

                        " CASE IfNull(dp.TextoNO,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoNO,'') " +
                        "                   WHEN '' THEN p.TextoNO " +
                        "                   ELSE pi.TextoNO END " +
                        "   ELSE dp.TextoNO END as TextoNO,  " +

                        " CASE IfNull(dp.TextoNA,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoNA,'') " +
                        "                   WHEN '' THEN p.TextoNA " +
                        "                   ELSE pi.TextoNA END " +
                        "   ELSE dp.TextoNA END as TextoNA,  " +

                        " CASE IfNull(dp.TextoInput,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoInput,'') " +
                        "                   WHEN '' THEN p.TextoInput " +
                        "                   ELSE pi.TextoInput END " +
                        "   ELSE dp.TextoInput END as TextoInput, " +


                        " RequiereInput, Input, " +

                        " p.IncluyeNA, " +
                        " dp.IdPrp, " +

                        " EsSeparador, " +

                        " CASE IfNull(pi.TituloSeparador,'') WHEN '' THEN p.TituloSeparador ELSE pi.TituloSeparador END as TituloSeparador, " +
                        " CASE IfNull(pi.TextoSeparador, '') WHEN '' THEN p.TextoSeparador ELSE pi.TextoSeparador END as TextoSeparador, " +

                        " PrpSI, PrpNO, dp.FechaUpdate, " +

                        " SeveridadSi, SeveridadNo, SeveridadNA, IfNull(p.TipoPregunta,0) as TipoPregunta, " +

                        " dp.Pdf, CASE IfNull(pi.Url,'') WHEN '' THEN p.Url ELSE pi.Url END as Url, " +
                        " IfNull(dp.TienePdf,0) as TienePdf, " +

                        " p.RespuestaCritica, IfNull(dp.TieneFoto,0) as TieneFoto, IfNull(dp.ErrorValidacion,0) as ErrorValidacion, dp.Categoria " +
                        " from DocumentosPRPsPreguntas dp " +
                        " inner join Preguntas p on p.IdPregunta = dp.IdPregunta " +
                        " left join Preguntas_Idiomas pi on p.IdPregunta = pi.IdPregunta and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                        " left join PRPsPreguntas prp on prp.IdPrp = dp.IdPRp and prp.IdPregunta = p.IdPregunta " +
                        " Where  dp.IdDocumento = " + quoted(getDocumento().getString("IdDocumento")) + " " +
                        " UNION Select -2,-2,-2," + quoted(getDocumento().getString("IdDocumento")) + ",  999,0,0,0,NULL,NULL,0,0,'','','','',0,'',0,-2,0, '','',NULL, NULL, NULL, NULL, NULL, NULL,0, '', '', 0, NULL, 0, 0, -1 " +
                        " ) order by IdPrp, Posicion asc) pp " +
                        " INNER JOIN (" + contentQuery + ") gg  " +
                        " ON pp.IdPrp = gg.IdPrp " +
                        " order by gg.Posicion, pp.IdPrp, pp.Posicion";


        // Both lists are filled in place, so adapters that already hold them see the new rows
        // after notifyDataSetChanged.
        try {
            if (groupList == null)
                groupList = new EntityList();
            AppUtils.replaceContents(groupList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), contentQuery));
            AppUtils.replaceContents(formatList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), innerQuery));
            renumberPositions();
            // Loops over a clone so removing from groupList does not break the iteration. Groups
            // with no question left in formatList are dropped; the fixed signature group stays
            // because the question query adds a row with IdPrp -2.
            for (Entity entity : (EntityList) groupList.clone())
                if (AppUtils.filterByField(formatList, "IdPrp", entity.getRaw("IdPrp")) == null) {
                    groupList.remove(entity);
                }

            // The adapter and list binding are created only once; later calls reuse them and only
            // refresh the data and the read-only state.
            if (groupAdapter == null)
                groupAdapter = new QuestionListAdapter(groupList, formatList,
                        context, R.layout.lista_grupos_preguntas, R.layout.lista_preguntas, textToSpeech, speechRecognizer);

            if (expandableList != null && expandableList.getAdapter() == null)
                expandableList.setAdapter(groupAdapter);

            groupAdapter.setReadOnly(blockedFlag);
            groupAdapter.notifyDataSetChanged();

            // Every group is left expanded after each reload.
            for (int i = groupAdapter.getGroupCount() - 1; i >= 0; i--)
                expandableList.expandGroup(i, true);

        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Descarga la imagen de la firma digital del Jefe de Trabajo.
     */
    private void downloadJefeSignature() {
        // Nothing to download for a document still being created.
        if (getIntent().getBooleanExtra("ALTA", false))
            return;
        if (getDocumento() == null)
            return;

        // Downloads only when the document has a work leader id and is flagged as having that
        // leader's signature.
        if (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdJefeTrabajo")) && getDocumento().isTrue("TieneFirmaJT")) {
            // File name is "JT" + leader id + document id; leader "7" and document "120" give
            // "JT7120.jpeg".
            String file = "JT" + getDocumento().getString("IdJefeTrabajo") + getDocumento().getString("IdDocumento") + ".jpeg";

            // An existing local copy means no download, and FirmaJT is not set in this call.
            if (AppUtils.fileExistsInternal(file, context))
                return;

            // The file name is stored on the document before the download starts.
            getDocumento().put("FirmaJT", file);

            TaskParams params = new TaskParams();
            params.setFinished(isSilent());
            params.setListener(this);
            params.setContext(getApplicationContext());
            params.setAction(getString(R.string.PULL_IMAGEN));
            params.setHeader(getDocumento().getString("IdDocumento"));
            params.setStatusText(getString(R.string.TABLA_DOCUMENTOS));
            params.setRequestBody("firmaJT");
            params.setMediaType(file);
            params.setProgressBar(getProgressBar());
            AppUtils.runAsyncTask(params);
        }

    }

    /**
     * Recarga las preguntas si se indica.
     *
     * @param refresh Si se deben recargar las preguntas.
     */
    private void refreshQuestions(boolean refresh) {
        // Does nothing when refresh is false.
        if (refresh)
            loadQuestions();
    }

    /**
     * Dibuja los poligonos en el mapa.
     *
     * @param lastLocation Ubicación de referencia; si es nula se usa la última conocida.
     * @param entities     Alertas con su área y severidad.
     */
    private void drawAreaPolygons(LatLng lastLocation, EntityList entities) {
        // With no reference location, the last known device location is used.
        if (lastLocation == null) {
            Location location = AppUtils.getLastKnownLocation(context);
            lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
        // AreaPoligono holds several rings separated by '#'. Each ring is space-separated
        // "lat,lng" pairs, e.g. "43.26,-2.93 43.27,-2.92#43.30,-2.90 ...". Empty pieces from a
        // trailing '#' or double spaces are skipped.
        for (Entity entity : entities)
            for (String area : entity.getString("AreaPoligono").split("#")) {
                if (AppUtils.isNullOrEmpty(area))
                    continue;

                ArrayList<LatLng> points = new ArrayList<>();
                for (String coordinate : area.split(" ")) {
                    if (AppUtils.isNullOrEmpty(coordinate))
                        continue;
                    points.add(new LatLng(Float.parseFloat(coordinate.split(",")[0]), Float.parseFloat(coordinate.split(",")[1])));
                }
                int color = -1;
                com.google.android.gms.maps.model.g polygonOptions = new com.google.android.gms.maps.model.g();
                polygonOptions.g(points);
                // Severity colours are looked up only on API 23 and above, where
                // Context.getColor(int) exists. Any other severity, or an older device, leaves
                // color at -1.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    switch (entity.getString("Severidad")) {
                        case "Minor":
                            color = getColor(R.color.colorAlertaMinor);
                            break;
                        case "Moderate":
                            color = getColor(R.color.colorAlertaModerate);
                            break;
                        case "Severe":
                            color = getColor(R.color.colorAlertaSevere);
                            break;
                        case "Extreme":
                            color = getColor(R.color.colorAlertaExtreme);
                            break;
                    }

                if (color > 0) {
                    polygonOptions.h(color);
                }
                if (color > 0) {
                    map.b(polygonOptions);
                }
            }
    }

    /**
     * Carga los procedimientos asociados al documento.
     */
    private void loadProcedures() {
        String query = "SELECT d.IdProcedimiento, d.IdDocumento, " +
                " p.Actividad, p.CodProcedimiento, p.Descripcion, " +
                " p.SubActividad2, p.SubActividad1, " +
                " p.TipoTrabajo, p.Url " +
                " FROM " + getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS) + " d " +
                " INNER JOIN " + getString(R.string.TABLA_PROCEDIMIENTOS) + "  p " +
                "  ON p.IdProcedimiento = d.IdProcedimiento " +
                " WHERE d.IdDocumento = " + quoted(getDocumento().getString("IdDocumento"));

        try {
            if (documentoOriginal == null)
                documentoOriginal = new EntityList();
            AppUtils.replaceContents(documentoOriginal, DbUtils.queryRowListFromContext(context, query));

            if (observationAdapter == null)
                observationAdapter = new ImageUrlAdapter(context, documentoOriginal, R.layout.lista_procedimientos);
            // Listeners are set on every load, not only when the adapter is created.
            observationAdapter.setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long-press does nothing while the screen is not active.
                    if (!isActive())
                        return false;
                    final Entity entity = (Entity) view.getTag();
                    new AlertDialog.Builder(context)
                            .q(R.string.eliminar)
                            .g(R.string.preg_eliminar_procedimiento)
                            .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local row is deleted first, then pending deletes for the
                                    // procedures table are pushed.
                                    deleteProcedimiento(entity);
                                    pushDeletes(getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS_DELETE));
                                }
                            })
                            .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling reloads the list so the row is redrawn as it was.
                                    loadProcedures();
                                }
                            }).s();
                    // Returns false so the long-press is not marked as consumed.
                    return false;
                }
            });
            observationAdapter.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Entity entity = (Entity) view.getTag();
                    // Only rows with a non-empty Url open the browser.
                    if (!AppUtils.isNullOrEmpty(entity.getRaw("Url"))) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.getString("Url")));
                        startActivity(browser);
                    }
                }
            });

            if (procedureList != null && procedureList.getAdapter() == null)
                procedureList.setAdapter(observationAdapter);
            observationAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Guarda en el intent si la carga inicial se ha realizado.
     *
     * @param done Valor de CARGA_INICIAL.
     */
    private void setCargaInicial(boolean done) {
        // Stored in the intent extras, next to the document itself.
        getIntent().putExtra("CARGA_INICIAL", done);
    }

    /**
     * Carga las tareas del documento y las tareas activas disponibles.
     */
    private void loadTasks() {
        // Tasks already linked to the document come with their IdDocumento and both selection
        // flags at 1. Active tasks with a positive id that are not yet linked come with an empty
        // IdDocumento and flags at 0. Sorting puts locked (Def) tasks first, then linked ones
        // before unlinked ones.
        String query = "select  " +
                " CASE IfNull(IdDocumento,'') WHEN '' THEN 0 ELSE 1 END AS SELEC_WHEN_LOCK,  " +
                " CASE IfNull(IdDocumento,'') WHEN '' THEN 0 ELSE 1 END AS SELEC,  " +
                " * FROM ( " +
                "           select dt.IdDocumento, " +
                "           tt.IdTarea, " +
                "           CASE IfNull(dt.Observaciones,'') WHEN '' THEN " +
                "                               (CASE IFNULL(tti.Tarea,'') WHEN '' THEN tt.Tarea ELSE tti.Tarea END)" +
                "           ELSE dt.Observaciones END as Tarea, " +
                "           IfNull(dt.Def,0) as LOCK " +
                " from DocumentosPRPsTareas dt " +
                " inner join Tareas tt on tt.IdTarea = dt.IdTarea " +
                " LEFT JOIN Tareas_Idiomas tti ON tti.IdTarea = tt.IdTarea and tti.IdIdioma = '" + AppUtils.getCountryCode() + "' " +

                " WHERE IdDocumento = " + quoted(getDocumento().getString("IdDocumento")) + " " +

                " UNION " +
                " select '' IdDocumento, " +
                " tt.IdTarea, " +
                " CASE IFNULL(tti.Tarea,'') WHEN '' THEN tt.Tarea ELSE tti.Tarea END as Tarea, " +
                " 0 as LOCK " +
                " FROM Tareas tt " +
                " LEFT JOIN Tareas_Idiomas tti ON tti.IdTarea = tt.IdTarea and tti.IdIdioma = '" + AppUtils.getCountryCode() + "' " +


                " WHERE IfNull(tt.Activo,0) = 1 and tt.IdTarea > 0 and tt.IdTarea not in (select IdTarea from DocumentosPRPsTareas WHERE IdDocumento = " + quoted(getDocumento().getString("IdDocumento")) + ") " +
                " ) Order by  LOCK DESC, IdDocumento DESC";
        try {
            if (taskList == null)
                taskList = new EntityList();
            AppUtils.replaceContents(taskList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), query));

            if (epiAdapter == null) {
                epiAdapter = new SelectableListAdapter(context, taskList, R.layout.picker_tareas);
                // The listener is attached only when the adapter is first built. It reads taskList
                // by position, which works because taskList is refilled in place and never
                // replaced.
                epiAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        // The adapter stores the row position under this tag; it indexes taskList
                        // directly.
                        int i = (int) view.getTag(R.id.ID_TAG_POSICION);
                        Entity entity = taskList.get(i);

                        // Unchecking a task with a negative id removes its link row. It is
                        // recorded in the deletes table only if a row was actually deleted. The
                        // list is then reloaded and the selection is not saved, so the task leaves
                        // the list instead of showing as unchecked.
                        if (!isChecked && entity.getRaw("IdTarea") != null && (int) entity.getRaw("IdTarea") < 0) {
                            if (DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_TAREAS), "IdTarea = " + quoted(entity.getString("IdTarea")) + " and IdDocumento = " + quoted(getDocumento().getString("IdDocumento")), DbUtils.getDatabase(context, getString(R.string.BDName))) > 0)
                                AppUtils.saveRowByKeys(context, entity, getString(R.string.TABLA_DOCUMENTOS_TAREAS_DELETE), false);
                            loadTasks();
                            return;
                        }
                        // Any other change saves the whole current selection and refreshes the
                        // location text.
                        saveSelectedTasks();
                        updateLocationText();
                    }
                });
            }

            if (gridActualizaciones != null && gridActualizaciones.getAdapter() == null)
                gridActualizaciones.setAdapter(epiAdapter);
            epiAdapter.notifyDataSetChanged();
            updateLocationText();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Muestra las coordenadas en pantalla.
     *
     * @param location Coordenadas separadas por '#'.
     */
    private void showCoordinates(String location) {
        if (AppUtils.isNullOrEmpty(location))
            return;
        TextView textView = findViewById(R.id.tvCoordenadas);
        if (textView != null) {
            // The value must contain '#': the part before it is shown as longitude and the part
            // after as latitude, e.g. "-2.93#43.26".
            textView.setText(String.format("Longitud: %s / Latitud: %s", location.split("#")[0], location.split("#")[1]));
        }
    }

    /**
     * Muestra una alerta solicitando confirmación para dar el visto bueno o rechazarlo.
     *
     * @param approve true para dar el visto bueno, false para rechazarlo.
     */
    private void confirmApproval(boolean approve) {
        // For a daily report the user is first asked about other works. "Yes" opens the document
        // for editing instead of approving; "No" falls through to the normal approval
        // confirmation.
        if (approve)
            if (AppUtils.isDailyReport(getDocumento().getString("IdDocumento"), context)) {
                new AlertDialog.Builder(context).q(R.string.visto_bueno)
                        .g(R.string.msg_confirmar_otros_trabajos_vb)
                        .o(R.string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openEditDocumento();
                            }
                        })
                        .i(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(context).q(R.string.visto_bueno)
                                        .g(R.string.preg_dar_visto_bueno)
                                        .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                approveOrReject(true);
                                            }
                                        })
                                        .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).s();
                            }
                        }).s();
            } else
                new AlertDialog.Builder(context).q(R.string.visto_bueno)
                        .g(R.string.preg_dar_visto_bueno)
                        .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approveOrReject(true);
                            }
                        })
                        .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).s();
        else
            new AlertDialog.Builder(context).q(R.string.rechazar_visto_bueno)
                    .g(R.string.preg_rechazar_visto_bueno)
                    .o(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A rejection needs a reason. The text picker's result comes back with
                            // request code MOTIVO_RECHAZO.
                            Intent intent = new Intent(getApplicationContext(), TextPicker.class);
                            intent.putExtra("HINT", getString(R.string.motivo));
                            intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
                            startActivityForResult(intent, RequestCodes.MOTIVO_RECHAZO);
                        }
                    })
                    .i(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).s();
    }

    /**
     * Establece el documento activo a la pantalla.
     *
     * @param documento Documento a mostrar.
     */
    private void setDocumento(Entity documento) {
        // The current document lives in the intent extras under "DOCUMENTO", so whatever reads it
        // back sees the latest value set here.
        getIntent().putExtra("DOCUMENTO", documento);
    }

    /**
     * Refresca la documentación del documento y la vuelve a cargar.
     */
    private void saveAndRefresh() {
        // Documentation is rebuilt for the document's ids and country before it is loaded again,
        // so the load sees the refreshed rows.
        AppUtils.refreshDocumentacion(context, getDocumento().getString("IdDocumento"), getDocumento().getString("IdCP"),
                getDocumento().getString("IdDEL"), getDocumento().getString("IdDN"), getDocumento().getString("CodPais"));
        loadDocumentacion();
    }

    /**
     * Devuelve el valor como literal de texto SQL entre comillas.
     *
     * @param value Valor a incluir en la consulta.
     * @return Literal SQL.
     */
    private static String quoted(String value) {
        // Wraps the value in single quotes and doubles any quote inside it, so "O'Brien" becomes
        // 'O''Brien'. String.valueOf turns a null id into the text 'null', not SQL NULL, so the
        // filter then matches no rows instead of failing.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
