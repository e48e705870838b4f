package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.io.File;
import java.util.ArrayList;

public class Documento extends DrawerActivity implements OnMapReadyCallback {
    private ListView listDocumentacion;

    private DocumentosAdapter dbHelper;

    private final int requestCode;
    private ListView listEmpresas;

    private EntityList anomalias;
    private EntityList empresas;

    private SelectableListAdapter anomaliasAdapter;
    private SelectableListAdapter anomaliasAdapterAlt;
    private GridView gridAnomalias;

    private FotosAdapter documentacionAdapter;

    private Context context;

    private LinearLayout layoutDatos;
    private EntityList documentoOriginal;
    private EntityList registrosAuxiliares;
    private EntityList documentacion;

    private IpkImageButton photoButton;
    private IpkImageButton addButton;
    private IpkImageButton agenteDescargaAddButton;

    private IpkImageButton botonFiltroUno;
    private IpkImageButton botonFiltroSeis;
    private IpkImageButton botonFiltroSiete;
    private IpkImageButton botonFiltroOcho;
    private IpkImageButton botonEstadoDiez;
    private IpkImageButton botonFiltroDoce;
    private IpkImageButton supervisorAndamiosButton;
    private IpkImageButton botonFiltroCatorce;

    private IpkImageButton botonFiltroNueve;
    private Menu menu;

    private IpkImageButton botonFiltroDiez;
    private IpkImageButton botonFiltroOnce;
    private IpkImageButton botonFiltroTrece;

    private EditText editFecha;
    private EditText editHoraInicio;
    private EditText editHoraFin;

    private void loadAnomalias() {

        String selectQuery = "   Select  d.DeficienciaDetectada, d.Descripcion, d.FechaUpdate, d.IdAnomalia, d.IdDocumento, d.LocationUpdate, d.MedidasCorrectoras,  strftime('%Y-%m-%d',d.FechaCorreccion) as FechaCorreccion,  strftime('%Y-%m-%d',d.FechaDeteccion) as FechaDeteccion,  strftime('%Y-%m-%d',d.FechaPropuesta) as FechaPropuesta,  CASE IfNull(Corregido,0)  WHEN 1 THEN ('Corregido ' || strftime('%Y-%m-%d',d.FechaCorreccion))  ELSE '' END  as Estado, IfNull(Corregido,0) as Corregido, (Select count(*) as NumFotos from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " af  Where af.IdDocumento = d.IdDocumento and af.IdAnomalia = d.IdAnomalia) as NumFotos  from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " d  Where d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";
        try {
            if (anomalias == null)
                anomalias = new EntityList();

            EntityList anomaliasNuevas = DbUtils.queryRowListOnDatabase(DbUtils.getDatabase(context, getString(R.string.BDName)), selectQuery);

            AppUtils.replaceContents(anomalias, anomaliasNuevas);

            if (anomaliasAdapter == null) {
                anomaliasAdapter = new SelectableListAdapter(context, anomalias, R.layout.lista_anomalias);
            }

            if (gridAnomalias != null && gridAnomalias.getAdapter() == null) {
                gridAnomalias.setAdapter(anomaliasAdapter);
            }
            anomaliasAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }

