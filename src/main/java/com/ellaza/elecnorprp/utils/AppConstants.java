/*
 * Shared constants: short text codes, small integer codes with -1 as the none value, notification
 * ids, and two SQLite SELECT statements over DocumentosPRPs left-joined to
 * DireccionesDelegacionesCentros. The notification ids let one activity cancel or replace what
 * another posted under the same id. The two statements return the same columns, except that
 * DOCUMENTS_QUERY_WITH_SELEC adds a constant SELEC column and lists a few person columns in
 * another order, so column changes belong in both. Every field is public static and not final, so
 * an assignment anywhere changes the value for the whole process.
 */
package com.ellaza.elecnorprp.utils;

public class AppConstants {
    /**
     * JO_CODE and RE_ENC_CODE are RE_CODE followed by a space and more text. A startsWith test on
     * RE_CODE therefore matches all three, and only a whole-string comparison tells them apart.
     */
    public static String JO_CODE="RE JO";
    public static String RE_ENC_CODE="RE ENC";
    public static String  RE_CODE="RE";
    public static String  VB_CODE="VB";

    /**
     * CODE_ONE to CODE_THREE hold 1 to 3, so with these values any code above 0 is one of the
     * three.
     */
    public static int  CODE_ONE=1;
    public static int  CODE_TWO=2;

    public static int CODE_THREE=3;

    /**
     * CODE_NONE is negative, so it can never equal CODE_ONE, CODE_TWO or CODE_THREE and can mark
     * an unset code.
     */
    public static int CODE_NONE=-1;

    /**
     * ApkDownloader cancels DOWNLOAD_NOTIFICATION_ID when it starts, and ApkVersionChecker cancels
     * it when the bytes arrive. ApkVersionChecker then posts the install prompt under
     * INSTALL_NOTIFICATION_ID. Posting again under the same id replaces that notification instead
     * of adding another.
     */
    public static int DOWNLOAD_NOTIFICATION_ID=1000;
    public static int INSTALL_NOTIFICATION_ID=1001;
    /**
     * ALT_NOTIFICATION_ID is one above INSTALL_NOTIFICATION_ID, so its notifications stay separate
     * from the two above.
     */
    public static int ALT_NOTIFICATION_ID=1002;


