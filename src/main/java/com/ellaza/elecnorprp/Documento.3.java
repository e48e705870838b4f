package com.ellaza.elecnorprp;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;

public class Documento extends DrawerActivity implements e_2 {

	private MapFragment mapFragment;
	//Map
	private com.google.android.gms.maps.c_2 map;
	private IpkImageButton botonEstadoCinco;
	private LinearLayout linearLayout;
	private TextView labelTareas;
	private ListView listDocumentacion;
	private TextView statusText;
	private EntityList documentList;
	private EntityList epiList;

	double lastLongitude,lastLatitude;
	
	private DocumentAdapter adapter;
	private FotosAdapter documentacionAdapter;
	private SelectableListAdapter anomalyAdapter;
	private TextInputLayout encargadoInputLayout;

	private double latitude;
	private double longitude;
	private IpkImageView imageView;
	private FloatingActionButton actionButton;
	private Context context;
	boolean busy;

	private FloatingActionButton fabAdd,fab2;
	private TextToSpeech textToSpeech;
	ArrayList<com.google.android.gms.maps.model.c_2> markers ;
	private DocumentosAdapter documentosAdapter;
	private final int requestCode;

	private void confirmVistoBueno(final boolean approved) {
		if (approved) {			
			if (!isConnected()) {
				new d_2.a_2(context)					
				.q(R.string.sin_conexion)
				.g(R.string.visto_bueno_no_posible_sin_conexion)
				.o(R.string.aceptar,null).e(R.drawable.ic_desconectado_light)
				.s();

				return;
			}

			String idDocumento=getDocumento().getString("IdDocumento");

			if(AppUtils.isDailyReport(idDocumento, context)) {
				new d_2.a_2(context)
				.q(R.string.visto_bueno)
				.g(R.string.msg_confirmar_otros_trabajos_vb)
				.o(R.string.si, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						openEditDocumento();
					}
				})
				.i(R.string.no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						new d_2.a_2(context)
						.q(R.string.visto_bueno)
						.g(R.string.preg_dar_visto_bueno)
						.o(R.string.aceptar, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								submitVistoBueno(true);
							}
						})
						.i(R.string.cancelar, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						})
						.s();
					}
				}).s();

			}else {
				new d_2.a_2(context)
				.q(R.string.visto_bueno)
				.g(R.string.preg_dar_visto_bueno)
				.o(R.string.aceptar, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						submitVistoBueno(true);
					}
				})
				.i(R.string.cancelar, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				})
				.s();
			}

		} else {
			if (!isConnected()) {
				new d_2.a_2(context)					
				.q(R.string.sin_conexion)
				.g(R.string.visto_bueno_no_posible_sin_conexion)
				.o(R.string.aceptar,null).e(R.drawable.ic_desconectado_light)
				.s();
				return;
			}
			boolean recuperar=AppUtils.isCurrentWorkChief(getDocumento(), context);
			new d_2.a_2(context)
			.q(R.string.visto_bueno)
			.h(String.format(getString(R.string.msg_recuperar_rechazar_visto_bueno),getString(recuperar?R.string.recuperar:R.string.rechazar)))
			.o(R.string.aceptar, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					openMotivoPicker();
				}
			})
			.i(R.string.cancelar, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			})
			.s();
		}
	}

	private void saveOriginalDocument(Entity doc) {
		getIntent().putExtra("DOCUMENTO_ORIGINAL",doc);
	}

	private void insertEpis(EntityList epis) {

		SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName)); 

		String tableDocumentosEpis = context.getString(R.string.TABLA_DOCUMENTOS_EPIS);
		String tableEpis = context.getString(R.string.TABLA_EPIS);
		String idDocumento = getDocumento().getString("IdDocumento");

		StringBuilder ids = new StringBuilder();
		boolean first = true;
		for(Entity epi : epis) {
			ids.append(first? "" : ",");
			ids.append(epi.getRaw("IdEpiEpc").toString());
			first = false;
		}
		String sql =
				"Insert into " + tableDocumentosEpis
				+ " (IdDocumento, IdEpiEpc, Presente,Manual, FechaUpdate, LocationUpdate) "
				+ " Select Distinct '" + idDocumento  + "' ,IdEpiEpc, 1, 1, '" + AppUtils.getCurrentTimestamp() + "','" + AppUtils.getLocationString(context) + "' "
				+ " From " + tableEpis + " "
				+ " Where IdEpiEpc IN (" + ids + ")";

		try {
			DbUtils.executeScript(database, sql);

		} catch (Exception ex) {

			AppUtils.logAndToastError(ex, context);
		}

	}
	private void approveOrReject(boolean aprobar) {
		registerVistoBueno(aprobar, "");
	}


	private boolean insertTaskEpis() {

		SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName)); 

		String tableDocumentosEpis = context.getString(R.string.TABLA_DOCUMENTOS_EPIS);
		String tableTareasEpis = context.getString(R.string.TABLA_TAREAS_EPIS);
		String tableDocumentosTareas = context.getString(R.string.TABLA_DOCUMENTOS_TAREAS);
		String idDocumento = getDocumento().getString("IdDocumento");

		String sql = 
				"Insert into " + tableDocumentosEpis 
				+ " (IdDocumento, IdEpiEpc, Presente, FechaUpdate, LocationUpdate) "
				+ " Select Distinct IdDocumento,IdEPIsEPCs,1, '" + AppUtils.getCurrentTimestamp() + "','" + AppUtils.getLocationString(context) + "' "
				+ " From " + tableTareasEpis + " te "
				+ " inner join " + tableDocumentosTareas + " dt "
				+ " on dt.IdTarea = te.IdTarea "
				+ " Where dt.IdDocumento = '" + idDocumento +"' "
				+ " and te.IdEPIsEPCs NOT IN (Select IdEpiEpc from " + getString(R.string.TABLA_DOCUMENTOS_EPIS) + " where IdDocumento = '" + idDocumento + "')";

		try {
			// Manually added EPIs are kept
			DbUtils.deleteRows(tableDocumentosEpis, " IdDocumento = '" + idDocumento + "' and IfNull(Manual,0) = 0", database);
			DbUtils.executeScript(database, sql);

		} catch (Exception ex) {
			AppUtils.logAndToastError(ex, context);
			return false;
		}

		return true;

	}

	private void registerVistoBueno(boolean aprobar, String comentario) {


		refreshDocument(false);

		String problemas = aprobar ? validateDocumento() : "";

		if (!AppUtils.isNullOrEmpty(problemas)) {
			AppUtils.showMessageDialog(context, getString(R.string.problemas_encontrados),problemas, R.drawable.ic_danger);
			return;
		}

		Entity status = new Entity();
		Entity vistoBueno = new Entity();
		String timestamp = AppUtils.getCurrentTimestamp();

		status.put("VB_JefeTrabajo",timestamp);
		status.put("VB_JefeTrabajo_Estado",aprobar ? 1 : 0);
		status.put("VB_JefeObra_Estado",0);

		if(AppUtils.isCurrentEncargado(getDocumento(), context)&& (AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context))){
			status.put("VB_Encargado_Estado", aprobar ? 1 : 0);
			status.put("VB_Encargado",timestamp);
			status.put("Estado", aprobar ? "Aprobado EN" : "Rechazado EN");
		} else {
			status.put("VB_Encargado_Estado",0);
			status.put("Estado", aprobar ? "Aprobado JT" : "Rechazado JT");
		}

		status.put("IdCP",		getDocumento().getString("IdCP"));
		status.put("IdDN",		getDocumento().getString("IdDN"));
		status.put("IdDEL",		getDocumento().getString("IdDEL"));
		status.put("DEL",		getDocumento().getString("DEL"));
		status.put("CP",		getDocumento().getString("CP"));
		status.put("DN",		getDocumento().getString("DN"));

		AppUtils.copyStatusFields(status, getDocumento());

		if(!AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context) || AppUtils.isCurrentJefeObra(getDocumento(), context)) {
			getDocumento().put("Finalizado","1");
		}

		vistoBueno.put("IdDocumento"	,getDocumento().getString("IdDocumento"));
		vistoBueno.put("Fecha"			,timestamp);
		vistoBueno.put("Login"			,UserSession.getDni(context));
		vistoBueno.put("Comentario"		,comentario);
		vistoBueno.put("Tipo"			,aprobar ? AppConstants.VB_CODE : AppConstants.RE_CODE);

		AppUtils.saveRowByKeys(context, vistoBueno, getString(R.string.TABLA_VBS_PENDIENTES), true);

		if(AppUtils.isCurrentEncargado(getDocumento(), context)&& (AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context))){

			// Second entry for the encargado, 50 seconds later
			vistoBueno.put("IdDocumento"	,getDocumento().getString("IdDocumento"));
			vistoBueno.put("Fecha"			,AppUtils.addSecondsToDate(timestamp, 50));
			vistoBueno.put("Login"			,UserSession.getDni(context));
			vistoBueno.put("Comentario"		,comentario);
			vistoBueno.put("Tipo"			,aprobar ? AppConstants.VB_CODE : AppConstants.RE_CODE);
			AppUtils.saveRowByKeys(context, vistoBueno, getString(R.string.TABLA_VBS_PENDIENTES), true);
		}


		refreshDocument(false);

		refreshControls();

		if (aprobar) {
			DbUtils.executeSql(context,
					"UPDATE " + getString(R.string.TABLA_DOCUMENTOS)
					+ "  SET FechaPrimerVistoBueno = '" + AppUtils.getCurrentTimestamp()
					+ "', FechaUpdate = '" + AppUtils.getCurrentTimestamp()
					+ "' WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "' ");
		}
		if (AppUtils.isVbJefeTrabajo(getDocumento())) {
			new d_2.a_2(context)
			.q(R.string.visto_bueno_correcto)
			.g(getDocumento().isTrue("Finalizado") ? R.string.permiso_pasa_historico : R.string.permiso_pasa_pendientes)
			.e(R.drawable.ic_info_accent)
			.o(R.string.aceptar, new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					setSilent(false);
					refreshDocument(false);
					
				}
			})
			.l(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setSilent(false);
					refreshDocument(false);
					
				}
			})
			.s();
		}

	}
	private void markLocal(String field) {

		if(getDocumento() == null) return;

		DbUtils.executeSql(context,
				"UPDATE " + getString(R.string.TABLA_DOCUMENTOS)
				+ " SET Local_" + field + " = 1" 
				+ "   Where IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");		
		getDocumento().put("Local_" + field, 1);
		setDocumento(getDocumento());
	}

	private void updateDirections() {
		Entity centroProduccion = DbUtils.queryFirstRow(context,"Select DISTINCT IdCP, CentroProduccion "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdCP = "+getDocumento().getString("IdCP"));
		Entity delegacion = DbUtils.queryFirstRow(context,"Select DISTINCT IdDEL, Delegacion "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdDEL = "+getDocumento().getString("IdDEL"));
		Entity direccionNegocio = DbUtils.queryFirstRow(context,"Select DISTINCT IdDN, DireccionNegocio "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdDN = "+getDocumento().getString("IdDN"));
		
		String centroProd = centroProduccion!=null?centroProduccion.getString("CentroProduccion"):"";
		getDocumento().put("CP",centroProd);
		String delegation = delegacion!=null?delegacion.getString("Delegacion"):"";
		getDocumento().put("DEL",delegation);
		String direccion = direccionNegocio!=null?direccionNegocio.getString("DireccionNegocio"):"";
		getDocumento().put("DN",direccion);
		
	}


	private void deleteCoordinacion(Entity coordinacion) {
		SQLiteDatabase database = DbUtils.getDatabase(context,
				getString(R.string.BDName));
		if (DbUtils.deleteRows(
				getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL),
				"IdCoordinacion="
						+ coordinacion.getString("IdCoordinacion"), database) > 0) {

			AppUtils.saveRowByKeys(context, coordinacion, getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL_DELETE), false);

			String file="COO" + coordinacion.getString("IdCoordinacion")
					+ coordinacion.getRaw("IdDocumento").toString() + ".jpeg";
			String tmbFile = "tmb_"+file;
			deleteFile(file);
			deleteFile(tmbFile);
		}
		loadEmpresas();
	}

	private void updateEpiCount() {
		ArrayList<Entity> taskEpis = AppUtils.filterByField(epiList, "Presente", 1);
		String epiDescription = taskEpis !=null?"EPIs/EPCs" + " " + 	"(" + taskEpis.size() + "/" + epiList.size() + ")"
				: "EPIs/EPCs" + " " + 	"(0" + "/" + epiList.size() + ")";
		statusText.setText(epiDescription);

	}
	private void refreshMap(){
		redrawMap(false);
	}


	private void deleteOperario(Entity operario) {
		SQLiteDatabase database = DbUtils.getDatabase(context,
				getString(R.string.BDName));
		if (DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
				"IdOperario=" + operario.getString("IdOperario"),
				database) > 0) {
			AppUtils.saveRowByKeys(context, operario, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS_DELETE), false);
			//Delete image
			String file="OP" + operario.getString("IdOperario")
					+ operario.getString("IdDocumento") + ".jpeg";
			String tmbFile = "tmb_"+file;
			deleteFile(file);
			deleteFile(tmbFile);
		}

		//Check if this operario is an special position at document
		String dniOperario = operario.getString("dni").toString();
		if (getDocumento().getString("IdRecursoPreventivo").equals(dniOperario)) {
			getDocumento().put("IdRecursoPreventivo", "");
			getDocumento().put("RecursoPreventivo", "");
		}
		
		if (getDocumento().getString("IdRecursoPreventivoSuplente").equals(dniOperario)) {
			getDocumento().put("IdRecursoPreventivoSuplente", "");
			getDocumento().put("RecursoPreventivoSuplente", "");
		}
		if (getDocumento().getString("IdAgenteDescarga").equals(dniOperario)) {
			getDocumento().put("IdAgenteDescarga", "");
			getDocumento().put("AgenteDescarga", "");
		}
		
		if (getDocumento().getString("IdJefeTrabajoDescargo").equals(dniOperario)) {
			getDocumento().put("IdJefeTrabajoDescargo", "");
			getDocumento().put("JefeTrabajoDescargo", "");
		}

		if (getDocumento().getString("IdOperarioLocal").equals(dniOperario)) {
			getDocumento().put("IdOperarioLocal", "");
			getDocumento().put("OperarioLocal", "");
		}
		if (getDocumento().getString("IdSeñalista").equals(dniOperario)) {
			getDocumento().put("IdSeñalista", "");
			getDocumento().put("Señalista", "");
		}
		if (getDocumento().getString("IdJefeTETBT").equals(dniOperario)) {
			getDocumento().put("IdJefeTETBT", "");
			getDocumento().put("JefeTETBT", "");
		}
		loadFormData();
		loadOperarios();
		refreshOperariosMode();
	}

	private void updateLocationText(){
		if(getDocumento() !=  null) {
			String taskNames = AppUtils.getTaskNames(getDocumento().getString("IdDocumento"),context);
			if (labelTareas!=null) {
				labelTareas.setText(taskNames);
			}
		}

	}

	private void redrawMap(boolean centered) {

		if(getDocumento() == null) return;

		if(markers == null) {
			markers = new ArrayList<com.google.android.gms.maps.model.c_2>();
		}
		
		// remove previous markers
		for(com.google.android.gms.maps.model.c_2 marker : markers) {
			if(marker != null) marker.c();
		}
		markers.clear();
		if(busy) map.d();
		
		
		com.google.android.gms.maps.model.c_2 marker = AppUtils.addMapMarker(map, longitude, latitude, R.drawable.ic_location_prp, context,true);
		if(marker == null) return;
		marker.e(getDocumento().getString("DireccionPostal"));
		marker.f(getDocumento().getString("DireccionPostal"));
		markers.add(marker);

		Entity ubicacion = AppUtils.getLastLocation(getDocumento().getString("IdDocumento"),context);
		if(ubicacion!=null) {
			// stored as "longitude#latitude"
			String estilo = ubicacion.getString("UltimaUbicacion");
			if(!AppUtils.isNullOrEmpty(estilo)) {
				lastLongitude = Double.parseDouble(estilo.split("#")[0]);
				lastLatitude = Double.parseDouble(estilo.split("#")[1]);
				marker = AppUtils.addMapMarker(map, lastLongitude, lastLatitude, R.mipmap.ic_posicion, context,true);
				marker.f(ubicacion.getString("DireccionUltimaUbicacion"));
				marker.e(ubicacion.getString("DireccionUltimaUbicacion"));
				markers.add(marker);
				
			}
		}

		checkWeatherAlerts(new LatLng(latitude, longitude), centered);
		if(busy) zoomToMarkers();
		
	}

	private void deleteProcedimiento(Entity procedimiento) {

		if(AppUtils.deleteRowByKeys(procedimiento,getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS),context)){
			AppUtils.saveRowByKeys(context, procedimiento, getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS_DELETE), false);
		}

		loadProcedures();
	}

	private boolean canSubmit() {
		return AppUtils.isStatusB(getDocumento());
	}
	
}