        loadPhotos();

    }

    private void refreshAnomalias(boolean refresh) {
        if (refresh) {
            loadAnomalias();
        }
    }

    private void clearResponsable(IpkImageButton targetButton) {
        if (targetButton == null) return;
        Entity operario = null;
        String idOperario = "";

        // Básicamente leemos el id:
        if (targetButton == addButton) {
            idOperario = getDocumento().getString("IdJefeTrabajoDescargo");
            getDocumento().put("IdJefeTrabajoDescargo", "");
            getDocumento().put("JefeTrabajoDescargo", "");
        }

        if (targetButton == botonFiltroSeis) {
            idOperario = getDocumento().getString("IdJefeTrabajoProximidad");
            getDocumento().put("IdJefeTrabajoProximidad", "");
            getDocumento().put("JefeTrabajoProximidad", "");
        }

        if (targetButton == botonFiltroSiete) {
            idOperario = getDocumento().getString("IdJefeTETBT");
            getDocumento().put("IdJefeTETBT", "");
            getDocumento().put("JefeTETBT", "");
        }

        if (targetButton == agenteDescargaAddButton) {
            idOperario = getDocumento().getString("IdAgenteDescarga");
            getDocumento().put("IdAgenteDescarga", "");
            getDocumento().put("AgenteDescarga", "");
        }

        if (targetButton == botonFiltroDoce) {
            idOperario = getDocumento().getString("IdEncargado");
            getDocumento().put("IdEncargado", "");
            getDocumento().put("Encargado", "");
        }

        if (targetButton == botonFiltroOnce) {
            idOperario = getDocumento().getString("IdJefeObra");
            getDocumento().put("IdJefeObra", "");
            getDocumento().put("JefeObra", "");
        }

        if (targetButton == botonFiltroTrece) {
            idOperario = getDocumento().getString("IdRecursoPreventivo");
            getDocumento().put("IdRecursoPreventivo", "");
            getDocumento().put("RecursoPreventivo", "");
        }

        if (targetButton == botonFiltroDiez) {
            idOperario = getDocumento().getString("IdOperarioLocal");
            getDocumento().put("IdOperarioLocal", "");
            getDocumento().put("OperarioLocal", "");
        }

        if (targetButton == botonFiltroUno) {
            idOperario = getDocumento().getString("IdCoorMMCargas");
            getDocumento().put("IdCoorMMCargas", "");
            getDocumento().put("CoorMMCargas", "");
        }
        if (targetButton == supervisorAndamiosButton) {
            idOperario = getDocumento().getString("IdSupervisorAndamios");
            getDocumento().put("IdSupervisorAndamios", "");
            getDocumento().put("SupervisorAndamios", "");
        }
        if (targetButton == photoButton) {
            idOperario = getDocumento().getString("IdSupervisorLineasVida");
            getDocumento().put("IdSupervisorLineasVida", "");
            getDocumento().put("SupervisorLineasVida", "");
        }
        if (targetButton == botonFiltroNueve) {
            idOperario = getDocumento().getString("IdSeñalista");
            getDocumento().put("IdSeñalista", "");
            getDocumento().put("Señalista", "");
        }
        if (targetButton == botonFiltroCatorce) {
            idOperario = getDocumento().getString("IdRecursoPreventivoSuplente");
            getDocumento().put("IdRecursoPreventivoSuplente", "");
            getDocumento().put("RecursoPreventivoSuplente", "");
            getDocumento().put("FechaEntradaRPSuplente", "");
        }
        if (targetButton == botonFiltroOcho) {
            idOperario = getDocumento().getString("IdRespVerificaPruebas");
            getDocumento().put("IdRespVerificaPruebas", "");
            getDocumento().put("RespVerificaPruebas", "");
        }

        operario = DbUtils.getRow(context, "Select * From " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + "   Where Dni = '" + idOperario + "'  and IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");
        // Borramos si hay operario:
        if ( (operario != null) && ! idOperario.equals(getDocumento().getString("IdJefeTrabajo")  ))
            deleteOperario(operario);

        loadFormData();

    }

    private void loadEmpresas() {
        try {

            String selectQuery = "Select * from " + getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL) + " d  Where d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";

            if (empresas == null)
                empresas = new EntityList();

            EntityList empresasNuevas = DbUtils.queryRowListOnDatabase(DbUtils.getDatabase(context, getString(R.string.BDName)), selectQuery);

            AppUtils.replaceContents(empresas, empresasNuevas);

            if (dbHelper == null) {
                dbHelper = new DocumentosAdapter(context, empresas, R.layout.lista_empresas);
            }

            if (listEmpresas != null && listEmpresas.getAdapter() == null) {
                listEmpresas.setAdapter(dbHelper);
            }
            dbHelper.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }


    }

    private void checkWeatherAlerts(LatLng warnPos, boolean updateAffected) {
        LatLng currentPos = warnPos;

        if (currentPos == null) {

            Location location = AppUtils.getLastKnownLocation(context);

            currentPos = new LatLng(location.getLatitude(), location.getLongitude());
        }

        String fechaIni = (editFecha.getText().toString()).substring(0, 10) + " " + editHoraInicio.getText().toString();
        String fechaFin = (editFecha.getText().toString()).substring(0, 10) + " " + editHoraFin.getText().toString();

        String nuevoTimestamp = (fechaIni + fechaFin).replace("-", "").replace(":", "").replace(" ", "");

        String fechaIniSql = DatabaseUtils.sqlEscapeString(fechaIni);
        String fechaFinSql = DatabaseUtils.sqlEscapeString(fechaFin);


        EntityList alertasEncontradas = new EntityList();
        ArrayList<Entity> alertasVigentes = DbUtils.queryRowList(context, "SELECT *, strftime('%Y-%m-%d %H:%M',FechaInicio) fIni, strftime('%Y-%m-%d %H:%M',FechaFin) fFin    FROM AlertasAemet  WHERE Severidad <> 'Minor'  AND ((strftime('%Y-%m-%d %H:%M',FechaInicio) <= " + fechaIniSql + "  AND strftime('%Y-%m-%d %H:%M',FechaFin) >= " + fechaIniSql + ") " + (!AppUtils.isNullOrEmpty(getDocumento().getString("HoraFin")) ? " Or (strftime('%Y-%m-%d %H:%M',FechaInicio) <= " + fechaFinSql + "  AND strftime('%Y-%m-%d %H:%M',FechaFin) >= " + fechaFinSql + ") " : "") + ")");
        Boolean encontradas = false;

        if (alertasVigentes != null) {
            for (Entity checkAlert : alertasVigentes) {
                String[] areas = checkAlert.getString("AreaPoligono").split("#");
                for (String area : areas) {
                    if (AppUtils.isNullOrEmpty(area) == false) {
                        ArrayList<LatLng> alertArea = new ArrayList<LatLng>();
                        for (String pos : area.split(" ")) {
                            if (AppUtils.isNullOrEmpty(pos) == false)
                                alertArea.add(new LatLng(Float.parseFloat(pos.split(",")[0]), Float.parseFloat(pos.split(",")[1])));
                        }
                        boolean enArea = c.a.b.a.c_2.a(currentPos, alertArea, false);
                        if (enArea) {
                            checkAlert.put("IdDocumento", getDocumento().getString("IdDocumento"));
                            alertasEncontradas.add(checkAlert);
                            encontradas = true;
                        }
                    }
                }
            }

        }

        if (AppUtils.isCurrentWorkChief(getDocumento(), context) && isActive()) {

            // Si encontramos alertas o ha cambiado ya la hora, lo actualizamos:
            if (encontradas || (nuevoTimestamp.equals(getAlertasMeteorologicasTimestamp()) == false || updateAffected)) {
                EntityList alertasAnteriores = DbUtils.queryRowList(context, "SELECT *  FROM " + getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS) + "  WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");

                if (alertasAnteriores != null) {
                    AppUtils.syncTable(context, alertasAnteriores, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS_DELETE), false);
                    AppUtils.updateRecords(alertasAnteriores, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), context);
                }


                if (alertasEncontradas.size() > 0) {  // Guardamos en la tabla
                    AppUtils.syncTable(context, alertasEncontradas, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), false);
                }

                DbUtils.executeScript(context, "UPDATE " + getString(R.string.TABLA_DOCUMENTOS) +
                        " SET  AlertasMeteorologicasTimestamp = " + DatabaseUtils.sqlEscapeString(nuevoTimestamp) + " , FechaUpdate = '" + AppUtils.getCurrentTimestamp() + "'" +
                        " WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");

            }
        } else {
            alertasEncontradas = DbUtils.queryRowList(context, "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS) + " WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");
        }


        if (alertasEncontradas != null && alertasEncontradas.size() > 0) {
            drawAreaPolygons(currentPos, alertasEncontradas);
        }

        updateAlertIcon(menu);

    }

    private void loadDocumentacion() {

        String selectQuery = "SELECT d.IdDocumentacion, d.IdDocumento," +
                "  CASE IFNULL(pi.Nombre,'') WHEN '' THEN p.Nombre ELSE pi.Nombre END as Nombre," +
                "  CASE IFNULL(pi.Url,'') WHEN '' THEN p.Url ELSE pi.Url END as Url" +
                "  FROM " + getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " d" +
                "  INNER JOIN " + getString(R.string.TABLA_DOCUMENTACION) + "  p" +
                "   ON p.IdDocumentacion = d.IdDocumentacion" +
                "  LEFT JOIN " + getString(R.string.TABLA_DOCUMENTACION_IDIOMAS) + " pi" +
                "  ON pi.IdDocumentacion = p.IdDocumentacion and pi.IdIdioma = '" + AppUtils.getCountryCode() + "'" +
                " WHERE d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";

        try {

            if (documentacion == null)
                documentacion = new EntityList();

            EntityList pddNuevos = DbUtils.queryRowList(context, selectQuery);

            AppUtils.replaceContents(documentacion, pddNuevos);

            if (documentacionAdapter == null) {
                documentacionAdapter = new FotosAdapter(context, documentacion, R.layout.lista_documentacion);
            }

            documentacionAdapter.k(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    Entity documento = (Entity) v.getTag();

                    if (AppUtils.isNullOrEmpty(documento.getRaw("Url")) == false) {
                        final Intent currentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(documento.getString("Url")));
                        saveDocumentacionLog(documento.getString("IdDocumentacion"));
                        getIntent().putExtra("IdDocumentacionEnLectura", documento.getString("IdDocumentacion") );
                        startActivityForResult(currentIntent, RequestCodes.VIEW_DOCUMENTATION);
                    }

                }
            });

            if (listDocumentacion != null && listDocumentacion.getAdapter() == null) {
                listDocumentacion.setAdapter(documentacionAdapter);
            }
            documentacionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }

    }

    private void openPhotoPreview() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        File file;

        // Copiamos la foto a un fichero en la carpeta de descargas para mostrarla
        file = AppUtils.copyStoredFile(getDocumento().getString("FotoEpis"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);

        if (file == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "image/*");
        }

        context.startActivity(intent);
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);

    }

}
