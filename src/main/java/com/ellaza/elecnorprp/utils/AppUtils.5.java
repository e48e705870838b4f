package com.ellaza.elecnorprp.utils;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import java.util.ArrayList;

public class AppUtils {


    /**
     * Crea un nuevo documento a partir de las PRPs y Tareas seleccionadas.
     *
     * @param Riesgos identificadores de los riesgos principales seleccionados
     * @param PRPs    identificadores de las PRPs seleccionadas
     * @param tareas  identificadores de las tareas seleccionadas
     * @return identificador del documento creado, o null si no se ha podido crear
     */
    public static String createDocument(String Riesgos, String PRPs, String tareas, Context c) {

        // Comprobaciones de parámetros entrantes

        if (Riesgos.length() == 0) {
            logAndToast(c.getString(R.string.riesgo_no_selecionado), c);
            return null;
        }

        if (PRPs.length() == 0) {
            logAndToast(c.getString(R.string.prp_no_seleccionado), c);
            return null;
        }

        String Pais = getCodPaisPref(c);

        // The user's latest document, by start time to the minute, supplies the carried-over
        // Encargado and JefeObra and the previous question inputs.
        Entity ultimoDocumento = DbUtils.queryFirstRow(c, "Select * from " + c.getString(R.string.TABLA_DOCUMENTOS) + " Where IdJefeTrabajo = " + sqlLiteral(UserSession.getDni(c)) + " ORDER BY strftime('%Y-%m-%d %H:%M',FechaInicio) DESC ");
        if (ultimoDocumento == null) {
            // With no earlier document, an empty entity is used, so the reads below need no null
            // checks.
            ultimoDocumento = new Entity();
        }

        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));

        Entity Documento = new Entity();

        // Determina los datos del jefe de trabajo
        Entity JefeTrabajo = getCurrentEmployee(c);
        if (JefeTrabajo == null) {
            logAndToast("No se han recuperado datos del empleado", c);
            return null;
        }

        String lIdDocumento = AppUtils.buildUserKey(c);
        String lLocationStr = getLocationString(c);
        String lDateTimeStr = getCurrentTimestamp();
        String lTelefonoContacto = !isNullOrEmpty("") ? "" : ultimoDocumento.getString("TelefonoContacto");

        Documento.put("Local", 1);
        Documento.put("Local_DATOS_GENERALES", 1);
        Documento.put("Local_TAREAS_EPIS", 1);
        Documento.put("Local_PREGUNTAS", 1);
        Documento.put("Local_OPERARIOS", 1);
        Documento.put("Local_ANOMALIAS", 1);
        Documento.put("Local_PROCEDIMIENTOS", 1);
        Documento.put("Local_COORDINACION", 1);

        // Jefes del documento
        Documento.put("IdEncargado", ultimoDocumento.getString("IdEncargado"));
        // A name is copied only together with its id, so a name never appears without its id.
        Documento.put("Encargado", isNullOrEmpty(ultimoDocumento.getString("IdEncargado")) ? "" : ultimoDocumento.getString("Encargado"));
        Documento.put("IdJefeObra", ultimoDocumento.getString("IdJefeObra"));
        Documento.put("JefeObra", isNullOrEmpty(ultimoDocumento.getString("IdJefeObra")) ? "" : ultimoDocumento.getString("JefeObra"));

        // Identificación del documento
        Documento.put("IdDocumento", lIdDocumento);
        Documento.put("LocationUpdate", lLocationStr);
        Documento.put("FechaInicio", getCurrentTimestamp());
        Documento.put("FechaCreacion", getCurrentTimestamp());
        Documento.put("GMT", getTimezoneOffsetHours());

        // Informacion del JT

        Documento.put("JefeTrabajo", JefeTrabajo.getString("nombre"));
        Documento.put("IdRecursoPreventivo", JefeTrabajo.getString("dni"));
        Documento.put("RecursoPreventivo", JefeTrabajo.getString("nombre"));
        Documento.put("IdJefeTrabajo", JefeTrabajo.getString("dni"));
        Documento.put("TelefonoContacto", lTelefonoContacto);
        Documento.put("IdJefeTrabajoProximidad", JefeTrabajo.getString("dni"));
        Documento.put("JefeTrabajoProximidad", JefeTrabajo.getString("nombre"));
        Documento.put("IdJefeTETBT", JefeTrabajo.getString("dni"));
        Documento.put("JefeTETBT", JefeTrabajo.getString("nombre"));

        // These role overrides must come after the carry-over above so they replace the copied
        // values. An encoder or Jo becomes Encargado, and a Jo also becomes JefeObra.
        if (UserSession.isEncoder(c) || UserSession.isJo(c)) {
            Documento.put("IdEncargado", JefeTrabajo.getString("dni"));
            Documento.put("Encargado", JefeTrabajo.getString("nombre"));
        }
        if (UserSession.isJo(c)) {
            Documento.put("IdJefeObra", JefeTrabajo.getString("dni"));
            Documento.put("JefeObra", JefeTrabajo.getString("nombre"));
        }

        // Datos de ubicación
        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdDN = " + sqlLiteral(JefeTrabajo.getString("dg")), c)) {
            Documento.put("IdDN", JefeTrabajo.getString("dg"));
            Documento.put("DN", DbUtils.getStringValue(c, "Select * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdDN = " + sqlLiteral(JefeTrabajo.getString("dg")) + " LIMIT 1", "DireccionNegocio"));
        }

        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdDEL = " + sqlLiteral(JefeTrabajo.getString("de")), c)) {
            Documento.put("IdDEL", JefeTrabajo.getString("de"));
            Documento.put("DEL", DbUtils.getStringValue(c, "Select  * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdDEL = " + sqlLiteral(JefeTrabajo.getString("de")) + " LIMIT 1", "Delegacion"));
        }

        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdCP = " + sqlLiteral(JefeTrabajo.getString("ct")), c)) {
            Documento.put("IdCP", JefeTrabajo.getString("ct"));
            Documento.put("CP", DbUtils.getStringValue(c, "Select  * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdCP = " + sqlLiteral(JefeTrabajo.getString("ct")) + " LIMIT 1", "CentroProduccion"));
        }

        Documento.put("CodPais", Pais);

        // Insertar documento
        DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS), Documento, db, c);

        String q;
        try {
            // PRPs seleccionadas
            q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + //
                    " ( IdDocumento,  IdPrp,  FechaUpdate,  LocationUpdate)  " //
                    + "Select  " + sqlLiteral(lIdDocumento) + ", IdPrp, " + sqlLiteral(getCurrentTimestamp()) + ",  " + sqlLiteral(getLocationString(c)) + "   " //
                    + "from " + c.getString(R.string.TABLA_PRPS) + " Where IdPrp IN(" + PRPs + ");";
            DbUtils.executeScript(db, q);

            // Riesgos principales seleccionados
            q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + //
                    " (IdDocumento, IdRiesgoPrincipal,FechaUpdate, LocationUpdate) " +
                    "Select " + sqlLiteral(lIdDocumento) + ", IdRiesgo," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " +
                    "from " + c.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " Where IdRiesgo IN(" + Riesgos + ");";
            DbUtils.executeScript(db, q);
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Tareas vaciadas en TABLA_DOCUMENTOS_TAREAS
        q = "select tt.* " + //
                "from " + c.getString(R.string.TABLA_TAREAS) + " tt " + //
                " Where IdTarea IN(" + tareas + ")";

        try {
            ArrayList<Entity> documentoTareas = DbUtils.queryRowList(db, q);
            // A null result is skipped, so the document is kept with no tasks.
            if (documentoTareas != null) {
                for (Entity tarea : documentoTareas) {
                    Entity t = new Entity();
                    t.put("IdDocumento", lIdDocumento);
                    t.put("IdTarea", tarea.getRaw("IdTarea"));
                    t.put("FechaUpdate", lDateTimeStr);
                    t.put("LocationUpdate", lLocationStr);
                    // Tasks copied at creation are marked Def = 1.
                    t.put("Def", 1);
                    DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS_TAREAS), t, db, c);
                }
            }
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Procesar todos los EPI's de las PRP seleccionadas y volcarlos en la tabla
        // de EPIS del documento
        q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_EPIS) + //
                "  (IdDocumento, IdEpiEpc, Presente, Manual, FechaUpdate, LocationUpdate)  " + //
                "Select distinct dp.IdDocumento , pe.IdEpisEpcs, 1, 0, " + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + "  from " + //
                c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp  " + //
                "inner join " + c.getString(R.string.TABLA_PRPS_EPIS) + " pe on pe.IdPRP = dp.IdPRP " + //
                " where dp.IdDocumento = " + sqlLiteral(lIdDocumento) + ";";

        try {
            DbUtils.executeScript(db, q);
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Preguntas de las PRPs seleccionadas

        q = "select pp.IdPregunta, " + //
                "CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, " + //
                " MIN(pr.Posicion) Posicion, " + //
                " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END AS Pregunta,  " + //
                " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END AS TextoSI, " + //
                " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END AS TextoNO, " + //
                " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END AS TextoNA, " + //
                " CASE IfNull(ppi.TextoInput,'') WHEN '' THEN pp.TextoInput ELSE ppi.TextoInput END AS TextoInput, " + //
                " " + sqlLiteral(getCountryCode()) + " as IdIdioma, " + //
                " pr.Categoria " + //
                " from " + c.getString(R.string.TABLA_PREGUNTAS) + " pp  " + //
                "LEFT JOIN  " + c.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " + //
                " inner join " + c.getString(R.string.TABLA_PRPS_PREGUNTAS) + " pr on pr.IdPregunta = pp.IdPregunta " + //
                " where IdPrp IN(" + PRPs + ") and pp.IdTipo in(0,1)" + //
                " AND CASE IfNull(pp.CodPais,'') WHEN '' THEN 'ES' ELSE pp.CodPais END = " + sqlLiteral(Pais) + " " + //
                " AND CASE IfNull(pr.CodPais,'') WHEN '' THEN 'ES' ELSE pr.CodPais END = " + sqlLiteral(Pais) + " " + //
                "GROUP BY pp.IdPregunta ";

        try {
            ArrayList<Entity> documentoPreguntas = DbUtils.queryRowList(db, q);
            if (documentoPreguntas != null) {
                for (Entity pregunta : documentoPreguntas) {
                    Entity t = new Entity();
                    t.put("IdDocumento", lIdDocumento);
                    t.put("IdPregunta", pregunta.getRaw("IdPregunta"));
                    t.put("Posicion", pregunta.getRaw("Posicion"));
                    t.put("IdPrp", pregunta.getRaw("IdPrp"));
                    t.put("IdIdioma", pregunta.getRaw("IdIdioma"));
                    t.put("Pregunta", pregunta.getRaw("Pregunta"));
                    t.put("TextoSI", pregunta.getRaw("TextoSI"));
                    t.put("TextoNO", pregunta.getRaw("TextoNO"));
                    t.put("TextoNA", pregunta.getRaw("TextoNA"));
                    t.put("TextoInput", pregunta.getRaw("TextoInput"));
                    t.put("Categoria", pregunta.getRaw("Categoria"));
                    // The input for this question is looked up from the latest document's id, so
                    // answers can carry over between documents.
                    t.put("Input", getQuestionInput(c, pregunta.getString("IdPregunta"), ultimoDocumento.getString("IdDocumento")));
                    t.put("FechaUpdate", lDateTimeStr);
                    t.put("LocationUpdate", lLocationStr);
                    DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), t, db, c);
                }
            }
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        try {
            // Documentación previa

            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_PREVIA) + //
                    " (IdDocumento, IdDocumentoPrevio, FechaUpdate, LocationUpdate) " + //
                    " Select " + sqlLiteral(lIdDocumento) + ", IdDocumento," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " + //
                    "from " + c.getString(R.string.TABLA_DOCUMENTACION_PREVIA) + //
                    " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(Pais);

            DbUtils.executeScript(db, q);

            // Volcado del jefe de trabajo como operario en TABLAS_DOCUMENTOS_OPERARIOS
            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + //
                    " (IdDocumento, CodEmpleado, Nombre, Dni, Subcontrata, SubcontrataAutorizada, RecursoPreventivo, DG, DE, CT ,FechaUpdate, LocationUpdate) " + //
                    " Select " + sqlLiteral(lIdDocumento) + " IdDocumento, codEmpleado, nombre, dni, 0, 0, 1, dg, de, ct, " + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " + //
                    "from " + c.getString(R.string.TABLA_EMPLEADOS) + //
                    " where dni = " + sqlLiteral(JefeTrabajo.getRaw("dni").toString()) + " " + //
                    "AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(Pais);

            DbUtils.executeScript(db, q);

            // Firmante de la coordinación empresarial: signatario de documento
            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL) + //
                    " (IdDocumento,IdCoordinacion, Firmante, Empresa, DNI, Telefono, FechaUpdate, LocationUpdate) " + //
                    "  VALUES (" + sqlLiteral(lIdDocumento) + "," + AppUtils.getNextId(c.getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), "IdCoordinacion", c) + ",  " + sqlLiteral(JefeTrabajo.getString("Nombre")) + ",  'EMPRESA EJEMPLO, S.A.'," + sqlLiteral(JefeTrabajo.getString("DNI")) + ", " + sqlLiteral(lTelefonoContacto) + "," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " )";

            DbUtils.executeSql(c, q);

            // Opciones de las PRPs del documento

            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + //
                    " (IdDocumento,IdOpcion,IdPRP,FechaUpdate,LocationUpdate,Seleccionado) " + //
                    " SELECT prp.IdDocumento, opc.IdOpcion, prp.IdPrp, " + sqlLiteral(lDateTimeStr) + "," + sqlLiteral(lLocationStr) + ",0 " + //
                    " FROM " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " prp " + //
                    " INNER JOIN " + c.getString(R.string.TABLA_PRPS_OPCIONES) + " opc " + //
                    " ON opc.IdPrp = prp.IdPrp " + //
                    " WHERE " + //
                    " IfNull(opc.Activo,0) = 1 AND " + //
                    " prp.IdDocumento = " + sqlLiteral(lIdDocumento) + " " + //
                    " AND CASE IfNull(opc.CodPais,'') WHEN '' THEN 'ES' ELSE opc.CodPais END = " + sqlLiteral(Pais);

            DbUtils.executeSql(c, q);

            refreshDocumentacion(c, lIdDocumento, UserSession.getCountryCode(c), UserSession.getDelegationCode(c), UserSession.getDnCode(c), Pais);


        } catch (Exception e) {
            logAndToastError(e, c);
            return null;
        }

        return lIdDocumento;
    }

    /**
     * Quotes the value and doubles any single quote, so O'Brien becomes 'O''Brien'. String.valueOf
     * turns null into the text 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static String getAndroidId(Context context) {
        String ret = "";
        try {
            // Returns an empty string if reading the setting throws SecurityException.
            ret = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(SecurityException sec)
        {
            logException(sec,context);
        }
        return ret;
    }


    /**
     * Maps each key to a view id "txt" + key, with ñ/Ñ replaced; for example, key "Año" reads
     * txtAno. c must be an Activity and the view an EditText, or the casts throw. Keys with no
     * such view keep their value.
     */
    public static void readFormFields(Context c, Entity e) {
        for (String key : e.getKeys()) {
            int id = c.getResources().getIdentifier("txt"
                            + key.replace("ñ", "n").replace("Ñ", "N"), //
                    "id", //
                    c.getApplicationContext().getPackageName());
            if (id > 0) {
                EditText ctl = (EditText) ((Activity) c).findViewById(id);
                if (ctl != null) {
                    // Guarda los datos en su entidad
                    e.put(key, ctl.getText() == null ? "" : ctl.getText().toString());
                }
            }
        }

    }

    /**
     * Empties every table listed by getTables without dropping it. An error on one table is logged
     * and the loop goes on to the next.
     */
    public static void clearLocalTables(Context context) {
        ArrayList<Entity> locals = DbUtils.getTables(context);

        for (Entity local : locals) {
            if (!isNullOrEmpty(local.getString("Tabla"))) {
                try {
                    DbUtils.executeSql(context, "DELETE FROM " + local.getString("Tabla"));
                    // Logging happens only when the enable_log resource is "1".
                    if (context.getString(R.string.enable_log).equals("1"))
                        Log.d("PrpApp", local.getString("Tabla") + " eliminada");
                } catch (Exception err) {
                    Log.e("PrpApp", err.getMessage(), err);
                }
            }
        }

    }

    /**
     * Deletes, by primary key, each entity of localTable that exists in nTabla. Entities not found
     * are ignored.
     */
    public static void deleteMatchingRows(Context c, EntityList localTable, String nTabla) {

        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));

        for (Entity e : localTable) {

            String where = "";
            if (DbUtils.recordExists(nTabla, e, c)) {

                try {
                    // Armar una cadena where acorde con la clave principal
                    ArrayList<String> pk = DbUtils.getPrimaryKeyColumns(db, nTabla);
                    for (String key : pk) {
                        where += where.length() == 0 ? "" : " AND ";
                        where += key + "=" + sqlLiteral(e.getRaw(key).toString()) + " ";
                    }

                    // eliminar registros
                    DbUtils.deleteRows(nTabla, where, db);


                } catch (Exception err) {
                    // A failed delete is logged, and the loop goes on with the next entity.
                    AppUtils.logException(err, c);
                }
            }
        }
        // Runs once after the loop, even when localTable is empty or nothing was deleted.
        markPullDeleteSync(nTabla, c);
    }




    public static void styleTitle(Entity entity, View view, Context context) {
        TextView titulo = view.findViewById(R.id.tvTitulo);
        LinearLayout linearLayout = view.findViewById(R.id.lyTitulo);
        // Para hoja diaria hay un fondo distinto
        boolean isHojaDiaria = AppUtils.isParteDiario(entity, context);
        if (titulo != null) {
            titulo.setBackgroundResource(isHojaDiaria ? R.drawable.fondo_titulo_hoja_diaria : R.drawable.fondo_titulo);
            // Context.getColor exists only from API 23; older versions use the Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Estas api requieren 23 o superior
                titulo.setTextColor(isHojaDiaria ? context.getColor(R.color.colorPrimaryDark) : context.getColor(android.R.color.white));
            } else {
                titulo.setTextColor(isHojaDiaria ? context.getResources().getColor(R.color.colorPrimaryDark) : context.getResources().getColor(android.R.color.white));
            }
        }
        if (linearLayout != null) {
            linearLayout.setBackgroundResource(isHojaDiaria ? R.drawable.fondo_titulo_hoja_diaria : R.drawable.fondo_titulo);
        }
    }

    /**
     * A field is required when its EditText is tagged "OBLIGATORIO". Unlike readFormFields, keys
     * are not stripped of ñ here. A null view gives an empty list.
     */
    public static ArrayList<EditText> findRequiredFields(ViewGroup view, Entity entity, Context context) {
        ArrayList<EditText> result = new ArrayList<>();
        if (view == null) return result;
        for (String key : entity.getKeys()) {
            // Encargado solo se comprueba si el documento no está marcado como sin encargado
            if (!key.equals("Encargado") || !entity.isTrue("SinEncargado")) {
                int id = context.getResources().getIdentifier("txt" + key, "id", context.getPackageName());
                if (id > 0) {
                    EditText textbox = view.findViewById(id);
                    if (textbox != null && textbox.getTag() != null && textbox.getTag().toString().equals("OBLIGATORIO")) {
                        result.add(textbox);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Añade en preguntas de documento, las preguntas correspondientes al bloque de
     * preguntas asociadas a la opción
     *
     * @param IdOpcion    identificador de la opción
     * @param IdDocumento identificador del documento
     */

    public static void insertQuestionsForOption(String IdOpcion, String IdDocumento, Context c) {

        String lLastUpdate_txt = getCurrentTimestamp();
        String lLocationUpdate = getLocationString(c);

        // Adds the questions whose type matches the option's idTipoPregunta. NOT EXISTS skips
        // questions the document already holds, so calling this again for the same option adds no
        // duplicates.
        String q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + //
                "  (IdDocumento, IdPregunta, IdPrp, Posicion, FechaUpdate, LocationUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA) " + //
                "SELECT " + sqlLiteral(IdDocumento) + ", pp.IdPregunta, po.IdPrp, pp.Posicion," + //
                sqlLiteral(lLastUpdate_txt) + ", " + sqlLiteral(lLocationUpdate) + ", " + //
                " " + sqlLiteral(getCountryCode()) + ", " + //
                " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END as Pregunta, " + //
                " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END as TextoSI, " + //
                " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END as TextoNO, " + //
                " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END as TextoNA " + //
                " from " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + " dpo " + //
                " inner join " + c.getString(R.string.TABLA_PRPS_OPCIONES) + " po " + //
                " on po.IdOpcion = dpo.IdOpcion and po.IdPrp = dpo.IdPrp " + //
                " inner join " + c.getString(R.string.TABLA_PREGUNTAS) + " pp " + //
                " on pp.IdTipo = po.idTipoPregunta " + //
                " LEFT JOIN " + c.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " + //
                " WHERE po.IdOpcion = " + sqlLiteral(IdOpcion) + " " + //
                "and dpo.IdDocumento = " + sqlLiteral(IdDocumento) + " " + //
                " AND NOT EXISTS (SELECT q.IdPregunta " + //
                " from " + c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q " + //
                " WHERE q.IdPregunta = pp.IdPregunta " + //
                " and q.IdDocumento = " + sqlLiteral(IdDocumento) + ")";


        DbUtils.executeSql(c, q);

        // Once the questions are inserted, the ACTUALIZAR_PREGUNTAS task is started.
        TaskParams parameters = new TaskParams();
        parameters.setAction("ACTUALIZAR_PREGUNTAS");

        ((DrawerActivity)c).runTask(parameters);
    }

}
