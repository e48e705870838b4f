package com.ellaza.elecnorprp.utils;

/**
 * Request codes Documento starts screens with; each has the value of the RequestCodes name its
 * result handler tests.
 */
public class Constants {
    public static final int OBRA_REQUEST_CODE = RequestCodes.SELECT_OBRA;
    public static final int CLIENTE_PICKER_REQUEST_CODE = RequestCodes.SELECT_CLIENTE;
    public static final int REQUEST_TIPO_TRABAJO = RequestCodes.SELECT_TIPO_TRABAJO;
    public static final int REQUEST_DN = RequestCodes.SELECT_DN;
    public static final int REQUEST_CP = RequestCodes.SELECT_CP;
    public static final int REQUEST_DELEGACION = RequestCodes.SELECT_DELEGACION;
    public static final int DIRECCION_REQUEST_CODE = RequestCodes.SELECT_LOCATION;
    public static final int FECHA_REQUEST_CODE = RequestCodes.FECHA_INICIO;
    public static final int HORA_INICIO_REQUEST_CODE = RequestCodes.HORA_INICIO;
    public static final int HORA_FIN_REQUEST_CODE = RequestCodes.HORA_FIN;
    public static final int REQUEST_HORA_ENTRADA_RP = RequestCodes.TRANSFER_PERMIT_TIME;
    public static final int COORDINACION_ALTA_REQUEST_CODE = RequestCodes.NEW_COORDINACION;
    public static final int COORDINACION_EDIT_REQUEST_CODE = RequestCodes.EDIT_COORDINACION;
    public static final int OPERARIO_ALTA_REQUEST_CODE = RequestCodes.ADD_OPERARIO;
    public static final int OPERARIO_EDIT_REQUEST_CODE = RequestCodes.EDIT_OPERARIO;
    public static final int PROCEDIMIENTO_REQUEST_CODE = RequestCodes.ADD_PROCEDIMIENTO;
    public static final int ANOMALIA_REQUEST_CODE = RequestCodes.ADD_ANOMALIA;
    public static final int ANOMALIA_EDIT_REQUEST_CODE = RequestCodes.EDIT_ANOMALIA;
    public static final int REQUEST_GRABADORA = 137;
}
