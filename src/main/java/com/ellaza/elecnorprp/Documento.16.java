package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.ImageUrlAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.EntityListHolder;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that edits one document record obtained through getDocumento(), together with its related
 * rows: EPIs, questions, tasks, operators, coordination, procedures, anomalies and photos. It
 * implements OnMapReadyCallback for its map.
 */
public class Documento extends DrawerActivity implements OnMapReadyCallback {

    private IpkImageButton addButton;
    private TextView photoCountLabel;
    private TextView excluirTextView;
    private TabLayout tabLayout;
    private Menu menu;
    private MapFragment mapFragment;
    private double longitude;
    private double latitude;
    private GoogleMap map;
    private RelativeLayout alertasLayout;
    private LinearLayout contentLayout;
    IpkRelativeLayout rootLayout;
    private LinearLayout formLayout;
    ImageView imageView2;
    private LinearLayout questionsLayout;
    private LinearLayout epiLayout;
    private IpkImageButton photoButton;
    private IpkImageView epiPhotoView;
    LinearLayout actionLayout;
    private LinearLayout anomaliasLayout;
    private IpkImageButton botonFiltroDiez;
    private ProgressBar progressBar2;
    GridView gridView;
    private IpkImageButton botonFiltroTrece;
    TextView counterText;
    double firstCoordinate;
    double secondCoordinate;
    List<View> viewList;
    private IpkImageButton botonEstadoCinco;
    private PageViewAdapter adapter;
    LinearLayout checkLayout;
    private IpkImageButton btnActualizarUltimaUbicacion;
    CheckBox checkBox;
    private TextToSpeech textToSpeech;
    TextView statusText;
    ArrayList<com.google.android.gms.maps.model.c_2> markers;
    private QuestionListAdapter groupAdapter;
    private SelectableListAdapter epiAdapter;
    private FloatingActionButton fab;
    private SelectableListAdapter anomalyAdapter;
    private SelectableListAdapter anomaliasAdapterAlt;
    private EditText editFecha;
    private EditText editHoraInicio;
    private EditText editFechaFin;
    private SelectableListAdapter selectableAdapter;
    private TextView infoLabel;
    private EditText editHoraFin;
    private FotosAdapter documentacionAdapter;
    private EditText editEntradaSuplente;
    private ImageUrlAdapter observationAdapter;
    private final int TAB_INDEX_2;
    private final int TAB_INDEX_3;
    private final int TAB_INDEX_5;
    private final int TAB_INDEX_6;
    private final int TAB_INDEX_7;
    Boolean blockedFlag;
    TabLayout.g currentTab;
    private EntityList recordList;
    private EntityList episList;
    private EntityList documentList;
    private EntityList anomalias;
    private EntityList documentoOriginal;
    private EntityList formatList;
    private Context context;
    private IpkImageView imageView;

