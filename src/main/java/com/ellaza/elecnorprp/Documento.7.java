package com.ellaza.elecnorprp;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import com.google.android.gms.maps.e_2;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.adapters.FotosListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;

public class Documento extends DrawerActivity implements e_2 {

    private FotosListAdapter fotosAdapter;
    private IpkButton anularButton;
    private IpkImageButton photoButton;
    private IpkButton aceptarButton;
    private Context context;

    private IpkTextView textContador;

    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    private LinearLayout layoutAgenteDescarga;
    private LinearLayout layoutProximidadTension;
    private LinearLayout layoutJTDescarga;
    private LinearLayout layoutUbicacion;

    private LinearLayout ilySupervisorLineasVida;
    private LinearLayout ilySupervisorAndamios;
    private LinearLayout layoutCoordinacion;
    private LinearLayout layoutDatos;

    private IpkImageButton btnSupervisorLineasVida;
    private IpkImageButton btnSupervisorAndamios;
    private IpkImageButton btnJefeTETBT;
    private IpkImageButton botonEstadoOnce;
    private IpkImageButton botonFiltroUno;
    private IpkImageButton botonFiltroDiez;

    private Switch swNASupervisorLineasVida;
    private Switch swNASupervisorAndamios;
    private Switch swNAJefeTETBT;
    private Switch swNAJTOperadorLocal;

    /**
     * Each N/A switch hides its section and buttons when its flag is set, and labels the switch
     * only in that case; otherwise the label is empty.
     */
    private void updateJefeTetBtVisibility() {
        boolean naJefeTet = getDocumento().isTrue("NAJefeTETBT");
        layoutCoordinacion.setVisibility(naJefeTet ? View.GONE : View.VISIBLE);
        btnJefeTETBT.setVisibility(naJefeTet ? View.GONE : View.VISIBLE);
        btnJefeTETBT.setVisibility(!naJefeTet ? View.VISIBLE : View.GONE);
        swNAJefeTETBT.setText(naJefeTet ? "N/A JEFE TET-BT" : "");
    }

    private void markObligatorioFields() {
        ArrayList<EditText> arrayObligatorios = AppUtils.findRequiredFields(contentLayout, getDocumento(), context);
        for (EditText edt : arrayObligatorios) {
            // Each required EditText must sit two levels below a TextInputLayout and have a hint;
            // otherwise the cast throws ClassCastException or the hint read throws
            // NullPointerException.
            TextInputLayout inputLayout = (TextInputLayout) edt.getParent().getParent();
            // The "* " prefix is added only when absent, so repeated calls do not stack asterisks.
            inputLayout.setHint((inputLayout.getHint().toString().startsWith("*") ? "" : "* ") + inputLayout.getHint().toString());
            edt.setHintTextColor(Color.BLUE);
        }
        // Records on the intent that required fields have been marked.
        getIntent().putExtra("OBLIGATORIOS_APLICADO", true);
    }

    private void updateSupervisorAndamiosVisibility() {
        boolean isNaSupAndamios = getDocumento().isTrue("NASupervisorAndamios");
        ilySupervisorAndamios.setVisibility(isNaSupAndamios ? View.GONE : View.VISIBLE);
        btnSupervisorAndamios.setVisibility(isNaSupAndamios ? View.GONE : View.VISIBLE);
        botonFiltroUno.setVisibility(!isNaSupAndamios ? View.VISIBLE : View.GONE);
        swNASupervisorAndamios.setText(isNaSupAndamios ? getString(R.string.n_a_supervisor_andamios) : "");
    }

    private void updateSupervisorLineasVidaVisibility() {
        boolean isNaSupLineasVida = getDocumento().isTrue("NASupervisorLineasVida");
        ilySupervisorLineasVida.setVisibility(isNaSupLineasVida ? View.GONE : View.VISIBLE);
        btnSupervisorLineasVida.setVisibility(isNaSupLineasVida ? View.GONE : View.VISIBLE);
        photoButton.setVisibility(!isNaSupLineasVida ? View.VISIBLE : View.GONE);
        swNASupervisorLineasVida.setText(isNaSupLineasVida ? getString(R.string.n_a_supervisor_lineas_vida) : "");
    }

