/*
 * Runs the app's server calls on a background thread and passes the results back through one
 * shared TaskParams object. SyncTask first checks that the server host resolves. It then picks one
 * static method of SyncWebService by comparing the task's action with string resources, and runs
 * it off the UI thread. Each method reads the server Url and country from ConfigHelper and the
 * token from the UserSession login record, builds an OkHttp request, and either stores parsed
 * entities on TaskParams or writes the reply into the local database or app files. Failures are
 * not thrown to callers but added to TaskParams as errors; onPostExecute then shows a toast, hides
 * the dialog and progress bar, and notifies the listener and payload on the UI thread.
 */
package com.ellaza.elecnorprp.webservice;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.AppException;
import com.ellaza.elecnorprp.framework.DataException;
import com.ellaza.elecnorprp.framework.ErrorException;
import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.JsonUtils;
import com.ellaza.elecnorprp.utils.UserSession;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Holds no state, so each method builds its own OkHttpClient and reads configuration and token
 * again on every call. Results and errors leave only through the TaskParams passed in.
 */
public class SyncWebService {

	/**
	 * The single TaskParams is both request and result: doInBackground fills it with entities or
	 * errors, and onPostExecute hands the same object to the listener and the payload. Only
	 * params[0] is read, so if more than one TaskParams is passed, only the first one runs.
	 */
	public static class SyncTask extends AsyncTask<TaskParams, TaskParams, TaskParams> {

