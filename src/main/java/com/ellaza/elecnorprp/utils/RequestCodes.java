package com.ellaza.elecnorprp.utils;

/**
 * Request codes for startActivityForResult, PendingIntent and permission requests (all < 65536).
 * Where the screen that starts a request and the handler of its result use two names, the second
 * name takes the value of the first, so the result reaches its handler.
 */
public class RequestCodes {
    // Documento: results handled in onActivityResult
    public static final int SELECT_OBRA = 100;
    public static final int SELECT_CLIENTE = 101;
    public static final int SELECT_TIPO_TRABAJO = 102;
    public static final int SELECT_DN = 103;
    public static final int SELECT_CP = 104;
    public static final int SELECT_DELEGACION = 105;
    public static final int SELECT_LOCATION = 106;
    public static final int FECHA_INICIO = 107;
    public static final int FECHA_FIN = 108;
    public static final int HORA_INICIO = 109;
    public static final int HORA_FIN = 110;
    public static final int TRANSFER_PERMIT_TIME = 111;
    public static final int NEW_COORDINACION = 112;
    public static final int EDIT_COORDINACION = 113;
    public static final int ADD_OPERARIO = 114;
    public static final int EDIT_OPERARIO = 115;
    public static final int ADD_PROCEDIMIENTO = 116;
    public static final int ADD_ANOMALIA = 117;
    public static final int EDIT_ANOMALIA = 118;
    public static final int SELECT_EPIS = 119;
    public static final int SELECT_TAREA = 120;
    public static final int UPDATE_PRPS = 121;
    public static final int CANCEL_WORK_COMMENT = 122;
    public static final int RECOVER_WORK_COMMENT = 123;
    public static final int PHOTO_CAPTURE = 124;
    public static final int VISTO_BUENO_SIGNATURE = 125;
    public static final int JEFE_TRABAJO_SIGNATURE = 126;
    public static final int REJECT_VISTO_BUENO = 127;
    public static final int REJECT_VISTO_BUENO_COMMENT = 128;
    public static final int CRITICAL_QUESTION_COMMENT = 129;
    public static final int QUESTION_INPUT = 130;
    public static final int CRITICAL_EPI_COMMENT = 131;
    public static final int ANOMALIA_PHOTO_PICK = 132;
    public static final int ANOMALIA_PHOTO_CAPTURE = 133;
    public static final int EPIS_PHOTO = 134;
    public static final int DOCUMENTACION_READ = 135;
    public static final int GENERIC_REQUEST = 136;
    public static final int SELECT_ENCARGADO = 140;
    public static final int SELECT_JEFE_OBRA = 141;
    public static final int SELECT_JEFE_TRABAJO = 142;
    public static final int SELECT_RECURSO_PREVENTIVO = 143;
    public static final int SELECT_RP_SUPLENTE = 144;
    public static final int SELECT_JEFE_TRABAJO_DESCARGO = 145;
    public static final int SELECT_JEFE_TRABAJO_PROXIMIDAD = 146;
    public static final int SELECT_JEFE_TETBT = 147;
    public static final int SELECT_RESP_VERIFICA_PRUEBAS = 148;
    public static final int SELECT_SENALISTA = 149;
    public static final int SELECT_OPERARIO_LOCAL = 150;
    public static final int SELECT_COOR_MM_CARGAS = 151;
    public static final int SELECT_SUPERVISOR_ANDAMIOS = 152;
    public static final int SELECT_SUPERVISOR_LINEAS_VIDA = 153;
    public static final int SELECT_AGENTE_DESCARGA = 154;