    private void updateOperadorLocalVisibility() {
        boolean naJTOperadorLocal = getDocumento().isTrue("NAJTOperadorLocal");
        layoutDatos.setVisibility(naJTOperadorLocal ? View.GONE : View.VISIBLE);
        botonEstadoOnce.setVisibility(naJTOperadorLocal ? View.GONE : View.VISIBLE);
        botonFiltroDiez.setVisibility(!naJTOperadorLocal ? View.VISIBLE : View.GONE);
        swNAJTOperadorLocal.setText(naJTOperadorLocal ? getString(R.string.n_a_operador_local) : "");
    }

    /**
     * True when any meteorological alert row exists for this document.
     */
    private boolean hasAlertasMeteorologicas() {
        return DbUtils.hasRecords(getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), " IdDocumento = "
                + sqlText(getDocumento().getString("IdDocumento")) + " ", context);
    }

    /**
     * Requests the document by IdDocumento asynchronously, with this activity as the listener.
     */
    private void fetchDocumento() {
        TaskParams params = new TaskParams();
        params.setFinished(isSilent());
        params.setNote(getDocumento().getString("IdDocumento"));
        params.setAction(getString(R.string.GET_DOCUMENTO));
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    private int getRecursoPreventivoFlag(String pDNI) {
        // Returns 1 when the DNI matches either the main or the substitute recurso preventivo,
        // otherwise 0. pDNI must be non-null.
        return (pDNI.equals(getDocumento().getString("IdRecursoPreventivo")) || pDNI.equals(getDocumento().getString("IdRecursoPreventivoSuplente"))) ? 1 : 0;
    }

    private void updateVisibilityByOpciones() {
        String idDocumento = getDocumento().getString("IdDocumento");
        boolean tieneDescargos = AppUtils.hasDescargosReposicion(idDocumento, context);
        boolean tieneProximidadTensionEspecialidad = AppUtils.hasProximidadPrp(idDocumento, context);
        boolean tieneVerificacionPrueba = AppUtils.hasVerificationPrp(idDocumento, context);
        layoutAgenteDescarga.setVisibility(getDocumento().isTrue("NAAgenteDescarga") ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        layoutJTDescarga.setVisibility(getDocumento().isTrue("NAJTDescarga") ? View.GONE : View.VISIBLE);
        layoutProximidadTension.setVisibility(View.GONE);
        layoutDatos.setVisibility(getDocumento().isTrue("NAJTOperadorLocal") ? View.GONE : View.VISIBLE);
        layoutProximidadTension.setVisibility(tieneProximidadTensionEspecialidad ? View.VISIBLE : View.GONE);
        // Options are read only when the document has descargos or verificación. bottomLayout
        // becomes visible only when a selected option's upper-cased description equals the
        // verificacion_y_prueba string, so that resource must be upper case to match.
        if (tieneDescargos || tieneVerificacionPrueba) {
            ArrayList<Entity> arrayOpcionesPRP = DbUtils.queryRowList(context, "Select Descripcion from "
                    + " " + context.getString(R.string.TABLA_PRPS_OPCIONES) + " opc "
                    + " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + " dopc "
                    + " on dopc.IdOpcion = opc.IdOpcion "
                    + " Where IdDocumento = " + sqlText(idDocumento) + " and IfNull(dopc.Seleccionado,0) = 1 ");
            if (arrayOpcionesPRP != null) {
                for (Entity reg : arrayOpcionesPRP) {
                    if (reg.getString("descripcion").toUpperCase().equals(getString(R.string.verificacion_y_prueba))) {
                        bottomLayout.setVisibility(tieneVerificacionPrueba ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    private String buildFirmasMessage() {
        String errorFirmas = "";

        String sqlCountOp = " SELECT Count(*) cuenta FROM DocumentosPRPsOperarios Where IdDocumento = " + sqlText(getDocumento().getString("IdDocumento"));
        String sqlCountFirmas = " SELECT Count(*) cuenta FROM DocumentosPRPsOperarios "
                + " Where dni <> " + sqlText(getDocumento().getString("IdJefeTrabajo")) + " "
                + " and IfNull(TieneFirma,0) = 1"
                + " and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + " ";

        Entity eAux = null;
        Entity eAuxOperarios = null;
        try {
            eAuxOperarios = DbUtils.queryFirstRow(context, sqlCountOp);
            eAux = DbUtils.queryFirstRow(context, sqlCountFirmas);

        } catch (Exception exception) {
            AppUtils.logAndToastError(exception, context);
        }
        // The casts require DbUtils to return count(*) as an Integer object; any other numeric
        // type throws ClassCastException.
        int numToRemove = (Integer) eAuxOperarios.getRaw("cuenta");
        int numFirmas = (Integer) eAux.getRaw("cuenta");

        if (numToRemove > 1) {
            // The firmas count leaves out the row whose dni is IdJefeTrabajo, so one operario is
            // taken off the total before comparing. For example, 4 operarios and 2 firmas gives 3
            // > 2, and the message reports 1 missing signature. With exactly one operario no
            // signature is demanded. Note that numToRemove is decremented in place.
            if ((numToRemove -= 1) > numFirmas) {
                errorFirmas = " - ";
                errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + String.format(getString(R.string.falta_firma_operario), "" + (numToRemove - numFirmas)) + "\n\t";
            }
        } else if (numToRemove == 0) {
            errorFirmas = " - ";
            errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + getString(R.string.no_alta_operarios) + "\n\t";
        }
        // Chequear los pendientes
        if (!isSilent() && !AppUtils.isSyncServiceRunning(context)) {
            if (errorFirmas.length() == 0 && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))) {
                if (AppUtils.hasLocalData(getDocumento())) {
                    Entity regAux = DbUtils.queryFirstRow(context, "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE  IfNull(ImagenSubida,0) = 0 AND IfNull(TieneFirma,0) = 1 and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    // The count is compared as text against "0".
                    if (regAux != null && !regAux.getString("cuenta").equals("0")) {
                        errorFirmas = " - ";
                        errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + String.format(getString(R.string.firmas_pendientes_subir), regAux.getString("cuenta")) + "\n\t";
                    }
                }
            }
        }
        return errorFirmas;
    }

    private String buildMinOperariosMessage() {
        // The EXCLUIR_MIN_OPERARIO intent extra turns the minimum-operarios check off entirely.
        if (getIntent().getBooleanExtra("EXCLUIR_MIN_OPERARIO", false)) return "";
        String mensOperariosMin = "";
        // Description and TextoMinOperarios come from the idioma row for the current country code,
        // falling back to the base PRP when that value is null or empty. A null or empty
        // NumMinOperarios becomes 0, so such a PRP never triggers the message. NumOperarios is the
        // same document-wide count on every row.
        ArrayList<Entity> arrPrps = DbUtils.queryRowList(context, "select "
                + " CASE IFNULL(ppi.Descripcion,'') WHEN '' THEN pp.Descripcion ELSE ppi.Descripcion END as Descripcion ,"
                + " CASE IFNULL(ppi.TextoMinOperarios,'') WHEN '' THEN pp.TextoMinOperarios ELSE ppi.TextoMinOperarios END as TextoMinOperarios ,"
                + " CASE IfNull(NumMinOperarios,'') WHEN '' THEN 0 ELSE NumMinOperarios END  as NumMinOperarios,"
                + " (Select count(*) FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE IDDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + ") as NumOperarios "
                + " FROM " + getString(R.string.TABLA_PRPS) + " pp "
                + " LEFT JOIN " + getString(R.string.TABLA_PRPS_IDIOMAS) + " ppi ON ppi.IdPrp = pp.IdPrp"
                + " and ppi.IdIdioma = " + sqlText(AppUtils.getCountryCode()) + " "
                + " INNER JOIN " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp "
                + " ON dp.IdPRp = pp.IdPRp "
                + " WHERE dp.IDDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
        if (arrPrps != null) {
            for (Entity reg : arrPrps) {
                // Both values must parse as integers, or parseInt throws NumberFormatException.
                if (Integer.parseInt(reg.getString("NumOperarios")) < Integer.parseInt(reg.getString("NumMinOperarios"))) {
                    mensOperariosMin += "- " + reg.getString("Descripcion").toUpperCase() + ":\t "
                            + (AppUtils.isNullOrEmpty(reg.getString("TextoMinOperarios")) ? getString(R.string.no_min_operarios) + " " + reg.getString("NumMinOperarios") : reg.getString("TextoMinOperarios")) + " \n";
                }
            }
        }
        return mensOperariosMin;
    }

    private String buildMissingInputMessage() {
        // Lists questions whose Pregunta requires input but whose document row has a null or empty
        // Input.
        String sqlQuery = "SELECT dp.Input, dp.TextoInput FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " INNER JOIN Preguntas pp on pp.IDPregunta = dp.IdPregunta "
                + "  WHERE IfNull(pp.RequiereInput,0) = 1 "
                + " AND IfNull(dp.Input,'') = '' "
                + " AND dp.IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + " ";
        String errorInputs = "";
        ArrayList<Entity> arrayInputs = DbUtils.queryRowList(context, sqlQuery);
        if (arrayInputs != null) {
            for (Entity regInput : arrayInputs) {
                errorInputs = "\t\tFalta " + regInput.getString("TextoInput") + ".\n";
            }
        }
        return errorInputs;
    }

    private String buildPhotoWarning() {
        String marcarEnObs = "";
        // First count: questions answered other than N/A whose question requires a photo and have
        // none. Recovered documents (Recuperado) are excluded from both counts.
        String sqlQuery = " Select "
                + " count(*) as cuenta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join " + getString(R.string.TABLA_PREGUNTAS) + " p on p.IdPregunta = dp.IdPregunta "
                + " inner join " + getString(R.string.TABLA_DOCUMENTOS) + " dd on dd.IdDocumento = dp.IdDocumento "
                + " Where "
                + " dp.IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + " "
                + " and (CASE IfNull(dp.TieneFoto,'') WHEN '' THEN 0 ELSE dp.TieneFoto END) = 0 "
                + " and  (CASE IfNull(p.RequiereFoto,'') WHEN '' THEN 0 ELSE  p.RequiereFoto END) = 1  "
                + " and  (CASE IfNull(dp.NA,'') WHEN '' THEN 0 ELSE  dp.NA END) = 0 "
                + " and (CASE IfNull(dd.Recuperado,'') WHEN '' THEN 0 ELSE dd.Recuperado END) = 0";
        // count(*) always yields one row, so queryFirstRow is expected to return non-null here.
        int countNoFotos = Integer.parseInt(DbUtils.queryFirstRow(context, sqlQuery).getString("cuenta"));
        // Second count: questions marked N/A whose question requires a photo for N/A and have
        // none.
        sqlQuery = " Select "
                + " count(*) as cuenta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join " + getString(R.string.TABLA_PREGUNTAS) + " p on p.IdPregunta = dp.IdPregunta "
                + " inner join " + getString(R.string.TABLA_DOCUMENTOS) + " dd on dd.IdDocumento = dp.IdDocumento "
                + " Where "
                + " dp.IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + " "
                + " and (CASE IfNull(dp.TieneFoto,'') WHEN '' THEN 0 ELSE dp.TieneFoto END) = 0 "
                + " and  (CASE IfNull(p.RequiereFotoNA,'') WHEN '' THEN 0 ELSE  p.RequiereFotoNA END) = 1  "
                + " and  (CASE IfNull(dp.NA,'') WHEN '' THEN 0 ELSE  dp.NA END) = 1 "
                + " and (CASE IfNull(dd.Recuperado,'') WHEN '' THEN 0 ELSE dd.Recuperado END) = 0";
        countNoFotos += Integer.parseInt(DbUtils.queryFirstRow(context, sqlQuery).getString("cuenta"));
        // Singular and plural wording. 1 gives "\t\tFalta 1 foto .\n", and 3 gives "\t\tFaltan 3
        // fotos.\n".
        marcarEnObs = countNoFotos > 0 ? ("\t\tFalta" + (countNoFotos == 1 ? " " : "n ") + countNoFotos + " foto" + (countNoFotos != 1 ? "s" : " ") + ".\n") : "";
        // Chequear los pendientes
        if (!isSilent() && !AppUtils.isSyncServiceRunning(context)) {
            if (marcarEnObs.length() == 0 && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))) {
                if (AppUtils.hasLocalData(getDocumento())) {
                    Entity regAux = DbUtils.queryFirstRow(context, "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " WHERE  IfNull(ImagenSubida,0) = 0  AND IfNull(TieneFoto,0) = 1 and IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));
                    if (regAux != null && !regAux.getString("cuenta").equals("0")) {
                        marcarEnObs = "\t\t" + String.format(getString(R.string.fotos_pendientes_subir), regAux.getString("cuenta")) + "\n";
                    }
                }
            }
        }
        return marcarEnObs;
    }

    private String buildLocationMessage() {
        String errorUbicacion = "";
        int errorsUbicacion = 0;
        // Ubicacion
        errorsUbicacion += AppUtils.validateRequiredFields(layoutUbicacion, getDocumento(), context);
        if (errorsUbicacion > 0) {
            errorUbicacion = getString(R.string.falta_completar_ubicacion);
        }
        // The section header is added only when there is a message body; an empty body returns "".
        return (!AppUtils.isNullOrEmpty(errorUbicacion) ? " - " + getString(R.string.ubicacion) + ":\n\t" : "") + errorUbicacion;
    }

    private String validatePreguntas() {
        String mDestacarPreguntas = "";
        // A question counts as unanswered when SI, NO and NA are all null, empty or 0. Separators
        // and any TipoPregunta other than 0 are never counted. A null or empty EsSeparador ends up
        // as 0, meaning not a separator.
        String sqlQuery = " SELECT * FROM ("
                + " Select"
                + " p.IdGrupo, p.Posicion, p.Pregunta, "
                + " dp.IdDocumento, dp.IdPregunta, dp.SI, dp.NO, dp.NA, "
                + " dp.Foto, dp.FechaUpdateFoto, p.RequiereFoto, p.requiereFotoNA, p.TextoSI, p.TextoNO, p.TextoNA, p.IncluyeNA, "
                + " dp.IdPrp, "
                + " CASE IfNull(p.EsSeparador,'*') WHEN '' THEN 0 ELSE p.EsSeparador END as EsSeparador, "
                + " TituloSeparador, TextoSeparador, IfNull(TipoPregunta,0) as TipoPregunta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join Preguntas p on p.IdPregunta = dp.IdPregunta "
                + " Where  dp.IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")) + " "
                + " ) q  "
                + " WHERE "
                + "       ((CASE IfNull(SI,'') WHEN '' THEN 0 ELSE SI END) = 0) "
                + " and   ((CASE IfNull(NO,'') WHEN '' THEN 0 ELSE NO END) = 0) "
                + " and   ((CASE IfNull(NA,'') WHEN '' THEN 0 ELSE NA END) = 0) "
                + " and   IfNull(EsSeparador,0)=0 "
                + " and   TipoPregunta = 0 ";

        // All flags for the document are cleared first, so questions answered since the last run
        // lose their highlight before the unanswered ones are flagged again below.
        DbUtils.executeScript(context, "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET ErrorValidacion = 0  "
                + " WHERE IdDocumento = " + sqlText(getDocumento().getString("IdDocumento")));

        ArrayList<Entity> arrayPreguntas = null;
        try {
            // On failure the error is logged and toasted, the list stays null, and no question is
            // flagged or reported.
            arrayPreguntas = DbUtils.queryRowListFromDb(DbUtils.getDatabase(context,getString(R.string.BDName)), sqlQuery);
        } catch(Exception exception){
            AppUtils.logAndToastError(exception,context);
        }
        if (arrayPreguntas != null) {
            if (arrayPreguntas.size() > 0) {
                mDestacarPreguntas = "\t" + String.format(getString(R.string.preguntas_sin_contestar), arrayPreguntas.size() + "") + "\n";
            }
            // One UPDATE per unanswered question sets ErrorValidacion = 1 on that row.
            for (Entity reg : arrayPreguntas) {
                String exec = "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET ErrorValidacion = 1"
                        + " Where IdDocumento = " + sqlText(reg.getString("IdDocumento")) +
                        "   AND IdPregunta = " + sqlText(reg.getString("IdPregunta")) + " ";
                DbUtils.executeScript(context, exec);

            }
        }
        // The header is added only when some question is unanswered.
        return (!AppUtils.isNullOrEmpty(mDestacarPreguntas) ? " - " + getString(R.string.preguntas) + ":\n\t" : "") + mDestacarPreguntas;
    }

    /**
     * Every value concatenated into SQL in this class goes through here. String.valueOf turns null
     * into the text "null", and sqlEscapeString wraps the value in single quotes and doubles
     * embedded quotes, so O'Neil becomes 'O''Neil'.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private Entity getOriginalDocumento() {
        return (Entity) getIntent().getSerializableExtra("DOCUMENTO_ORIGINAL");
    }
}
