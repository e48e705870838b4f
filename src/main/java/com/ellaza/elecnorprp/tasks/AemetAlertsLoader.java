/*
 * Downloads weather alerts and syncs them into the AlertasAemet table. A first request to the
 * configured base URL plus "aemet/avisos", with an API key header, returns JSON whose first
 * entity's "datos" field is the URL of the data. The second request fetches a tar, which may be
 * gzip-encoded. It is saved into a freshly cleaned ficheros_aemet folder under the app files dir
 * and extracted. Each extracted XML is parsed by string splitting into one Entity per area, and
 * the list is synced. The calling Context must implement ResultListener, because onPostExecute
 * hands the result to it.
 */
package com.ellaza.elecnorprp.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.JsonUtils;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Tarea en background para recuperar datos alertas meteorológicas de aemet
 */
@SuppressWarnings("ALL")
public class AemetAlertsLoader extends AsyncTask<TaskParams, Integer, TaskParams> {

    @Override
    protected TaskParams doInBackground(TaskParams... params) {
        // A new client is built for each run, with 30-second connect, write and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS).build();
        Request request;
        Response response;

        publishProgress(0);
        // Only the first TaskParams is used, and its context supplies the config, the API key and
        // the files dir.
        TaskParams taskParams = params[0];

        try {
            // 1) CARGAMOS FICHERO con datos aemet
            request = new Request.Builder().url(com.ellaza.elecnorprp.utils.ConfigHelper.getConfig(taskParams.getContext()).getString("Url") + "aemet/avisos").get()
                    .addHeader("api_key", taskParams.getContext().getString(R.string.apikey_aemet))
                    .addHeader("acept", "application/json").addHeader("cache-control", "no-cache").build();

            response = client.newCall(request).execute();

            if (response.code() != 200) {
                response.close();
                taskParams.setException(new Exception("ERROR RECUPERANDO DATOS ALERTAS METEORLÓGICAS AEMET"));
                return taskParams;
            }

            switch (response.code()) {
                case 200:
                case 400:
                    break;
                default:
                    return taskParams;
            }

            // gestion fichero respuesta
            ArrayList<Entity> aemetArrayList = JsonUtils.parseJsonResponse(response.header("content-encoding") != null
                    ? response.header("content-encoding").equals("gzip")
                    ? new GZIPInputStream(response.body().byteStream())
                    : response.body().byteStream()
                    : response.body().byteStream(), taskParams.getContext());

            // A null parse result returns with no exception set and no sync, so the table keeps
            // its previous alerts. An empty list fails at get(0) and goes to the outer catch.
            if(aemetArrayList == null)
                return taskParams;

            // A missing "datos" field gives "", which makes the request builder below throw
            // IllegalArgumentException; the outer catch handles it.
            Entity entityLocal = aemetArrayList.get(0);
            String endPoint = entityLocal.getString("datos");

            // 2) CARGAMOS FICHERO con los datos reales
            request = new Request.Builder().url(endPoint).get().addHeader("acept", "application/json")
                    .addHeader("cache-control", "no-cache").build();
            // The second request goes to the URL taken from the first response and does not send
            // the API key header.
            response = client.newCall(request).execute();

            // As with the first request, a non-200 status here returns with an exception set.
            if (response.code() != 200) {
                taskParams.setException(new Exception("ERROR RECUPERANDO DATOS ALERTAS METEORLÓGICAS AEMET"));
                return taskParams;
            }

            switch (response.code()) {
                case 200:
                case 400:
                    break;
                default:
                    return taskParams;
            }

            // Only an exact "gzip" content-encoding header value wraps the body in
            // GZIPInputStream. Any other value, or no header, is read as is.
            InputStream openDataBytesTar = response.header("content-encoding") != null
                    ? response.header("content-encoding").equals("gzip")
                    ? new GZIPInputStream(response.body().byteStream())
                    : response.body().byteStream()
                    : response.body().byteStream();

            // Extraemos el tar de aemet
            // 3) LEEMOS los ficheros extraidos y procesamos los XML con alertas

            File aemetTempDir = new File(taskParams.getContext().getFilesDir(), "ficheros_aemet");

            // Cleaning first stops XML left from an earlier run from being read and synced again.
            if (aemetTempDir.exists())
                org.apache.commons.io.FileUtils.cleanDirectory(aemetTempDir);

            // The save must come before the extraction, which reads the saved tar. Both calls use
            // the folder name that aemetTempDir points to, which the listing below reads.
            AppUtils.saveStreamToFile(openDataBytesTar, "fichero_alertas.tar", "ficheros_aemet", taskParams.getContext());
            AppUtils.extractArchive(taskParams.getContext(), "fichero_alertas.tar", "ficheros_aemet");

            // listar alertas extraidas en el directorio
            File[] aemetFiles = aemetTempDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The match ignores case and keeps only XML files, so the tar itself is left
                    // out.
                    return pathname.getName().toUpperCase().endsWith(".XML");
                }
            });

            // leemos las alertas extraidas procesando los XML
            EntityList entityResult = new EntityList();

            // A malformed file is logged and skipped, and the other files are still read and synced
            // below.
            try {

                // If the directory is missing, listFiles returns null and the loop throws. The
                // catch after the loop takes it and an empty list is synced.
                for (File fileTemp : aemetFiles) try {
                    //  leer fichero
                    String currentXml = org.apache.commons.io.IOUtils.toString(org.apache.commons.io.FileUtils.openInputStream(fileTemp), "UTF-8");
                    // Only the text between the first and second "<info>" is parsed. A file
                    // without "<info>" throws here and is skipped by the inner catch.
                    String dataXml = currentXml.split("<info>")[1];
                    Entity entityXml = new Entity();
                    // Each start index adds the length of its opening tag: 11 for "<eventCode>",
                    // and likewise 7, 9, 10 and 13 further down.
                    int posAndEvento = dataXml.indexOf("<eventCode>") + 11;
                    int posEventoEnd = dataXml.indexOf("</eventCode>");
                    // The first value is split on ';'. For "abc;def", CodEvento is "abc" and
                    // DescEvento is "def". A value without ';' throws, and the file is skipped.
                    String codEvento = dataXml.substring(posAndEvento, posEventoEnd).split("<value>")[1].split("</value>")[0]
                            .split(";")[0];
                    String descEvento = dataXml.substring(posAndEvento, posEventoEnd).split("<value>")[1].split("</value>")[0]
                            .split(";")[1];

                    // inicializamos propiedades resultado
                    entityXml.put("CodEvento", codEvento);
                    entityXml.put("DescEvento", descEvento);

                    int posStartTag = dataXml.indexOf("<onset>") + 7;
                    int posEndTag = dataXml.indexOf("</onset>");
                    // The first 19 characters of an ISO timestamp "yyyy-MM-ddTHH:mm:ss+zz:zz"
                    // become "yyyy-MM-dd HH:mm:ss". A shorter value throws and skips the file.
                    String fechaInicioAviso = dataXml.substring(posStartTag, posEndTag).substring(0, 19).replace("T", " ");

                    entityXml.put("FechaInicio", fechaInicioAviso);

                    posStartTag = dataXml.indexOf("<expires>") + 9;
                    posEndTag = dataXml.indexOf("</expires>");

                    String fechaFinAviso = dataXml.substring(posStartTag, posEndTag).substring(0, 19).replace("T", " ");

                    entityXml.put("FechaFin", fechaFinAviso);

                    posStartTag = dataXml.indexOf("<severity>") + 10;
                    posEndTag = dataXml.indexOf("</severity>");

                    // Kept as the raw text between the tags.
                    String severidad = dataXml.substring(posStartTag, posEndTag);

                    entityXml.put("Severidad", severidad);

                    // titulo
                    if (dataXml.contains("<headline>")) {
                        posStartTag = dataXml.indexOf("<headline>") + 10;
                        posEndTag = dataXml.indexOf("</headline>");
                        String titulo = dataXml.substring(posStartTag, posEndTag);
                        entityXml.put("Titulo", titulo);
                    }

                    // descripción
                    if (dataXml.contains("<description>")) {
                        posStartTag = dataXml.indexOf("<description>") + 13;
                        posEndTag = dataXml.indexOf("</description>");
                        String descripcion = dataXml.substring(posStartTag, posEndTag);
                        entityXml.put("Descripcion", descripcion);
                    }

                    // instrucciones
                    if (dataXml.contains("<instruction>")) {
                        posStartTag = dataXml.indexOf("<instruction>") + 13;
                        posEndTag = dataXml.indexOf("</instruction>");
                        String instrucciones = dataXml.substring(posStartTag, posEndTag);
                        entityXml.put("Instrucciones", instrucciones);
                    }

                    // The chunk before the first "<area>" has no "</area>" and is skipped. Each
                    // later chunk produces one alert entity.
                    String[] xlmElements = dataXml.split("<area>");

                    for (String xmlElementTemp : xlmElements) {
                        if (!xmlElementTemp.contains("</area>"))
                            continue;

                        // codigo
                        posStartTag = xmlElementTemp.indexOf("<geocode>") + 9;
                        posEndTag = xmlElementTemp.indexOf("</geocode>");
                        // Only the first <value> inside geocode is kept.
                        String codigoArea = xmlElementTemp.substring(posStartTag, posEndTag).split("<value>")[1]
                                .split("</value>")[0];

                        entityXml.put("GeoCode", codigoArea);

                        // area
                        posStartTag = xmlElementTemp.indexOf("<areaDesc>") + 10;
                        posEndTag = xmlElementTemp.indexOf("</areaDesc>");
                        String area = xmlElementTemp.substring(posStartTag, posEndTag);

                        entityXml.put("AreaDesc", area);

                        // obtenemos los datos de los poligonos, separados por '#'
                        String codigoPoligonosPos = "";

                        // codigoPoligonosPos is declared inside the area loop, so each area starts
                        // empty. Two polygons p1 and p2 give "p1#p2", and an area without polygons
                        // gives "".
                        String[] polygons = xmlElementTemp.split("<polygon>");

                        for (String poligonXmlTemp : polygons) {
                            if (!poligonXmlTemp.contains("</polygon>"))
                                continue;

                            // In each chunk after a "<polygon>" split, the polygon text is
                            // everything before "</polygon>".
                            posStartTag = poligonXmlTemp.indexOf("</polygon>");
                            String readPoligonPosValue = poligonXmlTemp.substring(0, posStartTag);

                            String poligonoChar = AppUtils.isNullOrEmpty(codigoPoligonosPos) ? "" : "#";
                            codigoPoligonosPos += poligonoChar + readPoligonPosValue;
                        }

                        entityXml.put("AreaPoligono", codigoPoligonosPos);

                        // entityXml is reused across areas, so a snapshot is stored. Each clone
                        // carries the event fields plus this area's fields.
                        entityResult.add(entityXml.clone());
                    }
                } catch (Exception e) {
                    // Logs and moves on to the next file. Areas already added from a file that
                    // fails part-way stay in the list.
                    Log.e("ElecnorPRP", e.getMessage(), e);
                }

            } catch (Exception e) {
                // A missing directory is only logged; no exception is set on taskParams.
                Log.e("ElecnorPRP", e.getMessage(), e);
            }

            // sincronizamos las alertas leidas con la tabla AlertasAemet

            AppUtils.syncTable(taskParams.getContext(), entityResult, "AlertasAemet", true);

        } catch (Exception e) {
            // Failures outside the file loop go to logAndToastError. taskParams is still returned
            // with the exception set.
            taskParams.setException(e);
            AppUtils.logAndToastError(e, taskParams.getContext());
        }

        // The same object goes to onPostExecute, with any exception set on it.
        return taskParams;
    }

    /**
     * The context is cast to ResultListener on the UI thread. A context that does not implement it
     * throws ClassCastException.
     */
    @Override
    protected void onPostExecute(TaskParams results) {
        super.onPostExecute(results);

        // devolvemos control mediante la interfaz del activity que ha lanzado la tarea
        ((ResultListener) results.getContext()).onResult(results);
    }
}
