/*
 * Runs the login screen: it loads the saved login record, then either shows the form or, when a
 * saved login exists and the screen was not opened to change user, hides the window and logs in at
 * once. Each server step runs through AppUtils.runAsyncTask with this activity as listener, and
 * onResult dispatches on the action string to start the next step: login, then authorised
 * countries, then either the initial load or the chain of update, delete and master pulls, ending
 * at Inicio. The fields userRecord, passwordChanged, initialLoadMode and changeUser are shared
 * across these callbacks, and the selected country is kept in the ConfigHelper config under
 * "CodPais".
 */
package com.ellaza.elecnorprp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DataException;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.ErrorException;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Login activity built on DrawerActivity, whose inherited pull methods and onResult this class
 * drives and overrides.
 */
public class Login extends DrawerActivity {

    private IpkImageButton passwordToggle;
    private View formView;
    private View progressView;
    /**
     * Taken from the CAMBIO_USUARIO intent extra; when true the form is shown at once with no
     * automatic login, and attemptLogin also flags pending documents before logging in.
     */
    private boolean changeUser = false;
    /**
     * Taken from the CARGA_INICIAL intent extra; it makes onResult take the initial-load branches
     * instead of the update and main-screen ones.
     */
    private boolean initialLoadMode = false;
    private EditText loginInput;
    private EditText passwordInput;
    /**
     * Starts as the record stored in UserSession, or an empty Entity if none. The form is read
     * into it, the login response adds its token fields, and it is saved back more than once.
     */
    private Entity userRecord;
    /**
     * Set by the password text watcher when the typed text differs from the stored password.
     * Nothing here sets it back to false, so it holds for the rest of the activity's life.
     */
    private boolean passwordChanged = false;
    private boolean passwordHidden = true;
    private Context activityContext;
    private IpkLinearLayout contactLayout;
    private IpkLinearLayout countryLayout;

    /**
     * Persists the code first so that refreshCountryView reads the new value from the config when
     * it redraws the flag.
     */
    private void setCountry(String countryCode) {
        saveCountry(countryCode);
        refreshCountryView();
    }