    /**
     * The left join fills DN, DEL and CP from DireccionNegocio, Delegacion and CentroProduccion
     * only when the document's own column is null. In the ON clause, IfNull(dd.IdDN, ddc.IdDN)
     * compares the centre column with itself when the document id is null, so a null id matches
     * any centre row. For example, a document with IdDN, IdCP and IdDEL all null joins every
     * centre row of its country and is returned once per match. A null or empty CodPais counts as
     * 'ES' in the join and in the CodPais output.
     */
    public static String DOCUMENTS_QUERY="Select " +
            "dd.AgenteDescarga, dd.Alcance, dd.Cliente, dd.DescripcionTrabajo, dd.DireccionPostal, dd.Encargado, dd.Estado, dd.FechaEntradaRPSuplente, dd.FechaFin, strftime('%Y-%m-%d %H:%M',FechaInicio) AS FechaInicio, dd.FechaUpdate, dd.FechaUpdateFirmaJT, dd.FirmaJT, IfNull(dd.TieneFirmaJT,0) as TieneFirmaJT, dd.IdAgenteDescarga, dd.IdCP, dd.IdCliente, dd.IdDEL, dd.IdDN, dd.IdDocumento, dd.IdEncargado, dd.IdJefeObra, dd.IdJefeTrabajo, dd.IdJefeTrabajoDescargo, dd.IdOperarioLocal, dd.IdRecursoPreventivo, dd.IdRecursoPreventivoSuplente, dd.IdSeñalista, dd.IdTipoTrabajo, dd.JefeObra, dd.JefeTrabajo, dd.JefeTrabajoDescargo, dd.IdJefeTrabajoProximidad, dd.JefeTrabajoProximidad, dd.IdJefeTETBT, dd.JefeTETBT, dd.IdRespVerificaPruebas, dd.RespVerificaPruebas, dd.Localidad, dd.Location, dd.LocationUpdate, dd.MedidasPreventivasAdicionales, dd.NumObra, dd.Obra, dd.Observaciones, dd.OperarioLocal, dd.OrdenTrabajo, dd.Provincia, dd.RecursoPreventivo, dd.RecursoPreventivoSuplente, dd.Señalista, dd.TipoTrabajo, dd.VB_Encargado, dd.VB_Encargado_Estado, dd.VB_JefeObra, dd.VB_JefeObra_Estado, dd.VB_JefeTrabajo, " +
            " dd.VB_JefeTrabajo_Estado,   dd.FechaUpdateHijos,  dd.TelefonoContacto,  IfNull(dd.DN, ddc.DireccionNegocio) AS DN,  IfNull(dd.DEL, ddc.Delegacion) AS DEL,  IfNull(dd.CP, ddc.CentroProduccion) as CP,  strftime('%H:%M',FechaInicio) AS HoraInicio, strftime('%H:%M',FechaFin) as HoraFin, " +
            "  strftime('(%H:%M)',FechaFin) as HoraFinParentesis, strftime('%Y-%m-%d',FechaInicio) AS FechaInicioSoloFecha, CASE IfNull(dd.CodPais,'ES') WHEN 'UY' THEN 1 ELSE IfNull(SinEncargado,0) END as SinEncargado, " +
            " CASE IfNull(Local,'') WHEN '' THEN 0 ELSE Local END as Local, " +
            " CASE IfNull(Local_DATOS_GENERALES,'') WHEN '' THEN 0 ELSE Local_DATOS_GENERALES END as Local_DATOS_GENERALES, " +
            " CASE IfNull(Local_TAREAS_EPIS,'') WHEN '' THEN 0 ELSE Local_TAREAS_EPIS END as Local_TAREAS_EPIS, " +
            " CASE IfNull(Local_PREGUNTAS,'') WHEN '' THEN 0 ELSE Local_PREGUNTAS END  as Local_PREGUNTAS, " +
            " CASE IfNull(Local_OPERARIOS,'') WHEN '' THEN 0 ELSE Local_OPERARIOS END as Local_OPERARIOS, " +
            " CASE IfNull(Local_ANOMALIAS,'') WHEN '' THEN 0 ELSE  Local_ANOMALIAS END as Local_ANOMALIAS, " +
            " CASE IfNull(Local_PROCEDIMIENTOS,'') WHEN '' THEN 0 ELSE  Local_PROCEDIMIENTOS  END as Local_PROCEDIMIENTOS, " +
            " CASE IfNull(Local_DOCUMENTACION,'') WHEN '' THEN 0 ELSE Local_DOCUMENTACION END as Local_DOCUMENTACION, " +
            " CASE IfNull(Local_COORDINACION,'') WHEN '' THEN 0 ELSE Local_COORDINACION END as Local_COORDINACION, " +
            " IfNull(FinalizadoBloqueado,0) as FinalizadoBloqueado , " +
            " IfNull(Finalizado,0) as Finalizado , " +
            " IfNull(TieneAnomalias,0) as TieneAnomalias , " +
            " IfNull(TienePreguntasCriticas,0) as TienePreguntasCriticas, " +
            " IfNull(TieneEpisCriticas,0) as TieneEpisCriticas , " +
            " IfNull(Bloqueado,0) as Bloqueado , " +
            " ObservacionesCharlaPrevia, " +
            " AlcanceTrabajo, " +
            " CASE IfNull(DireccionUltimaUbicacion,'') WHEN '' THEN  DireccionPostal ELSE DireccionUltimaUbicacion END as DireccionAMostrar, " +
            " CASE IfNull(UltimaUbicacion,'') WHEN '' THEN  Location ELSE UltimaUbicacion END as UbicacionAMostrar , IfNull(NAAgenteDescarga,0) as NAAgenteDescarga, " +
            " IfNull(NAJTDescarga,0) as NAJTDescarga, " +
            " IfNull(NAJTOperadorLocal,0) as NAJTOperadorLocal, " +
            " IfNull(NAJefeTETBT,0) as NAJefeTETBT, " +
            " IfNull(TieneAnomalias,0) as TieneAnomalias, " +
            " IfNull(TieneEPIs,0) as TieneEPIs, " +
            " IfNull(TieneObservaciones,0) as TieneObservaciones, " +
            " IfNull(TieneObservacionesFotos,0) as TieneObservacionesFotos, " +
            " IfNull(TieneCoordEmpresa,0) as TieneCoordEmpresa, " +
            " IfNull(TieneDocumentacion,0) as TieneDocumentacion, " +
            " IfNull(TieneProcedimientos,0) as TieneProcedimientos, " +
            " IfNull(TienePreguntas,0) as TienePreguntas, " +
            " IfNull(TieneOperarios,0) as TieneOperarios, " +
            " 0 as CabeceraActualizada, " +
            " 0 as ActualizandoCabecera, " +
            " CASE IfNull(dd.CodPais,'') WHEN '' THEN 'ES' ELSE dd.CodPais END as CodPais, " +
            " IdSupervisorAndamios, " +
            " SupervisorAndamios, IfNull(NASupervisorAndamios,0) as NASupervisorAndamios, " +
            " IdCoorMMCargas, " +
            " CoorMMCargas, " +
            " IfNull(NACoorMMCargas,0) as NACoorMMCargas, IdSupervisorLineasVida, " +
            " SupervisorLineasVida, " +
            " IfNull(NASupervisorLineasVida,0) as NASupervisorLineasVida, dd.FotoEpis, " +
            " dd.FechaUpdateFotoEpis " +
            " from DocumentosPRPs dd " +
            " left join DireccionesDelegacionesCentros ddc " +
            " on ddc.IdDN = IfNull(dd.IdDN,ddc.IdDN) and ddc.IdCP = IfNull(dd.IdCP,ddc.IdCP) and " +
            " ddc.IdDEL = IfNull(dd.IdDEL,ddc.IdDEL) " +
            "  AND " +
            " (CASE IfNull(dd.CodPais, '') " +
            "          WHEN '' " +
            "              THEN 'ES' " +
            "               ELSE dd.CodPais " +
            " END) = ddc.CodPais ";
    public static String DOCUMENTS_QUERY_WITH_SELEC="Select dd.AgenteDescarga, dd.Alcance, dd.Cliente, dd.DescripcionTrabajo, dd.DireccionPostal, dd.Encargado, dd.Estado, dd.FechaEntradaRPSuplente, dd.FechaFin, strftime('%Y-%m-%d %H:%M',FechaInicio) AS FechaInicio, dd.FechaUpdate, dd.FechaUpdateFirmaJT, dd.FirmaJT, IfNull(dd.TieneFirmaJT,0) as TieneFirmaJT, dd.IdAgenteDescarga, dd.IdCP, dd.IdCliente, dd.IdDEL, dd.IdDN, dd.IdDocumento, dd.IdEncargado, dd.IdJefeObra, dd.IdJefeTrabajo, dd.IdJefeTrabajoDescargo, dd.IdJefeTrabajoProximidad, dd.JefeTrabajoProximidad, dd.IdRespVerificaPruebas, dd.RespVerificaPruebas, dd.IdOperarioLocal, dd.IdRecursoPreventivo, dd.IdRecursoPreventivoSuplente, dd.IdSeñalista, dd.IdTipoTrabajo, dd.JefeObra, dd.JefeTrabajo, dd.JefeTrabajoDescargo, dd.IdJefeTETBT, dd.JefeTETBT, dd.Localidad, dd.Location, dd.LocationUpdate, dd.MedidasPreventivasAdicionales, dd.NumObra, dd.Obra, dd.Observaciones, dd.OperarioLocal, dd.OrdenTrabajo, dd.Provincia, dd.RecursoPreventivo, dd.RecursoPreventivoSuplente, dd.Señalista, dd.TipoTrabajo, dd.VB_Encargado, dd.VB_Encargado_Estado, dd.VB_JefeObra, dd.VB_JefeObra_Estado, dd.VB_JefeTrabajo, " +
            " dd.VB_JefeTrabajo_Estado,   dd.FechaUpdateHijos,  dd.TelefonoContacto,  IfNull(dd.DN, ddc.DireccionNegocio) AS DN,  IfNull(dd.DEL, ddc.Delegacion) AS DEL,  IfNull(dd.CP, ddc.CentroProduccion) as CP,  strftime('%H:%M',FechaInicio) AS HoraInicio, strftime('%H:%M',FechaFin) as HoraFin, " +
            "  strftime('(%H:%M)',FechaFin) as HoraFinParentesis, strftime('%Y-%m-%d',FechaInicio) AS FechaInicioSoloFecha, CASE IfNull(dd.CodPais,'ES') WHEN 'UY' THEN 1 ELSE IfNull(SinEncargado,0) END as SinEncargado, " +
            " CASE IfNull(Local,'') WHEN '' THEN 0 ELSE Local END as Local, " +
            " CASE IfNull(Local_DATOS_GENERALES,'') WHEN '' THEN 0 ELSE Local_DATOS_GENERALES END as Local_DATOS_GENERALES, " +
            " CASE IfNull(Local_TAREAS_EPIS,'') WHEN '' THEN 0 ELSE Local_TAREAS_EPIS END as Local_TAREAS_EPIS, " +
            " CASE IfNull(Local_PREGUNTAS,'') WHEN '' THEN 0 ELSE Local_PREGUNTAS END  as Local_PREGUNTAS, " +
            " CASE IfNull(Local_OPERARIOS,'') WHEN '' THEN 0 ELSE Local_OPERARIOS END as Local_OPERARIOS, " +
            " CASE IfNull(Local_ANOMALIAS,'') WHEN '' THEN 0 ELSE  Local_ANOMALIAS END as Local_ANOMALIAS, " +
            " CASE IfNull(Local_PROCEDIMIENTOS,'') WHEN '' THEN 0 ELSE  Local_PROCEDIMIENTOS  END as Local_PROCEDIMIENTOS, " +
            " CASE IfNull(Local_DOCUMENTACION,'') WHEN '' THEN 0 ELSE Local_DOCUMENTACION END as Local_DOCUMENTACION, " +
            " CASE IfNull(Local_COORDINACION,'') WHEN '' THEN 0 ELSE Local_COORDINACION END as Local_COORDINACION, " +
            " 0 SELEC, " +
            " IfNull(FinalizadoBloqueado,0) as FinalizadoBloqueado, " +
            " IfNull(Finalizado,0) as Finalizado , " +
            " IfNull(TieneAnomalias,0) as TieneAnomalias , " +
            " IfNull(TienePreguntasCriticas,0) as TienePreguntasCriticas, " +
            " IfNull(TieneEpisCriticas,0) as TieneEpisCriticas , " +
            " IfNull(Bloqueado,0) as Bloqueado , " +
            " ObservacionesCharlaPrevia, " +
            " AlcanceTrabajo,  " +
            " CASE IfNull(DireccionUltimaUbicacion,'') WHEN '' THEN  DireccionPostal ELSE DireccionUltimaUbicacion END as DireccionAMostrar, " +
            " CASE IfNull(UltimaUbicacion,'') WHEN '' THEN  Location ELSE UltimaUbicacion END as UbicacionAMostrar, " +
            " IfNull(NAAgenteDescarga,0) as NAAgenteDescarga, " +
            " IfNull(NAJTDescarga,0) as NAJTDescarga, " +
            " IfNull(NAJTOperadorLocal,0) as NAJTOperadorLocal, " +
            " IfNull(NAJefeTETBT,0) as NAJefeTETBT, " +
            " IfNull(TieneAnomalias,0) as TieneAnomalias, " +
            " IfNull(TieneEPIs,0) as TieneEPIs, " +
            " IfNull(TieneObservaciones,0) as TieneObservaciones, " +
            " IfNull(TieneObservacionesFotos,0) as TieneObservacionesFotos, " +
            " IfNull(TieneCoordEmpresa,0) as TieneCoordEmpresa, " +
            " IfNull(TieneDocumentacion,0) as TieneDocumentacion, " +
            " IfNull(TieneProcedimientos,0) as TieneProcedimientos, " +
            " IfNull(TienePreguntas,0) as TienePreguntas, " +
            " IfNull(TieneOperarios,0) as TieneOperarios, " +
            " 0 as CabeceraActualizada, " +
            " 0 as ActualizandoCabecera, " +
            " CASE IfNull(dd.CodPais,'') WHEN '' THEN 'ES' ELSE dd.CodPais END as CodPais, " +
            " IdSupervisorAndamios, " +
            " SupervisorAndamios, IfNull(NASupervisorAndamios,0) as NASupervisorAndamios, " +
            " IdCoorMMCargas, " +
            " CoorMMCargas, " +
            " IfNull(NACoorMMCargas,0) as NACoorMMCargas, IdSupervisorLineasVida, " +
            " SupervisorLineasVida, " +
            " IfNull(NASupervisorLineasVida,0) as NASupervisorLineasVida, dd.FotoEpis, " +
            " dd.FechaUpdateFotoEpis " +
            " FROM DocumentosPRPs dd " +
            " left join DireccionesDelegacionesCentros ddc " +
            " on ddc.IdDN = IfNull(dd.IdDN,ddc.IdDN) and ddc.IdCP = IfNull(dd.IdCP,ddc.IdCP) and " +
            " ddc.IdDEL = IfNull(dd.IdDEL,ddc.IdDEL) " +
            "  AND " +
            " (CASE IfNull(dd.CodPais, '') " +
            "          WHEN '' " +
            "              THEN 'ES' " +
            "               ELSE dd.CodPais " +
            " END) = ddc.CodPais ";
}
