package com.ellaza.elecnorprp.utils;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.actions.DataActions;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class AppUtils {

	public static String buildStateFilter(Entity filters) {
		StringBuilder estadoFiltro = new StringBuilder();
		if (filters != null) {
			if (!isNullOrEmpty(filters.getRaw("VB_JT")) && (filters.isTrue("VB_JT"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado JT%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_JT")) && (filters.isTrue("RE_JT"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado JT%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("VB_ENC")) && (filters.isTrue("VB_ENC"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado EN%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_ENC")) && (filters.isTrue("RE_ENC"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado EN%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("VB_JO")) && (filters.isTrue("VB_JO"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado JO%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_JO")) && (filters.isTrue("RE_JO"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado JO%' ");
			}
			// Once at least one state is selected, rows with a null or empty Estado are also kept.
			// For example, VB_JT and RE_ENC set gives the Aprobado JT clause OR the Rechazado EN
			// clause OR the empty-Estado clause.
			if (estadoFiltro.length() > 0)
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " IfNull(dd.Estado,'') = '' ");
		}

		// With no state flag set, " 1 = 1 " is returned so callers can always put the result into
		// a WHERE clause. The parts are joined by OR, so wrap the result in parentheses before
		// ANDing it with other conditions.
		if(estadoFiltro.length() == 0)
			estadoFiltro = new StringBuilder(" 1 = 1 ");
		return estadoFiltro.toString();
	}

	/**
	 * Show dialog with title and message
	 * @param context Context to show dialog
	 * @param title Bold title.
	 * @param message Rest of dialog message.
	 * @param drawable Icon
	 */
	public static void showMessageDialog(Context context, String title, String message, int drawable){
		androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder1.r(Html.fromHtml(
				"<h2><span style=\"color:#003f87\"><u>" + title + "</u></span></h3>", null, null));

		// Newlines become <br/> because HTML rendering would otherwise collapse them.
		builder1.h(Html.fromHtml("<h3><span style=\"color:#195293\">"
				+ (message.replace("\n", "<br/>"))
				+ "</span></h3>", null, null));

		builder1.o(R.string.aceptar, null);
		builder1.e(drawable);

		builder1.s();
	}

	public static boolean needsDatabaseReset(Context context){
		Entity versionConfig = ConfigHelper.getConfig(context);

		if(versionConfig == null)
			return false;

		String version_config = context.getString(R.string.borrar_bd);
		String version = versionConfig.getString("Version");

		boolean needsReset = false;

		if (!isNullOrEmpty(version)) {
			// A reset happens only when the stored Version is non-empty, differs from this fixed
			// value, and the borrar_bd resource is "1". A missing config never resets.
			if(!version.equals("202100722")){
				if(version_config.equals("1"))
					needsReset = true;
			}
		}

		return needsReset;
	}

	public static void logAndToast(String message, Context context) {
		if (context == null)
			return;
		if (context.getString(R.string.enable_log).equals("1"))
			Log.e(context.getString(R.string.app_name), message);
		// Any failure while showing the toast is swallowed so that logging never throws to the
		// caller.
		try {
			android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
		} catch(Exception e){}
	}

	public static long getLastDeletesPullTime(Context context) {
		String fechaUltimoPull = ConfigHelper.getConfig(context).getString("FechaUltimoPullDeletesMaestros");
		// The default is the seconds value of parseDate("01/01/1900"). The stored value must also
		// be in seconds, as a decimal string.
		long time = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime()/1000));
		if (context == null)
			return time;
		Entity currentCountry =
				DbUtils.queryFirstRow(context, "SELECT FechaUltimoPullDeletesMaestros FROM "
						+ context.getString(R.string.TABLA_TABLAS_PULL)
						+ " WHERE CodPais = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(getCodPaisPref(context))));
		// The per-country row in the pull table takes precedence over the config value. An empty
		// result keeps the 1900 default, and non-numeric text makes Long.parseLong throw.
		if(currentCountry != null){
			fechaUltimoPull = currentCountry.getString("FechaUltimoPullDeletesMaestros");
		}
		if (!isNullOrEmpty(fechaUltimoPull))
			time = Long.parseLong(fechaUltimoPull);
		return time;
	}

	public static String getDateRangeFilter(Context context) {
		// The context must be a DrawerActivity, otherwise the cast throws.
		return buildDateRangeClause(((DrawerActivity) context).getCurrentFilter());
	}

	public static void showSnackbar(View view , String mensaje, String accion, View.OnClickListener listener) {
		Snackbar snack = Snackbar.make(view, mensaje, 0);
		snack.setAction(accion, listener);
		snack.Q();
	}

	public static EntityList filterByField(EntityList entityList, String field, Object varlue) {
		// The result stays null, not an empty list, when nothing matches. The comparison uses
		// equals, so the value's type must match the stored one; for example, an Integer never
		// equals a Long.
		EntityList returnedList = null;
		for (Entity entity : entityList) {
			if ((entity.getRaw(field) != null)
					&& (entity.getRaw(field).equals(varlue))) {
				if (returnedList == null)
					returnedList = new EntityList();
				returnedList.add(entity);
			}
		}
		return returnedList;
	}

	public static void logAndToastError(Throwable e, Context context) {
		if (context == null)
			return;
		if (context.getString(R.string.enable_log).equals("1"))
			Log.e(context.getString(R.string.app_name), e.getMessage(), e);
		try {
			android.widget.Toast.makeText(context, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
		} catch(Exception ex){}
	}

	public static long getLastMasterPullTime(Context context) {
		String fechaUltimoPull = ConfigHelper.getConfig(context).getString("FechaUltimoPullMaestros");
		long time = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime()/1000));
		if (context == null)
			return time;
		Entity currentCountry =
				DbUtils.queryFirstRow(context, "SELECT FechaUltimoPullMaestros FROM "
							+ context.getString(R.string.TABLA_TABLAS_PULL)
							+ " WHERE CodPais = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(getCodPaisPref(context))));

		if(currentCountry != null){
			fechaUltimoPull = currentCountry.getString("FechaUltimoPullMaestros");
		}

		if (!isNullOrEmpty(fechaUltimoPull))
			time = Long.parseLong(fechaUltimoPull);
		return time;
	}

	public static String buildDateRangeClause(Entity filtros) {
		StringBuilder filtro = new StringBuilder();
		if (filtros != null) {
			// FechaDesde and FechaHasta must both be present, since toString() on a missing value
			// throws. Appending 00:00:00 and 23:59:59 makes both bounds cover the whole day.
			filtro.append(" FechaInicio >= ")
					.append(DatabaseUtils.sqlEscapeString(filtros.getRaw("FechaDesde").toString() + " 00:00:00"))
					.append(" ");
			filtro.append(" AND Fechainicio <= ")
					.append(DatabaseUtils.sqlEscapeString(filtros.getRaw("FechaHasta").toString() + " 23:59:59"))
					.append(" ");
		}
		else
			filtro = new StringBuilder(" 1 = 1 ");
		return filtro.toString();
	}

	public static void writeFile(String content, String fileName, Context context) {
		try {
			// MODE_PRIVATE overwrites any existing file with the same name.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(content);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			AppUtils.logException(e, context);
		}
	}

	public static EntityList geocodeAddress(String direccion, Context context) {
		Geocoder gc = new Geocoder(context);
		EntityList ret = null;
		try {
			// At most 100 results are requested. The result is null when nothing is found or when
			// the lookup throws IOException.
			List address = gc.getFromLocationName(direccion, 100);
			for (Iterator iterator = address.iterator(); iterator.hasNext();){
				android.location.Address boom = (android.location.Address) iterator.next();
				if (ret == null)
					ret = new EntityList();
				Entity entity = new Entity();
				entity.put("DireccionPostal", boom.getAddressLine(0));
				entity.put("Longitud", boom.getLongitude());
				entity.put("Latitud", boom.getLatitude());
				entity.put("Provincia", boom.getSubAdminArea());
				entity.put("Localidad", boom.getLocality());
				ret.add(entity);
			}
		}
		catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		}
		return ret;
	}

	public static void logError(String sMessage, Context context) {
		if (context == null)
			return;
		Log.e(context.getString(R.string.app_name), sMessage);
	}

	public static String getCurrentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	public static Location getLastKnownLocation(Context context) {
		LocationManager mLocationManager = (LocationManager) context.getSystemService("location");
		Location l = null;

		// A permission is missing when checkSelfPermission returns non-zero. The request is made
		// only when the context's class is exactly DrawerActivity or exactly Activity, because
		// subclasses fail the name comparison. The read below runs either way, and a refused read
		// is logged and leaves the result null.
		if ((ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0)
				&& (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0))
			if (context.getClass().getCanonicalName().equals(DrawerActivity.class.getCanonicalName()))
				requestAppPermissions((DrawerActivity) context, RequestCodes.LOCATION);
			else if (context.getClass().getCanonicalName().equals(Activity.class.getCanonicalName()))
				checkAndRequestPermissions((Activity) context, RequestCodes.LOCATION);
		try {
			l = mLocationManager.getLastKnownLocation("passive");
		}
		catch (Exception e) {
			Log.e("ElecnorPRP", e.getMessage(), e);
		}
		return l;
	}

	public static String readFile(Context context, String fileName) {
		String ret = "";
		try {
			InputStream inputStream = context.openFileInput(fileName);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

				StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops the line terminators, so multi-line content comes back joined
				// without separators.
				while ((line = bufferedReader.readLine()) != null)
					sb.append(line);

				inputStream.close();
				ret = sb.toString();
			}
		} catch (FileNotFoundException e) {
			AppUtils.logException(e, context);
			// A missing file yields an empty string.
			return ret;
		} catch (IOException e) {
			AppUtils.logException(e, context);
		}
		return ret;
	}

	public static Entity findFirstByField(EntityList entityList, String field, Object value) {
		// A null list or no match returns null.
		if (entityList != null)
			for (Entity entity : entityList)
				if ((entity.getRaw(field) != null)
						&& (entity.getRaw(field).equals(value)))
					return entity;
		return null;
	}

	public static void logMessage(String message, Context context, boolean soloDesarrollo) {
		if (context == null)
			return;
		// Non-development messages are always logged at error level. Development-only messages are
		// logged only when enable_log is "1", at debug level.
		if (!soloDesarrollo)
			Log.e(context.getString(R.string.app_name), message);
		else if (context.getString(R.string.enable_log).equals("1"))
			Log.d(context.getString(R.string.app_name), message);
	}

	public static EntityList filterByFieldIgnoreCase(EntityList entityList, String field, String value) {
		EntityList returnedList = null;
		for (Entity entity : entityList) {
			if ((entity.getRaw(field) != null)
					&& (entity.getString(field).toUpperCase().equals(value.toUpperCase()))) {
				if (returnedList == null)
					returnedList = new EntityList();
				returnedList.add(entity);
			}
		}
		return returnedList;
	}

	public static String saveImageFile(Uri uri, String filename, Context context) {
		if (context == null)
			return "";
		// An empty name is replaced by the current time in milliseconds plus ".jpeg". The name is
		// returned even if the write failed.
		if (filename.length() == 0)
			filename = Calendar.getInstance().getTimeInMillis() + ".jpeg";
		try {
			FileOutputStream outStream = context.openFileOutput(filename, 0);
			byte[] byteArray = ImageUtils.loadBytesFromUri(uri, context);
			outStream.write(byteArray);
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		} catch (NullPointerException e) {
			AppUtils.logAndToastError(e, context);
		}
		return filename;
	}

	public static boolean hasAnomalies(String idDocumento, Context context) {
		// The counts start at "0", so a failed query leaves them there and the result is false. It
		// is true only when a count that was read is non-zero.
		boolean tieneAnomalias = true;
		String cuentaAnomalias = "0";
		String cuentaFotos = "0";
		try {
			String idDocumentoLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(idDocumento));
			Entity documento = DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " WHERE IdDocumento = " + idDocumentoLiteral);
			cuentaAnomalias = documento.getString("cuenta");
			documento = DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " WHERE IdDocumento = " + idDocumentoLiteral);
			cuentaFotos = documento.getString("cuenta");
		} catch (Exception e) {
			AppUtils.logException(e, context);
		}
		if (cuentaAnomalias.equals("0")
				&& cuentaFotos.equals("0"))
			tieneAnomalias = false;
		return tieneAnomalias;
	}

	// True when the current user has any of the JCP, admin, TSP or auditor roles
	public static boolean hasNetworkConnection(Context context) {
		return (UserSession.isJcp(context))
				|| (UserSession.isAdmin(context))
				|| (UserSession.isTsp(context))
				|| (UserSession.isAuditor(context));
	}

	public static void logException(Throwable exception, Context context) {
		if (context == null)
			return;
		Log.e(context.getString(R.string.app_name), exception.getMessage(), exception);
	}

	public static File getFileFromUri(Uri to, Context context) {
		File foto = null;
		try {
			// The URI path is appended to the external storage root.
			foto = new File(Environment.getExternalStorageDirectory() + to.getPath());
		} catch (Exception e) {
			AppUtils.logException(e, context);
		}
		return foto;
	}

	public static String saveStream(InputStream is, String fileName, Context context) {
		return saveStreamToFile(is, fileName, null, context);
	}

	// Counts mandatory EPIs/EPCs of the document that are not marked as present
	public static boolean hasMissingEpis(String idDocumento, Context context) {
		String idDocumentoLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(idDocumento));
		// The CASE sets Codigo to '' for manual entries, so only non-manual rows with Codigo 'O'
		// and no Presente mark are counted. The UNION merges EPIs that come from the document's
		// PRPs (with no client) with client-specific EPIs.
		String sQuery = " SELECT count(*) as cuenta FROM ( " +
				" SELECT IdDocumento, IdEpiEpc, Presente, Descripcion, " +
				" CASE Manual WHEN 0 THEN Codigo WHEN '' THEN Codigo " +
				" ELSE '' END as Codigo, " +
				" Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente," +
				"CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente" +
				" FROM " +
				" ( " +
				" SELECT de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente " +
				" FROM DocumentosPRPsEPIsEPCs de " +
				" INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento " +
				" INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
				" LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP) " +
				" LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4) " +
				" WHERE " +
				" IfNull(ee.Activo,0) = 1 " +
				"       and IfNull(de.IdCliente,'')='' " +
				"       and de.IdDocumento = " + idDocumentoLiteral + " " +
				" GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
				" UNION " +
				" SELECT  de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente " +
				"                 FROM DocumentosPRPsEPIsEPCs de " +
				"                     INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
				"                    INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente " +
				"                    LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4) " +
				"                      WHERE " +
				" IfNull(ee.Activo,0) = 1 " +
				"                                 and de.IdDocumento = " + idDocumentoLiteral + " " +
				"                       GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
				" ) ee " +
				" INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1) " +
				" ) q   " +
				"WHERE SELEC = 0 and Codigo = 'O'";
		Entity documento = DbUtils.queryFirstRow(context,  sQuery);
		// No row comes back as false. Any count other than "0" means at least one mandatory item
		// is missing.
		if(documento != null)
			return (!documento.getString("cuenta").equals("0"));
		return false;

	}

	public static boolean checkInitialLoad(Context context) {
		boolean carga_inicial = true;

		// The names are joined with commas and split again, so no table name resource may contain
		// a comma.
		String[] vTables = (context.getString(R.string.TABLA_OBRAS)
				+ "," + context.getString(R.string.TABLA_EMPLEADOS)
				+ "," + context.getString(R.string.TABLA_TAREAS)
				+ "," + context.getString(R.string.TABLA_PRPS_TAREAS)
				+ "," + context.getString(R.string.TABLA_PRPS_PREGUNTAS)
				+ "," + context.getString(R.string.TABLA_PREGUNTAS)
				+ "," + context.getString(R.string.TABLA_EPIS)
				+ "," + context.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS)
				+ "," + context.getString(R.string.TABLA_PREGUNTAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_TAREAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_ANOMALIAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_PRPS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_EPIS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_PERFILES_CORRECTORES_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_TIPOS_ACTIVIDAD_IDIOMAS)
		).split(",");
		// The check stops at the first table with no records and logs its name. The result is true
		// only if every listed table has rows.
		for (String table : vTables)
			if (carga_inicial) {
				carga_inicial = DbUtils.hasRecords(table, "", context);
				if (!carga_inicial) {
					Log.e("ElecnorPRP", table + " 0 registros encontrados tras carga inicial");
					break;
				}
			}
		return carga_inicial;
	}

	public static void runInBackground(TaskParams taskParams) {
		// From API 11 on, the thread pool executor lets tasks run in parallel instead of one after
		// another on the default serial executor.
		if (Build.VERSION.SDK_INT >= 11)
			new DataActions.ActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
		else
			new DataActions.ActionTask().execute(taskParams);
	}

	public static Entity getCurrentRecord(Context context) {
		// The context must be a DrawerActivity.
		return ((DrawerActivity) context).getCurrentFilter();
	}

	public static String saveStreamToFile(InputStream is, String fileName, String folder, Context context) {
		if (context == null)
			return "";

		BufferedInputStream bis = new BufferedInputStream(is);
		FileOutputStream os = null;
		try {
			// Without a folder, the file goes in the root of the app files directory. With one,
			// the subfolder under getFilesDir() is created if needed.
			if (folder == null) {
				os = context.openFileOutput(fileName, 0);
			} else {
				File subPath = new File(context.getFilesDir(), folder);
				if (!subPath.exists())
					subPath.mkdirs();
				File f = new File(subPath, fileName);
				os = new FileOutputStream(f);
			}
			int read = 0;
			byte[] bytes = new byte[1024];

			// The stream is copied in 1 KB chunks until read returns -1.
			while ((read = bis.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
			os.flush();
			os.close();

			bis.close();
			os.close();
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
			// The file name is returned even when the copy fails, so the return value does not
			// show whether it succeeded.
			return fileName;
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
			return fileName;
		}

		return fileName;
	}

	public static boolean hasForemanApproval(Entity documento) {
		return !isNullOrEmpty(documento.getRaw("VB_JefeTrabajo"));
	}

	public static void clearAppData(Context context) {
		File cacheDirectory = context.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				// Everything in the app data directory, which is the parent of the cache
				// directory, is deleted except "lib". This includes databases and preferences.
				if (!fileName.equals("lib")) {
					deleteRecursively(new File(applicationDirectory, fileName));
					Log.i("TAG", "File /data/data/APP_PACKAGE/" + fileName + " DELETED ");
				}
			}
		}
	}

	public static void runTask(TaskParams taskParams) {
		// The thread pool is used for the same reason as runInBackground, so downloads can run in
		// parallel.
		if (Build.VERSION.SDK_INT >= 11)
			new DriveDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
		else
			new DriveDownloadTask().execute(taskParams);
	}

	public static Entity parseSpecificFormatFields(Context context) {
		String formatFields = context.getString(R.string.FORMATOS_ESPECIFICOS_CAMPOS);
		Entity campos = null;
		String[] vTables = formatFields.split(",");
		for (String format : vTables) {
			if (campos == null)
				campos = new Entity();
			// Each comma-separated entry must have the form key=value. An entry without '=' throws
			// ArrayIndexOutOfBoundsException, so this method never returns null.
			campos.put(format.split("=")[0], format.split("=")[1]);
		}
		return campos;
	}

	public static String writeBytesToFile(byte[] bytes, String s, Context context) {
		try {
			// Mode 0 is MODE_PRIVATE, so an existing file is overwritten. The name is returned
			// even on failure.
			FileOutputStream outStream = context.openFileOutput(s, 0);
			outStream.write(bytes);
			outStream.close();
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		}
		return s;
	}

	public static boolean isSpecificFormatField(String key, Context context) {
		String formatFields = context.getString(R.string.FORMATOS_ESPECIFICOS_CAMPOS);
		// This is a plain substring test on the whole resource. A key that appears inside another
		// key or inside a value also matches.
		return formatFields.contains(key);
	}

	public static EntityList cloneList(EntityList lista) {
		EntityList returnedList = new EntityList();
		// The new list holds each entity's clone, so adding or removing items does not affect the
		// original list.
		for (Entity entity : lista)
			returnedList.add(entity.clone());
		return returnedList;
	}
}