    /**
     * Turns any value into a quoted SQLite literal with inner single quotes doubled, so O'Neil
     * becomes 'O''Neil'. String.valueOf means a null value becomes the quoted text 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Redraws the country row from the configured country. If no country is configured, it falls
     * back to the device's current address, and it opens the picker when that address's country
     * has no row in the Paises table.
     */
    private void refreshCountryView() {
        Entity address = new Entity();
        address = AppUtils.getCurrentAddress(activityContext);
        String countryCode = address.getString("CodPais");
        String country = address.getString("Pais");
        View dwView = countryLayout.findViewById(R.id.ivDescargaInicial);
        dwView.setVisibility(View.GONE);
        ImageView flag = countryLayout.findViewById(R.id.ivBandera);
        TextView countryName = countryLayout.findViewById(R.id.tvPais);
        countryName.setVisibility(View.GONE);
        // An empty string stands for "no config" so that the isNullOrEmpty check below treats a
        // missing config the same as a missing country.
        String config = ConfigHelper.getConfig(activityContext) != null ? ConfigHelper.getConfig(activityContext).getString("CodPais") : "";

        if (AppUtils.isNullOrEmpty(config)) {
            // The address country is adopted only when Paises holds a matching row. Otherwise the
            // user must choose one, and the choice comes back through onActivityResult.
            if (!DbUtils.hasRecords("Paises", "CodPais = " + sqlLiteral(countryCode), activityContext)) {
                openCountryPicker();
            } else {
                config = countryCode;
            }
        }

        if (!AppUtils.isNullOrEmpty(config)) {
            // The drawable is looked up by the lower-cased code, so "ES" looks for "es". A result
            // that is not positive means no flag exists, and the raw code is shown as text
            // instead.
            int imageId = AppUtils.getDrawableId(activityContext, config.toLowerCase());
            if (imageId > 0) {
                flag.setImageDrawable(ContextCompat.getDrawable(activityContext, imageId));
                flag.setVisibility(View.VISIBLE);
            } else {
                flag.setVisibility(View.INVISIBLE);
                countryName.setText(config);
                countryName.setVisibility(View.VISIBLE);
            }
            // Saving here also stores a country that was adopted from the address, so later config
            // reads find it.
            saveCountry(config);
        } else {
            flag.setVisibility(View.INVISIBLE);
            countryName.setText(R.string.seleccione_pais);
            countryName.setVisibility(View.VISIBLE);
        }
        if (countryLayout != null) {
            countryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks on the country row are intentionally ignored
                }
            });
        }
    }

    /**
     * Validates the form and starts the login request. Errors are cleared first so messages from
     * an earlier attempt do not remain.
     */
    private void attemptLogin() {
        loginInput.setError(null);
        passwordInput.setError(null);

        boolean cancel = false;
        View focusView = null;
        try {
            // A failure while reading the form is only logged, so validation runs on whatever
            // userRecord already holds.
            AppUtils.readFormFields(activityContext, userRecord);
        } catch (Exception e) {
            Log.e("FieldApp", e.getMessage(), e);
        }
        if (TextUtils.isEmpty(userRecord.getString("Login"))) {
            loginInput.setError(getString(R.string.error_field_required));
            focusView = loginInput;
            cancel = true;
        }
        // Password is checked after login, so when both are empty the focus ends on the password
        // field while both fields show an error.
        if (TextUtils.isEmpty(userRecord.getString("Pwd"))) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        }
        if (cancel) {
            showProgress(false);
            focusView.requestFocus();
        } else {
            if (passwordChanged) {
                // A changed password marks the request with ForzarLogin 2 before it is sent.
                userRecord.put("ForzarLogin", 2);
            }
            if (changeUser) {
                pullPendingDocumentsFlag();
            }
            startLogin();
        }
    }

    /**
     * Saves the session, removes the user's local documents when ForzarLogin is 1, and purges old
     * files. It then opens Inicio with the original intent's action and data passed on, so a link
     * that opened this screen still reaches Inicio.
     */
    private void goToMainScreen() {

        UserSession.saveLogin(activityContext, userRecord);
        deleteUserDocuments();
        cleanOldFiles();
        Intent intent = new Intent(getApplicationContext(), Inicio.class);
        intent.putExtra("COMPARAR_UBICACION_PAIS", true);
        intent.setAction(this.getIntent().getAction());
        intent.setData(this.getIntent().getData());

        startActivity(intent);
        finish();
    }

    /**
     * Deletes the private .jpeg files named from document rows that match condition, which is the
     * WHERE clause built by deleteUserDocuments. For example, IdJefeTrabajo 12 with IdDocumento
     * 345 gives "JT12345.jpeg". Rows with no IdJefeTrabajo are skipped, and a query failure is
     * only logged.
     */
    private void deleteDocumentFiles(String condition) {
        String sql = "SELECT IdDocumento, IdJefeTrabajo  FROM " + getString(R.string.TABLA_DOCUMENTOS) + " " + " " + condition;
        try {
            ArrayList<Entity> firmas = DbUtils.queryRowList(activityContext, sql);
            if (firmas != null) {
                for (Entity e : firmas) {
                    if (!AppUtils.isNullOrEmpty(e.getRaw("IdJefeTrabajo"))) {
                        deleteFile("JT" + e.getRaw("IdJefeTrabajo").toString() + e.getRaw("IdDocumento").toString() + ".jpeg");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, activityContext);
        }
    }

    /**
     * Works like deleteDocumentFiles on the operator documents table, with an "OP" prefix. For
     * example, IdOperario 7 with IdDocumento 345 gives "OP7345.jpeg".
     */
    private void deleteOperarioFiles(String condition) {
        String sql = "SELECT IdDocumento, IdOperario  FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " " + " " + condition;
        try {
            ArrayList<Entity> firmas = DbUtils.queryRowList(activityContext, sql);
            if (firmas != null) {
                for (Entity e : firmas) {
                    if (!AppUtils.isNullOrEmpty(e.getRaw("IdOperario"))) {
                        deleteFile("OP" + e.getRaw("IdOperario").toString() + e.getRaw("IdDocumento").toString() + ".jpeg");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, activityContext);
        }
    }

    /**
     * condition must begin with WHERE because it is placed straight after the join and followed by
     * an AND. Only answers to questions that need a photo (RequiereFoto or RequiereFotoNA equal to
     * 1) are matched. Every file whose name contains the document id is then removed.
     */
    private void deleteQuestionPhotos(String condition) {
        String sql = "SELECT IdDocumento, pp.IdPregunta  FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp " + " INNER JOIN Preguntas pp " + " ON pp.IdPregunta = dp.IdPregunta " + condition + " AND (IfNull(pp.RequiereFoto,0) = 1 OR IfNull(pp.RequiereFotoNA,0) = 1)";
        try {
            ArrayList<Entity> firmas = DbUtils.queryRowList(activityContext, sql);
            if (firmas != null) {
                for (Entity e : firmas) {
                    AppUtils.deleteFilesContaining(e.getString("IdDocumento"), activityContext);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, activityContext);
        }
    }

    /**
     * Builds a send intent addressed to the support mailbox with a copy to a second address, and
     * shows it through a chooser. If no app can take it, the error is logged and shown as a toast.
     */
    private void sendSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activityContext.getString(R.string.email_cau)});
        intent.putExtra(Intent.EXTRA_CC, new String[]{getString(R.string.email_soporte_prp)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.asunto_mail_cau));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contenido_mail_cau));

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.enviar_email_soporte)));
        } catch (Exception eEmail) {
            AppUtils.logAndToastError(eEmail, activityContext);
        }

    }

    /**
     * The dialog message is formatted with the labels of its own two buttons. The positive button
     * starts the support email and the negative button opens the new-password page in a browser.
     */
    private void setupHelpContact() {
        if (contactLayout != null) {
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    String message = String.format(getString(R.string.mensaje_seolicitud_ayuda_cau), getString(R.string.solicitar_nueva_contraseña), getString(R.string.email_soporte));
                    builder.setTitle(R.string.solicitud_ayuda_cau).setMessage(message).setIcon(R.drawable.ic_ayuda).setPositiveButton(R.string.email_soporte, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendSupportEmail();
                        }
                    }).setNegativeButton(R.string.solicitar_nueva_contraseña, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_nueva_contraseña))));
                        }
                    }).show();
                }
            });

        }
    }

    /**
     * Hands control to Inicio with PULL_CAMBIOS set. Unlike goToMainScreen, it does not pass on
     * the original intent's action or data.
     */
    private void goToPullScreen() {
        showProgress(false);
        Intent intent = new Intent(getApplicationContext(), Inicio.class);
        intent.putExtra("PULL_CAMBIOS", true);
        startActivity(intent);
        finish();
    }

    private void cleanOldFiles() {
        // Runs only when the config flag LimpiarArchivosAntiguos is true, and it needs a non-null
        // config. The toast appears only when at least one file was removed.
        if (ConfigHelper.getConfig(activityContext).isTrue("LimpiarArchivosAntiguos")) {
            int filesDeleted = AppUtils.purgeOldDocumentFiles(activityContext);
            if (filesDeleted > 0) {
                AppUtils.logAndToast(filesDeleted + " " + getString(R.string.archivos_eliminados), activityContext);
            }
        }
    }

    /**
     * The result returns to onActivityResult under PICK_COUNTRY.
     */
    private void openCountryPicker() {
        Intent intent = new Intent(getApplicationContext(), pais_picker.class);
        startActivityForResult(intent, RequestCodes.PICK_COUNTRY);
    }

    /**
     * Read-modify-write of the whole config entity, so other config values are kept.
     */
    private void saveCountry(String countryCode) {
        Entity configEntity = ConfigHelper.getConfig(activityContext);
        configEntity.put("CodPais", countryCode);
        ConfigHelper.saveConfig(configEntity, activityContext);
    }

    /**
     * Switches between the progress state and the form. Setting alpha to 0 hides the form while
     * keeping its layout in place. The screen is kept on only while progress shows.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setAlpha(show ? 0.0f : 1.0f);
        ImageView ivLogo2 = findViewById(R.id.ivLogo2);
        ivLogo2.setVisibility(!show ? View.GONE : View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (show) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void deleteUserDocuments() {
        // equals(1) compares with an Integer, so only an Integer 1 stored under ForzarLogin
        // triggers the purge. A String "1" or a Long does not match.
        if (!AppUtils.isNullOrEmpty(userRecord.getRaw("ForzarLogin")) && userRecord.getRaw("ForzarLogin").equals(1)) {
            // Builds a WHERE clause that matches the document ids owned by this user's dni. For
            // example, a work lead with dni 123 gives " WHERE IdDocumento IN (SELECT IdDocumento
            // FROM <documents> WHERE IdJefeTrabajo = '123') ".
            StringBuilder builderSql = new StringBuilder(" WHERE IdDocumento IN (SELECT IdDocumento FROM " + getString(R.string.TABLA_DOCUMENTOS));
            if (UserSession.isJt(activityContext)) {
                builderSql.append(" WHERE IdJefeTrabajo = ");
                builderSql.append(sqlLiteral(userRecord.getRaw("dni")));
                builderSql.append(") ");
            } else if (UserSession.isEncoder(activityContext)) {
                builderSql.append(" WHERE IdEncargado = ");
                builderSql.append(sqlLiteral(userRecord.getRaw("dni")));
                builderSql.append(") ");
            } else {
                // Users who are neither work lead nor encoder keep all their data.
                return;
            }
            StringBuilder updatesBuilder = new StringBuilder();
            String[] parentDeleteSequence = getString(R.string.TABLAS_DOCUMENTO_SECUENCIA_BORRADO).split(",");
            // Files are deleted before the delete script runs, because these helpers find the file
            // names by reading the same rows the script removes.
            deleteQuestionPhotos(builderSql.toString());
            deleteDocumentFiles(builderSql.toString());
            deleteOperarioFiles(builderSql.toString());
            // Tables are emptied in the order of the comma-separated resource list, and blank
            // entries are skipped. The read-notices table has no document id, so it is filtered by
            // dni instead.
            for (String parent : parentDeleteSequence) {
                if (!AppUtils.isNullOrEmpty(parent.trim())) {
                    if (parent.equals(activityContext.getString(R.string.TABLA_AVISOS_LEIDOS))) {
                        updatesBuilder.append("DELETE  FROM ");
                        updatesBuilder.append(parent);
                        updatesBuilder.append(" WHERE dni =");
                        updatesBuilder.append(sqlLiteral(userRecord.getRaw("dni")));
                        updatesBuilder.append(";");
                    } else {
                        updatesBuilder.append("DELETE  FROM ");
                        updatesBuilder.append(parent);
                        updatesBuilder.append(builderSql);
                        updatesBuilder.append(";");
                    }
                }
            }
            // All the DELETE statements run as one script, separated by semicolons.
            DbUtils.executeScript(activityContext, updatesBuilder.toString());
        }
    }

    /**
     * Hides the keyboard, shows progress and sends userRecord with the LOGIN action. The answer
     * arrives in onResult.
     */
    private void startLogin() {
        hideKeyboard();
        showProgress(true);
        TaskParams params = new TaskParams();
        params.setAction(getString(R.string.LOGIN));
        params.setEntity(userRecord);
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    @Override
    public void pullTableDeletes() {
        showProgress(true);
        TaskParams params = new TaskParams();
        params.setAction(getString(R.string.PULL_DELETES));
        params.setListener(this);
        params.setStatusText(getString(R.string.TABLAS_PULL));
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    @Override
    public void pullMaestros() {
        showProgress(true);
        TaskParams params = new TaskParams();
        params.setAction(getString(R.string.PULL_MAESTROS));
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    @Override
    public void onResult(TaskParams params) {

        if (params.getAction().equals(getString(R.string.LOGIN))) {
            if (params.hasErrors()) {
                // On a failed request, the login can still go on when userRecord already holds a
                // token and its login (ignoring case) and password (exactly) match the stored
                // session. Any other failure is shown on the form.
                Entity currentLogin = UserSession.getLoginRecord(activityContext);
                boolean isSameUser = false;
                if (userRecord != null) {
                    isSameUser = !AppUtils.isNullOrEmpty(userRecord.getString("Token"));
                    if (isSameUser) {
                        isSameUser = userRecord.getString("Login").equalsIgnoreCase(currentLogin.getString("Login"));
                    }

                    if (isSameUser) {
                        isSameUser = userRecord.getString("Pwd").equals(currentLogin.getString("Pwd"));
                    }
                }

                if (isSameUser) {
                    if (initialLoadMode) {
                        // During the initial load, host, data or server errors send the user to
                        // Config with ERROR_URL set. The result of that screen comes back under
                        // RequestCodes.CONFIG.
                        if (params.hasErrorOfType(UnknownHostException.class.getName()) || params.hasErrorOfType(DataException.class.getName()) || params.hasErrorOfType(ErrorException.class.getName())) {
                            Intent intent = new Intent(getApplicationContext(), Config.class);
                            intent.putExtra("ERROR_URL", true);
                            startActivityForResult(intent, RequestCodes.CONFIG);
                            return;
                        } else {
                            if (!AppUtils.isNullOrEmpty(ConfigHelper.getConfig(activityContext).getString("CodPais"))) {
                                // pullMaestrosAll runs on a plain new thread here, while the
                                // PULL_PAISES_AUTORIZADOS branch calls it directly.
                                new Thread(new Runnable() {

                                    public void run() {
                                        pullMaestrosAll();
                                    }
                                }).start();
                            } else {
                                openCountryPicker();
                            }
                        }
                    } else {
                        // A timeout only shows a network warning. The update pull starts on
                        // "Accept" only when the enable_sync_service resource is "0"; otherwise
                        // nothing more happens after the dialog.
                        if (params.hasErrorOfType(SocketTimeoutException.class.getName())) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                                builder.setTitle(R.string.advertencia).setMessage(R.string.mensaje_problemas_con_la_red).setIcon(R.drawable.ic_mala_cobertura).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (getString(R.string.enable_sync_service).equals("0")) {
                                            pullMaestrosUpdatesFlag(false);
                                        }
                                    }
                                }).show();
                            } catch (Exception e) {
                                AppUtils.logAndToastError(e, activityContext);
                            }
                        } else if (getString(R.string.enable_sync_service).equals("0")) {
                            pullMaestrosUpdatesFlag(false);
                        } else {
                            goToPullScreen();
                        }
                    }
                } else {
                    // A different user, or one without a token, cannot go on. Network and server
                    // errors show a warning first and mark the password on "Accept"; any other
                    // error is reported as wrong credentials.
                    showProgress(false);
                    if (params.hasErrorOfType(SocketTimeoutException.class.getName()) || params.hasErrorOfType(UnknownHostException.class.getName()) || params.hasErrorOfType(DataException.class.getName()) || params.hasErrorOfType(ErrorException.class.getName())) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                            builder.setTitle(R.string.advertencia).setMessage(R.string.mensaje_problemas_con_la_red).setIcon(R.drawable.ic_mala_cobertura).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setVisible(true);
                                    passwordInput.setError(getString(R.string.error_proceso_login));
                                }
                            }).show();
                        } catch (Exception e) {
                            Log.e("FieldApp", e.getMessage(), e);
                        }
                    } else {
                        setVisible(true);
                        passwordInput.setError(getString(R.string.usuario_contraseña_incorrecto));
                    }
                }
            } else {
                ArrayList<Entity> resultEntities = params.getEntities();
                if (resultEntities != null) {
                    // Only the first entity of the response is read. If it has no state, state
                    // stays "" and falls to the last else below, which shows an empty message on
                    // the password field.
                    Entity result = resultEntities.get(0);
                    String state = "";
                    String message = "";
                    if (!AppUtils.isNullOrEmpty(result.getRaw("state"))) {
                        state = result.getRaw("state").toString();
                        message = result.getRaw("message").toString();
                    }

                    if (state.equals("0")) {
                        // State "0": the fields of userInfo are copied into userRecord under this
                        // app's own key names and saved, so the expiry check below reads the new
                        // PasswordExpirationDate from the session.
                        Entity token = (Entity) result.getRaw("userInfo");
                        userRecord.put("Token", token.getRaw("token"));
                        userRecord.put("DN", token.getRaw("dg"));
                        userRecord.put("DEL", token.getRaw("de"));
                        userRecord.put("CP", token.getRaw("ct"));
                        userRecord.put("Perfil", token.getRaw("idPerfil"));
                        userRecord.put("dni", token.getRaw("dni"));
                        userRecord.put("CodEmpleado", token.getRaw("codEmpleado"));
                        userRecord.put("UltimoDispositivo", token.getRaw("UltimoDispositivo"));
                        userRecord.put("TieneFirma", token.isTrue("TieneFirma") ? 1 : 0);
                        userRecord.put("FechaUltimaConexionDispositivo", token.getRaw("FechaUltimaConexionDispositivo"));
                        userRecord.put("PasswordExpirationDate", token.getRaw("PasswordExpirationDate"));
                        UserSession.saveLogin(activityContext, userRecord);

                        long daysBetween;
                        String today = AppUtils.formatCurrentDate("yyyyMMdd");
                        String expDate = UserSession.getLoginRecord(activityContext).getString("PasswordExpirationDate");
                        // Keeps the first 10 characters and removes the dashes, so a date-time
                        // value in the form yyyy-MM-dd... becomes yyyyMMdd to match today's
                        // format.
                        expDate = expDate.length() > 10 ? expDate.substring(0, 10) : expDate;
                        expDate = expDate.replace("-", "");
                        daysBetween = AppUtils.daysBetween(today, expDate, "yyyyMMdd");
                        // Warns only from 1 to 15 days ahead: 15 days warns, while 16 or 0 days go
                        // straight on to the country pull.
                        if (daysBetween > 0 && daysBetween <= 15) {
                            String caducaMensaje = String.format(getString(R.string.contraseña_caducada), daysBetween + "");
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext).setTitle(R.string.advertencia).setIcon(R.drawable.ic_warning).setMessage(caducaMensaje).setPositiveButton(R.string.cambio_de_contraseña, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Choosing the change clears the stored and typed password.
                                    // Because the field is then empty, the dismiss listener does
                                    // not go on with the login.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_cambio_contraseña))));
                                    UserSession.clearPassword(activityContext);
                                    passwordInput.setText("");
                                    showProgress(false);
                                }
                            }).setNegativeButton(R.string.ignorar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // onDismiss continues the login (the password is kept)
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                // Runs after either button or a cancel. The login goes on only
                                // while the password field still has text, which is the case after
                                // "Ignore".
                                public void onDismiss(DialogInterface dialog) {
                                    if (!AppUtils.isNullOrEmpty(passwordInput.getText().toString())) {
                                        pullPaisesAutorizados();
                                    }
                                }
                            });
                            builder.show();
                        } else {
                            pullPaisesAutorizados();
                        }

                    } else {
                        // State "1" takes no action here; only super.onResult runs for it.
                        if (!state.equals("1")) {
                            if (state.equals("3")) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                                    builder.setTitle(R.string.advertencia).setIcon(R.drawable.ic_warning).setMessage(message + "\n" + getString(R.string.datos_no_sincronizados_perderan)).setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // State "3": after the user accepts that unsynced data
                                            // will be lost, the login is sent again with
                                            // ForzarLogin 3 if the password was changed or 1
                                            // otherwise. Value 1 later makes deleteUserDocuments
                                            // purge local documents.
                                            userRecord.put("ForzarLogin", passwordChanged ? 3 : 1);
                                            pullPendingDocumentsFlag();
                                            startLogin();
                                        }
                                    }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            UserSession.clearPassword(activityContext);
                                            finish();
                                        }
                                    }).show();
                                } catch (Exception e) {
                                    Log.e("FieldApp", e.getMessage(), e);
                                }
                                return;
                            } else if (state.equals("4")) {
                                showProgress(false);
                                setVisible(true);
                                // State "4": the field is emptied and ForzarLogin 2 is set for the
                                // next attempt. Emptying the field also runs the text watcher,
                                // which sets passwordChanged when a stored password exists.
                                passwordInput.setText("");
                                passwordInput.requestFocus();
                                passwordInput.setError(getString(R.string.sesion_caducada));
                                userRecord.put("ForzarLogin", 2);
                            } else if (state.equals("6")) {
                                showProgress(false);
                                setVisible(true);
                                passwordInput.requestFocus();
                                passwordInput.setError(message);
                                // State "6": after the server message is shown, a country must be
                                // picked. onActivityResult saves it and retries the login.
                                openCountryPicker();
                            } else {
                                showProgress(false);
                                setVisible(true);
                                passwordInput.requestFocus();
                                passwordInput.setError(message);
                            }
                        }
                    }
                } else {
                    // A success with no entities is still treated as a failure of the login.
                    showProgress(false);
                    setVisible(true);
                    passwordInput.setError(getString(R.string.ha_ocurrido_problema));
                }
            }
        }
        if (params.getAction().equals(getString(R.string.PULL_PAISES_AUTORIZADOS))) {
            // Copies the authorised countries from the session record into userRecord, so they
            // survive the later saveLogin calls that write userRecord back.
            userRecord.put("PaisesAutorizados", UserSession.getLoginRecord(activityContext).getString("PaisesAutorizados"));
            if (initialLoadMode) {
                if (!AppUtils.isNullOrEmpty(ConfigHelper.getConfig(activityContext).getString("CodPais"))) {
                    pullMaestrosAll();
                } else {
                    openCountryPicker();
                }
            } else if (getString(R.string.enable_sync_service).equals("0")) {
                pullMaestrosUpdatesFlag(false);
            } else {
                goToMainScreen();
            }
        }
        // After the initial load, checkInitialLoad decides success together with the task's own
        // errors.
        if (params.getAction().equals(getString(R.string.PULL_CARGA_INICIAL))) {
            boolean isInitialLoadSuccess = AppUtils.checkInitialLoad(activityContext);
            if (params.hasErrors() || !isInitialLoadSuccess) {
                // On failure, the country's data is removed, Version is set to "-1", the country
                // is marked as not loaded and in error, and the config is saved. Only then is the
                // dialog shown, and both of its ways out end the process.
                AppUtils.deleteCountryData(activityContext, AppUtils.getCodPaisPref(activityContext));
                Entity config = ConfigHelper.getConfig(activityContext);
                config.put("Version", "-1");
                AppUtils.setCountryInitialLoad(config.getString("CodPais"), false, activityContext);
                AppUtils.setInitialLoadError(config.getString("CodPais"), true, activityContext);
                ConfigHelper.saveConfig(config, activityContext);
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle(R.string.error).setIcon(R.drawable.ic_warning).setMessage(String.format(getString(R.string.error_carga_inicial_datos), params.buildMessage())).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            System.exit(-1);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            System.exit(-1);
                        }
                    }).show();
                } catch (Exception e) {
                    AppUtils.logAndToastError(e, activityContext);
                }
                return;
            } else {
                Entity config = ConfigHelper.getConfig(activityContext);
                // On success, the country is marked as loaded and not in error, pending documents
                // are flagged, and the update pull starts with the current initial-load mode.
                AppUtils.setCountryInitialLoad(config.getString("CodPais"), true, activityContext);
                AppUtils.setInitialLoadError(config.getString("CodPais"), false, activityContext);
                pullPendingDocumentsFlag();
                pullMaestrosUpdatesFlag(initialLoadMode);
            }
        }

        // Update chain: maestros updates, then maestros deletes, then table deletes, then
        // maestros. Each step starts the next one from here.
        if (params.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_UPDATES))) {
            pullTablasMaestrosDeletes(false);
        }
        if (params.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_DELETES))) {
            pullTableDeletes();
        }
        if (params.getAction().equals(getString(R.string.PULL_DELETES))) {
            pullMaestros();
        }
        if (params.getAction().equals(getString(R.string.PULL_MAESTROS))) {
            // Repeats the steps of goToMainScreen, so the final step of the pull chain ends on
            // Inicio with the same session save, document purge and file cleanup.
            UserSession.saveLogin(activityContext, userRecord);
            deleteUserDocuments();
            cleanOldFiles();
            Intent intent = new Intent(getApplicationContext(), Inicio.class);
            intent.putExtra("COMPARAR_UBICACION_PAIS", true);
            intent.setAction(this.getIntent().getAction());
            intent.setData(this.getIntent().getData());
            startActivity(intent);
            finish();
        }
        super.onResult(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the country picker is handled. A cancelled pick leaves the
        // country unchanged and does not retry the login.
        if (requestCode == RequestCodes.PICK_COUNTRY) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen country as a serialized Entity under ENTIDAD. Its
                // CodPais is saved before the login is retried.
                Entity country = (Entity) data.getSerializableExtra("ENTIDAD");
                setCountry(country.getString("CodPais"));
                attemptLogin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeUser = getIntent().getBooleanExtra("CAMBIO_USUARIO", false);
        initialLoadMode = getIntent().getBooleanExtra("CARGA_INICIAL", false);
        // The window stays invisible during an automatic login and is shown only when the form is
        // needed.
        setVisible(changeUser);
        setContentView(R.layout.activity_login);
        // activityContext must be set before attemptLogin, refreshCountryView and the listeners
        // below use it.
        activityContext = this;
        checkForUpdates();
        countryLayout = findViewById(R.id.lyPais);
        contactLayout = findViewById(R.id.lyContactoCAU);

        passwordToggle = findViewById(R.id.btnVerPassword);
        // Each tap flips between masked and plain text and swaps the icon to match the new state.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordHidden) {
                    passwordToggle.setBackgroundResource(R.drawable.ic_ver_password);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordToggle.setBackgroundResource(R.drawable.ic_ocultar_password);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordHidden = !passwordHidden;

            }
        });

        loginInput = findViewById(R.id.txtLogin);

        passwordInput = findViewById(R.id.txtPwd);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the layout's custom login action and IME_NULL, which a hardware Enter key
                // sends, submit the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change, including setText from code, is compared with the stored
                // password. A difference sets passwordChanged, which then marks the next login
                // with ForzarLogin 2.
                Entity currentLogin = UserSession.getLoginRecord(activityContext);
                if (currentLogin != null && !currentLogin.getString("Pwd").equals(s.toString())) {
                    passwordChanged = true;
                }
            }
        });

        Button signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        // Progress starts visible unless the user is being changed, which matches the window
        // hidden at startup.
        showProgress(!changeUser);


        userRecord = UserSession.getLoginRecord(this);
        if (userRecord == null) {
            userRecord = new Entity();
        }
        try {
            // When a stored record has a value under "login", the form is filled from it and the
            // login starts without user action. Otherwise progress is hidden and the form shown.
            if (!changeUser) {
                AppUtils.fillViews(this, null, userRecord, getApplicationContext());
                if (AppUtils.isNullOrEmpty(userRecord.getRaw("login"))) {
                    showProgress(false);
                    setVisible(true);
                } else {
                    showProgress(true);
                    setVisible(false);
                    attemptLogin();
                }
            }
        } catch (Exception e) {
            Log.e("FieldApp", e.getMessage(), e);
        }

        pullAvisosBuscadosOff();
        setupHelpContact();
        // Drawn last, after the automatic login may have started. It can still open the country
        // picker when no country can be found.
        refreshCountryView();
    }
}
