/*
 * Carries one background task's inputs (action, context, requestId, coordinates, request fields),
 * its UI handles (progress bar, dialog, listener) and its outputs (entities, entity, payload).
 * Failures travel two ways: a single exception set by the actions, and an errors list filled
 * through addError. hasErrors, hasErrorOfType and buildMessage combine both. toString uses
 * BaseEntity's reflection over this class's declared fields. A field with no get-prefixed getter,
 * including the booleans that are read through is methods, prints as empty.
 */
package com.ellaza.elecnorprp.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.ellaza.elecnorprp.framework.DrawerActivity;

import java.util.ArrayList;

// Parámetros que se pasan a las tareas en background
public class TaskParams extends BaseEntity  {
    /**
     * Receives onResult from ActionTask.onPostExecute on the UI thread.
     */
    private DrawerActivity listener;
    private Uri uri;
    private String extra;
    private String extraInfo;
    private String note;
    private String parameter;
    private String header;
    private String mediaType;
    private String contentType;
    private String requestBody;
    private String filter;
    private String message;
    private String sourceText;
    private String progressMessage;

    private boolean finished;
    private String auxText;
    private String auxValue;
    private String auxData;
    private String endpoint;
    private String statusText;
    private String auxInfo;
    private boolean auxFlag;
    private boolean enabled = true;
    /**
     * bytes, fileName, url, title, tag and code are package-private and are not set in the
     * constructor. ExtendedTaskParams hides five of them with its own fields.
     */
    byte[] bytes;
    String fileName;

    // Acción para la tarea actual
    private String action;
    private boolean retryable = false;

    private boolean cancelled = false;
    // contador
    private long counter;
    private View view;
    String url;
    String title;
    String tag;
    String code;
    private ProgressDialog dialog;
    private Context context;
    private int attempts = 0;
    /**
     * Created lazily by addError or getErrors.
     */
    private ArrayList<Throwable> errors;
    // devuelve el listado de datos obtenido
    private EntityList entities;
    private Entity entity;

    // latitud y longitud para llamadas reverse geocode
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String requestId;
    /**
     * The single failure stored by the actions and by AemetAlertsLoader. It is kept apart from
     * errors.
     */
    private Throwable exception;

    // para guardar info opcional
    private String stateName;
    private Object payload;
    // para guardar entidades relacionadas con las principales
    private EntityList relatedEntities;

    // barra de progreso
    private ProgressBar progressBar;
    /**
     * Most string fields start as "" so their getters do not return null. title, tag, url, code,
     * endpoint, requestId, stateName and fileName are not set here and start null.
     */
    public TaskParams() {
        super();
        this.counter = 0;
        this.action = "";
        this.finished = false;
        this.cancelled = false;
        this.uri = null;
        this.extra = "";
        this.extraInfo = "";
        this.note = "";
        this.parameter = "";
        this.header = "";
        this.mediaType = "";
        this.contentType = "";
        this.requestBody = "";
        this.filter = "";
        this.sourceText = "";
        this.progressMessage = "";
        this.auxText = "";
        this.auxValue = "";
        this.auxData = "";
        this.statusText = "";
        this.auxInfo = "";
        this.auxFlag = false;
        this.message = "";

        this.retryable = false;

        latitude = 0.0;
        longitude = 0.0;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getStateName() {
        return stateName;
    }

    public Object getPayload() {
        return payload;
    }

    public View getView() {
        return view;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public EntityList getEntities() {
        return this.entities;
    }

    public String getStatusText() {
        return statusText;
    }

    public EntityList getRelatedEntities() {
        return relatedEntities;
    }

    /**
     * Error messages come first, then the exception, joined by newlines. toString() is used when a
     * message is empty. For example, errors [IOException("timeout")] plus a NullPointerException
     * with no message give "timeout\njava.lang.NullPointerException". With no errors the result is
     * "".
     */
    public String buildMessage() {
        StringBuilder result = new StringBuilder();

        if (getErrors() != null) {
            for (Throwable error : getErrors()) {
                result.append(result.length() > 0 ? "\n" : "");

                result.append(TextUtils.isEmpty(error.getMessage()) ? error
                        .toString() : error.getMessage());
            }
        }

        if (getException() != null) {
            result.append(result.length() > 0 ? "\n" : "");
            result.append(TextUtils.isEmpty(getException().getMessage()) ? getException()
                    .toString()
                    : getException().getMessage());
        }

        return result.toString();
    }

    public Uri getUri(){
        return this.uri;
    }

    /**
     * getErrors() creates the list if needed, so this never meets a null list.
     */
    public boolean hasErrors() {
        return getErrors().size() > 0 || getException() != null;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setListener(DrawerActivity listener) {
        this.listener = listener;
    }

    public void setUrl(String value){
        this.url = value;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public void setMediaType(String value) {
        this.mediaType = value;
    }

    public void setFilter(String value) {
        this.filter = value;
    }

    public void setRequestBody(String value) {
        this.requestBody = value;
    }

    public void setRetryable(boolean value) {
        this.retryable = value;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addError(Throwable th){
        if (this.errors==null)
            this.errors = new ArrayList<>();

        this.errors.add(th);
    }

    public void setEntity(Entity value) {
        this.entity = value;
    }

    /**
     * Compares the fully qualified class name exactly, so "java.io.IOException" does not match a
     * SocketTimeoutException. The errors list is searched before the exception.
     */
    public boolean hasErrorOfType(String type) {
        boolean result = false;

        if (hasErrors()) {
            // buscamos en la lista de excepciones
            for (Throwable item : getErrors()) {
                if (item.getClass().getName().equals(type)) {
                    result = true;
                    break;
                }
            }

            // buscamos en la excepcion
            if (!result && getException() != null
                    && getException().getClass().getName().equals(type))
                result = true;
        }

        return result;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public DrawerActivity getListener() {
        return listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl(){
        return this.url;
    }

    public void setProgressMessage(String value) {
        this.progressMessage = value;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public byte[] getBytes(){
        return this.bytes;
    }

    public void setFileName(String name){
        this.fileName = name;
    }

    public String getFilter() {
        return this.filter;
    }

    public void setParameter(String value) {
        this.parameter = value;
    }

    public String getRequestBody() {
        return this.requestBody;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public long getCounter(){
        return this.counter;
    }

    public void setHeader(String value){
        this.header = value;
    }

    public Context getContext() {
        return context;
    }

    public void setEndpoint(String value) {
        this.endpoint = value;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Throwable getException() {
        return exception;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Creates the list on first call so callers can iterate without a null check. Because of this,
     * even a read allocates.
     */
    public ArrayList<Throwable> getErrors() {
        if (this.errors==null)
            this.errors = new ArrayList<>();

        return this.errors;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage(){
        return this.message;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getCode() {
        return this.code;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getParameter() {
        return this.parameter;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getNote() {
        return this.note;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public String getHeader() {
        return this.header;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEntities(EntityList entities) {
        this.entities = entities;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setRelatedEntities(EntityList relatedEntities) {
        this.relatedEntities = relatedEntities;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Delegates to BaseEntity, which reflects on getClass(), so a subclass lists its own declared
     * fields instead.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
