package com.ellaza.elecnorprp.utils;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.widget.k;
import androidx.appcompat.widget.s;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/***
 *
 * Métodos estáticos para uso genérico en la app
 *
 */
public class AppUtils {

    // Devuelve una cadena con los riesgos principales de un informe
    public static String getRiskDescriptions(String IdDocumento, Context context) {
        if (context == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        SQLiteDatabase db;
        String sql;

        db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        ArrayList<Entity> listaRP = null;
        ArrayList<Entity> listaPrp = null;

        // Each query falls back to the base description when the translation for the current
        // country code is missing or empty.
        sql = "select " +
                " CASE IFNULL(rri.Descripcion, '') " +
                " WHEN '' THEN rr.Descripcion " +
                " ELSE rri.Descripcion " +
                " END as " +
                " Descripcion " +
                " FROM " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " rr " +
                " LEFT JOIN " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS) + " rri " +
                " ON rri.IdRiesgo = rr.IdRiesgo " +
                " and rri.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr " +
                " ON rr.IdRiesgo = dr.IdRiesgoPrincipal " +
                " WHERE IdDocumento = " + sqlLiteral(IdDocumento);
        // Each query fails on its own. A failed query leaves its list null, and the other list is
        // still appended.
        try {
            listaRP = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        sql = "Select " +
                " CASE IFNULL(prpi.Descripcion,'') " +
                " WHEN '' THEN prp.Descripcion " +
                " ELSE prpi.Descripcion " +
                " END as Descripcion " +
                " FROM " + context.getString(R.string.TABLA_PRPS) + " prp " +
                " LEFT JOIN " + context.getString(R.string.TABLA_PRPS_IDIOMAS) + " prpi " +
                " ON prpi.IdPRp = prp.IdPrp " +
                " and prpi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " doc " +
                " ON prp.IdPrp = doc.IdPrp " +
                " WHERE IdDocumento = " + sqlLiteral(IdDocumento);
        try {
            listaPrp = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        // Risks are upper-cased, one per line, and PRPs follow on the last line joined by " / "
        // with no trailing newline. For example, risks a and b with PRPs x and y give "A\nB\nx /
        // y".
        if (listaRP != null) {
            for (Entity entity : listaRP) {
                result.append(entity.getRaw("Descripcion").toString().toUpperCase());
                result.append("\n");
            }
        }
        if (listaPrp != null) {
            boolean isFirstPRP = true;
            for (Entity entity : listaPrp) {
                result.append(isFirstPRP ? "" : " / ");
                result.append(entity.getRaw("Descripcion").toString());
                isFirstPRP = false;
            }
        }
        return result.toString();
    }


    /**
     * Pone el código de país en config
     */
    public static void setCountryCode(String value, Context context) {
        Entity config = ConfigHelper.getConfig(context);
        // Without a stored config, the country code is not saved.
        if (config == null)
            return;
        config.put("CodPais", value);
        ConfigHelper.saveConfig(config, context);
    }

    /**
     * Quita de la entidad las fotos cuya fecha de modificación es anterior a la fecha
     * de la última sincronización y convierte las restantes a base64
     */
    public static void applyFechaUpdates(Entity entity, Context context, String AppFechaUpdate) {
        // This runs in two passes. The second pass calls getImageFileNames again after the
        // removals, so photos dropped here are never encoded.
        ArrayList<String> listaFotos = getImageFileNames(entity, context);
        if (listaFotos == null)
            return;
        if (listaFotos.size() == 0)
            return;
        for (String foto : listaFotos) {
            String FechaUpdate = "FechaUpdate" + foto;
            if (entity.getKeys().contains(FechaUpdate)) {
                // para que no compare cadenas vacías
                if (isNullOrEmpty(entity.getRaw(FechaUpdate)))
                    continue;
                // para que no compare fotos vacías
                if (isNullOrEmpty(entity.getRaw(foto)))
                    continue;
                String dateLastSincro = getPhotoSyncDate(AppFechaUpdate, entity.getRaw(foto).toString(), context);
                // A photo is dropped only when it is strictly older than the last sync. When the
                // two dates are equal, the photo is kept and re-sent.
                if (dateStringToLong(entity.getRaw(FechaUpdate).toString()) <
                        dateStringToLong(dateLastSincro)) {
                    // Se quita del entity para que en el UPDATE no se modifique
                    entity.removeField(foto);
                }
            }
        }

        // convertir cada una de las fotos a cadena base64, para poder guardarlas como campo
        ArrayList<String> listaFicherosIn = getImageFileNames(entity, context);
        if (listaFicherosIn == null)
            return;
        if (listaFicherosIn.size() == 0)
            return;

        for (String foto : listaFicherosIn) {
            String fotobase64 = "";
            // If encoding fails, the field is set to an empty string, and the file name it held is
            // lost.
            try {
                if (!isNullOrEmpty(entity.getRaw(foto))) {
                    fotobase64 = encodeFileBase64(entity.getRaw(foto).toString(), context);
                }
            } catch (Exception ex) {
                logAndToastError(ex, context);
            }
            entity.put(foto, fotobase64);
        }
    }

    /**
     * Comprueba si el documento tiene enlaces con alguno de un conjunto fijo de prps
     */
    public static boolean hasPrpLinks(Entity entity, Context context) {
        boolean result = false;
        Entity linksPrp = DbUtils.queryFirstRow(context,
                "SELECT Count(*) as cuenta " +
                        "FROM DocumentosPRPsPRps dp " +
                        "WHERE dp.IdDocumento = " + sqlLiteral(entity.getString("IdDocumento")) +
                        "  AND dp.IdPrp in (1,2,3,61,62,63,68,69,70,75,76,79,80,82,83,85,86,87,91,93,94,95,98,99,100,102,106)");
        if (linksPrp != null) {
            // The count is compared as text, so any value other than "0" counts as linked.
            result = !linksPrp.getString("cuenta").equals("0");
        }
        return result;
    }

    public static boolean hasInitialLoadError(String CodPais, Context mContext) {
        boolean result = false;
        // A country row with a null or empty CodPais matches as 'ES'. When no row matches, the
        // result is false.
        Entity errorCargaInicial = DbUtils.queryFirstRow(mContext,
                "SELECT ErrorCargaInicial " +
                        "FROM " + mContext.getString(R.string.TABLA_PAISES) + " WHERE " +
                        "CASE IfNull(CodPais,'') " +
                        "WHEN '' THEN 'ES' " +
                        "ELSE CodPais END = " + sqlLiteral(CodPais)
        );
        if (errorCargaInicial != null)
            result = errorCargaInicial.isTrue("ErrorCargaInicial");
        return result;
    }

    public static void setInitialLoadError(String CodPais, boolean value, Context mContext) {
        // This uses the same 'ES' fallback match as hasInitialLoadError, so both methods address
        // the same row.
        String sql = "UPDATE " + mContext.getString(R.string.TABLA_PAISES) + " set ErrorCargaInicial = " + (value ? "1" : "0") +
                " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(CodPais);
        DbUtils.executeScript(mContext, sql);
        return;
    }

    public static String getTaskNames(String IdDocumento, Context context) {
        StringBuilder result = new StringBuilder();
        if (context == null)
            return result.toString();
        ArrayList<Entity> taskList = DbUtils.queryRowList(context,
                "SELECT " +
                        "tt.IdTarea, " +
                        " CASE IFNULL(tti.Tarea,'') " +
                        " WHEN '' THEN tt.Tarea " +
                        " ELSE tti.Tarea " +
                        " END as Tarea " +
                        " FROM " + context.getString(R.string.TABLA_DOCUMENTOS_TAREAS) + " dt " +
                        " INNER JOIN " + context.getString(R.string.TABLA_TAREAS) + " tt " +
                        "   ON tt.IdTarea = dt.IdTarea " +
                        " LEFT JOIN " + context.getString(R.string.TABLA_TAREAS_IDIOMAS) + " tti" +
                        " ON tti.IdTarea = tt.Idtarea AND tti.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                        " WHERE dt.IdDocumento = " + sqlLiteral(IdDocumento));
        if (taskList != null) {
            for (Entity rowTask : taskList) {
                // The separator depends on the builder length, so an empty first task name leaves
                // the next name without a leading slash.
                result.append(result.length() == 0 ? "" : "/");
                result.append(rowTask.getRaw("Tarea"));
            }
        }
        return result.toString();
    }

    public static void setChildrenEnabled(boolean status, final View view, Context mContext, ArrayList<Integer> idsNoHabilitar) {
        // The view passed in must be a ViewGroup. This cast is outside the try, so any other view
        // throws ClassCastException.
        final ViewGroup viewGroup = (ViewGroup) view;
        if (idsNoHabilitar == null)
            idsNoHabilitar = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            try {
                // The method recurses into a container even when its id is excluded. Exclusion
                // only skips enabling or disabling that view itself.
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    setChildrenEnabled(status, child, mContext, idsNoHabilitar);
                }
            } catch (ClassCastException e) {
                AppUtils.logException(e, mContext);
            }
            // se omiten las vistas cuyo id está en la lista de excluidas
            if (!idsNoHabilitar.contains(child.getId())) {
                // sólo se cambian los tipos de control de esta lista
                if (child.getClass().getName().equals(EditText.class.getName())
                        || child.getClass().getName().equals(k.class.getName())
                        || child.getClass().getName().equals(IpkImageButton.class.getName())
                        || child.getClass().getName().equals(RadioGroup.class.getName())
                        || child.getClass().getName().equals(s.class.getName())
                        || child.getClass().getName().equals(IpkImageView.class.getName())
                        || child.getClass().getName().equals(CheckBox.class.getName())
                        || child.getClass().getName().equals(androidx.appcompat.widget.g.class.getName())
                        || child.getClass().getName().equals(Switch.class.getName())) {
                    {
                        child.setEnabled(status);
                    }

                }
            }
        }
    }

    /**
     * Convierte los adjuntos de uris a base64
     */
    public static void convertAttachments(EntityList adjuntos, Context context) {
        for (Entity adjunto : adjuntos) {
            if (!isNullOrEmpty(adjunto.getRaw("Adjunto"))) {
                // The name is resolved inside the app's private files directory. The base64 text
                // replaces the name in the same entity.
                Uri uriAdjunto = Uri.fromFile(context.getFileStreamPath(adjunto.getString("Adjunto")));
                String cadenaAdjunto = ImageUtils.encodeFileToBase64(uriAdjunto);
                adjunto.put("Adjunto", cadenaAdjunto);
            }
        }
    }

    /**
     * Comprueba si el informe es un parte diario
     */
    public static boolean isDailyReport(String IdDocumento, Context context) {
        ArrayList<Entity> esParteDiario = DbUtils.queryRowList(context,
                "SELECT " +
                        " CASE IfNull(esParteDiario,'') " +
                        "   WHEN '' THEN '0' " +
                        " ELSE esParteDiario " +
                        " END as ParteDiario, * from " +
                        context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr " +
                        " INNER JOIN " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) +
                        " rr ON rr.IdRiesgo = dr.IdRiesgoPrincipal " +
                        " WHERE dr.IdDocumento = " + sqlLiteral(IdDocumento)
        );
        // This is true only when the document has exactly one principal risk and that risk is
        // flagged '1'. A null flag counts as '0', and several risks give false even when all of
        // them are flagged.
        return ((esParteDiario != null)
                && esParteDiario.size() == 1 && esParteDiario.get(0).getString("ParteDiario").equals("1")
        );
    }

    /**
     * Devuelve la fecha actual con el formato que se le pase
     *
     * @param format formato de la fecha que se quiere obtener
     *               formato válido para TSQL es 'yyyy-MM-dd HH:mm:ss'
     */
    public static String formatCurrentDate(String format) {
        // This uses the default locale and time zone, and an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        String date = sdf.format(calendar.getTime());
        return date;
    }

    /**
     * Devuelve la última ubicación y su dirección de un documento
     */
    public static Entity getLastLocation(String IdDocumento, Context context) {
        Entity lastLocation = null;
        lastLocation = DbUtils.queryFirstRow(context,
                "Select UltimaUbicacion, " +
                        "DireccionUltimaUbicacion " +
                        "from " + context.getString(R.string.TABLA_DOCUMENTOS) +
                        " WHERE IdDocumento = " + sqlLiteral(IdDocumento) + " "
        );
        return lastLocation;
    }

    // Devuelve el valor como literal de cadena SQL entre comillas
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


}