		public static boolean hasNetwork(TaskParams taskParams) {
			Entity data = ConfigHelper.getConfig(taskParams.getContext());
			boolean hasNetwork = false;
			String dns = "";
			if (data != null)
				dns = data.getString("url").replace("http://", "").replace("https://", "").split("/")[0].split(":")[0];
			try {
				// The address text of a resolved host is not empty, so this test passes whenever
				// getByName returns without throwing.
				if (InetAddress.getByName(dns).getHostAddress().length() > 0)
					hasNetwork = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return hasNetwork;
		}

		/**
		 * Runs on the UI thread after publishProgress is called in doInBackground. Doing it here
		 * keeps view access off the worker thread.
		 */
		@Override
		protected void onProgressUpdate(final TaskParams... taskParams) {
			if (taskParams[0].getProgressBar() != null)
				taskParams[0].getProgressBar().setVisibility(View.VISIBLE);
		}

		@Override
		protected TaskParams doInBackground(TaskParams... params) {
			// Only the first TaskParams is used. The same object is returned at every exit, so
			// onPostExecute always gets whatever entities or errors the chosen method stored.
			final TaskParams taskParams = params[0];

			// Queues onProgressUpdate on the UI thread so the progress bar shows while the request
			// runs.
			publishProgress(params[0]);

			// A task already marked cancelled returns at once without doing any work, yet
			// onPostExecute still runs for it and notifies its listeners.
			if (!taskParams.isCancelled()) {
				// If the server host cannot be resolved, no request is tried and a localized
				// no-connection error is recorded in its place.
				if (!hasNetwork(taskParams)) {
					taskParams.addError(new ErrorException(taskParams.getContext().getString(R.string.sin_conexion_servidor)));
				} else {
					try {
						// The random code ties this INICIO log line to the FIN line written in
						// onPostExecute, so the two lines of concurrent tasks can be paired in the
						// log.
						taskParams.setCode(UUID.randomUUID().toString());
						final String method = taskParams.getAction();
						// The log label is the listener's class name, or the payload's when no
						// listener is set.
						final String listenerClass = taskParams.getListener() == null ? taskParams.getPayload().getClass().getSimpleName() : taskParams.getListener().getClass().getSimpleName();
						AppUtils.logMessage("\t" + taskParams.getCode() + "\t" + listenerClass + "\tINICIO\t" + method + "\t" + AppUtils.formatCurrentDate("HH:mm:ss.SSS"), taskParams.getContext(), true);

						// The action must equal the text of one of these string resources exactly.
						// The first match wins; GET_CABECERAS_DOCUMENTOS and SINCRONIZAR_VBS share
						// one handler. An action that matches nothing throws, and the catch below
						// records that as an error.
						if (method.equals(taskParams.getContext().getString(R.string.PULL_MAESTROS)))
							SyncWebService.pullAllMasters(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_MAESTRO)))
							SyncWebService.pullMasters(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_CARGA_INICIAL)))
							SyncWebService.pullInitialLoad(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_DELETES)))
							SyncWebService.pullDeletes(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_TABLAS_MAESTROS_UPDATES)))
							SyncWebService.pullMasterTableUpdates(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_TABLAS_MAESTROS_DELETES)))
							SyncWebService.pullMasterTableDeletes(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_DELETES_DOCUMENTOS)))
							SyncWebService.pullDocumentDeletes(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUSH_DATOS))) {
							// When pushing is disabled the task returns at once with no error, so
							// callers see a normal result although nothing was sent. The same
							// check guards PUSH_DATOS, PUSH_IMAGENES, PUSH_DOCUMENTOS,
							// PUSH_DELETES, UPLOAD_AUDIO and DELETE_AUDIO, but not
							// PUSH_INCIDENCIAS.
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.pushTables(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.PUSH_IMAGENES))) {
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.pushImages(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.PUSH_DOCUMENTOS))) {
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.pushDocuments(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.PUSH_INCIDENCIAS)))
							SyncWebService.pushIncidences(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUSH_DELETES))) {
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.pushDeletes(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.PULL_DOCUMENTOS_PENDIENTES)))
							SyncWebService.pullPendingDocuments(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_FOTO)))
							SyncWebService.pullPhoto(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUT_VB)))
							SyncWebService.validateDocumentPermit(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUT_VBS_PENDIENTES)))
							SyncWebService.putPendingValidations(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUT_RECHAZAR_VB)))
							SyncWebService.rejectDocumentPermit(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.GET_DATOS_DOCUMENTO)))
							SyncWebService.pullDocumentData(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.GET_CABECERAS_DOCUMENTOS)) || method.equals(taskParams.getContext().getString(R.string.SINCRONIZAR_VBS)))
							SyncWebService.pullDocumentsByIds(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.GET_HISTORICO_DOCUMENTOS)))
							SyncWebService.pullHistoricDocuments(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.GET_DOCUMENTO)))
							SyncWebService.pullDocument(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.POST_DOCUMENTO)))
							SyncWebService.postDocument(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.LOGIN)))
							SyncWebService.login(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.LOGOUT)))
							SyncWebService.logout(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_IMAGEN)))
							SyncWebService.pullImage(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_DOCUMENTO)))
							SyncWebService.pullDocumentFile(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.CHECK_VERSION)))
							SyncWebService.checkVersion(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS)))
							SyncWebService.pushCriticalResponseLogs(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PUT_FIRMA_USUARIO)))
							SyncWebService.putUserSignature(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_AUDIOS)))
							SyncWebService.pullAudios(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_AUDIOS_DELETE)))
							SyncWebService.pullAudioDeletes(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.DOWNLOAD_AUDIO)))
							SyncWebService.downloadAudio(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.UPLOAD_AUDIO))) {
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.uploadAudios(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.DELETE_AUDIO))) {
							if (AppUtils.isPushDisabled(taskParams.getContext()))
								return taskParams;
							SyncWebService.deleteAudios(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.GET_AVISOS)))
							SyncWebService.getNotices(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.SET_AVISOS_LEIDOS)))
							SyncWebService.setReadNotices(taskParams);
						else if (method.equals(taskParams.getContext().getString(R.string.PULL_PAISES))) {
							SyncWebService.pullCountries(taskParams);
						} else if (method.equals(taskParams.getContext().getString(R.string.PULL_PAISES_AUTORIZADOS))) {
							SyncWebService.pullAuthorizedCountries(taskParams);
						} else
							throw new Exception("Método web no válido");
					} catch (Exception ex) {
						// Any exception a dispatched method lets through lands here and is added
						// to TaskParams. One example is the IOException that pullHistoricDocuments
						// declares.
						taskParams.addError(ex);
						Log.e(taskParams.getContext().getString(R.string.app_name), ex.getMessage(), ex);
					}
				}
			}
			return taskParams;
		}

		@Override
		protected void onPostExecute(TaskParams taskParams) {
			// All errors are toasted as one message built by TaskParams, except when any of them
			// is an UnknownHostException. The methods below add that exception unwrapped, so a
			// host that cannot be resolved causes no toast, while wrapping it would make it show.
			if (taskParams.hasErrors() && !taskParams.hasErrorOfType("java.net.UnknownHostException"))
				Toast.makeText(taskParams.getContext(), taskParams.buildMessage(), Toast.LENGTH_SHORT).show();
			// The dialog and progress bar are cleared before the listeners run, so a dialog opened
			// by a listener is not closed by this call.
			if (taskParams.getDialog() != null)
				taskParams.getDialog().dismiss();
			if (taskParams.getProgressBar() != null)
				taskParams.getProgressBar().setVisibility(View.INVISIBLE);
			// When both a listener and a payload are set, both are notified. The payload must
			// implement ResultListener, or the cast fails on the UI thread.
			if (taskParams.getListener() != null)
				taskParams.getListener().onResult(taskParams);
			if (taskParams.getPayload() != null)
				((ResultListener) taskParams.getPayload()).onResult(taskParams);
			// Uses the same label rule as the INICIO line, so either a listener or a payload must
			// be set on every task.
			final String listenerClass = taskParams.getListener() == null ? taskParams.getPayload().getClass().getSimpleName() : taskParams.getListener().getClass().getSimpleName();
			AppUtils.logMessage("\t" + taskParams.getCode() + "\t" + listenerClass + "\tFIN\t" + taskParams.getAction() + "\t" + AppUtils.formatCurrentDate("HH:mm:ss.SSS"), taskParams.getContext(), true);

		}
	}

	/**
	 * Posts a list of document ids to the documents controller's pullByIds endpoint and stores the
	 * parsed reply on TaskParams for the listener. Nothing is written to the database. The body
	 * comes from getRequestBody after normalising, and an empty list makes no call at all.
	 */
	public static void pullDocumentsByIds(TaskParams taskParams) {
		// Connect, write and read timeouts are thirty seconds each; the methods that upload files
		// or larger bodies use sixty.
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// Normalises the id list into an array of quoted strings. The quotes already present are
		// dropped, each comma is quoted on both sides, and the brackets get the outer quotes. "[]"
		// passes through "[\"\"]" and ends as "[]"; "[5,6]" becomes "[\"5\",\"6\"]"; "[\"5\"]" comes
		// back unchanged.
		String json = taskParams.getRequestBody().replace("\"", "").replace(",", "\",\"").replace("[", "[\"").replace("]", "\"]").replace("[\"\"]", "[]");
		// After normalising, an empty list is exactly "[]". No request is made, no error is
		// recorded, and the task's entities stay as they were.
		if (json.equals("[]"))
			return;
		String tablaDocumentos = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		config.getString("CodPais").toUpperCase();

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + tablaDocumentos + "/pullByIds").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			// A 401 is recorded as a bare AppException. Every other non-200 code becomes an
			// Exception whose text carries the code and response.message().
			if (response.code() == 200) {
				InputStream stream = null;
				// The request sets accept-encoding itself, and OkHttp only unzips transparently
				// when it adds that header on its own. So a gzip reply arrives still compressed,
				// and the content-encoding header decides whether to wrap the stream in
				// GZIPInputStream; a plain reply is read as it is.
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				// The parsed list replaces the task's entities, and the listener reads the
				// documents from there in onResult.
				taskParams.setEntities(JsonUtils.parseJsonResponse(stream, taskParams.getContext()));
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en pullParcial de '" + tablaDocumentos + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * For each related entity, posts its "Ids" value to "<Tabla>/pullParcial/<id>" and merges the
	 * reply into the local table of the same name with syncTable. An HTTP error on one table is
	 * recorded and the loop goes on. An exception such as a timeout leaves the loop and skips the
	 * tables after it.
	 */
	public static void pullDocumentData(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// The id comes from the task's note and is added to each URL as it is.
		String id = taskParams.getNote();
		ArrayList<Entity> pullRequests = taskParams.getRelatedEntities();
		config.getString("CodPais").toUpperCase();

		try {
			for (Entity pullRequest : pullRequests) {
				String table = pullRequest.getRaw("Tabla").toString();
				String ids = pullRequest.getRaw("Ids").toString();
				// The Ids text is sent unchanged as the request body, so it must already be JSON
				// the server accepts.
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ids);
				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pullParcial/" + id).post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
				Log.e("PermisosApp", domain + table + "/pullParcial/" + id);
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					InputStream stream = null;
					if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
						InputStream compressedStream = response.body().byteStream();
						stream = new GZIPInputStream(compressedStream);
					} else
						stream = response.body().byteStream();
					EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
					try {
						// A failure while storing a table is logged and toasted but not added to
						// TaskParams, so onPostExecute still treats the call as successful.
						AppUtils.syncTable(taskParams.getContext(), list, table, true);
					} catch (Exception e) {
						AppUtils.logAndToastError(e, taskParams.getContext());
					}
				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en pullParcial de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
			}
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Asks the server for notices in the device language and country, passing the ids of notices
	 * already read locally, and stores the reply on TaskParams without writing to the database.
	 */
	public static void getNotices(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// Collects the distinct IdAviso values whose FechaLeido is neither null nor empty. The
		// result is placed into the body as a JSON fragment, so it must already be valid JSON.
		String valuesJson = AppUtils.getDistinctValuesJson(taskParams.getContext(), taskParams.getContext().getString(R.string.TABLA_AVISOS_LEIDOS), "IdAviso", " IfNull(FechaLeido,'')<>''");
		// If the ids fragment is [4,9], the language code is "es" and CodPais is "es", the body is
		// {"IdIdioma":"es","Ids":[4,9],"CodPais":"ES" }. Only the country code is upper-cased.
		String json = "{\"IdIdioma\":\"" + AppUtils.getCountryCode() + "\",\"Ids\":" + valuesJson + ",\"CodPais\":\"" + config.getString("CodPais").toUpperCase() + "\" }";

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + "Avisos/PullParcialIdioma").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				// The parsed notices replace the task's entities for the listener; none are saved
				// locally here.
				taskParams.setEntities(JsonUtils.parseJsonResponse(stream, taskParams.getContext()));
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en getAvisos '\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Reports notices read locally but not yet exported, and flags them as exported once the
	 * server answers 200. When nothing is pending, no request is made.
	 */
	public static void setReadNotices(TaskParams taskParams) {
		// A row qualifies when FechaLeido is not empty and Exportado is null or 0. FechaLeido is
		// renamed FechaUpdate in the result, so the JSON sent carries that field name.
		EntityList records = DbUtils.queryRowList(taskParams.getContext(), "Select IdAviso, FechaLeido as FechaUpdate " + " from " + taskParams.getContext().getString(R.string.TABLA_AVISOS_LEIDOS) + " Where IfNull(Exportado,0) = 0 " + " and IfNull(FechaLeido,'') <> ''");
		if (records == null)
			return;
		if (records.size() == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		Entity userRecord = UserSession.getLoginRecord(taskParams.getContext());
		String json = AppUtils.toJsonArray(records);
		// This id array, built from the same rows that are sent, is reused after success. So only
		// those rows are flagged, not rows read in the meantime.
		String views = AppUtils.fieldValuesToJsonArray(records, "IdAviso", taskParams.getContext());
		String token = "Basic " + userRecord.getRaw("Token").toString();
		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + "/Avisos/leidos/").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				// Stripping the brackets turns the array into an IN list: if the array is [3,7],
				// the clause reads IdAviso in (3,7). A reply other than 200 leaves Exportado as it
				// was, so the same rows are sent again on the next call.
				DbUtils.executeScript(taskParams.getContext(), "  UPDATE " + taskParams.getContext().getString(R.string.TABLA_AVISOS_LEIDOS) + " SET Exportado = 1 " + " Where IdAviso in (" + views.replace("[", "").replace("]", "") + ")");
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en setAvisosLeidos '\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Uploads each audio file not yet uploaded, one multipart request per file, to
	 * "<statusText>/UploadAudio", and sets Subido to 1 for each file the server accepts. A file
	 * listed in the table but missing from app storage is skipped and stays pending.
	 */
	public static void uploadAudios(TaskParams taskParams) {

		// Ifnull treats a missing Subido as 0, so rows inserted without the flag are picked up
		// too.
		EntityList records = DbUtils.queryRowList(taskParams.getContext(), "Select Audio " + " from " + taskParams.getContext().getString(R.string.TABLA_AUDIOS) + "  Where Ifnull(Subido,0) = 0 ");
		if (records == null)
			return;
		if (records.size() == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();

		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// statusText holds the controller name that begins the upload path.
		String id = taskParams.getStatusText();
		try {
			for (Entity record : records) {
				String fileName = record.getString("Audio");

				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = taskParams.getContext().getFileStreamPath(fileName);
				if (!file.exists())
					continue;

				MediaType mediaType = MediaType.parse("audio/amr");
				RequestBody fileBody = RequestBody.create(mediaType, file);
				// The file goes in one form part named "file", with its stored name as the
				// filename and audio/amr as its type.
				MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", fileName, fileBody).build();
				Request request = new Request.Builder().header("Authorization", token).url(domain + id + "/UploadAudio").post(body).addHeader("content-type", "multipart/form-data").addHeader("cache-control", "no-cache").build();

				// Each reply is handled on its own. A 401 or any other failure is recorded and the
				// loop moves on to the next file.
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					// Single quotes in the name are doubled for the SQL literal, so it's.amr
					// becomes 'it''s.amr'.
					DbUtils.executeScript(taskParams.getContext(), "UPDATE " + taskParams.getContext().getString(R.string.TABLA_AUDIOS) + "  SET Subido = 1 " + "  Where Audio='" + fileName.replace("'", "''") + "'");
				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en el upload de audio '" + fileName + "' \n Respuesta servidor: (" + response.code() + ") " + response.message()));
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is stored unwrapped so onPostExecute can recognise it and skip
			// the toast. Any other exception stops the remaining uploads and is wrapped with its
			// message, or with its toString when the message is empty.
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error en el upload de audio  \n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Asks the server for the latest app version with a GET and stores the parsed reply on
	 * TaskParams; no comparison with the installed version happens here.
	 */
	public static void checkVersion(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getString("Token");
		try {
			Request request = new Request.Builder().header("Authorization", token).url(domain + "/ApkVersion/getUltimaVerion/").get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				// The parsed reply replaces the task's entities; how the version is used is up to
				// whoever reads them.
				taskParams.setEntities(JsonUtils.parseJsonResponse(stream, taskParams.getContext()));
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en checkVersion '\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Sends the names of all audios queued for deletion to "<statusText>/PushDeletes" in one
	 * request and, on 200, empties the queue table.
	 */
	public static void deleteAudios(TaskParams taskParams) {

		EntityList records = DbUtils.queryRowList(taskParams.getContext(), "Select Audio " + " from " + taskParams.getContext().getString(R.string.TABLA_AUDIOS_DELETE));
		if (records == null)
			return;
		if (records.size() == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();

		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String controller = taskParams.getStatusText();

		// Builds one JSON array from the Audio column of every queued row; for example, rows
		// "a.amr" and "b.amr" give ["a.amr","b.amr"].
		String audiosList = AppUtils.fieldValuesToJsonArray(records, "Audio", taskParams.getContext());

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), audiosList);

			Request request = new Request.Builder().header("Authorization", token).url(domain + controller + "/PushDeletes").post(body).addHeader("content-type", "multipart/form-data").addHeader("cache-control", "no-cache").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				// Clears the whole queue table. After any other reply the rows stay and are sent
				// again on the next call.
				DbUtils.executeScript(taskParams.getContext(), "DELETE FROM " + taskParams.getContext().getString(R.string.TABLA_AUDIOS_DELETE));
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error eliminando audios del servidor" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error eliminando audios del servidor" + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Downloads one audio file by name with a GET to "<audio table>/<fileName>/Audio", saves the
	 * bytes under the same name in app storage, and flags the row as downloaded.
	 */
	public static void downloadAudio(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String fileName = taskParams.getFileName();
		String table = taskParams.getContext().getString(R.string.TABLA_AUDIOS);

		try {
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/" + fileName + "/Audio").get().addHeader("content-type", "application/octet-stream").addHeader("cache-control", "no-cache").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				// bytes() reads the whole reply into memory before writing. The file is written
				// before the flag is set, so if writing throws, Descargado stays unchanged.
				AppUtils.writeBytesToFile(response.body().bytes(), taskParams.getFileName(), taskParams.getContext());
				DbUtils.executeScript(taskParams.getContext(), "UPDATE " + taskParams.getContext().getString(R.string.TABLA_AUDIOS) + "  SET Descargado = 1 " + "  Where Audio='" + fileName.replace("'", "''") + "'");
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error descargando audio '" + fileName + "' \n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error en el descarga de audio '" + fileName + "' \n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Asks the server which of the named audio files were deleted there, and removes each one
	 * returned from the local audio table and from app storage.
	 */
	public static void pullAudioDeletes(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// The body is a one-element array built from the task's file name, so "x.amr" gives
		// ["x.amr"]. The name is not escaped, so it must not contain a double quote.
		String json = "[\"" + taskParams.getFileName() + "\"]";
		String table = taskParams.getContext().getString(R.string.TABLA_AUDIOS);

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pullDeletes").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				for (Entity entity : list) {
					// Each returned Nombre selects both the row, with quotes doubled, and the
					// private file passed to deleteFile.
					DbUtils.executeScript(taskParams.getContext(), "DELETE FROM " + table + "  WHERE Audio = '" + entity.getString("Nombre").replace("'", "''") + "'");
					taskParams.getContext().deleteFile(entity.getString("Nombre"));
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en pullDelete de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Asks the server for the audio records matching the task's file name and adds a local row for
	 * each one not yet present.
	 */
	public static void pullAudios(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String json = "[\"" + taskParams.getFileName() + "\"]";
		String table = taskParams.getContext().getString(R.string.TABLA_AUDIOS);

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pull").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				for (Entity entity : list) {
					// hasRecords prevents duplicates, so calling this again for the same name adds
					// nothing. New rows get Subido 1, so uploadAudios does not send them back, and
					// Descargado 0, so they show as not yet downloaded.
					if (!DbUtils.hasRecords(table, " Audio = '" + entity.getString("Nombre").replace("'", "''") + "'", taskParams.getContext()))
						DbUtils.executeScript(taskParams.getContext(), "INSERT INTO " + table + " (Audio,Subido, Descargado) " + " Values ('" + entity.getString("Nombre").replace("'", "''") + "', 1, 0) ");
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en pull de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Uploads the user's signature, base64-encoded, together with the user's dni to
	 * Usuarios/updateFirma. On 200 it records in the session that a signature exists.
	 */
	public static void putUserSignature(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		Entity loginUpdate = new Entity();
		loginUpdate.put("dni", UserSession.getDni(taskParams.getContext()));
		// The named file is read and encoded here, before the try. Any exception thrown while
		// encoding escapes this method's catch and is recorded by doInBackground instead.
		loginUpdate.put("firma", AppUtils.encodeFileBase64(taskParams.getFileName(), taskParams.getContext()));

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginUpdate.serialize());
			Request request = new Request.Builder().header("Authorization", token).url(domain + "Usuarios/updateFirma").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
			Response response = client.newCall(request).execute();
			// The session flag is set only after the server accepts the signature.
			if (response.code() == 200)
				UserSession.setSignature(taskParams.getContext(), true);
			else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PUT de Firma de Ursuario'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Sends each pending critical-response log record on its own, choosing the endpoint by record
	 * type. It stores the first row of the reply in the table named after that endpoint, then
	 * updates the log row. A 401 ends the method at once and leaves the later records for the next
	 * call.
	 */
	public static void pushCriticalResponseLogs(TaskParams taskParams) {
		ArrayList<Entity> records = AppUtils.getCriticalResponseLog(taskParams.getContext());
		if (records == null)
			return;
		if (records.size() == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			for (Entity record : records) {
				// Records without an IdPregunta go to DocumentosPRPLogEpis, and records with one
				// go to DocumentosPRPLogRespuestasCriticas. The same name is used as the table
				// that receives the reply.
				String operation = AppUtils.isNullOrEmpty(record.getString("IdPregunta")) ? "DocumentosPRPLogEpis" : "DocumentosPRPLogRespuestasCriticas";
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.serialize());
				Request request = new Request.Builder().header("Authorization", token).url(domain + operation).post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					InputStream stream = null;
					if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
						InputStream compressedStream = response.body().byteStream();
						stream = new GZIPInputStream(compressedStream);
					} else
						stream = response.body().byteStream();

					EntityList permises = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
					// Only the first row of the reply is used. An empty reply makes get(0) throw;
					// the outer catch wraps that, and the remaining records are not sent.
					AppUtils.updateTableRow(permises.get(0), operation, taskParams.getContext(), true);
					// The log row is updated only after the reply row has been stored.
					AppUtils.updateRecord(record, taskParams.getContext().getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), taskParams.getContext());
				} else if (response.code() == 401) {
					taskParams.addError(new AppException());
					return;
				} else {
					// The verb in the message comes from the Bloqueado flag: true gives
					// "Bloquear", anything else "Desbloquear".
					String action = record.isTrue("Bloqueado") ? "Bloquear" : "Desbloquear";
					taskParams.addError(new Exception("Error al " + action + " el permiso '" + record.getString("IdDocumento") + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				}
			}

		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error al bloqueando/desbloqueando el permiso " + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * For each image table, pushes each changed record on its own and then uploads its photo file,
	 * using the ImagenSubida column to track whether the image was sent. When a table finishes and
	 * the task has no errors, that table's photo sync log is updated.
	 */
	public static void pushImages(TaskParams taskParams) {
		String tableNames = AppUtils.getImageTables(taskParams.getContext());
		String[] tables = null;

		// A null or empty list from getImageTables leaves tables null, and the method returns
		// without any request.
		if (!AppUtils.isNullOrEmpty(tableNames))
			tables = tableNames.split(",");
		if (tables == null)
			return;

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		try {
			for (String table : tables) {
				// Empty names, as in "a,,b", which splits into "a", "" and "b", are skipped.
				if (table.length() <= 0)
					continue;

				ArrayList<Entity> records = AppUtils.queryChangedRecords(table, taskParams.getContext());
				if (records == null)
					continue;
				if (records.size() <= 0)
					continue;

				for (Entity record : records) {

					// Marcar registro como NO subido
					record.put("ImagenSubida", 0);
					// The row is saved with ImagenSubida 0 before the push, so a failure or a
					// crash part way through leaves it flagged as not uploaded. The flag becomes 1
					// only after the push and the photo upload both succeed.
					AppUtils.saveRowByKeys(taskParams.getContext(), record, table, true);

					// The push uses a clone, so applyFechaUpdates changes only the payload and not
					// the record saved locally afterwards.
					Entity recordClone = record.clone();
					AppUtils.applyFechaUpdates(recordClone, taskParams.getContext(), table);
					String records2 = recordClone.serialize();
					// The endpoint takes an array, so the single record is wrapped: {...} becomes
					// [{...}].
					records2 = "[" + records2 + "]";
					RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), records2);
					Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/push").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
					Response response = client.newCall(request).execute();
					// On 200, the photo file named by the record's first image field is sent, and
					// then the flag is saved as 1. If the photo upload throws, the flag stays 0
					// and the outer catch stops the whole push.
					if (response.code() == 200) {
						// El PUSH del registro se ha realizado con éxito
						AppUtils.pushSyncPhotoFile(table, record.getRaw((String) AppUtils.getImageFileNamesOfTable(table, taskParams.getContext()).get(0)).toString(), taskParams.getContext());

						// En local poner el registro como subido
						record.put("ImagenSubida", 1);
						AppUtils.saveRowByKeys(taskParams.getContext(), record, table, true);
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PUSH de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				}

				// hasErrors also counts errors from earlier tables. So after the first failure, no
				// later table has its photo log updated in this run.
				if (!taskParams.hasErrors())
					AppUtils.updatePhotoSyncLog(table, taskParams.getContext());
			}
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}

	}

	/**
	 * Sends one or more PUT requests with an empty body to "<documents>/<IdDocumento>/Validar" and
	 * keeps the reply of the last successful one on TaskParams. How many calls are made depends on
	 * the roles the current user holds on the document.
	 */
	public static void validateDocumentPermit(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		Entity data = taskParams.getEntity();
		String id = data.getRaw("IdDocumento").toString();
		try {
			int actions = 0;
			// actions counts the roles whose validation is still needed: one if the user is the
			// current Encargado and one if the current JefeObra, each only while there is no
			// VbJefeTrabajo.
			if (AppUtils.isCurrentEncargado(data, taskParams.getContext()) && !AppUtils.isVbJefeTrabajo(data))
				actions++;
			if (AppUtils.isCurrentJefeObra(data, taskParams.getContext()) && !AppUtils.isVbJefeTrabajo(data))
				actions++;

			// index runs from 0 to actions inclusive, so the loop runs actions + 1 times. With
			// both roles and no VbJefeTrabajo, actions is 2 and three PUTs are sent; with neither
			// role, one PUT is sent.
			for (int index = 0; index <= actions; index++) {
				// The PUT body is an empty string; only the id in the path identifies the
				// document.
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/" + id + "/Validar").put(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();

				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					// No accept-encoding is set on this request, so OkHttp handles any compression
					// itself and the body is parsed directly. Each success replaces the entities,
					// so the last reply is the one kept.
					EntityList permises = JsonUtils.parseJsonResponse(response.body().byteStream(), taskParams.getContext());
					taskParams.setEntities(permises);

				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error al validar el permiso '" + id + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
			}
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error al validando el permiso " + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Rejects a document with a PUT to "<documents>/<IdDocumento>/Rechazar" carrying the entity's
	 * Comentario, and stores the server's reply on TaskParams.
	 */
	public static void rejectDocumentPermit(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		final Entity data = taskParams.getEntity();
		String id = data.getRaw("IdDocumento").toString();
		try {
			// El comentario se escapa para que el cuerpo sea un JSON válido
			String comment = data.getRaw("Comentario").toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
			// Backslashes are escaped before quotes and line breaks, so the backslashes added for
			// those are not doubled. For example, say "no" followed by a newline becomes say
			// \"no\"\n inside the JSON string.
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"Comentario\":\"" + comment + "\"}");
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/" + id + "/Rechazar").put(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				taskParams.setEntities(JsonUtils.parseJsonResponse(stream, taskParams.getContext()));

			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error al rechazar el permiso '" + id + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error al rechazando el permiso " + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Replays queued validations and rejections one PUT per record, to Validar or Rechazar
	 * depending on its Tipo. It writes the updated document from the reply into the local
	 * documents table and then updates the queued row. A null list returns at once; an empty one
	 * sends nothing.
	 */
	public static void putPendingValidations(TaskParams taskParams) {
		ArrayList<Entity> records = AppUtils.getPendingValidations(taskParams.getContext());
		if (records == null)
			return;

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String tableDocuments = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		try {
			for (Entity record : records) {
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.serialize());
				// A Tipo equal to AppConstants.VB_CODE is sent as a validation; any other value is
				// sent as a rejection.
				String action = record.getString("Tipo").equals(AppConstants.VB_CODE) ? "Validar" : "Rechazar";
				Request request = new Request.Builder().header("Authorization", token).url(domain + tableDocuments + "/" + record.getString("IdDocumento") + "/" + action).put(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					// The first row of the reply is the updated document. An empty reply makes
					// get(0) throw, and the outer catch stops the remaining records.
					Entity data = JsonUtils.parseJsonResponse(response.body().byteStream(), taskParams.getContext()).get(0);
					// Image and PDF fields are removed from the reply before it is stored, so the
					// row written locally does not take them from this reply.
					AppUtils.removeImageFields(data, taskParams.getContext());
					AppUtils.removePdfFields(data, taskParams.getContext());
					AppUtils.updateTableRow(data, tableDocuments, taskParams.getContext(), true);
					// The queued row is updated only after the document is stored, so a failure
					// before this point leaves it to be replayed.
					AppUtils.updateRecord(record, taskParams.getContext().getString(R.string.TABLA_VBS_PENDIENTES), taskParams.getContext());
				} else if (response.code() == 401) {
					taskParams.addError(new AppException());
					// A 401 ends the method and leaves the later queued records for another run.
					return;
				} else {
					taskParams.addError(new Exception("Error al " + action + " el permiso '" + record.getString("IdDocumento") + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				}
			}

		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error al validando/rechazando el permiso " + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * For each document table, pushes each changed record on its own and then uploads the PDF file
	 * named by its first PDF field. When the table is done and the task has no errors, its
	 * documents are marked as pushed.
	 */
	public static void pushDocuments(TaskParams taskParams) {
		String tableNames = AppUtils.getDocumentTables(taskParams.getContext());
		String[] tables = null;
		if (!AppUtils.isNullOrEmpty(tableNames))
			tables = tableNames.split(",");
		if (tables == null)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		try {
			for (String table : tables) {
				// queryChangedRecords2 decides which rows count as changed; a null or empty result
				// skips the table.
				ArrayList<Entity> records = AppUtils.queryChangedRecords2(table, taskParams.getContext());
				if (records == null)
					continue;
				if (records.size() <= 0)
					continue;
				for (Entity record : records) {

					// As in pushImages, the record is cloned so fillRecordFields changes only the
					// payload, and the payload is wrapped as a one-element array.
					Entity recordClone = record.clone();
					AppUtils.fillRecordFields(recordClone, taskParams.getContext(), table);

					String records2 = recordClone.serialize();
					records2 = "[" + records2 + "]";
					RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), records2);
					Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/push").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
					Response response = client.newCall(request).execute();
					if (response.code() == 200) {
						// The PDF upload follows only a 200 for the row itself. A failed record
						// does not stop the loop, but the mark below is then skipped.
						AppUtils.pushSyncDocumentFile(table, record.getRaw((String) AppUtils.getPdfFileNamesOfTable(table, taskParams.getContext()).get(0)).toString(), taskParams.getContext());
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PUSH de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));

				}

				// Because hasErrors looks at the whole task, errors from earlier tables also
				// prevent this mark.
				if (!taskParams.hasErrors())
					AppUtils.markPushSyncDocuments(table, taskParams.getContext());
			}
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}

	}

	/**
	 * Sends every row of the app incidents table in one request. On 200 it deletes their
	 * attachment files and clears the table. doInBackground does not check the push-disabled
	 * setting for this action.
	 */
	public static void pushIncidences(TaskParams taskParams) {
		String table = taskParams.getContext().getString(R.string.TABLA_INCIDENCIAS_APP);
		EntityList records = DbUtils.queryRowList(taskParams.getContext(), "Select * from " + table);
		if (records == null)
			return;
		if (records.size() == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// The clone keeps the rows as stored, before convertAttachments changes records for
		// sending, so the attachments named in the original rows can be deleted afterwards.
		EntityList clone = AppUtils.cloneList(records);
		AppUtils.convertAttachments(records, taskParams.getContext());
		try {

			String jsonBody = AppUtils.toJsonArray(records);
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/push").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				AppUtils.deleteAttachments(clone, taskParams.getContext());
				// The table is cleared only after a 200; otherwise the rows and files remain for
				// the next attempt.
				DbUtils.executeScript(taskParams.getContext(), "DELETE FROM " + table);
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PUSH de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (Exception ex) {
			// Every exception, an UnknownHostException included, is wrapped here, so a network
			// failure in this call does produce a toast.
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Sends rows from the delete tables: each table's rows are posted to the controller named by
	 * the table without "_Delete". The table list is statusText when it is set, otherwise the
	 * configured document delete tables.
	 */
	public static void pushDeletes(TaskParams taskParams) {
		String[] tables = null;
		if (AppUtils.isNullOrEmpty(taskParams.getStatusText())) {
			String tableNames = AppUtils.getDocumentDeleteTables(taskParams.getContext());
			if (!AppUtils.isNullOrEmpty(tableNames))
				tables = tableNames.split(",");
		} else
			tables = taskParams.getStatusText().split(",");

		if (tables == null)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		try {
			for (String table : tables) {
				if (table.length() <= 0)
					continue;
				EntityList records = DbUtils.queryRowList(taskParams.getContext(), "Select * from " + table);
				if (records == null)
					continue;
				if (records.size() <= 0)
					continue;
				String jsonBody = AppUtils.toJsonArray(records);
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
				// A table named "X_Delete" posts to "X/pushDeletes"; names without "_Delete" are
				// used as they are.
				Request request = new Request.Builder().header("Authorization", token).url(domain + table.replace("_Delete", "") + "/pushDeletes").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					// deleteMatchingRows receives the same list that was sent, so removing rows is
					// tied to what the server received. After a failure the rows stay for the next
					// push.
					AppUtils.deleteMatchingRows(taskParams.getContext(), records, table);
				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en 'PUSH DELETES' de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
			}
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Pushes each table's changed rows in one request, without image, PDF and attachment fields,
	 * and on 200 updates that table's sync log. The table list is statusText when it is set,
	 * otherwise getDocumentTablesList.
	 */
	public static void pushTables(TaskParams taskParams) {
		String[] tables = null;
		if (AppUtils.isNullOrEmpty(taskParams.getStatusText())) {
			String tableNames = AppUtils.getDocumentTablesList(taskParams.getContext());
			if (!AppUtils.isNullOrEmpty(tableNames))
				tables = tableNames.split(",");
		} else
			tables = taskParams.getStatusText().split(",");
		if (tables == null)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			for (String table : tables) {
				// Blank names are skipped, but other names are used untrimmed in the URL below.
				if (AppUtils.isNullOrEmpty(table.trim()))
					continue;
				EntityList records = AppUtils.getChangedRecords(table, taskParams.getContext());
				if (records == null)
					continue;
				if (records.size() <= 0)
					continue;
				// The image, PDF and attachment fields are removed so only row data goes into the
				// JSON.
				AppUtils.removeImageFieldsFromAll(records, taskParams.getContext());
				AppUtils.removePdfFieldsFromAll(records, taskParams.getContext());
				AppUtils.removeAttachmentFieldsFromAll(records, taskParams.getContext());

				String jsonBody = AppUtils.toJsonArray(records);
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
				// An "_Log" in the name is joined up for the URL, so "X_Log" posts to "XLog/push";
				// other names are used unchanged.
				Request request = new Request.Builder().header("Authorization", token).url(domain + table.replace("_Log", "Log") + "/push").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").build();
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					// The sync log advances only for tables the server accepted; other tables keep
					// their changed rows for the next run.
					AppUtils.updateSyncLog(table, taskParams.getContext());
				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en PUSH de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
			}
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error subiendo cambios al servidor" + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Posts a single document entity to the documents controller and stores the parsed reply on
	 * TaskParams.
	 */
	public static void postDocument(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		Entity record = taskParams.getEntity();
		// Attachment fields are removed from the task's own entity, not from a copy, so the caller
		// sees them gone after the call.
		AppUtils.removeAttachmentFields(record, taskParams.getContext());
		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.serialize());
			Request request = new Request.Builder().header("Authorization", token).url(domain + table).post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList permises = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				taskParams.setEntities(permises);
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en el POST del documento " + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error en el POST del documento " + " \n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * For each table in TABLAS_PULL_DOCUMENTOS, posts the task's message as the body to
	 * PullHistoricos and merges the reply into that table. Only UnknownHostException is caught for
	 * each table. Any other exception, including an IOException from a timeout, leaves this method
	 * and is recorded by doInBackground.
	 */
	public static void pullHistoricDocuments(TaskParams taskParams) throws IOException {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// Double quotes in the message become single quotes, so {"a":"b"} is sent as {'a':'b'}.
		String json = taskParams.getMessage().replace("\"", "'");
		String[] tables = taskParams.getContext().getString(R.string.TABLAS_PULL_DOCUMENTOS).split(",");

		for (String table : tables) {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/PullHistoricos").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			try {
				Response response = client.newCall(request).execute();
				if (response.code() == 200) {
					InputStream stream = null;
					if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
						InputStream compressedStream = response.body().byteStream();
						stream = new GZIPInputStream(compressedStream);
					} else
						stream = response.body().byteStream();
					EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
					// A null or empty reply returns from the whole method, so the tables after it
					// are not requested.
					if (list == null)
						return;
					if (list.size() == 0)
						return;
					try {
						// Storage failures are logged and toasted but not added as errors.
						AppUtils.syncTable(taskParams.getContext(), list, table, true);
					} catch (Exception e) {
						AppUtils.logAndToastError(e, taskParams.getContext());
					}
				} else if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en pull de histórico de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
			} catch (UnknownHostException e) {
				taskParams.addError(e);
			}
		}
	}

	/**
	 * Fetches one document with a GET to "<documents>/<id>", where the id is the task's note, and
	 * stores the reply on TaskParams without writing to the database.
	 */
	public static void pullDocument(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);
		String id = taskParams.getNote();
		try {
			// The id is added to the path as it is, with no encoding.
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/" + id).get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				taskParams.setEntities(JsonUtils.parseJsonResponse(stream, taskParams.getContext()));
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error al recuperando el documento '" + id + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			String error = TextUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
			taskParams.addError(new Exception("Error al recuperando el permiso " + "\n" + "Detalle del error '" + error + "'"));
		}
	}

	/**
	 * Calls usuarios/logout with the current token. A 200 or a 400 reply is parsed and stored on
	 * TaskParams, so the listener gets the server's answer in both cases. This method does not
	 * clear any session data.
	 */
	public static void logout(final TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			Request request = new Request.Builder().url(domain + "usuarios/logout").header("Authorization", token).get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			// A 400 is handled like a 200 because its body is read as a normal result; only 401
			// and other codes become errors.
			if (response.code() == 200 || response.code() == 400) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList permises = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				try {
					// setEntities is wrapped so a failure there is logged and toasted instead of
					// recorded.
					taskParams.setEntities(permises);
				} catch (Exception e) {
					AppUtils.logAndToastError(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en LogOut " + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Sends the credentials and device and app details to usuarios/login without an Authorization
	 * header. It reloads the stored permission structure when the reply contains one, and puts the
	 * parsed reply on TaskParams. 200 and 400 are both parsed; 401 becomes AppException and 404
	 * becomes DataException.
	 */
	public static void login(final TaskParams taskParams) {
		Log.e("GD94", "ENTRA LOGIN");
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		// The task's entity must carry Login, Pwd and ForzarLogin. These are read before the try,
		// so an exception here is recorded by doInBackground.
		Entity loginRecord = taskParams.getEntity();
		Entity loginParameters = new Entity();
		loginParameters.put("dni", loginRecord.getRaw("Login").toString());
		loginParameters.put("Contraseña", loginRecord.getRaw("Pwd").toString());
		loginParameters.put("UltimoDispositivo", AppUtils.getAndroidId(taskParams.getContext()));
		loginParameters.put("ForzarLogin", loginRecord.getRaw("ForzarLogin"));

		String androidRelease = Build.VERSION.RELEASE;
		String manufacturer = Build.MANUFACTURER.toUpperCase();
		String model = Build.MODEL;

		// The version text joins a fixed prefix, the app version code, and the Android release,
		// maker and model. For release 13, maker "acme" and model "X1", it ends in
		// ")-AND.13-ACME-X1"; only the maker is upper-cased.
		String apkVersion = "202100722(" + AppUtils.getVersionCode(taskParams.getContext()) + ")-AND." + androidRelease + "-" + manufacturer + "-" + model;
		// Text longer than 50 characters is cut to its first 49 characters, not 50, so a
		// 60-character value is sent as 49.
		if (apkVersion.length() > 50)
			apkVersion = apkVersion.substring(0, 49);

		loginParameters.put("ApkVersion", apkVersion);
		loginParameters.put("CodPais", config.getString("CodPais"));
		// Fecha is the device's local time with no zone; GMT carries the offset in hours.
		loginParameters.put("Fecha", AppUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss"));
		loginParameters.put("GMT", AppUtils.getTimezoneOffsetHours());

		try {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginParameters.serialize());
			Request request = new Request.Builder().url(domain + "usuarios/login").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200 || response.code() == 400) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				String method = "PermisosEstructura";
				// The body is read fully into a string because it is parsed twice: once for the
				// PermisosEstructura part and once whole. IOUtils.toString without a charset uses
				// the platform default.
				String json = org.apache.commons.io.IOUtils.toString(stream);
				if (json.contains(method)) {
					// The array is cut out as text: the part after "PermisosEstructura": up to the
					// first "]", plus a closing bracket. So
					// {"PermisosEstructura":[{"M":1},{"M":2}],"x":0} yields [{"M":1},{"M":2}]. The
					// whole array is captured only when none of its items contains "]".
					String structureJson = json.split("\"" + method + "\":")[1].split("]")[0] + "]";
					EntityList methodsList = JsonUtils.parseJsonResponse(org.apache.commons.io.IOUtils.toInputStream(structureJson), taskParams.getContext());
					// The permission structure is reloaded only when that part parses to a
					// non-null list.
					if (methodsList != null)
						AppUtils.reloadPermissionStructure(methodsList, taskParams.getContext());
				}
				// The whole reply is then parsed separately and stored as the login result, for
				// 400 replies as well.
				EntityList permises = JsonUtils.parseJsonResponse(org.apache.commons.io.IOUtils.toInputStream(json), taskParams.getContext());
				try {
					taskParams.setEntities(permises);
				} catch (Exception e) {
					AppUtils.logAndToastError(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else if (response.code() == 404)
				taskParams.addError(new DataException());
			else
				taskParams.addError(new Exception("Error en Login " + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * For each table named in statusText, downloads the initial data set with a GET to
	 * "<table>/pullCargaInicial/<COUNTRY>", imports the raw JSON, and marks both the pull sync and
	 * the pull-delete sync for that table. A failure on one table is recorded and the loop
	 * continues.
	 */
	public static void pullInitialLoad(final TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getString("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getString("Token").toString();
		// statusText must hold comma-separated table names. It is read before the try, so an
		// exception here goes to doInBackground.
		String[] tables = taskParams.getStatusText().split(",");
		// The country is upper-cased for the path, so CodPais "es" gives
		// "<table>/pullCargaInicial/ES".
		String pais = config.getString("CodPais").toUpperCase();
		try {
			for (String table : tables) {
				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pullCargaInicial/" + pais).get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
				try {
					Response response = client.newCall(request).execute();
					if (response.code() == 200) {
						String json = "";
						InputStream stream = null;
						if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
							InputStream compressedStream = response.body().byteStream();
							stream = new GZIPInputStream(compressedStream);
						} else
							stream = response.body().byteStream();
						// The reply is read as UTF-8 text and passed to importInitialLoad
						// unparsed.
						if (stream != null)
							json = org.apache.commons.io.IOUtils.toString(stream, "UTF-8");
						try {
							AppUtils.importInitialLoad(taskParams.getContext(), table, json);
							// Both sync marks are set only after a successful import, so later
							// pulls and delete pulls start from this point. If the import throws,
							// the marks stay as they were and the error is recorded and logged.
							AppUtils.markPullSync(table, taskParams.getContext());
							AppUtils.markPullDeleteSync(table, taskParams.getContext());
						} catch (Exception e) {
							taskParams.addError(e);
							AppUtils.logException(e, taskParams.getContext());
						}
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en CARGA INICIAL de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				} catch (UnknownHostException e) {
					// An UnknownHostException affects only this table; the loop tries the next
					// one.
					taskParams.addError(e);
				}
			}
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Pulls document deletions made since the documents table's last delete sync, passes the reply
	 * to processDocuments, and then advances that sync mark.
	 */
	public static void pullDocumentDeletes(final TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS);

		try {
			long unixTimeStamp = AppUtils.getLastDeleteSyncTime(table, taskParams.getContext());
			// With no local documents there is nothing to delete, so the mark is advanced without
			// calling the server. The empty condition passed to hasRecords checks the whole table.
			if (!DbUtils.hasRecords(table, "", taskParams.getContext())) {
				AppUtils.markPullDeleteSync(table, taskParams.getContext());
				return;
			}
			String pais = config.getString("CodPais").toUpperCase();
			// For CodPais "es" and timestamp 12345, the body is
			// {"CodPais":"ES","unixTimeStamp":"12345"}; the timestamp is sent as a JSON string.
			String json = "{\"CodPais\":\"" + pais + "\"," + "\"unixTimeStamp\":\"" + unixTimeStamp + "\"}";
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pullDeletes").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				// A null reply returns without moving the mark, so the same period is asked for
				// again next time.
				if (list == null)
					return;
				try {
					AppUtils.processDocuments(list, taskParams.getContext());
					// The mark moves only after processDocuments returns. If it throws, the
					// failure is logged and toasted and the mark stays.
					AppUtils.markPullDeleteSync(table, taskParams.getContext());
				} catch (Exception e) {
					AppUtils.logAndToastError(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL DELETE de '" + table + "'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}

	}

	/**
	 * For each master table in the stored pull-deletes list, asks the server for deletions since
	 * that table's last delete sync and deletes the matching local rows. If the run ends with no
	 * errors, the last-deletes-pull time is set to now.
	 */
	public static void pullDeletes(final TaskParams taskParams) {
		String tables = AppUtils.getPullDeletesMasterTables(taskParams.getContext());
		if (AppUtils.isNullOrEmpty(tables))
			return;
		String[] tablesArray = tables.split(",");
		// split drops trailing empty strings, so a list made only of commas, such as ",", yields
		// no names and the method returns.
		if (tablesArray.length == 0)
			return;
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			for (String table : tablesArray) {
				long unixTimeStamp = AppUtils.getLastDeleteSyncTime(table, taskParams.getContext());
				// The timestamp goes into the URL of a GET, unlike the POST bodies that
				// pullMasters sends.
				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pullDeletes/" + unixTimeStamp).get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
				Response response = client.newCall(request).execute();
				// A failing table is recorded and skipped while the others still run; the time at
				// the end is then not advanced.
				if (response.code() != 200) {
					if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PULL DELETE de '" + table + "'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
					continue;
				}
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				try {
					// Local deletion failures are only logged and toasted, so they do not stop the
					// time update.
					AppUtils.deleteMatchingRows(taskParams.getContext(), list, table);
				} catch (Exception e) {
					AppUtils.logAndToastError(e, taskParams.getContext());
				}
			}

			if (!taskParams.hasErrors())
				AppUtils.setLastDeletesPull(AppUtils.currentUnixTime(), taskParams.getContext());

		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}

	}

	/**
	 * For the tables named in statusText, pulls the changes since each table's last sync and
	 * merges each reply with syncTable. It sets the master-pull time to now when no error was
	 * recorded.
	 */
	public static void pullMasters(final TaskParams taskParams) {
		String tables = taskParams.getStatusText();
		if (AppUtils.isNullOrEmpty(tables))
			return;
		String[] tablesArray = tables.split(",");
		if (tablesArray.length == 0)
			return;

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			for (String table : tablesArray) {
				// Each table uses its own last sync time, while the time set at the end is a
				// single value.
				long unixTimeStamp = AppUtils.getLastSyncTime(table, taskParams.getContext());
				String pais = config.getString("CodPais").toUpperCase();
				// For CodPais "es" and time 12345, the body is
				// {"CodPais":"ES","unixTimeStamp":"12345"}.
				String json = "{\"CodPais\":\"" + pais + "\"," + "\"unixTimeStamp\":\"" + unixTimeStamp + "\"}";

				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pull").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

				try {
					Response response = client.newCall(request).execute();
					if (response.code() == 200) {
						InputStream stream = null;
						if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
							InputStream compressedStream = response.body().byteStream();
							stream = new GZIPInputStream(compressedStream);
						} else
							stream = response.body().byteStream();
						EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
						// A null reply skips just this table.
						if (list == null)
							continue;
						try {
							// syncTable failures are only logged, so they do not block
							// setLastMasterPull.
							AppUtils.syncTable(taskParams.getContext(), list, table, true);
						} catch (Exception e) {
							AppUtils.logException(e, taskParams.getContext());
						}
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PULL de '" + table + "'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				} catch (UnknownHostException e) {
					taskParams.addError(e);
				}
			}

			// hasErrors covers every table, so a single HTTP failure keeps the time unchanged for
			// the whole run.
			if (!taskParams.hasErrors())
				AppUtils.setLastMasterPull(AppUtils.currentUnixTime(), taskParams.getContext());

		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Works like pullMasters, except that the table list comes from getPullMasterTables instead of
	 * statusText.
	 */
	public static void pullAllMasters(final TaskParams taskParams) {
		String tables = AppUtils.getPullMasterTables(taskParams.getContext());
		if (AppUtils.isNullOrEmpty(tables))
			return;
		// As in pullDeletes, a list made only of commas splits to an empty array and ends the
		// call.
		String[] tablesArray = tables.split(",");
		if (tablesArray.length == 0)
			return;

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		try {
			for (String table : tablesArray) {
				long unixTimeStamp = AppUtils.getLastSyncTime(table, taskParams.getContext());
				String pais = config.getString("CodPais").toUpperCase();
				String json = "{\"CodPais\":\"" + pais + "\"," + "\"unixTimeStamp\":\"" + unixTimeStamp + "\"}";

				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pull").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

				try {
					Response response = client.newCall(request).execute();
					if (response.code() == 200) {
						InputStream stream = null;
						if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
							InputStream compressedStream = response.body().byteStream();
							stream = new GZIPInputStream(compressedStream);
						} else
							stream = response.body().byteStream();
						EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
						if (list == null)
							continue;
						try {
							AppUtils.syncTable(taskParams.getContext(), list, table, true);
						} catch (Exception e) {
							AppUtils.logException(e, taskParams.getContext());
						}
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PULL de '" + table + "'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				} catch (UnknownHostException e) {
					taskParams.addError(e);
				}
			}

			// As in pullMasters, the master-pull time advances only when no table failed.
			if (!taskParams.hasErrors())
				AppUtils.setLastMasterPull(AppUtils.currentUnixTime(), taskParams.getContext());

		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Downloads the country list from Paises/pull and merges it into the countries table. No
	 * Authorization header is sent, so this call reads no login record.
	 */
	public static void pullCountries(final TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		String domain = ConfigHelper.getConfig(taskParams.getContext()).getString("Url");
		try {
			Request request = new Request.Builder().url(domain + "Paises/pull").get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				if (list == null)
					return;
				try {
					// The reply is merged even when it is empty; storage errors are only logged.
					AppUtils.syncTable(taskParams.getContext(), list, taskParams.getContext().getString(R.string.TABLA_PAISES), true);
				} catch (Exception e) {
					AppUtils.logException(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de 'Paises'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}

	}

	/**
	 * Fetches the countries the logged-in user may use, stores their codes joined in the
	 * PaisesAutorizados field of the session's login record, and saves that record.
	 */
	public static void pullAuthorizedCountries(final TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		String domain = ConfigHelper.getConfig(taskParams.getContext()).getString("Url");
		Entity record = UserSession.getLoginRecord(taskParams.getContext());
		String token = "Basic " + record.getString("Token").toString();
		try {
			// Unlike pullCountries, this request carries the user's token.
			Request request = new Request.Builder().url(domain + "Paises/PaisesUsuario").header("Authorization", token).get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				if (list == null)
					return;
				try {
					// The same record that supplied the token is changed and saved back, so its
					// other login fields are kept.
					record.put("PaisesAutorizados", AppUtils.joinColumnValues(list, "CodPais"));

					UserSession.saveLogin(taskParams.getContext(), record);
				} catch (Exception e) {
					AppUtils.logException(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de 'Paises Autorizados'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}

	}


	/**
	 * Fills the list of master tables whose deletions are to be pulled. In retry mode it skips the
	 * server and stores the whole initial-load table list. Otherwise it asks
	 * MaestrosActualizados/PullDeletes which tables had deletions since the last deletes pull and
	 * stores their joined Tabla values.
	 */
	public static void pullMasterTableDeletes(final TaskParams taskParams) {
		if (taskParams.isRetryable()) {
			// Retry mode stores every table in TABLAS_PULL_INICIAL, not only the ones that
			// changed.
			AppUtils.setTablasPullDeletes(taskParams.getContext().getString(R.string.TABLAS_PULL_INICIAL), taskParams.getContext());
			return;
		}

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		try {

			long unixTimeStamp = AppUtils.getLastDeletesPullTime(taskParams.getContext());
			String pais = config.getString("CodPais").toUpperCase();
			String json = "{\"CodPais\":\"" + pais + "\"," + "\"unixTimeStamp\":\"" + unixTimeStamp + "\"}";

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + "MaestrosActualizados/PullDeletes").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();

				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				try {
					// Only the Tabla column of the reply is used; for example, rows with Tabla A
					// and B store the joined values A and B.
					AppUtils.setTablasPullDeletes(AppUtils.joinColumnValues(list, "Tabla"), taskParams.getContext());
				} catch (Exception e) {
					AppUtils.logException(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de 'MaestrosDeletes'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Fills the list of master tables to pull, in the same way as pullMasterTableDeletes. Retry
	 * mode stores the full TABLAS_PULL list; otherwise MaestrosActualizados/Pull reports the
	 * tables changed since the last master pull, and their names are stored.
	 */
	public static void pullMasterTableUpdates(final TaskParams taskParams) {
		if (taskParams.isRetryable()) {
			AppUtils.setTablasPullMasters(taskParams.getContext().getString(R.string.TABLAS_PULL), taskParams.getContext());
			return;
		}

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		try {

			// The since-time for this request is the last master-pull time.
			long unixTimeStamp = AppUtils.getLastMasterPullTime(taskParams.getContext());
			String pais = config.getString("CodPais").toUpperCase();
			String json = "{\"CodPais\":\"" + pais + "\"," + "\"unixTimeStamp\":\"" + unixTimeStamp + "\"}";

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
			Request request = new Request.Builder().header("Authorization", token).url(domain + "MaestrosActualizados/Pull").post(body).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();

				EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
				try {
					// Only the Tabla column is kept; the joined names replace the stored list of
					// tables to pull.
					AppUtils.setTablasPullMasters(AppUtils.joinColumnValues(list, "Tabla"), taskParams.getContext());
				} catch (Exception e) {
					AppUtils.logException(e, taskParams.getContext());
				}
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de 'MaestrosActualizados'" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Refreshes local documents that can still change. It sends the ids of those documents, the
	 * country and an optional date range to each table in TABLAS_PULL_DOCUMENTOS, and merges each
	 * reply. When isJt is true, the call is skipped unless the config value
	 * PullDocumentosPendientes is "1".
	 */
	public static void pullPendingDocuments(final TaskParams taskParams) {
		if (UserSession.isJt(taskParams.getContext()) && !ConfigHelper.getConfig(taskParams.getContext()).getString("PullDocumentosPendientes").equals("1"))
			return;

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		// The date range comes from the listener's current record; Jt users, and a null record,
		// send null dates.
		final Entity dates = AppUtils.getCurrentRecord(taskParams.getListener());
		String defaultText = "(" + AppUtils.getDefaultText(taskParams.getContext()) + ")";
		// A document counts as updatable when it is not finalized-blocked and either has no VB
		// from JefeTrabajo, Encargado or JefeObra, or has at least one while VB_JefeObra_Estado is
		// still 0. The CASE forms turn null or empty values into 0 before comparing.
		String updatableText = "( ( IfNull(VB_JefeTrabajo,'') = ''  AND IfNull(VB_Encargado,'') = ''  AND IfNull(VB_JefeObra,'') = ''  AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) = 0 )   OR (  "
				+ "(IfNull(VB_JefeTrabajo,'') <> ''  OR IfNull(VB_Encargado,'') <> ''  OR IfNull(VB_JefeObra,'') <> '')  AND CASE IfNull(VB_JefeObra_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeObra_Estado,0)  END = 0  AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END)  = 0)  )";
		// Only users for whom isJt is false have the ids limited to the listener's date range.
		String supervisionText = UserSession.isJt(taskParams.getContext()) ? "" : " AND ( " + AppUtils.getDateRangeFilter(taskParams.getListener()) + " )";
		// The three conditions are joined with AND into one WHERE text for the distinct
		// IdDocumento query.
		final String valuesJson = AppUtils.getDistinctValuesJson(taskParams.getContext(), taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS), "IdDocumento", defaultText + "  AND  " + updatableText + supervisionText);
		final String[] tables = taskParams.getContext().getString(R.string.TABLAS_PULL_DOCUMENTOS).split(",");
		StringBuilder body = new StringBuilder();
		body.append("{\"idsDocumentos\":");
		body.append(valuesJson);
		body.append(",");
		body.append("\"CodPais\":\"");
		body.append(config.getString("CodPais"));
		body.append("\"");
		body.append(",");
		// With dates, the body looks like
		// {"idsDocumentos":[1,2],"CodPais":"es","FechaDesde":"a","FechaHasta":"b"}; CodPais is
		// sent exactly as configured.
		if (dates == null || UserSession.isJt(taskParams.getContext())) {
			body.append("\"FechaDesde\":null,");
			body.append("\"FechaHasta\":null}");
		} else {
			body.append("\"FechaDesde\":\"");
			body.append(dates.getString("FechaDesde"));
			body.append("\",");
			body.append("\"FechaHasta\":\"");
			body.append(dates.getString("FechaHasta"));
			body.append("\"}");
		}
		try {
			for (String table : tables) {
				// The same body is sent to every table.
				RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
				Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/pull").post(requestBody).addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
				try {
					Response response = client.newCall(request).execute();
					if (response.code() == 200) {
						InputStream stream = null;
						if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
							InputStream compressedStream = response.body().byteStream();
							stream = new GZIPInputStream(compressedStream);
						} else
							stream = response.body().byteStream();
						// Only the JSON parse is timed, and the milliseconds are logged at debug
						// level.
						long t0 = Calendar.getInstance().getTimeInMillis();
						EntityList list = JsonUtils.parseJsonResponse(stream, taskParams.getContext());
						long t1 = Calendar.getInstance().getTimeInMillis();

						Log.d("PermisosApp - WS", "JSONParser (ms) " + String.valueOf(t1 - t0));
						// A null or empty reply from any table returns from the method, so the
						// tables after it are not pulled.
						if (list == null)
							return;
						if (list.size() == 0)
							return;
						try {
							AppUtils.syncTable(taskParams.getContext(), list, table, true);
						} catch (Exception e) {
							AppUtils.logAndToastError(e, taskParams.getContext());
						}
					} else if (response.code() == 401)
						taskParams.addError(new AppException());
					else
						taskParams.addError(new Exception("Error en PULL de '" + table + "'\n Respuesta servidor: (" + response.code() + ") " + response.message()));
				} catch (UnknownHostException e) {
					taskParams.addError(e);
				}
			}
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	public static void pullDocumentFile(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		String controller = taskParams.getStatusText();

		try {
			// For example, parameter "12-3.pdf" and filter "f" give the path 12-3/f.
			String parameters = taskParams.getParameter().replace(".pdf", "");
			String uri = parameters + "/" + taskParams.getFilter();

			Request request = new Request.Builder().header("Authorization", token).url(domain + controller + "/" + uri).get().addHeader("content-type", "application/octet-stream").addHeader("cache-control", "no-cache").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				AppUtils.writeBytesToFile(response.body().bytes(), taskParams.getContentType(), taskParams.getContext());
			} else if (response.code() == 404) {
				// The first dash-separated part of the parameter is quoted as IdDocumento, and the
				// second goes into the SQL unquoted as IdPregunta.
				DbUtils.executeScript(taskParams.getContext(), "UPDATE " + taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "    SET TienePdf = 0 " + "  Where IdDocumento = '" + taskParams.getParameter().split("-")[0] + "'" + "  and IdPregunta = " + taskParams.getParameter().split("-")[1]);
			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de '" + taskParams.getRequestBody() + "' en '" + controller + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Downloads an image with a GET to "<statusText>/<header without .jpeg>/<requestBody>" and
	 * saves the bytes under the name from getMediaType. A 404 is ignored and records no error, so
	 * a missing image writes nothing and the task still succeeds.
	 */
	public static void pullImage(TaskParams taskParams) {
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();

		String method = taskParams.getStatusText();
		try {
			String uuid = taskParams.getHeader().replace(".jpeg", "");
			String id = taskParams.getRequestBody();
			Request request = new Request.Builder().header("Authorization", token).url(domain + method + "/" + uuid + "/" + id).get().addHeader("content-type", "image/png").addHeader("cache-control", "no-cache").build();

			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				AppUtils.writeBytesToFile(response.body().bytes(), taskParams.getMediaType(), taskParams.getContext());
			} else if (response.code() != 404)
				if (response.code() == 401)
					taskParams.addError(new AppException());
				else
					taskParams.addError(new Exception("Error en PULL de '" + taskParams.getRequestBody() + "' en '" + method + "' '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}

	/**
	 * Fetches a question photo with a GET to "<question table>/<uri>/foto". The reply is passed
	 * back as text through the task's progress message; no file is written.
	 */
	public static void pullPhoto(TaskParams taskParams) {

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

		Entity config = ConfigHelper.getConfig(taskParams.getContext());
		String domain = config.getRaw("Url").toString();
		String token = "Basic " + UserSession.getLoginRecord(taskParams.getContext()).getRaw("Token").toString();
		String table = taskParams.getContext().getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);

		try {
			// The uri from getUri is placed between the table name and "/foto" as it is.
			Request request = new Request.Builder().header("Authorization", token).url(domain + table + "/" + taskParams.getUri() + "/foto").get().addHeader("content-type", "application/json").addHeader("cache-control", "no-cache").addHeader("accept-encoding", "gzip").build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				InputStream stream = null;
				if (response.header("content-encoding") != null && response.header("content-encoding").equals("gzip")) {
					InputStream compressedStream = response.body().byteStream();
					stream = new GZIPInputStream(compressedStream);
				} else
					stream = response.body().byteStream();
				String base64 = "";
				if (stream != null) {
					base64 = org.apache.commons.io.IOUtils.toString(stream, "UTF-8");
				}
				// The reply text, held in a variable named base64, is passed back through the
				// progress message, and is an empty string only when no stream was read.
				taskParams.setProgressMessage(base64);

			} else if (response.code() == 401)
				taskParams.addError(new AppException());
			else
				taskParams.addError(new Exception("Error en PULL de Foto '" + "\n Respuesta servidor: (" + response.code() + ") " + response.message()));
		} catch (UnknownHostException e) {
			taskParams.addError(e);
		} catch (Exception ex) {
			taskParams.addError(ex);
		}
	}
}