    // Documento: starters (same value as their handler)
    public static final int PICK_ENCARGADO = SELECT_ENCARGADO;
    public static final int PICK_JO_JCP = SELECT_JEFE_OBRA;
    public static final int PICK_JT = SELECT_JEFE_TRABAJO;
    public static final int PICK_RECURSO_PREVENTIVO = SELECT_RECURSO_PREVENTIVO;
    public static final int PICK_RECURSO_PREVENTIVO_OBLIGADO = SELECT_RP_SUPLENTE;
    public static final int PICK_BOTON_SEIS = SELECT_JEFE_TRABAJO_DESCARGO;
    public static final int PICK_BOTON_OCHO = SELECT_JEFE_TRABAJO_PROXIMIDAD;
    public static final int PICK_JEFE_TETBT = SELECT_JEFE_TETBT;
    public static final int PICK_BOTON_NUEVE = SELECT_RESP_VERIFICA_PRUEBAS;
    public static final int PICK_BOTON_DIEZ = SELECT_SENALISTA;
    public static final int PICK_BOTON_ONCE = SELECT_OPERARIO_LOCAL;
    public static final int PICK_BOTON_DOCE = SELECT_COOR_MM_CARGAS;
    public static final int PICK_SUPERVISOR_ANDAMIOS = SELECT_SUPERVISOR_ANDAMIOS;
    public static final int PICK_SUPERVISOR_LINEAS_VIDA = SELECT_SUPERVISOR_LINEAS_VIDA;
    public static final int PICK_AGENTE_DESCARGA = SELECT_AGENTE_DESCARGA;
    public static final int PICK_EPIS = SELECT_EPIS;
    public static final int EDITAR_DOCUMENTO = UPDATE_PRPS;
    public static final int CAPTURAR_FOTO = ANOMALIA_PHOTO_CAPTURE;
    public static final int SELECCIONAR_FOTO = ANOMALIA_PHOTO_PICK;
    public static final int PICK_IMAGE = EPIS_PHOTO;
    public static final int MOTIVO = REJECT_VISTO_BUENO;
    public static final int MOTIVO_RECHAZO = REJECT_VISTO_BUENO_COMMENT;
    public static final int REQUEST_CANCELAR_TRABAJO = CANCEL_WORK_COMMENT;
    public static final int REQUEST_ANULAR_TRABAJO = RECOVER_WORK_COMMENT;
    public static final int k_btnEstado10 = CRITICAL_EPI_COMMENT;
    public static final int REQUEST_CRITICAL_REASON = CRITICAL_QUESTION_COMMENT;
    public static final int REQUEST_TEXT_INPUT = QUESTION_INPUT;
    public static final int firmaRequest = VISTO_BUENO_SIGNATURE;
    public static final int REQUEST_SIGNATURE = JEFE_TRABAJO_SIGNATURE;
    public static final int VIEW_DOCUMENTATION = DOCUMENTACION_READ;
    public static final int locationPermissionRequest = 160;

    // DrawerActivity: results handled in onActivityResult, and their starters
    public static final int CAMERA_REQUEST_CODE = 200;
    public static final int GALLERY_REQUEST_CODE = 201;
    public static final int PHOTO_EDIT_REQUEST_CODE = 202;
    public static final int PDF_REQUEST_CODE = 203;
    public static final int REQUEST_IMAGE_CAPTURE = CAMERA_REQUEST_CODE;
    public static final int REQUEST_IMAGE_PICK = GALLERY_REQUEST_CODE;
    public static final int REQUEST_IMAGE_EDIT = PHOTO_EDIT_REQUEST_CODE;
    public static final int REQUEST_VIEW_PDF = PDF_REQUEST_CODE;
    public static final int PENDING_INTENT_REQUEST_CODE = 204;
    public static final int PENDING_INSTALL = 205;
    public static final int UPDATE_REQUEST_CODE = 206;
    public static final int LOCATION = 207;

    // Splash
    public static final int STARTUP_CHECK = 300;
    public static final int PERMISSIONS = 301;
    public static final int LOCATION_SETTINGS = 302;
    public static final int GPS_SETTINGS = 303;
    public static final int LOCATION_SETTINGS_REQUEST = LOCATION_SETTINGS;
    public static final int MAPS_REQUEST = GPS_SETTINGS;

    // Other screens (each starts and handles its own)
    public static final int CONFIG = 400;
    public static final int PICK_COUNTRY = 401;
    public static final int DETALLE_AVISO = 402;
    public static final int FECHA_DESDE = 403;
    public static final int FECHA_HASTA = 404;
    public static final int PICK_ANOMALY = 405;
    public static final int PICK_DETECTION_DATE = 406;
    public static final int PICK_CORRECTION_DATE = 407;
    public static final int PICK_PROPOSAL_DATE = 408;
    public static final int CAPTURE_PHOTO = 409;
    public static final int PICK_PHOTO = 410;
    public static final int EMPLEADO_PICKER = 411;
    public static final int EMPLOYEE_PICKER = 412;
    public static final int FIRMA_PICKER = 413;
    public static final int SIGNATURE_PICKER = 414;
    public static final int PICK_DIRECCION = 415;
    public static final int PICK_DELEGACION = 416;
    public static final int PICK_CENTRO_PRODUCCION = 417;
    public static final int REQUEST_ACTIVIDAD = 418;
    public static final int REQUEST_SUB_ACTIVIDAD1 = 419;
    public static final int REQUEST_SUB_ACTIVIDAD2 = 420;
    public static final int REQUEST_TIPO_TRABAJO = 421;
    public static final int REQUEST_DIRECCION = 422;
    public static final int REQUEST_DELEGACION = 423;
    public static final int REQUEST_CENTRO = 424;
    public static final int REQUEST_ENTIDAD = 425;

    // Inicio
    public static final int ALTA_DOCUMENTO = 500;
    public static final int RECUPERAR_PERMISO = 501;
    public static final int ABRIR_DOCUMENTO = 502;
}