    /**
     * Each request code is handled by an independent if, checked in sequence, and none of them
     * returns. After UPDATE_PRPS calls finish() the remaining checks still run within this same
     * call, and super.onActivityResult is called at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Without a loaded document every result is dropped, and super.onActivityResult is skipped
        // as well.
        if (getDocumento() == null){
            return;
        }

        if ((requestCode == RequestCodes.SELECT_OBRA || requestCode == RequestCodes.SELECT_CLIENTE || requestCode == RequestCodes.SELECT_CP || requestCode == RequestCodes.SELECT_TIPO_TRABAJO) && resultCode == Activity.RESULT_OK){
            Entity selection = (Entity) data.getSerializableExtra("ENTIDAD");
            // Only continue when something has been selected
            if (selection != null){

                // This runs for all four selection codes before the code-specific branch below;
                // the shared fillViews call after the branches repaints every field.
                prepareStartFields();
                if(requestCode == RequestCodes.SELECT_OBRA){
                    // The previous client id is captured before IdCliente is overwritten so
                    // syncDocumentEpis and updateClientQuestions can compare the old client with
                    // the new one; it stays "" when the document had no client.
                    String oldClientId = "";
                    if (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdCliente"))){
                        oldClientId = getDocumento().getString("IdCliente");
                    }
                    getDocumento().put("Obra", selection.getRaw("Obra"));
                    getDocumento().put("NumObra", selection.getRaw("IdObra"));
                    getDocumento().put("IdCliente", selection.getRaw("IdCliente"));
                    getDocumento().put("Cliente", selection.getRaw("Cliente"));
                    // DE, DG and CT overwrite idDEL, idDN and idCP only when the selected work
                    // supplies a non-empty value; otherwise the document keeps the values it had.
                    // These keys are written exactly as spelled here.
                    if (!AppUtils.isNullOrEmpty(selection.getString("DE"))){
                        getDocumento().put("idDEL", selection.getString("DE"));
                    }
                    if (!AppUtils.isNullOrEmpty(selection.getString("DG"))){
                        getDocumento().put("idDN", selection.getString("DG"));
                    }

                    if (!AppUtils.isNullOrEmpty(selection.getString("CT"))){
                        getDocumento().put("idCP", selection.getString("CT"));
                    }
                    // The EPI and client-question updates run before saveAndRefresh and
                    // loadQuestions, so the question list is reloaded only after the change of
                    // client has been applied.
                    updateDirections();
                    AppUtils.syncDocumentEpis(getDocumento().getString("IdDocumento"), getDocumento().getString("IdCliente"), oldClientId, context);
                    AppUtils.updateClientQuestions(getDocumento().getString("IdDocumento"), getDocumento().getString("IdCliente"), oldClientId, context);

                    updateSectionVisibility();
                    saveAndRefresh();
                    loadQuestions();
                    if (findViewById(R.id.txtObra) != null) {
                        ((EditText) findViewById(R.id.txtObra)).setError(null);
                    }
                    if (findViewById(R.id.txtNumObra) != null) {
                        ((EditText) findViewById(R.id.txtNumObra)).setError(null);
                    }
                    loadFormData();
                    refreshDocument(false);
                }
                if(requestCode == RequestCodes.SELECT_CLIENTE){
                    getDocumento().put("IdCliente", selection.getRaw("IdCliente"));
                    getDocumento().put("Cliente", selection.getRaw("Cliente"));
                    ((EditText)findViewById(R.id.txtCliente)).setError(null);
                }

                if(requestCode == RequestCodes.SELECT_TIPO_TRABAJO){
                    getDocumento().put("IdTipoTrabajo", selection.getRaw("IdActividad"));
                    getDocumento().put("Tipotrabajo", selection.getRaw("Descripcion"));
                    ((EditText)findViewById(R.id.txtTipoTrabajo)).setError(null);
                }

                if(requestCode == RequestCodes.SELECT_CP){
                    // This is computed before the put calls, because afterwards both ids are
                    // equal. TextUtils.equals treats two nulls as equal, so moving from no postal
                    // code to no postal code does not save.
                    boolean updateRequired = !TextUtils.equals(selection.getString("IdCP"), getDocumento().getString("IdCP"));
                    getDocumento().put("IdCP", selection.getRaw("IdCP"));
                    getDocumento().put("CP", selection.getRaw("CP"));
                    // Update document
                    if (updateRequired) {
                        saveAndRefresh();
                    }

                    ((EditText)findViewById(R.id.txtCP)).setError(null);
                }
                try {
                    AppUtils.fillViews(this, null, getDocumento(), context);
                } catch (Exception ex) {
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }


        if(requestCode == RequestCodes.UPDATE_PRPS && resultCode == Activity.RESULT_OK){
            getIntent().putExtra("PRPS_ACTUALIZADOS", true);
            if (getDocumento() != null){
                getIntent().putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        // User is cancelling the work
        if (requestCode == RequestCodes.CANCEL_WORK_COMMENT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                if (commentInput) {
                    String documentId = getDocumento().getString("IdDocumento");
                    Entity answerEntity = new Entity();
                    // The log row is linked to the first critical question if there is one,
                    // otherwise to the first missing EPI. If there is neither, it is saved without
                    // a question or EPI id. The read key IdEpiEPc and the written key IdEpiEpc are
                    // used as spelled.
                    if (AppUtils.hasCriticalAnswers(documentId, context)) {
                        ArrayList<Entity> unblockQuestions = AppUtils.getCriticalAnswers(documentId, context);
                        if (unblockQuestions != null) {
                            answerEntity.put("IdPregunta", unblockQuestions.get(0).getString("IdPregunta"));
                        }
                    } else if (AppUtils.hasMissingEpis(documentId, context)) {
                        ArrayList<Entity> unblockEpis = AppUtils.queryMissingEpis(documentId, context);
                        if (unblockEpis != null) {
                            answerEntity.put("IdEpiEpc", unblockEpis.get(0).getString("IdEpiEPc"));
                        }
                    }
                    answerEntity.put("Comentario", data.getStringExtra("TEXTO"));
                    answerEntity.put("IdDocumento", documentId);
                    // Bloqueado 1 marks the work as cancelled. The recover branch writes the same
                    // row shape with 0.
                    answerEntity.put("Bloqueado", 1);
                    answerEntity.put("Login", UserSession.getDni(context));
                    answerEntity.put("Fecha", AppUtils.getCurrentTimestamp());
                    AppUtils.saveRow(context, answerEntity, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                    // Update document
                    getDocumento().put("FinalizadoBloqueado", 1);
                    refreshDocument(false);
                    reloadDocument();
                }
            }
            // If the comment dialog was dismissed or left empty
            if (!commentInput) {
                // A comment is mandatory, so a cancelled or empty comment screen only shows a
                // warning and leaves the document unchanged.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_cancelar_trabajo)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.RECOVER_WORK_COMMENT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                if (commentInput) {
                    String documentId = getDocumento().getString("IdDocumento");
                    Entity answerEntity = new Entity();
                    if (AppUtils.hasCriticalAnswers(documentId, context)) {
                        ArrayList<Entity> unblockQuestions = AppUtils.getCriticalAnswers(documentId, context);
                        if (unblockQuestions != null) {
                            answerEntity.put("IdPregunta", unblockQuestions.get(0).getString("IdPregunta"));
                        }
                    } else if (AppUtils.hasMissingEpis(documentId, context)) {
                        ArrayList<Entity> unblockEpis = AppUtils.queryMissingEpis(documentId, context);
                        if (unblockEpis != null) {
                            answerEntity.put("IdEpiEpc", unblockEpis.get(0).getString("IdEpiEPc"));
                        }
                    }
                    answerEntity.put("Comentario", data.getStringExtra("TEXTO"));
                    answerEntity.put("IdDocumento", documentId);
                    // 0 records the unblocking, the counterpart of the 1 written when cancelling.
                    answerEntity.put("Bloqueado", 0);
                    answerEntity.put("Login", UserSession.getDni(context));
                    answerEntity.put("Fecha", AppUtils.getCurrentTimestamp());
                    AppUtils.saveRow(context, answerEntity, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                    // The entered text is passed on to saveAnswers in addition to being stored in
                    // the critical-answers log.
                    saveAnswers(data.getStringExtra("TEXTO"));
                }
            }
            // If the comment dialog was dismissed or left empty
            if (!commentInput) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_recuperar_trabajo)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        // Runs on any result code, including a cancelled capture.
        if (requestCode == RequestCodes.PHOTO_CAPTURE) {
            launchPhotoCapture();
        }

        // The user has just signed the document
        if (requestCode == RequestCodes.VISTO_BUENO_SIGNATURE){
            try{
                // The orientation was presumably locked while signing. A failure to restore it is
                // logged only, so it never blocks saving the signature.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
            if (resultCode == Activity.RESULT_OK){
                // Save firma
                refreshFirma();
                // DANDO_VB is read before both flags are reset. They are reset on success and on
                // cancel, so a later signature never sees a stale flag.
                confirmVistoBueno(getIntent().getBooleanExtra("DANDO_VB", false));
                getIntent().putExtra("DANDO_VB", false);
                getIntent().putExtra("RECHAZANDO", false);
            }
            else{
                getIntent().putExtra("DANDO_VB", false);
                getIntent().putExtra("RECHAZANDO", false);
                new AlertDialog.Builder(context)
                        .setMessage(R.string.necesaria_firma_dar_visto_bueno)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        // Jefe de trabajo signature
        if (requestCode == RequestCodes.JEFE_TRABAJO_SIGNATURE){
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
            if (resultCode == Activity.RESULT_OK){
                // File name and file
                String fileName = data.getStringExtra("NOMBRE_ARCHIVO");
                // Save firma
                getDocumento().put("FirmaJT", fileName);
                // The timestamp and TieneFirmaJT are set together with the file name before the
                // upload. A cancelled signature leaves all three unchanged and shows no warning.
                getDocumento().put("FechaUpdateFirmaJT", AppUtils.getCurrentTimestamp());
                getDocumento().put("TieneFirmaJT", 1);
                uploadJefeTrabajoSignature();
                refreshDocument(false);
            }
        }

        if (requestCode == RequestCodes.SELECT_DN && resultCode == Activity.RESULT_OK){
            Entity selectedEntity = (Entity) data.getSerializableExtra("ENTIDAD");
            // Only continue when something has been selected
            if (selectedEntity != null) {
                boolean dnCambiado = false;
                Object newDn = selectedEntity.getRaw("IdDN");
                Object currentDn = getDocumento().getRaw("IdDN");
                // This null-safe comparison counts a change when exactly one side is null or the
                // values differ. Only a real DN change clears the dependent delegation and postal
                // code fields and triggers a save.
                if (newDn == null ? currentDn != null : !newDn.equals(currentDn))
                {
                    getDocumento().put("IdCP", "");
                    getDocumento().put("IdDEL", "");
                    getDocumento().put("CP", "");
                    getDocumento().put("DEL", "");

                    dnCambiado = true;
                }

                getDocumento().put("IdDN", selectedEntity.getRaw("IdDN"));
                getDocumento().put("DN", selectedEntity.getRaw("Direccion"));

                try{
                    AppUtils.fillViews(this, null, getDocumento(), context);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
                if (dnCambiado)
                {
                    saveAndRefresh();
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_DELEGACION && resultCode == Activity.RESULT_OK){
            Entity selectedEntity = (Entity) data.getSerializableExtra("ENTIDAD");

            if (selectedEntity != null) {
                boolean delegacionCambiada = false;

                Object newDelegacion = selectedEntity.getRaw("IdDEL");
                Object currentDelegacion = getDocumento().getRaw("IdDEL");
                // Same null-safe comparison as for DN. A new delegation clears only the postal
                // code, because the DN above it stays valid.
                if (newDelegacion == null ? currentDelegacion != null : !newDelegacion.equals(currentDelegacion))
                {
                    getDocumento().put("IdCP", "");
                    getDocumento().put("CP", "");

                    delegacionCambiada = true;
                }

                getDocumento().put("IdDEL", selectedEntity.getRaw("IdDEL"));
                getDocumento().put("DEL", selectedEntity.getRaw("Delegacion"));

                try{
                    AppUtils.fillViews(this, null, getDocumento(), context);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
                if (delegacionCambiada)
                {
                    saveAndRefresh();
                }
            }
        }

        // EPI's
        if (requestCode == RequestCodes.SELECT_EPIS && resultCode == Activity.RESULT_OK) {
            // The list comes wrapped in an EntityListHolder extra. A null unwrap result leaves the
            // EPIs untouched.
            EntityList selectedEpis = EntityList.unwrap((EntityListHolder) data.getSerializableExtra("LISTA"));

            if (selectedEpis != null) {
                insertEpis(selectedEpis);
                loadEpis();
            }
        }
        if (requestCode == RequestCodes.SELECT_TAREA && resultCode == Activity.RESULT_OK) {
            Entity selectedTask = (Entity) data.getSerializableExtra("ENTIDAD");

            if (selectedTask != null) {
                // The task id comes from getNextTaskId for this document. The chosen task text is
                // stored in Observaciones, and Def starts at 0.
                int tareaId = AppUtils.getNextTaskId(context, getDocumento().getString("IdDocumento"));
                Entity taskEntity = new Entity();
                taskEntity.put("IdDocumento", getDocumento().getString("IdDocumento"));
                taskEntity.put("IdTarea", tareaId);
                taskEntity.put("Def", 0);
                taskEntity.put("Observaciones", selectedTask.getRaw("Tarea"));
                AppUtils.saveRow(context, taskEntity, getString(R.string.TABLA_DOCUMENTOS_TAREAS), false);
                loadTasks();
            }
        }

        // A missing HORA extra skips the transfer entirely. hora is final because the dialog
        // listener reads it later.
        if (requestCode == RequestCodes.TRANSFER_PERMIT_TIME && resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
            final String hora = data.getStringExtra("HORA");

            new AlertDialog.Builder(context)
                    .setMessage(String.format((getString(R.string.transferir_permiso_texto)), getDocumento().getString("RecursoPreventivoSuplente"), getDocumento().getString("JefeTrabajo")))
                    .setTitle(R.string.transferencia_permiso_titulo)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Entity transferenciaPermiso = new Entity();
                            transferenciaPermiso.put("IdDocumento", getDocumento().getString("IdDocumento"));
                            // The current IdJefeTrabajo is logged before it is overwritten below,
                            // so the transfer log row records the manager who hands over the
                            // permit, not the substitute who takes it.
                            transferenciaPermiso.put("IdJefeTrabajo", getDocumento().getString("IdJefeTrabajo"));
                            transferenciaPermiso.put("Fecha", AppUtils.getCurrentTimestamp());
                            AppUtils.saveRow(context, transferenciaPermiso, getString(R.string.TABLA_DOCUMENTOS_TRANSFER_LOG), false);
                            editEntradaSuplente.setText(hora);
                            getDocumento().put("FechaEntradaRPSuplente", hora);
                            // After acceptance the substitute becomes the work manager: the name
                            // and id are copied from the RecursoPreventivoSuplente fields.
                            getDocumento().put("JefeTrabajo", getDocumento().getString("RecursoPreventivoSuplente"));
                            getDocumento().put("IdJefeTrabajo", getDocumento().getString("IdRecursoPreventivoSuplente"));
                            loadFormData();
                            refreshDocument(true);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null).show();
        }

        if (requestCode == RequestCodes.HORA_INICIO){
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
                editHoraInicio.setError(null);
                editHoraInicio.setText(data.getStringExtra("HORA"));
                getDocumento().put("HoraInicio", data.getStringExtra("HORA"));
                // FechaInicio combines the full date field text with the time, while FechaFin
                // further down uses only its first 10 characters.
                getDocumento().put("FechaInicio", editFecha.getText() + " " + data.getStringExtra("HORA"));
            }
            // The map is refreshed even when the time picker was cancelled.
            refreshMap();
        }

        if (requestCode == RequestCodes.HORA_FIN){
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
                editHoraFin.setError(null);
                editHoraFin.setText(data.getStringExtra("HORA"));
                getDocumento().put("HoraFin", data.getStringExtra("HORA"));
                // subSequence(0, 10) requires the date field to hold at least 10 characters.
                // Anything after the tenth character is dropped before the end time is appended.
                getDocumento().put("FechaFin", editFecha.getText().subSequence(0, 10) + " " + data.getStringExtra("HORA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == Activity.RESULT_OK){
            Entity selection = (Entity) data.getSerializableExtra("ENTIDAD");
            // The casts require Longitud and Latitud to be non-null Double values in the
            // selection, because they are unboxed into primitive doubles.
            longitude = (Double) selection.getRaw("Longitud");
            latitude = (Double) selection.getRaw("Latitud");
            try{
                AppUtils.fillViews(this, null, selection, context);
                prepareStartFields();
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
            // Redraw the map with the new selected location
            redrawMap(true);
            try{
                AppUtils.fillViews((DrawerActivity) context, null, selection, context);
                prepareStartFields();
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
            // The location is stored longitude first, joined by '#'. For example, longitude -2.5
            // and latitude 43.1 give "-2.5#43.1".
            getDocumento().put("Location", longitude + "#" + latitude);
            loadFormData();
        }

        int genericRequestCode = RequestCodes.GENERIC_REQUEST;

        if (requestCode == RequestCodes.FECHA_INICIO){
            if (resultCode == Activity.RESULT_OK){
                editFecha.setText(data.getStringExtra("FECHA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.FECHA_FIN){
            if (resultCode == Activity.RESULT_OK){
                editFechaFin.setText(data.getStringExtra("FECHA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.SELECT_ENCARGADO && resultCode == Activity.RESULT_OK){

            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            // The picker can return OK without a choice, so the fields change only when
            // SELECCIONADO is true. Encargado, JefeObra and JefeTrabajo are not passed to
            // saveOperario, unlike the roles below.
            if (seleccionado){
                getDocumento().put("IdEncargado", empleado.getString("dni"));
                getDocumento().put("Encargado", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtEncargado)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_JEFE_OBRA && resultCode == Activity.RESULT_OK){
            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            if (seleccionado){
                getDocumento().put("IdJefeObra", empleado.getString("dni"));
                getDocumento().put("JefeObra", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtJefeObra)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_JEFE_TRABAJO && resultCode == Activity.RESULT_OK){
        	Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            if (seleccionado){
                getDocumento().put("IdJefeTrabajo", empleado.getString("dni"));
                getDocumento().put("JefeTrabajo", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtJefeTrabajo)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if(requestCode == RequestCodes.SELECT_RECURSO_PREVENTIVO && resultCode == Activity.RESULT_OK){
            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");

            // The previous id is read before the put so saveOperario can compare the old person
            // with the new one.
            String oldValue = getDocumento().getString("IdRecursoPreventivo");

            getDocumento().put("IdRecursoPreventivo", empleado.getString("dni"));
            getDocumento().put("RecursoPreventivo", empleado.getString("nombre"));
            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtRecursoPreventivo)).setError(null);
                // saveOperario is inside the try after fillViews, so an exception while filling
                // the views also skips saving the operator.
                saveOperario(empleado, oldValue);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_RP_SUPLENTE && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdRecursoPreventivoSuplente");
            getDocumento().put("IdRecursoPreventivoSuplente", empleado.getString("dni"));
            getDocumento().put("RecursoPreventivoSuplente", empleado.getString("nombre"));
            // Choosing a new substitute clears the entry time. It is set again only through the
            // permit transfer above.
            getDocumento().put("FechaEntradaRPSuplente", "");

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());

                saveOperario(empleado, previousOperator);

            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if (requestCode == RequestCodes.EDIT_COORDINACION && resultCode == Activity.RESULT_OK){
            Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
            ret.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            ret.put("LocationUpdate", AppUtils.getLocationString(context));
            AppUtils.saveRow(context, ret, getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), false);
            refreshDocument(false);
            loadEmpresas();
        }

        if (requestCode == RequestCodes.EDIT_OPERARIO && resultCode == Activity.RESULT_OK){
            Entity ret = (Entity) data.getSerializableExtra("OPERARIO");
            ret.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            ret.put("LocationUpdate", AppUtils.getLocationString(context));
            AppUtils.saveRow(context, ret, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), false);
            refreshDocument(false);
            loadOperarios();
        }

        if(requestCode == RequestCodes.SELECT_SENALISTA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            // Every role below follows the same pattern: keep the previous id, store the new dni
            // and name, repaint the fields, clear the field error, then save the operator with the
            // previous id.
            final String previousOperator = getDocumento().getString("IdSeñalista");

            getDocumento().put("IdSeñalista", empleado.getString("dni"));
            getDocumento().put("Señalista", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSenalista)).setError(null);

                saveOperario(empleado, previousOperator);

            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_JEFE_TRABAJO_DESCARGO && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdJefeTrabajoDescargo");

            getDocumento().put("IdJefeTrabajoDescargo", empleado.getString("dni"));
            getDocumento().put("JefeTrabajoDescargo", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTrabajoDescargo)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_JEFE_TRABAJO_PROXIMIDAD && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            // This reads the raw value and converts it with toString, while the sibling roles use
            // getString.
            final String previousOperator = getDocumento().getRaw("IdJefeTrabajoProximidad").toString();

            getDocumento().put("IdJefeTrabajoProximidad", empleado.getString("dni"));
            getDocumento().put("JefeTrabajoProximidad", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTrabajoProximidad)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_JEFE_TETBT && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdJefeTETBT");

            getDocumento().put("IdJefeTETBT", empleado.getString("dni"));
            getDocumento().put("JefeTETBT", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTETBT)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_RESP_VERIFICA_PRUEBAS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdRespVerificaPruebas");

            getDocumento().put("IdRespVerificaPruebas", empleado.getString("dni"));
            getDocumento().put("RespVerificaPruebas", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtRespVerificaPruebas)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_AGENTE_DESCARGA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdAgenteDescarga");

            getDocumento().put("IdAgenteDescarga", empleado.getString("dni"));
            getDocumento().put("AgenteDescarga", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtAgenteDescarga)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_OPERARIO_LOCAL && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdOperarioLocal");

            getDocumento().put("IdOperarioLocal", empleado.getString("dni"));
            getDocumento().put("OperarioLocal", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtOperarioLocal)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_COOR_MM_CARGAS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdCoorMMCargas");

            getDocumento().put("IdCoorMMCargas", empleado.getString("dni"));
            getDocumento().put("CoorMMCargas", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtCoorMMCargas)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_SUPERVISOR_ANDAMIOS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdSupervisorAndamios");

            getDocumento().put("IdSupervisorAndamios", empleado.getString("dni"));
            getDocumento().put("SupervisorAndamios", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSupervisorAndamios)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_SUPERVISOR_LINEAS_VIDA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdSupervisorLineasVida");

            getDocumento().put("IdSupervisorLineasVida", empleado.getString("dni"));
            getDocumento().put("SupervisorLineasVida", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSupervisorLineasVida)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if (requestCode == RequestCodes.NEW_COORDINACION){
            if (resultCode == Activity.RESULT_OK){
                Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
                ret.put("IdDocumento", getDocumento().getString("IdDocumento"));
                // getNextId is computed over the whole coordination table, not per document.
                int nextId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), "IdCoordinacion", context);
                
                ret.put("IdCoordinacion", nextId);
                long insertedId = DbUtils.insertRow(getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), ret, context);
                // A failed insert is only reported with a toast, and the list is reloaded anyway.
                if (insertedId <= 0L){
                    AppUtils.logAndToast(getString(R.string.registro_no_actualizado), context);
                }
                loadEmpresas();

            }
            else{
                // A non-OK result that still carries a COORDINACION entity deletes that
                // coordination, so cancelling the edit screen removes it.
                if (data != null) {
                    Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
                    if (ret != null){
                        deleteCoordinacion(ret);
                    }
                }
            }
        }

        if (requestCode == RequestCodes.ADD_OPERARIO && resultCode == Activity.RESULT_OK) {
            Entity operario = (Entity) data.getSerializableExtra("OPERARIO");
            // Both values go through sqlLiteral. The check lets each dni be added only once per
            // document.
            String where = "IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                   "   AND dni = " + sqlLiteral(operario.getString("dni"));

            if (!DbUtils.hasRecords(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), where, context)){
                operario.put("IdDocumento", getDocumento().getString("IdDocumento"));
                operario.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                operario.put("LocationUpdate", AppUtils.getLocationString(context));
                // The empty string means there was no previous operator for this slot.
                saveOperario(operario, "");
                refreshOperariosMode();
            }
            else{
                AppUtils.logAndToast("El operario ya ha sido añadido", context);
            }
            // The list and the document are refreshed whether or not the operator was added.
            loadOperarios();
            refreshDocument(false);
        }

        if (requestCode == RequestCodes.ADD_PROCEDIMIENTO && resultCode == Activity.RESULT_OK){
            Entity procedimiento = (Entity) data.getSerializableExtra("PROCEDIMIENTO");
            if (procedimiento != null) {
                if (getDocumento() != null) {
                    procedimiento.put("IdDocumento", getDocumento().getString("IdDocumento"));
                    procedimiento.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                    procedimiento.put("LocationUpdate", AppUtils.getLocationString(context));
                    // The procedure is inserted directly into the database opened by name, rather
                    // than through saveRow.
                    DbUtils.insertIntoDatabase(getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS), procedimiento, DbUtils.getDatabase(context, getString(R.string.BDName)), context);
                    loadProcedures();
                }
            }
        }

        if (requestCode == RequestCodes.ADD_ANOMALIA && resultCode == Activity.RESULT_OK){
            Entity anomalia = (Entity) data.getSerializableExtra("ENTIDAD");
            if (anomalia != null && getDocumento() != null) {
                anomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
                anomalia.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                // This key is written as locationUpdate, with a lowercase l, and the edit branch
                // below uses the same spelling.
                anomalia.put("locationUpdate", AppUtils.getLocationString(context));
                // Update the anomalies flag of the document
                Entity ent = getDocumento();

                // hasAnomalies is queried before saveRow stores the new anomaly, so the flag
                // reflects the rows that were already in the table at this point.
                if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                    ent.put("TieneAnomalias", 1);
                }
                else{
                    ent.put("TieneAnomalias", 0);
                }
                AppUtils.saveRow(context, anomalia, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), false);
                loadAnomalias();
                setDocumento(ent);
                // Save Document
                refreshDocument(false);
            }
        }

        if (requestCode == RequestCodes.EDIT_ANOMALIA && resultCode == Activity.RESULT_OK){
            Entity anomalia = (Entity) data.getSerializableExtra("ENTIDAD");
            anomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
            anomalia.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            // Editing stores getLastKnownLocation, whereas adding stores getLocationString.
            anomalia.put("locationUpdate", AppUtils.getLastKnownLocation(context));
            // The WHERE clause matches on IdAnomaliaAnterior rather than IdAnomalia, so the edit
            // screen can change the anomaly id and the old row is still found.
            DbUtils.updateRecord(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), " IdAnomalia = " + sqlLiteral(anomalia.getString("IdAnomaliaAnterior")) + " " +
                            " and IdDocumento = " + sqlLiteral(anomalia.getString("IdDocumento")),
                    anomalia,
                    context, false);
            loadAnomalias();
            // Save document
            refreshDocument(false);
        }

        // Comment given when rejecting the visto bueno
        if (requestCode == RequestCodes.REJECT_VISTO_BUENO || requestCode == RequestCodes.REJECT_VISTO_BUENO_COMMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Store the comment in the document
                if (!AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"))) {
                    getDocumento().put("Comentario", data.getStringExtra("TEXTO"));
                }
                // Only REJECT_VISTO_BUENO submits immediately, and only when the sync service is
                // not running. Every other case registers the rejection instead.
                if (requestCode == RequestCodes.REJECT_VISTO_BUENO && !AppUtils.isSyncServiceRunning(context)) {
                    submitVistoBueno(false);
                } else {
                    registerVistoBueno(false, data.getStringExtra("TEXTO"));
                }
            } else {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_rechazar_visto_bueno)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.CRITICAL_QUESTION_COMMENT){
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
            }
            if (commentInput) {
                Entity comment = new Entity();
                comment.put("Comentario", data.getStringExtra("TEXTO"));
                comment.put("IdDocumento", getDocumento().getString("IdDocumento"));
                comment.put("IdPregunta", data.getStringExtra("ID_PREGUNTA"));
                comment.put("Bloqueado", 1);
                comment.put("Login", UserSession.getDni(context));
                comment.put("Fecha", AppUtils.getCurrentTimestamp());
                // Insert the comment in the database
                AppUtils.saveRow(context, comment, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);
                // update local entity
                Entity ent = getDocumento();
                ent.put("TienePreguntasCriticas", 1);
                setDocumento(ent);
                loadQuestions();
                refreshDocument(false);
                refreshControls();
                // The alert check runs only when the sync service is not running.
                if (!AppUtils.isSyncServiceRunning(context)) {
                    checkAlertsDb();
                }
            } else {
                // Without a comment, the critical answer is undone: SI, NO and NA are reset to 0
                // for the row at INDEX. The default of -1 skips the reset.
                int selectedItemIndex = data.getIntExtra("INDEX", -1);
                if (selectedItemIndex >= 0) {
                    formatList.get(selectedItemIndex).put("SI", 0);
                    formatList.get(selectedItemIndex).put("NO", 0);
                    formatList.get(selectedItemIndex).put("NA", 0);
                    AppUtils.updateTableRow(formatList.get(selectedItemIndex),
                            context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);

                    groupAdapter.notifyDataSetChanged();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.obligatorio_comentario)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.QUESTION_INPUT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                // A missing or empty text stores "", which clears any previous input for that
                // question.
                String commentValue = "";
                if (commentInput) {
                    commentValue = data.getStringExtra("TEXTO").trim();
                }
                int childPosition = data.getIntExtra("CHILD_INDEX", -1);
                int groupPosition = data.getIntExtra("GROUP_INDEX", -1);
                String questionId = data.getStringExtra("ID_PREGUNTA");

                // Both indexes must be present, since either one defaulting to -1 skips the
                // update.
                if (childPosition >= 0 && groupPosition >= 0) {
                    Entity question = (Entity)groupAdapter.getChild(groupPosition, childPosition);
                    if (question != null) {
                        question.put("Input", commentValue.trim());
                        AppUtils.updateTableRow(question, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (requestCode == RequestCodes.CRITICAL_EPI_COMMENT) {
            boolean comentario = false;
            if (resultCode == Activity.RESULT_OK) {
                comentario = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
            }
            if (comentario) {
                // creates entity and fills if has comment and epi id
                Entity EntTemp = new Entity();
                EntTemp.put("Comentario", data.getStringExtra("TEXTO"));
                EntTemp.put("IdDocumento", getDocumento().getString("IdDocumento"));
                EntTemp.put("IdEpiEpc", data.getStringExtra("ID_EPI"));
                EntTemp.put("Bloqueado", 1);
                EntTemp.put("Login", UserSession.getDni(context));
                EntTemp.put("Fecha", AppUtils.getCurrentTimestamp());
                AppUtils.saveRow(context, EntTemp, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                // update local entity
                Entity ent = getDocumento();
                ent.put("TieneEpisCriticas", 1);
                setDocumento(ent);
                loadEpis();
                refreshDocument(false);
                refreshControls();

                if (!AppUtils.isSyncServiceRunning(context)) {
                    checkAlertsDb();
                }
            } else {
                Entity entEpis = null;

                // Without a comment, the first missing EPI is marked present again and its error
                // is cleared, which reverts the critical choice.
                if (AppUtils.queryMissingEpis(getDocumento().getString("IdDocumento"), context) != null) {
                    // update the epi
                    entEpis = AppUtils.queryMissingEpis(getDocumento().getString("IdDocumento"), context).get(0);
                    entEpis.put("Presente", 1);
                    entEpis.put("Error", "");
                    int rows = AppUtils.updateTableRow(entEpis, getString(R.string.TABLA_DOCUMENTOS_EPIS), context, false);
                    // Zero updated rows is reported with a toast only.
                    if (rows == 0) {
                        AppUtils.logAndToast(getString(R.string.registro_no_actualizado), context);
                    }
                }

                loadEpis();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.obligatorio_comentario)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.ANOMALIA_PHOTO_PICK && resultCode == Activity.RESULT_OK) {
            int photoId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
            // The file name is the document id, a dash and the photo id. For example, document D7
            // with photo id 12 gives "D7-12.jpeg".
            String fileName = getDocumento().getString("IdDocumento") + "-" + photoId + ".jpeg";

            // The row is inserted before data.getData() is checked, so a pick without a URI still
            // leaves a photo row without an image file. photoId is an int and is placed inside
            // quotes directly, while strings go through sqlLiteral.
            DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                    + " (IdDocumento, IdFoto, Foto, FechaUpdate, FechaUpdateFoto,LocationUpdate)  " +
                    "VALUES ("
                    + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                    + photoId + "',"
                    + sqlLiteral(fileName) + ", '"
                    + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                    sqlLiteral(AppUtils.getLocationString(context))
                    + ")");
            // Only copy the image when the uri is available
            if( data.getData() != null) {
                String uri = AppUtils.saveImageFile(data.getData(), fileName, this);
                AppUtils.compressFile(uri, 500L, this);
                ImageUtils.createThumbnail(uri, this);
            }

            // Update the anomalies flag of the document
            Entity ent = getDocumento();

            if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                ent.put("TieneAnomalias", 1);
            }
            else{
                ent.put("TieneAnomalias", 0);
            }
            setDocumento(ent);
            // Save Document
            refreshDocument(false);
            loadPhotos();

            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }

        if (requestCode == RequestCodes.ANOMALIA_PHOTO_CAPTURE){
            if (resultCode == Activity.RESULT_OK){
                int photoId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
                String fileName = getDocumento().getString("IdDocumento") + "-" + photoId + ".jpeg";

                // Below Lollipop the captured image is read from the returned data. From Lollipop
                // on, it is read from getFotoUri(), and the returned data is not used.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null){
                        // The column list here puts FechaUpdateFoto before FechaUpdate, the
                        // reverse of the pick branch. Both receive the current timestamp, so the
                        // order has no effect.
                        DbUtils.executeScript(context, "INSERT INTO "
                                + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                                + " (IdDocumento, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate)  " +
                                "VALUES ("
                                + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                                + photoId +"',"
                                + sqlLiteral(fileName) + ", '"
                                + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                                sqlLiteral(AppUtils.getLocationString(context))
                                + ")");
                        if( data.getData() != null) {
                            String uri = AppUtils.saveImageFile(data.getData(), fileName, this);
                            AppUtils.compressFile(uri, 500L, this);
                            ImageUtils.createThumbnail(uri, this);
                        }
                    }

                } else if (getFotoUri() != null){
                    DbUtils.executeScript(context, "INSERT INTO "
                            + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                            + " (IdDocumento, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate)  " +
                            "VALUES ("
                            + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                            + photoId + "',"
                            + sqlLiteral(fileName) + ", '"
                            + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                            sqlLiteral(AppUtils.getLocationString(context))
                            + ")");
                    String uri = AppUtils.saveImageFile(getFotoUri(), fileName, this);
                    AppUtils.compressFile(uri, 500L, this);
                    ImageUtils.createThumbnail(uri, this);
                }

                // Update the anomalies flag of the document
                Entity ent = getDocumento();
                if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                    ent.put("TieneAnomalias", 1);
                }
                else{
                    ent.put("TieneAnomalias", 0);
                }
                setDocumento(ent);
                // Save Document
                refreshDocument(false);
                loadPhotos();
            }
            // Unlike the pick branch, the orientation is restored here even when the capture was
            // cancelled.
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }
        
        if (requestCode == RequestCodes.EPIS_PHOTO){
            if (resultCode == Activity.RESULT_OK) {
                // The EPIs photo is named after the document alone, so each document has a single
                // EPIs photo file name. fileName is then replaced by the path returned from
                // saveImageFile.
                String fileName = getDocumento().getString("IdDocumento") + ".jpeg";

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null){
                        if( data.getData() != null) {
                            fileName = AppUtils.saveImageFile(data.getData(), fileName, this);
                            AppUtils.compressFile(fileName, 500L, this);
                            ImageUtils.createThumbnail(fileName, this);
                        }
                        else{
                            // Below Lollipop a result without a URI stores an empty FotoEpis.
                            fileName = "";
                        }
                    }
                } else if (getFotoUri() != null) {
                    fileName = AppUtils.saveImageFile(getFotoUri(), fileName, this);
                    AppUtils.compressFile(fileName, 500L, this);
                    ImageUtils.createThumbnail(fileName, this);
                }

                Entity documento = this.getDocumento();
                documento.put("FotoEpis", fileName);
                documento.put("FechaUpdateFotoEpis", AppUtils.getCurrentTimestamp());
                setDocumento(documento);
                // Save Document
                refreshDocument(false);
                // Show the EPIs photo
                epiPhotoView.loadImage(fileName, fileName.replace(".jpeg",""), context, 50, "FotoEpis", context.getString(R.string.TABLA_DOCUMENTOS), progressBar2);
            }

            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }

        if (requestCode == RequestCodes.DOCUMENTACION_READ){
            // The id of the document being read travels in this activity's intent. It is cleared
            // after logging so a later result does not log the same reading again.
            updateDocumentacionLog(AppUtils.nullToEmpty(getIntent().getStringExtra("IdDocumentacionEnLectura")));
            getIntent().putExtra("IdDocumentacionEnLectura", "");
            refreshAlerts();
        }


        // Called last for every result except the early return when there is no document.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Quotes any value for direct use in a SQL string: sqlEscapeString wraps it in single quotes
     * and doubles the quotes inside, so a'b becomes 'a''b'. A null value goes through
     * String.valueOf first and ends up as the text 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
