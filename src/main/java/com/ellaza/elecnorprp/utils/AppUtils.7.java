package com.ellaza.elecnorprp.utils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {

	/**
	 * Every value goes through String.valueOf and is then quoted and escaped, so O'Brien becomes
	 * 'O''Brien' and a null becomes the text 'null'.
	 */
	private static String toSqlLiteral(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}



	
	/**
	 * Order matters. The old client's EPIs for the document are first copied to the delete table
	 * and then removed. After that, the new client's EPIs are added. Both inserts skip EPIs the
	 * document still holds, so removing first lets EPIs shared by both clients come back under the
	 * new client.
	 */
	public static void syncDocumentEpis(String idDocumento, String idClienteNuevo, String idClienteAnterior, Context context) {
		
		// Taken once, so every inserted row gets the same time and location.
		String timestamp = getCurrentTimestamp();
		String locationString = getLocationString(context);
		
		
		// Borramos las que había antes
		if (!isNullOrEmpty(idClienteAnterior)) {

			// Both old and new ids are padded the same way before matching IdClienteAS400.
			idClienteAnterior = padLeft(idClienteAnterior, '0', 8);
				
			Entity row = DbUtils.queryFirstRow(context,
					"Select distinct * from ClientesClientesAS400 cca "
							+ " WHERE cca.IdClienteAS400 = " + toSqlLiteral(idClienteAnterior)
							+ " ");

			String idClienteCli = "";
			if (row != null) {
				idClienteCli = row.getRaw("IdCliente").toString();
			}

			

			if (!isNullOrEmpty(idClienteCli)) {
					// The copy must run before deleteSql2, because the delete removes exactly the
					// rows this insert selects.
					String deleteSql = "Insert into " 
							+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS_DELETE) 
							+ "  (IdDocumento, IdEpiEpc) "
							+ "  Select IdDocumento, IdEpiEPc"
							+ " From " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
							+ "   Where IdCliente = " + toSqlLiteral(idClienteCli) + " "
							+ " AND IdDocumento = " + toSqlLiteral(idDocumento);
					String deleteSql2 = "Delete from " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
							+ "   Where IdCliente = " + toSqlLiteral(idClienteCli) + " "
							+ " AND IdDocumento = " + toSqlLiteral(idDocumento);
					DbUtils.executeScript(context, deleteSql);
					DbUtils.executeScript(context, deleteSql2);
			
			}


		}
		
		
		// Cogemos los EPIs y sus PRPs que hay que añadir
		idClienteNuevo = padLeft(idClienteNuevo, '0', 8);				
		
		
		Entity row = DbUtils.queryFirstRow(context,
				"Select distinct * from ClientesClientesAS400 cca "
						+ " WHERE cca.IdClienteAS400 = " + toSqlLiteral(idClienteNuevo)
						+ " ");
		
		// Without a mapped IdCliente nothing is added, and the old client's EPIs stay deleted.
		if (row != null && !isNullOrEmpty(row.getRaw("IdCliente"))) {
			
			String idClienteCliNuevo = row.getRaw("IdCliente").toString();
			// EPIs of the client with no PRP linked (IdPrp null or empty) are inserted as present
			// and not manual, with an empty error.
			String insertSql = "INSERT INTO "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "  (IdDocumento, IdEpiEPc, IdCliente, Presente, Manual, Error, LocationUpdate, FechaUpdate) "
					+ "  Select DISTINCT "
					+ toSqlLiteral(idDocumento)
					+ ",  cee.IdEPISEPCs,  "
					+ " cca.IdCliente, "
					+ " 1, 0, '', "
					+ " " + toSqlLiteral(locationString) + ", "
					+ " " + toSqlLiteral(timestamp)
					+ "  From ( Select cee.IdCliente, cee.IdEPIsEPCs, cee.IdTipo,ceep.IdPRP from "
					+ context.getString(R.string.TABLA_CLIENTES_EPIS)
					+ " cee"
					+ "  left join " + context.getString(R.string.TABLA_CLIENTES_EPIS_PRPS) + " ceep"
					+ "  on ceep.IdEPIsEPCs = cee.IdEPIsEPCs and ceep.IdCliente = cee.IdCliente ) cee"
					+ "   Inner Join ClientesClientesAS400 cca"
					+ "    on cca.IdCliente = cee.IdCliente"
					+ "  WHERE cca.IdCliente = " + toSqlLiteral(idClienteCliNuevo)
					+ "    AND IfNull(cee.IdPrp,'')=''"
					+ "    AND cee.IdEPIsEPCs not in (Select IdEpiEPc"
					+ "                                    from "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "                                WHERE IdDocumento = "
					+ toSqlLiteral(idDocumento) + "  )";

			// EPIs of the client whose PRP is one of the document's PRPs in DocumentosPRPsPRPs.
			// DISTINCT collapses an EPI reached through several PRPs into one row.
			String insertSql2 = "INSERT INTO "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "  (IdDocumento, IdEpiEPc, IdCliente, Presente, Manual, Error, LocationUpdate, FechaUpdate) "
					+ "  Select DISTINCT "
					+ toSqlLiteral(idDocumento)
					+ ",  cee.IdEPISEPCs, "
					+ " cca.IdCliente, "
					+ " 1, 0, '', "
					+ " " + toSqlLiteral(locationString) + ", "
					+ " " + toSqlLiteral(timestamp)
					+ "  From ( Select cee.IdCliente, cee.IdEPIsEPCs, cee.IdTipo,ceep.IdPRP from "
					+ context.getString(R.string.TABLA_CLIENTES_EPIS)
					+ " cee"
					+ "  left join " + context.getString(R.string.TABLA_CLIENTES_EPIS_PRPS) + " ceep"
					+ "  on ceep.IdEPIsEPCs = cee.IdEPIsEPCs and ceep.IdCliente = cee.IdCliente ) cee"
					+ "   Inner Join ClientesClientesAS400 cca"
					+ "    on cca.IdCliente = cee.IdCliente"
					+ "   Inner Join DocumentosPRPsPRPs dpp"
					+ "    on dpp.IdPrp = cee.IdPrp"
					+ "  WHERE cca.IdCliente = " + toSqlLiteral(idClienteCliNuevo)
					+ " AND dpp.IdDocumento = " + toSqlLiteral(idDocumento)
					+ "  AND cee.IdEPIsEPCs not in (Select IdEpiEPc"
					+ " from "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "                               WHERE IdDocumento = "
					+ toSqlLiteral(idDocumento) + "  )";
			DbUtils.executeScript(context, insertSql);
			// Runs after insertSql, so its NOT IN also sees the rows just added. An EPI never ends
			// up twice in the document.
			DbUtils.executeScript(context, insertSql2);
		
		}



	}
	
	
	/**
	 * Gives "longitude#latitude", longitude first, or "" when there is no last known location.
	 */
	public static String getLocationString(Context context) {
		
		String value = "";
		
		Location loc = getLastKnownLocation(context);
		
		if (loc != null) {
			value = new StringBuilder(String.valueOf(loc.getLongitude())).append("#").append(String.valueOf(loc.getLatitude())).toString();
		}
		
		return value;
	}
	
	public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			// Flags 0 ask only whether the package exists.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * An empty list gives "[]". Each serialize() result is inserted as-is between commas.
	 */
	public static String toJsonArray(EntityList entityList) {
		StringBuilder jsonBuilder = new StringBuilder();
		boolean isFirst = true;
		for (Entity row : entityList) {
			String json = row.serialize();
			jsonBuilder.append(isFirst ? "" : ",");
			jsonBuilder.append(json);
			isFirst = false;
		}
		String jsonArray = "[" + jsonBuilder.toString() + "]";
		return jsonArray;
	}
	
	public static void removePdfFields(Entity row, Context context) {
		ArrayList<String> pdfFileNames = getPdfFileNames(row, context);
		if (pdfFileNames != null) {
			for (String pdfFileName : pdfFileNames) {
				row.removeField(pdfFileName);
			}
		}
	}
	
	
	/**
	 * Returns "" only when the package lookup fails. A missing meta-data key gives null from
	 * getString.
	 */
	public static String getGoogleMapsApiKey(Context context) {
		String apiKey = "";
		ApplicationInfo app = null;
		try {
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			apiKey = bundle.getString("com.google.android.geo.API_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			logException(e, context);
		} 
		return apiKey;
	}
	
	/**
	 * Locally created tasks get negative ids that count down from the current minimum; for
	 * example, a minimum of -3 gives -4.
	 */
	public static int getNextTaskId(Context context, String idDocumento) {
		int nextId = -1;
		SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
		String queryNextId = "Select MIN(IdTarea) IdTarea from "
				+ context.getString(R.string.TABLA_DOCUMENTOS_TAREAS)
				+ " Where IdTarea < 0 and IdDocumento = " + toSqlLiteral(idDocumento);
		try {
			EntityList table = DbUtils.queryRowList(db, queryNextId);
			
			if(table != null) {
				int minId = (Integer)(table.get(0).getRaw("IdTarea"));
				nextId = minId - 1;
			}
			// Only -1 to -10 are allowed, so ten local tasks per document. When the limit is
			// passed, the error is reported but the value is still returned.
			if (nextId < -10) {
				throw new Exception ("Se ha superado el número de altas de tareas en el Permiso actual.");
			}	
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		
		return nextId;
	}
	
	/**
	 * Returns null after reporting the error when the file is missing or unreadable.
	 */
	public static byte[] readFileBytes(String fileName, Context context) {
		byte[] fileContent = null;
		try {
			FileInputStream fis = context.openFileInput(fileName);
			fileContent = f.a.a.a.d_2.j(fis);
			fis.close();
		} catch (FileNotFoundException e) { 
			logAndToastError(e, context);
		} catch (IOException e) { 
			logAndToastError(e, context);
		}
		return fileContent;
	}
	
	/**
	 * Only the first character is uppercased, using the default locale. "" stays "".
	 */
	public static String capitalize(String str) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (char c : str.toCharArray()) {
        	if (i == 0) {
	            out.append(String.valueOf(c).toUpperCase());
        	} else {
        		out.append(c);
        	}
        	++i;
        }
        return out.toString();
	}
	
	public static void removePdfFieldsFromAll(EntityList entityList, Context context) {
		for (Entity row : entityList) {
			removePdfFields(row, context);
		}
	}
	
	// Crea una lista separa por comas de los valores de la columna que llega como campo que deben tener las entidades que llegan en la lista
	 
	public static String fieldValuesToJsonArray(EntityList entityList, String fieldName, Context context) {
		StringBuilder json = new StringBuilder("[");
		if (entityList == null) return json.append("]").toString();
		try {
			boolean isFirst = true;
			for (Entity row : entityList) {
				if (row.hasField(fieldName)) {
					if (isNullOrEmpty(row.getRaw(fieldName))) continue;
					json.append(isFirst ? "" : ",");
					json.append("\"");
					json.append(row.getString(fieldName));
					json.append("\"");
					isFirst = false;
				}
			}
			json.append("]");
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return json.toString();
	}
	
	
	
	/**
	 * The next id is MAX + 1, and an empty table gives 1 through IfNull. Returns 0 on failure.
	 * Table and field names are pasted into the SQL, so they must be plain identifiers.
	 */
	public static int getNextId(String tableName, String fieldName, Context context) {

		int nextId = 0;
		try {
			EntityList tableToCheck = DbUtils.queryRowList(context,
					"Select IfNull(Max(" + fieldName + "),0) as " + fieldName
							+ " from " + tableName);
			if (tableToCheck != null) {
				Entity entityToCheck = tableToCheck.get(0);
				int maxId = (Integer) (entityToCheck.getRaw(fieldName));
				nextId = maxId + 1;
			}
		} catch (Exception e) {
			logAndToastError(e, context);
		}

		return nextId;
	}
	
	public static String encodeFileBase64(String fileName, Context context) {
		byte[] fileBytes = readFileBytes(fileName, context);
		// Base64.DEFAULT output contains line breaks.
		return Base64.encodeToString(fileBytes, Base64.DEFAULT);
	}
	
	public static String formatDate(Date date, String format) {
		// A new SimpleDateFormat is created per call because the class is not thread-safe.
		SimpleDateFormat ft = new SimpleDateFormat (format);
		String dateAsString = ft.format(date);
		return dateAsString;
	}

	public static void removeImageFields(Entity row, Context context) {
		ArrayList<String> imageFileNames = getImageFileNames(row, context);
		if (imageFileNames != null) {
			for (String imageFileName : imageFileNames) {
				row.removeField(imageFileName);
			}
		}
	}
	
	/**
	 * Returns null rather than an empty list when no key starts with "Pdf", so callers check for
	 * null.
	 */
	public static ArrayList<String> getPdfFileNames(Entity entity, Context context) {
		ArrayList<String> fileNames = null;
		for (String fileName : entity.getKeysWithPrefix("Pdf")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		return fileNames;		
	}
	
	/**
	 * Looks up the logged-in user's dni. Returns "" when no employee matches or on error.
	 */
	public static String getEmployeeName(Context context) {
		String employeeName = "";
		SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
		try {
			String query = "Select nombre from Empleados where dni = " + toSqlLiteral(UserSession.getLoginRecord(context).getRaw("dni").toString());
			EntityList table = DbUtils.queryRowList(db, query);
			if(table != null) {
				employeeName = table.get(0).getRaw("nombre").toString();
			}
		} catch (Exception e) {
			logAndToastError(e, context);
		}		
		return employeeName;
	}
	
	/**
	 * Lines are joined without separators, so line breaks are lost. Text in the resource must not
	 * depend on them; for example, a SQL "--" comment would swallow every following line.
	 */
	public static String readRawResource(Context context, int resourceId) {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            line = bufferedReader.readLine();
            builder.append(line);
            while(line != null) {
                line = bufferedReader.readLine();
                if (line != null) {
                	builder.append(line);
                }
            }
        } 
        catch (IOException e) {
            Log.e("ElecnorPRPs", e.getMessage(), e);
        }
        return builder.toString();
	}
	
	/**
	 * Returns null when the text doesn't match dd/MM/yyyy. SimpleDateFormat is lenient by default,
	 * so out-of-range days roll over instead of failing.
	 */
	public static Date parseDate(String value) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date dateValue = null;
		try {
			dateValue = dateFormat.parse(value);
		} catch (ParseException ex) {
		}
		return dateValue;
	}
		
	public static void removeImageFieldsFromAll(EntityList entityList, Context context) {
		for (Entity row : entityList) {
			removeImageFields(row, context);
		}
	}

	public static ArrayList<String> getPdfFileNamesOfTable(String tableName, Context context) {
		Entity row = new Entity();
		// 1=2 is always false, so no rows come back and only the table's columns are available.
		row.queryFromDatabase(context, "Select * from " + tableName + " where 1=2");
		return getPdfFileNames(row, context);
	}
	
	/**
	 * Any exception, including a missing country row, yields false.
	 */
	public static boolean isInitialLoadEnabled(String countryCode, Context context) {
		boolean initialLoad;
		try {
			initialLoad = DbUtils.queryFirstRow(context,
					"Select IfNUll(CargaInicial,0) as CargaInicial From " + context.getString(R.string.TABLA_PAISES)
							+ " WHERE CodPAis = " + toSqlLiteral(countryCode)).isTrue("CargaInicial");
		} catch (Exception e) {
			logException(e, context);
			initialLoad = false;
		}
		return initialLoad;
	}
	
	public static int purgeOldDocumentFiles(Context context) {
		String weeksSetting = AppParameters.get(context).getString("SemanasPermanenciaArchivos");
		// The retention setting is in weeks and defaults to 1; for example, "3" gives 21 days.
		int days = Integer.parseInt(isNullOrEmpty(weeksSetting) ? "1" : weeksSetting) * 7;
		Calendar limitDate = Calendar.getInstance();
		limitDate.add(Calendar.DAY_OF_YEAR, days * -1);
		// yyyy-MM-dd strings sort in date order. FechaInicio is formatted the same way so that "<"
		// compares dates. Documents still listed as having pending approvals are never purged.
		String limitDateString = new SimpleDateFormat("yyyy-MM-dd").format(limitDate.getTime());
		// Documentos anteriores a la fecha límite que ya tienen algún visto bueno
		EntityList documents = DbUtils.queryRowList(context,
				"SELECT IdDocumento FROM " + context.getString(R.string.TABLA_DOCUMENTOS)
						+ " WHERE  strftime('%Y-%m-%d',FechaInicio)<'" + limitDateString
						+ "'  AND (IfNull(VB_JefeTrabajo,'') <> ''        OR IfNull(VB_Encargado,'') <> ''        OR IfNull(VB_JefeObra,'') <> '')  AND IdDocumento NOT IN (                        SELECT IdDocumento FROM "
						+ context.getString(R.string.TABLA_VBS_PENDIENTES) + "                         )");
		// A null result means there are no documents to purge.
		if (documents == null) return 0;
		String[] documentIds = joinFieldValues(documents, "IdDocumento").split(",");
		String[] fileNames = context.fileList();
		int deletedCount = 0;
		for (String fileName : fileNames) {
			for (String documentId : documentIds) {
				if (fileName.contains(documentId) && f.a.a.a.b_2.e(new File(context.getFilesDir() + "/" + fileName), limitDate.getTime())) {
					context.deleteFile(fileName);
					deletedCount++;
				}
			}
		}
		return deletedCount;
	}
	
	public static Date parseDateWithFormat(String value, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date dateValue = null;
		try {
			dateValue = dateFormat.parse(value);
		} catch (ParseException ex) {
		}
		return dateValue;
	}
		
	public static void removeAttachmentFields(Entity entity, Context context) {
		ArrayList<String> attachmentFields = AppUtils.getApprovalFields(entity, context);
		if (attachmentFields != null) {
			for (String attachmentField : attachmentFields) {
				entity.removeField(attachmentField);
			}
		}
	}
	
	/**
	 * Foto fields come before Firma fields. Returns null when there are neither.
	 */
	public static ArrayList<String> getImageFileNames(Entity entity, Context context) {
		ArrayList<String> fileNames = null;
		for (String fileName : entity.getKeysWithPrefix("Foto")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		for (String fileName : entity.getKeysWithPrefix("Firma")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		return fileNames;		
	}
	
	/**
	 * The stored PDF is copied as "tmp_" + name into the app's external Downloads folder so
	 * FileProvider can serve it. The authority must match a provider declared as
	 * <package>.provider. Returns null when anything fails.
	 */
	public static Bitmap renderPdfThumbnail(Context context, String pdfFileName) {
		// Recopiamos el pdf a un sitio donde podamos leerlo
		String tmpPdfFileName = "tmp_" + pdfFileName;
		// replace acts on every occurrence, not only the suffix; "a.pdf" gives "tmb_a.png".
		String thumbFileName = "tmb_" + pdfFileName.replace(".pdf", ".png").replace(".PDF", ".png");
		PdfiumCore pdfiumCore = new PdfiumCore(context);
		PdfDocument pdfDocument = null;
		Bitmap bitmap = null;
		try {
			String directoryPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
			File tmpPdfFile = copyStoredFileTo(pdfFileName, tmpPdfFileName, directoryPath, context);
			String authority = context.getApplicationContext().getPackageName() + ".provider";
			Uri uri = FileProvider.getUriForFile(context, authority, tmpPdfFile);

			pdfDocument = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(uri, "r"));
			pdfiumCore.f(pdfDocument, 0);
			int width = pdfiumCore.c(pdfDocument, 0);
			int height = pdfiumCore.b(pdfDocument, 0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
			writeBytesToFile(ImageUtils.toJpegBytes(bitmap), thumbFileName, context);
			deleteUriFile(uri, context);
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return bitmap;
	}
	
	/**
	 * Returns true at the first row accepted by matchesExcept. An empty table gives false.
	 */
	public static boolean containsRecord(EntityList table, Entity row, String idFieldName) {
		for (Entity tableRow : table) {
			if (row.matchesExcept(tableRow, idFieldName)) return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when either entity is null.
	 */
	public static void copyStatusFields(Entity salida, Entity tempPermiso) {
		if (salida == null) return;
		if (tempPermiso == null) return;		
		tempPermiso.put("VB_JefeTrabajo", salida.getRaw("VB_JefeTrabajo"));
		tempPermiso.put("VB_JefeObra", salida.getRaw("VB_JefeObra"));
		tempPermiso.put("VB_Encargado", salida.getRaw("VB_Encargado"));
		
		tempPermiso.put("VB_JefeTrabajo_Estado", salida.getRaw("VB_JefeTrabajo_Estado"));
		tempPermiso.put("VB_JefeObra_Estado", salida.getRaw("VB_JefeObra_Estado"));
		tempPermiso.put("VB_Encargado_Estado", salida.getRaw("VB_Encargado_Estado"));
		
		
		
		// Bloqueado and the Tiene* flags are stored as 1/0, while TieneAnomalias is stored as a
		// boolean.
		tempPermiso.put("Bloqueado", salida.getString("Estado").contains("BL_") ? 1 : 0);
		
		tempPermiso.put("Estado", salida.getRaw("Estado"));
		tempPermiso.put("TieneAnomalias", salida.getString("Estado").contains("_O"));
		
		tempPermiso.put("TieneObservaciones", salida.isTrue("TieneObservaciones") ? 1 : 0);
		tempPermiso.put("TieneObservacionesFotos", salida.isTrue("TieneObservacionesFotos") ? 1 : 0);
		tempPermiso.put("TieneOperarios", salida.isTrue("TieneOperarios") ? 1 : 0);
		tempPermiso.put("TienePreguntas", salida.isTrue("TienePreguntas") ? 1 : 0);
		tempPermiso.put("TieneProcedimientos", salida.isTrue("TieneProcedimientos") ? 1 : 0);
		tempPermiso.put("TieneEPIs", salida.isTrue("TieneEPIs") ? 1 : 0);
		tempPermiso.put("TieneDocumentacion", salida.isTrue("TieneDocumentacion") ? 1 : 0);
		tempPermiso.put("TieneCoordEmpresa", salida.isTrue("TieneCoordEmpresa") ? 1 : 0);
		
		
		String IdDN = salida.getString("IdDN");
		// Only one leading zero is dropped: "0012" becomes "012".
		tempPermiso.put("IdDN",  IdDN.startsWith("0") ? IdDN.substring(1) : IdDN);
		tempPermiso.put("DN",  salida.getString("DN"));
		
		
		String IdCP = salida.getString("IdCP");
		tempPermiso.put("IdCP",  IdCP.startsWith("0") ? IdCP.substring(1) : IdCP);
		tempPermiso.put("CP",  salida.getString("CP"));
		
		String IdDEL = salida.getString("IdDEL");
		tempPermiso.put("IdDEL",  IdDEL.startsWith("0") ? IdDEL.substring(1) : IdDEL);
		tempPermiso.put("DEL",  salida.getString("DEL"));
		
		
	}

	

	
	public static void removeAttachmentFieldsFromAll(EntityList entityList, Context context) {
		for (Entity entity : entityList) {
			removeAttachmentFields(entity, context);
		}
	}	

	public static ArrayList<String> getImageFileNamesOfTable(String tableName, Context context) {
		Entity row = new Entity();
		row.queryFromDatabase(context, "Select * from " + tableName + " where 1=2");
		return getImageFileNames(row, context);
	}

	
	/**
	 * The thumbnail name comes from filename, while the PDF is read from pdfFileName under the
	 * external storage root. That file is not removed afterwards.
	 */
	public static Bitmap renderExternalPdfThumbnail(Context context, String filename, String pdfFileName) {
		String thumbFileName = "tmb_" + filename.replace(".pdf", ".png").replace(".PDF", ".png");
		PdfiumCore pdfiumCore = new PdfiumCore(context);
		PdfDocument pdfDocument = null;
		Bitmap bitmap = null;
		try {
			File tmpPdfFile = new File(Environment.getExternalStorageDirectory(), pdfFileName);
			String authority = context.getApplicationContext().getPackageName() + ".provider";
			Uri uri = FileProvider.getUriForFile(context, authority, tmpPdfFile);
			pdfDocument = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(uri, "r"));
			pdfiumCore.f(pdfDocument, 0);
			int width = pdfiumCore.c(pdfDocument, 0);
			int height = pdfiumCore.b(pdfDocument, 0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
			writeBytesToFile(ImageUtils.toJpegBytes(bitmap), thumbFileName, context);
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return bitmap;
	}

	/**
	 * Records the first-answer time only when no question of the document has SI, NO or NA set
	 * yet. The count reads the stored rows, so this must run before the current answer is saved;
	 * otherwise the count already includes it and never reaches 0.
	 */
	public static void markFirstAnswerDate(Entity respuesta, Context context) {
		// Si se está marcando respuesta y el documento aún no tiene ninguna pregunta respondida, se marca con la fecha y hora actual
		if (respuesta.isTrue("SI") || respuesta.isTrue("NO") || respuesta.isTrue("NA")) {
			// Contamos las preguntas del documento que ya tienen respuesta
				Entity row = DbUtils.queryFirstRow(context,
						"Select count(*) as cuenta "
								+ " FROM  "
								+ context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
								+ " pp "
								+ " WHERE IdDocumento = "
								+ toSqlLiteral(respuesta.getString("IdDocumento"))
								+ "  AND ((IfNull(SI,0) = 1) || (IfNull(NO,0) = 1) || (IfNull(NA,0) = 1)) ");	
			int numAntes = (Integer)row.getRaw("cuenta");
			if (numAntes == 0) {
				// Registramos fecha y hora
				DbUtils.executeScript(context, "UPDATE "
						+ context.getString(R.string.TABLA_DOCUMENTOS)
						+ "  SET FechaPrimeraRespuesta = "
						+ toSqlLiteral(getCurrentTimestamp()) + " "
						+ " WHERE IDDocumento = " + toSqlLiteral(respuesta.getString("IdDocumento")));
				respuesta.put("FechaPrimeraRespuesta", getCurrentTimestamp());
			}
		}
	}

}
