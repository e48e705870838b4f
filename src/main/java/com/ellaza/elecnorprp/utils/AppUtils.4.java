package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import f.b.a.b_2;
import f.b.a.d_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AppUtils
{


    public static String buildDocumentFilter(Context ctx, String p_Alias, boolean pConVArias, boolean pSoloPendiente)
    {
        String pAlias = p_Alias == null ? "" : p_Alias;
        String preAlias = pAlias.length() == 0 ? "" : pAlias + ".";
        StringBuilder sbFiltro = new StringBuilder();
        String u_Perfil = UserSession.getProfile(ctx);
        String u_Id = UserSession.getDni(ctx);
        boolean verTodo = UserSession.seesAllCountries(ctx);
        String listaDelegaciones = UserSession.getDelegationCodeList(ctx);
        String listaCountries = UserSession.getCountryCodeList(ctx);
        String listaDns = UserSession.getDnCodeList(ctx);

        if (u_Perfil.equals("JT"))
        {
            sbFiltro.append(" ").append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("'");
        } else if (u_Perfil.equals("JO")) {
            sbFiltro.append(" (");
            sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("'")
                    .append(pConVArias ? " AND " : " OR ")
                    .append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("') ");

            if (!pConVArias && !isNullOrEmpty(listaDelegaciones + listaDns + listaCountries)) {
                sbFiltro.append(" OR (");
                sbFiltro.append((listaDelegaciones.length() == 0 ? "" : preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                sbFiltro.append((listaDns.length() == 0 ? "" : (listaDelegaciones.length() == 0 ? "" : " OR ")  + preAlias + "IdDN IN (" + listaDns + ")"));
                sbFiltro.append((listaCountries.length() == 0 ? "" : ((listaDelegaciones + listaDns).length() == 0 ? "" : " OR ")  + preAlias + "IdCP IN (" + listaCountries + ")"));
                sbFiltro.append(")");
            }

            if (pSoloPendiente) {
                sbFiltro.append(" AND (Upper(").append(preAlias).append("Estado) = 'APROBADO EN' ");
                sbFiltro.append(" OR (Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND IfNull(").append(preAlias).append("SinEncargado,0) = 1)) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(" ");
            }
        }else if (u_Perfil.equals("JCP")) {
            sbFiltro.append(" (");
            sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("' OR (");
            sbFiltro.append(preAlias).append("IdCP = '").append(UserSession.getCountryCode(ctx)).append("' ");
            sbFiltro.append((listaDelegaciones.length() == 0 ? "" :  " OR " + preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
            sbFiltro.append((listaDns.length() == 0 ? "" : " OR " + preAlias + "IdDN IN (" + listaDns + ")"));
            sbFiltro.append((listaCountries.length() == 0 ? "" : " OR " + preAlias + "IdCP IN (" + listaCountries + ")"));
            sbFiltro.append(" ))");
            if (pSoloPendiente) {
                sbFiltro.append(" AND ");
                sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("'  AND (Upper(").append(preAlias).append("Estado) = 'APROBADO EN' ");
                sbFiltro.append(" OR (Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND IfNull(").append(preAlias).append("SinEncargado,0) = 1)) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(" ");
            }
        } else if (u_Perfil.equals("ENC")) {
            if (pSoloPendiente && pConVArias) {
                sbFiltro.append("(");
                sbFiltro.append(preAlias).append("IdEncargado = '").append(u_Id).append("' ");
                sbFiltro.append(" AND Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(") ");

            } else {
                sbFiltro.append(" (");
                sbFiltro.append(preAlias).append("IdEncargado = '").append(u_Id).append("' ");
                sbFiltro.append(pConVArias ? " AND " : " OR ");
                // si ENC - si soy JT de alguno, lo sumo tambien
                sbFiltro.append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("') ");
                if (!pConVArias && !isNullOrEmpty(listaDelegaciones + listaDns + listaCountries)) {
                    sbFiltro.append(" OR (");
                    sbFiltro.append((listaDelegaciones.length() == 0 ? "" : preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                    sbFiltro.append((listaDns.length() == 0 ? "" : (listaDelegaciones.length() == 0 ? "" : " OR ") + preAlias + "IdDN IN (" + listaDns + ")"));
                    sbFiltro.append((listaCountries.length() == 0 ? "" : ((listaDelegaciones + listaDns).length() == 0 ? "" : " OR ") + preAlias + "IdCP IN (" + listaCountries + ")"));
                    sbFiltro.append(")");
                }
            }

        } else if (u_Perfil.equals("ADM") || u_Perfil.equals("ADMP")) {
            sbFiltro = new StringBuilder(preAlias + "CodPais = '" + AppUtils.getCodPaisPref(ctx) + "' ");

        } else if (u_Perfil.equals("TSP") || u_Perfil.equals("AUD")) {

            if (!verTodo) {

                sbFiltro.append(" ").append(preAlias).append("IdDEL = '").append(UserSession.getDelegationCode(ctx)).append("' ");

                sbFiltro.append((listaDelegaciones.length() == 0 ? "" : " OR " + preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                sbFiltro.append((listaDns.length() == 0 ? "" : " OR " + preAlias + "IdDN IN (" + listaDns + ")"));
                sbFiltro.append((listaCountries.length()  == 0 ? "" : " OR " + preAlias + "IdCP IN (" + listaCountries + ")"));


            } else {

                sbFiltro.append(" 1=1 ");

            }

        } else{
            sbFiltro = new StringBuilder(" 1=0 ");
        }
        return " (" + sbFiltro.toString() + ") ";
    }

    /**
     * Obtiene un EntityList con los registros de la tabla cuyas columnas de foto se han modificado despues
     * de la ultima fecha de sincronizacion registrada para cada archivo.
     *
     * @param pNombreTabla nombre de la tabla de documentos
     * @param c            contexto
     * @return los registros modificados, o null si no hay columnas de foto o falla la consulta
     */
    public static EntityList queryChangedRecords(String pNombreTabla, Context c) {
        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));
        EntityList pushes = null;
        ArrayList<String> columnasFotoFechaUpdate = getImageFileNamesOfTable(pNombreTabla, c);// en DocumentosPRPs existen columnas de tipo foto e interesan modificadas tb
        if (columnasFotoFechaUpdate == null) {
            return null;
        }
        StringBuilder sbQrySincPhotos = new StringBuilder();
        StringBuilder sbWhere = new StringBuilder();
        boolean first = true;
        int ord = 1;
        for (String columna : columnasFotoFechaUpdate) {
            sbQrySincPhotos.append(" LEFT JOIN " + c.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO) + " AS q" + ord + " ON "
                    + " q" + ord + ".Archivo = " + pNombreTabla + "." + columna + " AND "
                    + " q" + ord + ".Tabla = '" + pNombreTabla + "' ");
            sbWhere.append(first ? " " : " OR ").append(pNombreTabla).append(".FechaUpdate").append(columna).append(" >=  CASE LENGTH(IfNull(").append(" q" + ord + ".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ").append(" q" + ord + ".Fecha END ");
            first = false;
            ord++;
        }
        try {
            if (UserSession.isJt(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString());
            } else if (UserSession.isEncoder(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString() + " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'')   and IdEncargado = '" + UserSession.getDni(c) + "') ");
            } else if (UserSession.isJo(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString() + " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'')   and IdJefeObra = '" + UserSession.getDni(c) + "') ");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, c);
        }
        return pushes;
    }

    /**
     * Llama a updateSyncLog para cada tabla de TABLAS_DOCUMENTO
     */
    public static void processDocumentTables(Context c) {
        String tablasDocumentos = c.getString(R.string.TABLAS_DOCUMENTO);
        for (String tabla : tablasDocumentos.split(",")) {
            updateSyncLog(tabla, c);
        }
    }

    /**
     * Extrae un archivo comprimido en la carpeta destino indicada
     *
     * @param c                   contexto
     * @param nombreArchivoOrigen nombre del archivo dentro de la carpeta destino
     * @param rutaDestino         carpeta relativa a getFilesDir()
     */
    public static void extractArchive(Context c, String nombreArchivoOrigen, String rutaDestino) {
        d_2 ai = null;
        try {
            File outputDir = new File(c.getFilesDir(), rutaDestino);
            File file = new File(outputDir, nombreArchivoOrigen);
            ai = new d_2(new BufferedInputStream(new FileInputStream(file)));
            b_2 archiveEntry;
            while ((archiveEntry = ai.H()) != null) {
                int l;
                byte[] buf = new byte[2048];
                File unzipFile = new File(outputDir, archiveEntry.a());
                if (!isInsideFolder(outputDir, unzipFile)) {
                    continue;
                }
                FileOutputStream outputStream = new FileOutputStream(unzipFile);
                BufferedOutputStream badOut = new BufferedOutputStream(outputStream);
                while ((l = ai.read(buf)) != -1) {
                    badOut.write(buf, 0, l);
                }
                badOut.flush();
                badOut.close();
            }
        } catch (Exception ex3) {
            AppUtils.logException(ex3, c);
        } finally {
            try {

                if (ai != null) {
                    ai.close();
                }
            } catch (IOException e) {
                AppUtils.logException(e, c);
            }
        }
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Llama a deleteDocumentRows para cada entidad recibida
     *
     * @param entidadesRecibidas entidades a procesar
     * @param context            contexto
     */
    public static void processDocuments(EntityList entidadesRecibidas, Context context) {

        for (Entity o : entidadesRecibidas) {
            deleteDocumentRows(o, context);
        }
    }

}
