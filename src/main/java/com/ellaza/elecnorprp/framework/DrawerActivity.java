/*
 * Base activity for screens with a navigation drawer: it shows list counts in the drawer and
 * toolbar, starts background sync and update actions, and handles photo, camera, edit and PDF
 * results. Most action methods fill a TaskParams with an action string resource, register this
 * activity as listener and pass it to AppUtils.runAsyncTask; replies come back through onResult,
 * which tracks server connectivity and handles logout, version checks, downloaded APKs and notice
 * lists. The list type in queryType and the per-list filters kept as intent extras drive the menu
 * counts, toolbar title and checked item, so the type must be set before initNavigationDrawer
 * runs. Photo results rely on the request entity, image view and URI stored beforehand, and each
 * handled branch clears them; appContext is assigned in onCreate and used by many methods.
 */
package com.ellaza.elecnorprp.framework;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.ellaza.elecnorprp.AvisosLeidos;
import com.ellaza.elecnorprp.Config;
import com.ellaza.elecnorprp.Incidencia;
import com.ellaza.elecnorprp.Inicio;
import com.ellaza.elecnorprp.IpkAlertDialogLauncher;
import com.ellaza.elecnorprp.Login;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.ServicioSubidaDatos;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.tasks.AemetAlertsLoader;
import com.ellaza.elecnorprp.utils.ApkUpdater;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.DriveDownloadTask;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses the lint warning about an activity missing from the manifest; Inicio extends this
 * class, as the instanceof check in onBackPressed shows.
 */
@SuppressLint("Registered")
public class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ResultListener {

    /**
     * Holds the handle returned by AppUtils.runAsyncTask in syncVbs; it is the only task whose
     * handle is kept.
     */
    public AsyncTask syncTask;
    /**
     * Set from outside this class; setConnected checks it for null, and onResult and
     * onActivityResult use it as the snackbar anchor.
     */
    public Toolbar toolbar;
    public FloatingActionButton fab;
    /**
     * Id of the last view tapped through clickListener, kept so later code can see which control
     * started an action.
     */
    public int clickedViewId;
    /**
     * Assigned outside this class and handed to most tasks as is, while deleteAudio, uploadAudio,
     * setAvisosLeidos and pullInitialData look the bar up again with getProgressBar.
     */
    public ProgressBar progressBar;
    TextView loginNameView;
    IpkImageButton loginButton;
    /**
     * Assigned to this activity in onCreate; checkGooglePlayUpdate casts it back to
     * DrawerActivity, so it must keep holding the activity and not an application context.
     */
    private Context appContext;
    /**
     * Read through isSilent and copied into the finished flag of nearly every task this class
     * starts.
     */
    private boolean silent = false;
    /**
     * Decides in onActivityResult whether a returned PDF is processed after a delay or its
     * temporary file is deleted.
     */
    boolean activeFlag = true;
    /**
     * Starts true, so the first failed request shows the no-connection snackbar; setConnected only
     * shows it when the value goes from true to false.
     */
    boolean connected = true;
    /**
     * Current list type, compared against the three TIPO_CONSULTA string resources;
     * updateToolbarTitle does nothing while it is empty.
     */
    String queryType = "";
    /**
     * Delayed PDF update scheduled in onActivityResult; a new PDF result cancels the previous one
     * before scheduling again.
     */
    private TimerTask pdfTask;
    /**
     * Shared click handler that records the tapped view's id and plays the platform fade-in on it;
     * the animation callbacks are empty, so nothing runs when the animation ends.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            clickedViewId = view.getId();
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            view.startAnimation(myFadeInAnimation);
        }
    };
    private Entity filterOverride = null;
    /**
     * Image view that receives the thumbnail of a photo result; set by callers before launching
     * the picker or camera and reset to null once the result is handled.
     */
    private IpkImageView fotoView = null;
    private Uri pendingUri = null;
    /**
     * Timer of the delayed PDF update; onDestroy cancels it so a pending update does not run after
     * the activity is gone.
     */
    private Timer timer = null;

    /**
     * Adds a row count in brackets to the drawer entries for the in-progress, pending and historic
     * lists. Each count joins AppUtils.getDefaultText with the list clause and strips the "dd."
     * alias so the text works without that table alias; the historic count also ANDs in the
     * historic filter. For example, a count of 5 shows as "title (5)". Each count is a separate
     * query on the calling thread.
     */
    protected void updateMenuTitles(NavigationView menuView) {
        menuView.getMenu().findItem(R.id.nav_encurso).setTitle(getString(R.string.en_curso) + " (" + AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_EN_CURSO))).replace("dd.", "")) + ")");
        menuView.getMenu().findItem(R.id.nav_pendientes).setTitle(getString(R.string.pendientes) + " (" + AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_PENDIENTES))).replace("dd.", "")) + ")");
        menuView.getMenu().findItem(R.id.nav_historico).setTitle(getString(R.string.historico) + " (" + AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_HISTORICO))).replace("dd.", "") + " AND " + AppUtils.buildDocumentFilter(getHistoricoFilter()).replace("dd.", "")) + ")");
    }

    /**
     * Sets the toolbar title to the current list name plus counts; for any other type, or an empty
     * one, the title is left as it was.
     */
    protected void updateToolbarTitle(Toolbar toolbar) {
        if (!AppUtils.isNullOrEmpty(getQueryType())) {
            if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO))) {
                int total = AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_EN_CURSO))).replace("dd.", ""));
                // hasPendingSyncQuery is true on this list for some profiles, so those users see
                // the "filtered de total" form even when hasFiltersEnabled is false; for example,
                // 3 of 10 rows shows "(3 de 10)".
                if (hasFiltersEnabled() || hasPendingSyncQuery()) {
                    int filtered = AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_EN_CURSO))).replace("dd.", "") + " AND " + AppUtils.buildDocumentFilter(getEnCursoFilter()).replace("dd.", ""));
                    toolbar.setTitle(getString(R.string.en_curso) + " (" + filtered + " de " + total + ")");
                } else {
                    toolbar.setTitle(getString(R.string.en_curso) + " (" + total + ")");
                }
            } else if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES))) {
                // The pending list always shows "filtered de total"; the total uses only the
                // default and list clauses.
                int total = AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_PENDIENTES))).replace("dd.", ""));
                // With filters enabled the filtered count ANDs the document filter, otherwise the
                // date-range clause built from the same pending filter entity; both cases also AND
                // the state filter wrapped in brackets.
                int filtered = hasFiltersEnabled()
                        ? AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_PENDIENTES))).replace("dd.", "") + " AND " + AppUtils.buildDocumentFilter(getPendientesFilter()).replace("dd.", "") + " AND (" + AppUtils.buildStateFilter(getPendientesFilter()).replace("dd.", "") + ")")
                        : AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_PENDIENTES))).replace("dd.", "") + " AND " + AppUtils.buildDateRangeClause(getPendientesFilter()).replace("dd.", "") + " AND (" + AppUtils.buildStateFilter(getPendientesFilter()).replace("dd.", "") + ")");
                toolbar.setTitle(getString(R.string.pendientes) + " (" + filtered + " de " + total + ")");
            } else if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_HISTORICO))) {
                // The historic list shows only the filtered count, never a total.
                int filtered = AppUtils.countDocumentRows(this, (AppUtils.getDefaultText(this) + AppUtils.buildFilterClause(this, getString(R.string.TIPO_CONSULTA_HISTORICO))).replace("dd.", "") + " AND " + AppUtils.buildDocumentFilter(getHistoricoFilter()).replace("dd.", ""));
                toolbar.setTitle(getString(R.string.historico) + " (" + filtered + ")");
            }
        }
    }

    /**
     * Runs on the PDF Timer thread about one second after a PDF result arrives. It reads the
     * URI_PATH and PDF extras from this activity's intent, renders a thumbnail, replaces any
     * stored file with the same name by copying from the URI, and then deletes the source file.
     * The file name encodes the keys: "ABC-12.pdf" gives document "ABC" and question "12". A name
     * with more dashes only uses its first two pieces, and a name with no dash throws on index 1.
     */
    private void updatePdfFromIntent() {
        Uri uri = Uri.parse(getIntent().getStringExtra("URI_PATH"));
        String fileName = getIntent().getStringExtra("PDF");

        AppUtils.renderExternalPdfThumbnail(this, fileName, uri.getPath());
        // The old copy is deleted before saving, so the copy made on the next line starts from an
        // empty file.
        deleteFile(fileName);
        AppUtils.saveImageFile(uri, fileName, this);
        AppUtils.deleteUriFile(uri, this);

        String idRespuesta = fileName.split("-")[1].replace(".pdf", "");
        String idDocumento = fileName.split("-")[0];

        // Marks the question row as having a PDF and stamps both FechaUpdatePdf and FechaUpdate
        // with the same current timestamp. IdPregunta is inserted as a bare number while
        // IdDocumento is quoted as text.
        DbUtils.executeScript(this, "Update " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "  set " +
                "FechaUpdatePdf = '" + AppUtils.getCurrentTimestamp() + "' ," +
                " FechaUpdate = '" + AppUtils.getCurrentTimestamp() + "'  ," +
                " Pdf = '" + fileName + "'  , " +
                "TienePdf = 1  " +
                "Where IdPregunta = " + idRespuesta + "  and IdDocumento = '" + idDocumento + "'");
    }

    /**
     * Shows the employee name followed by the profile in bold italics within brackets. Android N
     * and later use the Html.fromHtml overload that takes flags, and older versions use the
     * single-argument form. Nothing happens until initNavigationDrawer has found the header text
     * view.
     */
    private void updateLoginLabel() {
        if (loginNameView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                loginNameView.setText(Html.fromHtml(AppUtils.getEmployeeName(getApplicationContext()) + " <b><i>(" + UserSession.getProfile(this) + ")</i></b>", 0x3f));
            } else {
                loginNameView.setText(Html.fromHtml(AppUtils.getEmployeeName(getApplicationContext()) + " <b><i>(" + UserSession.getProfile(this) + ")</i></b>"));
            }
        }
    }

    /**
     * Tells the user that a downloaded APK is ready to install, both as a notification and as a
     * dialog. It returns at once if the install notification is already showing, which also avoids
     * opening the dialog twice. It cancels the download notification and points a one-shot
     * PendingIntent at ApkUpdater with the URI string and its path. On Android O and later it
     * creates the channel before posting, since notifications on those versions need a channel;
     * creating an existing channel again has no effect.
     */
    private void showUpdateDownloadedNotification(Uri uri, String tag) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (AppUtils.isNotificationActive(notificationManager, AppConstants.INSTALL_NOTIFICATION_ID))
            return;
        notificationManager.cancel(AppConstants.DOWNLOAD_NOTIFICATION_ID);

        String uriString = uri.getPath();
        Intent installIntent = new Intent(getApplicationContext(), ApkUpdater.class);
        installIntent.putExtra("uri", uri.toString());
        installIntent.putExtra("path", uriString);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), RequestCodes.PENDING_INTENT_REQUEST_CODE, installIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ElecnorPRPDownloader")
                .setSmallIcon(R.drawable.ic_install)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                .setContentTitle(getString(R.string.actualizacion_descargada))
                .setContentText(getString(R.string.pulse_actualizar))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ElecnorPRPDownloader", "ElecnorPRP", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(AppConstants.INSTALL_NOTIFICATION_ID, notification);
        // Besides the notification, it opens the dialog launcher at once with UPDATE_DIALOG and
        // the file path, so the user can install without opening the notification.
        Intent intent = new Intent(getApplicationContext(), IpkAlertDialogLauncher.class);
        intent.putExtra("ALERT_DIALOG", "UPDATE_DIALOG");
        intent.putExtra("UPDATE_PATH", uriString);
        startActivity(intent);
    }

    /**
     * Same pattern as the downloaded-APK notice, but for a store update. It is keyed on
     * ALT_NOTIFICATION_ID, it carries only the google_play_install flag to ApkUpdater, and it
     * opens the dialog named by the GOOGLE_PLAY_UPDATE_DIALOG resource.
     */
    private void showGooglePlayUpdateNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (AppUtils.isNotificationActive(notificationManager, AppConstants.ALT_NOTIFICATION_ID))
            return;

        Intent installIntent = new Intent(getApplicationContext(), ApkUpdater.class);
        installIntent.putExtra("google_play_install", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), RequestCodes.PENDING_INTENT_REQUEST_CODE, installIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ElecnorPRPDownloader")
                .setSmallIcon(R.drawable.ic_install)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                .setContentTitle(getString(R.string.nueva_version_disponible))
                .setContentText(getString(R.string.pulse_actualizar))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ElecnorPRPDownloader", "ElecnorPRP", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(AppConstants.ALT_NOTIFICATION_ID, notification);
        Intent intent = new Intent(getApplicationContext(), IpkAlertDialogLauncher.class);
        intent.putExtra("ALERT_DIALOG", getString(R.string.GOOGLE_PLAY_UPDATE_DIALOG));
        startActivity(intent);
    }

    public boolean isPendientesQuery() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES));
    }

    /**
     * True on every pending list, and on the in-progress list only when UserSession reports
     * isEncoder, isJo, isJcp or isAuditor; updateToolbarTitle uses it to choose the split count.
     */
    public boolean hasPendingSyncQuery() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES))
                || (getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO)) &&
                (UserSession.isEncoder(this) || UserSession.isJo(this) || UserSession.isJcp(this) || UserSession.isAuditor(this)));
    }

    /**
     * Uses the view that holds focus; when nothing has focus, ocultarTeclado gets null and does
     * nothing.
     */
    public void hideKeyboard() {
        ocultarTeclado(getCurrentFocus());
    }

    /**
     * The enable_sync_service resource set to "0" turns service control off; otherwise the upload
     * service is stopped only if AppUtils reports it running.
     */
    protected void stopSyncService() {
        if (getString(R.string.enable_sync_service).equals("0"))
            return;
        if (AppUtils.isUploadServiceRunning(this))
            stopService(new Intent(appContext, ServicioSubidaDatos.class));
    }

    /**
     * Same condition as isEnCursoFilterQuery: the in-progress list seen by the isJt, isEncoder or
     * isJo profiles.
     */
    public boolean isEnCursoSyncQuery() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO)) && (UserSession.isJt(this) || UserSession.isEncoder(this) || UserSession.isJo(this));
    }

    /**
     * True only on the pending list for the isJo, isJcp or isEncoder profiles.
     */
    public boolean isPendientesFilterQuery() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES)) && (UserSession.isJo(this) || UserSession.isJcp(this) || UserSession.isEncoder(this));
    }

    public boolean isEnCursoFilterQuery() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO)) && (UserSession.isJt(this) || UserSession.isEncoder(this) || UserSession.isJo(this));
    }

    private void onNavigationMenuReady(NavigationView navigationView) {
    }

    /**
     * Starts the master-table updates with the retryable flag false.
     */
    public void pullMaestrosUpdatesDefault() {
        pullMaestrosUpdatesFlag(false);
    }

    /**
     * The parameter is passed on unchanged; inside pullMaestrosUpdates it sets the retryable flag,
     * not the finished flag.
     */
    public void pullMaestrosUpdatesFlag(boolean silent) {
        pullMaestrosUpdates(silent);
    }

    /**
     * Starts the PULL_DELETES action with TABLAS_PULL as status text, using the application
     * context and the shared progress bar.
     */
    public void pullTableDeletes() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_DELETES));
        task.setStatusText(getString(R.string.TABLAS_PULL));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Starts PULL_DELETES_DOCUMENTOS; unlike most pulls, it passes this activity rather than the
     * application context.
     */
    public void pullDocumentDeletes() {
        TaskParams task = new TaskParams();
        task.setAction(getString(R.string.PULL_DELETES_DOCUMENTOS));
        task.setListener(this);
        task.setFinished(isSilent());
        task.setContext(this);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Clears the AvisosBuscados flag in the stored config; when no config entity exists, it
     * returns without saving.
     */
    public void pullAvisosBuscadosOff() {
        Entity entity = ConfigHelper.getConfig(this);
        if (entity == null) return;

        entity.put("AvisosBuscados", 0);
        ConfigHelper.saveConfig(entity, this);
    }

    /**
     * Starts PULL_DOCUMENTOS_PENDIENTES with the application context and the shared progress bar.
     */
    public void pullPendingDocuments() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_DOCUMENTOS_PENDIENTES));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Sets PullDocumentosPendientes to 1 in the stored config and returns when no config exists; a
     * successful logout and the drawer's push entry both call it.
     */
    public void pullPendingDocumentsFlag() {
        Entity entity = ConfigHelper.getConfig(this);
        if (entity == null) return;

        entity.put("PullDocumentosPendientes", 1);
        ConfigHelper.saveConfig(entity, this);
    }

    /**
     * The table name is trimmed and used as status text only if something remains, so "  " leaves
     * the status unset; a null name throws on trim.
     */
    public void pullMaestro(String table) {
        TaskParams task = new TaskParams();
        if (!AppUtils.isNullOrEmpty(table.trim()))
            task.setStatusText(table.trim());
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_MAESTRO));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Starts PULL_MAESTROS for all master tables with the application context.
     */
    public void pullMaestros() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_MAESTROS));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * This is the only pull here that never sets the finished flag, so the silent setting is not
     * passed to it.
     */
    public void pullPaisesAutorizados() {
        TaskParams task = new TaskParams();
        task.setAction(getString(R.string.PULL_PAISES_AUTORIZADOS));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * The silent parameter becomes the task's retryable flag, while the finished flag comes from
     * the activity-wide silent field.
     */
    public void pullTablasMaestrosDeletes(boolean silent) {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setRetryable(silent);
        task.setAction(getString(R.string.PULL_TABLAS_MAESTROS_DELETES));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);

        AppUtils.runAsyncTask(task);
    }

    /**
     * The silent parameter becomes the retryable flag, and the silent field becomes the finished
     * flag, as in pullTablasMaestrosDeletes.
     */
    public void pullMaestrosUpdates(boolean silent) {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setRetryable(silent);
        task.setAction(getString(R.string.PULL_TABLAS_MAESTROS_UPDATES));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Called from onNavigateUp; the body here is empty, so up navigation does nothing unless a
     * subclass overrides it.
     */
    public void handleNavigateUp() {
    }

    /**
     * Reloads the default table list from scratch: a null table name selects the full list, and
     * clean is true.
     */
    public void pullMaestrosAll() {
        pullInitialData(null, true);
    }

    public void pushDatosDefault() {
        pushDatos(null);
    }

    /**
     * Reloads only the named comma-separated tables, clearing their rows first.
     */
    public void pullTablesFor(String tableName) {
        pullInitialData(tableName, true);
    }

    /**
     * Starts PUSH_DATOS; a non-empty table name becomes the status text, and null leaves the
     * status unset.
     */
    public void pushDatos(String tableName) {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_DATOS));
        task.setListener(this);
        if (!AppUtils.isNullOrEmpty(tableName))
            task.setStatusText(tableName);
        task.setContext(this);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Reloads local tables from the server. AppUtils.pullTables gets the argument as passed, which
     * may be null. When no tables are named, the document tables are processed first, and the list
     * then becomes the 19 tables listed below. With clean set, every listed table is emptied
     * synchronously on the calling thread before the load task starts. The comma-separated list
     * also goes to the task as its status text.
     */
    public void pullInitialData(String tables, boolean clean) {
        AppUtils.pullTables(appContext, tables);

        if (AppUtils.isNullOrEmpty(tables)) {
            AppUtils.processDocumentTables(appContext);
            tables = getString(R.string.TABLA_OBRAS) + ","
                    + getString(R.string.TABLA_EMPLEADOS) + ","
                    + getString(R.string.TABLA_TAREAS) + ","
                    + getString(R.string.TABLA_TAREAS_EPIS) + ","
                    + getString(R.string.TABLA_PRPS_TAREAS) + ","
                    + getString(R.string.TABLA_PRPS_PREGUNTAS) + ","
                    + getString(R.string.TABLA_PROCEDIMIENTOS) + ","
                    + getString(R.string.TABLA_PREGUNTAS) + ","
                    + getString(R.string.TABLA_EPIS) + ","
                    + getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + ","
                    + getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + ","
                    + getString(R.string.TABLA_TAREAS_IDIOMAS) + ","
                    + getString(R.string.TABLA_DOCUMENTACION_IDIOMAS) + ","
                    + getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS) + ","
                    + getString(R.string.TABLA_ANOMALIAS_IDIOMAS) + ","
                    + getString(R.string.TABLA_PRPS_IDIOMAS) + ","
                    + getString(R.string.TABLA_EPIS_IDIOMAS) + ","
                    + getString(R.string.TABLA_PERFILES_CORRECTORES_IDIOMAS) + ","
                    + getString(R.string.TABLA_TIPOS_ACTIVIDAD_IDIOMAS);
        }

        TaskParams task = new TaskParams();
        task.setAction(getString(R.string.PULL_CARGA_INICIAL));
        task.setListener(this);
        task.setStatusText(tables);
        // Vaciamos las tablas
        if (clean) {
            String countryCode = AppUtils.getCodPaisPref(appContext);
            // Tables with a CodPais column only lose rows of the preferred country, while others
            // are emptied. For "A,B" where only A has CodPais and the code is XX, this runs DELETE
            // FROM A WHERE CodPais = 'XX' and then DELETE FROM B.
            for (String table : tables.split(",")) {
                if (DbUtils.getTableColumns(appContext, table).contains("CodPais"))
                    DbUtils.executeScript(appContext, "DELETE FROM " + table + " WHERE CodPais = '" + countryCode + "';");
                else
                    DbUtils.executeScript(appContext, "DELETE FROM " + table + ";");
            }
        }
        task.setContext(getApplicationContext());
        task.setProgressBar(getProgressBar());
        AppUtils.runAsyncTask(task);
    }

    /**
     * Kept as an alias of startSyncIfAllowed, which the drawer's push entry calls.
     */
    public void pushDataDefault() {
        startSyncIfAllowed();
    }

    /**
     * Does nothing when the upload service is already running, so two uploads never run at once,
     * or when AppUtils reports a supervisory profile. Otherwise it pushes deletions for all
     * tables, with a null table name.
     */
    public void startSyncIfAllowed() {
        if (AppUtils.isUploadServiceRunning(appContext)) {
            return;
        }

        if (AppUtils.isSupervisoryProfile(this))
            return;

        pushDeletes(null);
    }

    /**
     * Starts CHECK_VERSION without a progress bar; the reply is handled in the CHECK_VERSION
     * branch of onResult.
     */
    public void checkVersion() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.CHECK_VERSION));
        task.setListener(this);
        task.setContext(getApplicationContext());
        AppUtils.runAsyncTask(task);
    }

    /**
     * Checks the upload service again itself, because it is public and may be called without
     * startSyncIfAllowed; a non-empty table name becomes the status text.
     */
    public void pushDeletes(String tableName) {
        if (AppUtils.isUploadServiceRunning(appContext)) {
            return;
        }

        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_DELETES));
        task.setListener(this);
        if (!AppUtils.isNullOrEmpty(tableName))
            task.setStatusText(tableName);
        task.setContext(this);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Runs the update check with the no-updates toast turned off, for checks the user did not ask
     * for.
     */
    public void checkForUpdates() {
        checkGooglePlayUpdate(false);
    }

    /**
     * Starts PUSH_DOCUMENTOS with this activity as context.
     */
    public void pushDocumentos() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_DOCUMENTOS));
        task.setListener(this);
        task.setContext(this);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * When the google_play_publish resource is "1", it asks the Play Core AppUpdateManager for
     * update info and starts an immediate update flow if one is allowed. Any other value falls
     * back to the server check in checkVersion. The toast flag only matters when no update is
     * available.
     */
    public void checkGooglePlayUpdate(boolean toastEnabled) {
        if (getString(R.string.google_play_publish).equals("1")) {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // 2: update available, 1: immediate update
                    if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                        try {
                            // Request an update.
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo, 1, (DrawerActivity) appContext, RequestCodes.UPDATE_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            AppUtils.logException(e, appContext);
                        }
                    } else {
                        // Shows the no-updates message only when the caller asked for it, as a
                        // manual check would.
                        if (toastEnabled)
                            AppUtils.logAndToast(getString(R.string.no_updates), appContext);
                    }
                }
            });
        } else
            checkVersion();
    }

    /**
     * Starts PUSH_IMAGENES with this activity as context.
     */
    public void pushImagenes() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_IMAGENES));
        task.setListener(this);
        task.setContext(this);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Starts DELETE_AUDIO with the audio table as status text, using the progress bar from
     * getProgressBar.
     */
    public void deleteAudio() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setListener(this);
        task.setContext(this);
        task.setAction(getString(R.string.DELETE_AUDIO));
        task.setStatusText(getString(R.string.TABLA_AUDIOS));
        task.setProgressBar(getProgressBar());
        AppUtils.runAsyncTask(task);
    }

    /**
     * Starts PUSH_INCIDENCIAS with the application context.
     */
    public void pushIncidencias() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_INCIDENCIAS));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Sets AvisosBuscados to 1; unlike pullAvisosBuscadosOff, there is no null check, so a missing
     * config entity throws.
     */
    public void markAvisosBuscados() {
        Entity entity = ConfigHelper.getConfig(this);
        entity.put("AvisosBuscados", 1);
        ConfigHelper.saveConfig(entity, this);
    }

    /**
     * Starts PUSH_LOG_RESPUESTAS_CRITICAS with the application context.
     */
    public void pushLogRespuestasCriticas() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Sets PullDocumentosPendientes back to 0; there is no null check, so a missing config entity
     * throws.
     */
    public void pullDocumentosPendientesOff() {
        Entity entity = ConfigHelper.getConfig(this);
        entity.put("PullDocumentosPendientes", 0);
        ConfigHelper.saveConfig(entity, this);
    }

    /**
     * Uploads the user's signature under the file name "FIRMA_" followed by the session DNI, so
     * DNI X gives "FIRMA_X".
     */
    public void putFirmaUsuario() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUT_FIRMA_USUARIO));
        task.setFileName("FIRMA_" + UserSession.getDni(this));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Posts a download notification showing the new version, then starts DriveDownloadTask with
     * this activity as payload. The task gets the config entity's Url as file name, the APK MIME
     * type as title and an APK file name built from the version as tag. The notification is posted
     * under DOWNLOAD_NOTIFICATION_ID, which the DRIVE_DOWNLOAD branch of onResult cancels.
     */
    public void downloadUpdateFromConfig(Entity entity) {
        String version = entity.getString("Version");
        Notification notification = new NotificationCompat.Builder(this, "ElecnorPRPDownloader")
                .setSmallIcon(R.drawable.ic_file_download)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                .setContentTitle(getString(R.string.descargando_actualizacion))
                .setContentText(Html.fromHtml(String.format(getString(R.string.la_aplicacion_se_actualizara), version), null, null))
                .setOngoing(false)
                .build();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later the channel must exist before notify, or the notification is not
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ElecnorPRPDownloader", "ElecnorPRP", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(AppConstants.DOWNLOAD_NOTIFICATION_ID, notification);

        // The task runs on DriveDownloadTask directly instead of AppUtils.runAsyncTask, and no
        // listener is set; only the payload refers back to this activity.
        TaskParams task = new TaskParams();
        task.setPayload(this);
        task.setContext(this);
        task.setUrl(AppUtils.getGoogleMapsApiKey(this));
        task.setFileName(entity.getString("Url"));
        task.setTitle("application/vnd.android.package-archive");
        task.setTag("ElecnorPRP_" + version + ".apk");
        task.setAction(getString(R.string.DRIVE_DOWNLOAD));
        task.setCancelled(false);

        new DriveDownloadTask().execute(task);
    }

    public void putVbsPendientes() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PUT_VBS_PENDIENTES));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Same download flow as downloadUpdateFromConfig, but it takes the version and URL directly;
     * the version-check dialog in onResult calls it when no downloaded APK is found.
     */
    public void downloadApkFromUrl(String version, String url) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ElecnorPRPDownloader")
                .setSmallIcon(R.drawable.ic_file_download)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                .setContentTitle(getString(R.string.descargando_actualizacion))
                .setContentText(Html.fromHtml(String.format(getString(R.string.la_aplicacion_se_actualizara), version), null, null))
                .setOngoing(false)
                .build();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ElecnorPRPDownloader", "ElecnorPRP", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(AppConstants.DOWNLOAD_NOTIFICATION_ID, notification);

        TaskParams task = new TaskParams();
        task.setContext(this);
        task.setPayload(this);
        task.setUrl(AppUtils.getGoogleMapsApiKey(this));
        task.setFileName(url);
        task.setTitle("application/vnd.android.package-archive");
        task.setTag("ElecnorPRP_" + version + ".apk");
        task.setCancelled(false);
        task.setAction(getString(R.string.DRIVE_DOWNLOAD));

        new DriveDownloadTask().execute(task);
    }

    /**
     * Runs GET_ALERTAS_AEMET through AemetAlertsLoader instead of runAsyncTask, with this activity
     * as listener.
     */
    public void getAlertasAemet() {
        TaskParams task = new TaskParams();
        task.setListener(this);
        task.setContext(this);
        task.setAction(getString(R.string.GET_ALERTAS_AEMET));
        new AemetAlertsLoader().execute(task);
    }

    /**
     * Common callback for the tasks started here. If there are errors, an unknown host or
     * ErrorException marks the server as unreachable, an AppException opens the login screen, and
     * any other error keeps the connection and toasts the built message. On success the connection
     * is marked up, and then each action branch below is tested in turn; only one can match a
     * given action.
     */
    @Override
    public void onResult(TaskParams result) {
        // Filled only in the toast and logout branches; other branches leave it empty.
        String message = "";
        if (result.hasErrors()) {
            if (result.hasErrorOfType(UnknownHostException.class.getName()))
                setConnected(false);
            else if (result.hasErrorOfType(AppException.class.getName()))
                openLogin();
            else if (result.hasErrorOfType(ErrorException.class.getName())) {
                setConnected(false);
            } else {
                setConnected(true);
                message = result.buildMessage();
                AppUtils.logAndToast(message, this);
            }
        } else {
            setConnected(true);
            // The first returned entity carries state and message. A state of "0" is success: the
            // stored password is cleared, pending documents are flagged for the next session, the
            // sync service is stopped and the process exits. Any other state logs the message and
            // shows it in a snackbar.
            if (result.getAction().equals(getString(R.string.LOGOUT))) {
                Entity response = result.getEntities().get(0);
                String state = AppUtils.isNullOrEmpty(response.getRaw("state")) ? "" : response.getRaw("state").toString();
                message = AppUtils.isNullOrEmpty(response.getRaw("message")) ? "" : response.getRaw("message").toString();
                if (state.equals("0")) {
                    UserSession.clearPassword(this);
                    pullPendingDocumentsFlag();
                    stopSyncService();
                    System.exit(-1);
                } else {
                    AppUtils.logError(message, this);
                    AppUtils.showErrorSnackbar(toolbar, message);
                }
            }
            if (result.getAction().equals(getString(R.string.CHECK_VERSION))) {
                // A reply with no entities closes this activity.
                if (result.getEntities() == null)
                    finish();
                else {
                    final Entity entity = result.getEntities().get(0);
                    // The check compares this built-in version string with the server's Version
                    // ignoring case, and any difference counts as an update, older or newer.
                    String currentVersion = "202100722";
                    String newVersion = entity.getString("Version");
                    if (currentVersion.toUpperCase().equals(newVersion.toUpperCase()))
                        return;
                    else {
                        boolean useGooglePlay = getString(R.string.google_play_publish).equals("1");
                        String tag = "ElecnorPRP_" + entity.getString("version") + ".apk";
                        // With store publishing enabled, it scans the active notifications for the
                        // store notice. That scan needs Android M or later, so on older versions
                        // active stays false and the notice is posted again.
                        if (useGooglePlay) {
                            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                            boolean active = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                                    if (sbn.getId() == AppConstants.ALT_NOTIFICATION_ID) {
                                        active = true;
                                        break;
                                    }
                                }
                            }
                            if (!active)
                                showGooglePlayUpdateNotification();
                        } else {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // With no download in progress, a missing APK in the downloads
                            // directory leads to a dialog offering the download. If the APK exists
                            // and no install notice is shown, the install notice is posted with a
                            // file URI in the app's external downloads directory.
                            if (!AppUtils.isNotificationActive(notificationManager, AppConstants.DOWNLOAD_NOTIFICATION_ID)) {
                                // Si el apk de instalación no existe
                                if (!AppUtils.externalFileExists(Environment.DIRECTORY_DOWNLOADS, tag, appContext)) {
                                    new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.app_name) + " - " + getString(R.string.nueva_version_disponible))
                                            .setMessage(R.string.aceptar_descargar_instalador)
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    downloadApkFromUrl(entity.getString("version"), entity.getString("url"));
                                                }
                                            }).setNegativeButton(R.string.cancelar, null).show();
                                }
                                // Si existe el apk y no está ninguna otra notificación visible
                                else {
                                    boolean active = false;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        for (StatusBarNotification sbn : notificationManager
                                                .getActiveNotifications()) {
                                            if (sbn.getId() == AppConstants.INSTALL_NOTIFICATION_ID) {
                                                active = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!active)
                                        showUpdateDownloadedNotification(Uri.fromFile(new File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), tag)), tag);
                                }
                            }
                        }
                    }
                }
            }

            // Cancels both notices before showing the install notice, because
            // showUpdateDownloadedNotification returns early while the install notice is still
            // showing.
            if (result.getAction().equals(getString(R.string.DRIVE_DOWNLOAD))) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(AppConstants.DOWNLOAD_NOTIFICATION_ID);
                notificationManager.cancel(AppConstants.INSTALL_NOTIFICATION_ID);

                Uri uri = result.getUri();
                String tag = result.getTag();
                showUpdateDownloadedNotification(uri, tag);
            }

            // Handles the notice list. Each notice body is written to "aviso_<IdAviso>.temp",
            // replacing an older file. A new row is inserted in the read-notices table, or for an
            // unread one the Asunto is updated. Each unread notice raises a notification that
            // carries the list of all ids. For example, 3 notices with 2 unread give 2
            // notifications plus one summary.
            if (result.getAction().equals(getString(R.string.GET_AVISOS)) && !result.hasErrors()) {
                EntityList entities = result.getEntities();
                // An empty or missing list returns before any file or table is touched.
                if (entities == null || entities.size() <= 0)
                    return;

                int totalNoReadNotifications = 0;
                String ids = AppUtils.joinColumnValues(entities, "IdAviso");

                for (Entity entity : entities) {
                    String fileName = "aviso_" + entity.getString("IdAviso") + ".temp";
                    if (this.getFileStreamPath(fileName).exists())
                        deleteFile(fileName);
                    AppUtils.writeFile(entity.getString("Aviso"), fileName, this);

                    // Values are quoted through sqlQuote. Exportado is stored as 1 when FechaLeido
                    // is present and as 0 when it is empty.
                    if (!DbUtils.hasRecords(getString(R.string.TABLA_AVISOS_LEIDOS), " IdAviso = " + sqlQuote(entity.getString("IdAviso")), this)) {
                        DbUtils.executeScript(this, "INSERT INTO " + getString(R.string.TABLA_AVISOS_LEIDOS) + " (IdAviso," +
                                "    dni," +
                                "   Aviso," +
                                "    Asunto," +
                                "    FechaUpdate," +
                                "    FechaLeido," +
                                "   Exportado )  " +
                                "values " +
                                "(" + sqlQuote(entity.getString("IdAviso")) + "," +
                                "  " + sqlQuote(UserSession.getDni(this)) + "," +
                                "  " + sqlQuote(fileName) + "," +
                                "  " + sqlQuote(entity.getString("Asunto")) + "," +
                                "  " + sqlQuote(entity.getString("FechaUpdate")) + "," +
                                "  " + sqlQuote(entity.getString("FechaLeido")) + "," +
                                "  " + (AppUtils.isNullOrEmpty(entity.getString("FechaLeido")) ? "0" : "1") + ")");
                    } else if (AppUtils.isNullOrEmpty(entity.getString("FechaLeido"))) // Actualizar datos por si se modifica Asunto
                        DbUtils.executeScript(this, "UPDATE " + getString(R.string.TABLA_AVISOS_LEIDOS) + " SET Asunto = " + sqlQuote(entity.getString("Asunto")) + " " +
                                " WHERE IdAviso = " + sqlQuote(entity.getString("IdAviso")));

                    // Cargar notificación si no ha sido leído
                    if (AppUtils.isNullOrEmpty(entity.getString("FechaLeido"))) {
                        AppUtils.showNotification(this, fileName, entity.getString("Asunto"), entity.getString("FechaUpdate"), entity.getString("IdAviso"), "com.ellaza.elecnorprp.AVISOS", false, 0, ids);
                        totalNoReadNotifications++;
                    }
                }

                // Si hay más de una notificación para leer, las agrupamos
                if (totalNoReadNotifications > 1)
                    AppUtils.showNotification(this, "", "", "", "999", "com.ellaza.elecnorprp.AVISOS", true, totalNoReadNotifications, "");
            }
        }
    }

    /**
     * Turns any value into text and wraps it as an SQL string literal with its quotes doubled, so
     * it's becomes 'it''s'. A null value becomes the literal 'null', not SQL NULL.
     */
    private static String sqlQuote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Starts PULL_AUDIOS, passing the reference in the file name slot.
     */
    public void pullAudios(String ref) {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_AUDIOS));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setFileName(ref);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * Handles drawer items. The three list entries restart Inicio with the chosen TIPO_CONSULTA
     * and the initial-sync flag carried over, and finish this screen; choosing the list already
     * shown does nothing. Configuration, notice history and incident entries open on top without
     * finishing. Search, master reload and push run here without leaving the screen. The drawer
     * then closes, except for clean-data and logout, which return early.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;

        boolean finish = false;
        int id = item.getItemId();

        if (id == R.id.nav_encurso && !getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO))) {
            intent = new Intent(getApplicationContext(), Inicio.class);
            intent.putExtra("TIPO_CONSULTA", getString(R.string.TIPO_CONSULTA_EN_CURSO));
            intent.putExtra("SINCRONIZACION_INICIAL_REALIZADA", getIntent().getBooleanExtra("SINCRONIZACION_INICIAL_REALIZADA", false));
            finish = true;
        }

        if (id == R.id.nav_pendientes && !getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES))) {
            intent = new Intent(getApplicationContext(), Inicio.class);
            intent.putExtra("TIPO_CONSULTA", getString(R.string.TIPO_CONSULTA_PENDIENTES));
            intent.putExtra("SINCRONIZACION_INICIAL_REALIZADA", getIntent().getBooleanExtra("SINCRONIZACION_INICIAL_REALIZADA", false));
            finish = true;
        }
        if (id == R.id.nav_historico && !getQueryType().equals(getString(R.string.TIPO_CONSULTA_HISTORICO))) {
            intent = new Intent(getApplicationContext(), Inicio.class);
            intent.putExtra("TIPO_CONSULTA", getString(R.string.TIPO_CONSULTA_HISTORICO));
            intent.putExtra("SINCRONIZACION_INICIAL_REALIZADA", getIntent().getBooleanExtra("SINCRONIZACION_INICIAL_REALIZADA", false));
            finish = true;
        }
        if (id == R.id.nav_configuracion && !getLocalClassName().equalsIgnoreCase("Configuracion")) {
            intent = new Intent(getApplicationContext(), Config.class);
            intent.putExtra("ACCESO_DESDE_MENU", true);
        }

        if (id == R.id.nav_historico_avisos && !getLocalClassName().equalsIgnoreCase("AvisosLeidos")) {
            intent = new Intent(getApplicationContext(), AvisosLeidos.class);
        }

        if (id == R.id.nav_buscar_avisos)
            searchAvisos();

        if (id == R.id.nav_pull_maestros)
            pullMaestrosAll();

        // Marks VBS as not updated in this intent and flags pending documents for download. It
        // then pushes deletions, which may be skipped by startSyncIfAllowed, and starts the VBS
        // sync.
        if (id == R.id.nav_push_documentos) {
            getIntent().putExtra("VBS_ACTUALIZADOS", false);
            pullPendingDocumentsFlag();
            pushDataDefault();
            syncVbs();
        }

        if (id == R.id.nav_incidencia)
            intent = new Intent(getApplicationContext(), Incidencia.class);

        // Shows a confirmation dialog; on accept it stops the sync service, clears app data and
        // ends the process. Returning false leaves the item unselected and the drawer open.
        if (id == R.id.nav_clean_data) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.limpiar_datos)
                    .setMessage(R.string.msg_limpiar_datos)
                    .setIcon(R.drawable.ic_delete_accent)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopSyncService();
                            AppUtils.clearAppData(getApplicationContext());
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null);
            builder.show();
            return false;
        }

        // Stops and then starts the sync service before ending the process, so the upload service
        // is running when the app exits.
        if (id == R.id.nav_logout) {
            stopSyncService();
            startSyncService();
            System.exit(-1);
            return false;
        }

        if (intent != null) {
            startActivity(intent);
            if (finish)
                finish();
        }

        // Reached for every item apart from clean-data and logout, including items that did
        // nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    public void pullAudiosDelete(String ref) {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setAction(getString(R.string.PULL_AUDIOS_DELETE));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setFileName(ref);
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    /**
     * The snackbar appears only on a change from connected to disconnected, so repeated failures
     * do not stack snackbars. The toolbar logo then shows the disconnected icon, or is cleared
     * when connected. Context.getDrawable needs Lollipop, so older versions go through Resources.
     */
    public void setConnected(boolean result) {
        if (connected && !result)
            if (toolbar != null)
                AppUtils.showSnackbar(toolbar, getString(R.string.sin_conexion_servidor), getString(R.string.aceptar), null);

        connected = result;

        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                toolbar.setLogo(connected ? null : getDrawable(R.drawable.ic_desconectado));
            else
                toolbar.setLogo(connected ? null : getResources().getDrawable(R.drawable.ic_desconectado));
        }
    }

    /**
     * Requests the notice list; the reply is handled in the GET_AVISOS branch of onResult.
     */
    public void searchAvisos() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setContext(this);
        task.setListener(this);
        task.setAction(getString(R.string.GET_AVISOS));
        AppUtils.runAsyncTask(task);
    }

    public void setActiveFlag(boolean flag) {
        activeFlag = flag;
    }

    /**
     * Adds the slide-out animation to every finish, including those from the drawer and the back
     * handler.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.ipk_slide_out_left);
    }

    /**
     * Returns the filter that belongs to the current list type, or null for an empty or unknown
     * type.
     */
    public Entity getCurrentFilter() {
        if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES)))
            return getPendientesFilter();
        if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO)))
            return getEnCursoFilter();
        else if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_HISTORICO)))
            return getHistoricoFilter();

        return null;
    }

    /**
     * Filters are kept as Serializable extras on this activity's intent rather than in fields, so
     * they travel with that intent and are read back with getSerializableExtra.
     */
    public void setEnCursoFilter(Entity entity) {
        getIntent().putExtra("FILTRO_ENCURSO", entity);
    }

    public Entity getEnCursoFilter() {
        return (Entity) getIntent().getSerializableExtra("FILTRO_ENCURSO");
    }

    public void setHistoricoFilter(Entity entity) {
        getIntent().putExtra("FILTRO_HISTORICO", entity);
    }

    public Entity getHistoricoFilter() {
        return (Entity) getIntent().getSerializableExtra("FILTRO_HISTORICO");
    }

    public void setPendientesFilter(Entity entity) {
        getIntent().putExtra("FILTRO_PENDIENTES", entity);
    }

    public Entity getPendientesFilter() {
        return (Entity) getIntent().getSerializableExtra("FILTRO_PENDIENTES");
    }

    /**
     * The photo request is the question row that a photo result updates; onActivityResult reads
     * it, and each handled branch resets it to null.
     */
    public void setFotoRequest(Entity entity) {
        getIntent().putExtra("FOTO_REQUEST_EMTIDAD", entity);
    }

    public Entity getFotoRequest() {
        return (Entity) getIntent().getSerializableExtra("FOTO_REQUEST_EMTIDAD");
    }

    /**
     * URI kept for camera results on Lollipop and later, where onActivityResult reads the image
     * from it instead of from the returned intent.
     */
    public void setFotoUri(Uri uri) {
        getIntent().putExtra("FOTO_REQUEST_URI", uri);
    }

    public Uri getFotoUri() {
        return (Uri) getIntent().getParcelableExtra("FOTO_REQUEST_URI");
    }

    public void setFotoView(IpkImageView ipkImageView) {
        fotoView = ipkImageView;
    }

    public IpkImageView getFotoView() {
        return fotoView;
    }

    /**
     * Starts SET_AVISOS_LEIDOS with the progress bar from getProgressBar.
     */
    public void setAvisosLeidos() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setContext(this);
        task.setListener(this);
        task.setAction(getString(R.string.SET_AVISOS_LEIDOS));
        task.setProgressBar(getProgressBar());
        AppUtils.runAsyncTask(task);
    }

    /**
     * Looks up pbProgreso on every call; it returns null if the current layout has no such view.
     */
    public ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.pbProgreso);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getQueryType() {
        return queryType;
    }

    /**
     * Changing the type does not refresh the menu or toolbar; initNavigationDrawer reads it when
     * it runs.
     */
    public void setQueryType(String type) {
        queryType = type;
    }

    /**
     * Hides the soft keyboard for the given view's window and does nothing for null.
     */
    public void ocultarTeclado(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * TieneFoto is written as 1 whenever a photo is stored, and as 0 only when a camera result is
     * cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Integer tieneFoto = 1;
        // Gallery pick: with data, a view and a request present, the image is saved as
        // "<IdDocumento>-<IdPregunta>.jpeg", for example "D7-3.jpeg", and its "tmb_" thumbnail is
        // shown. If the intent has no URI, Foto is stored as an empty name. The row, snackbar and
        // document mark below run whenever the pick succeeded, and the photo state is then
        // cleared.
        if (requestCode == RequestCodes.GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null && getFotoView() != null && getFotoRequest() != null) {
                String fileName = getFotoRequest().getRaw("IdDocumento") + "-" + getFotoRequest().getRaw("IdPregunta") + ".jpeg";
                String savedName;
                if (data.getData() == null) {
                    savedName = "";
                } else {
                    savedName = AppUtils.saveImageFile(data.getData(), fileName, this);
                    ImageUtils.createThumbnail(savedName, this);
                    getFotoView().setImageURI(Uri.fromFile(getFileStreamPath("tmb_" + savedName)));
                }
                getFotoRequest().put("Foto", savedName);
                getFotoRequest().put("TieneFoto", tieneFoto);
                getFotoRequest().put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
            }
            AppUtils.updateTableRow(getFotoRequest(), getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), this, false);
            AppUtils.showErrorSnackbar(toolbar, getString(R.string.actualizado) + ": " + AppUtils.getCurrentTimestamp());
            AppUtils.markDocumentUpdated(getFotoRequest().getString("IdDocumento"), this);
            setFotoRequest(null);
            setFotoView(null);
            setFotoUri(null);
        }
        // Camera result. Before Lollipop the image comes from the returned intent; from Lollipop
        // on it is read from the URI stored with setFotoUri. The image is compressed with
        // AppUtils.compressFile and the argument 500 before the thumbnail is made. Afterwards the
        // question list is marked as not loaded and reloadQuestions rebuilds it, and the sensor
        // orientation is restored.
        if (requestCode == RequestCodes.CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null && getFotoView() != null && getFotoRequest() != null) {
                        String fileName = getFotoRequest().getRaw("IdDocumento") + "-" + getFotoRequest().getRaw("IdPregunta") + ".jpeg";
                        String savedName;
                        if (data.getData() == null) {
                            savedName = "";
                        } else {
                            savedName = AppUtils.saveImageFile(data.getData(), fileName, this);
                            AppUtils.compressFile(savedName, 500L, this);
                            ImageUtils.createThumbnail(savedName, this);
                            getFotoView().setImageURI(Uri.fromFile(getFileStreamPath("tmb_" + savedName)));
                        }
                        getFotoRequest().put("Foto", savedName);
                        getFotoRequest().put("TieneFoto", tieneFoto);
                        getFotoRequest().put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                    }
                } else if (getFotoUri() != null) {
                    String fileName = getFotoRequest().getRaw("IdDocumento") + "-" + getFotoRequest().getRaw("IdPregunta") + ".jpeg";
                    String savedName = AppUtils.saveImageFile(getFotoUri(), fileName, this);
                    AppUtils.compressFile(savedName, 500L, this);
                    ImageUtils.createThumbnail(savedName, this);
                    // Showing the thumbnail may fail while the row is still saved, so the
                    // exception is only logged.
                    try {
                        getFotoView().setImageURI(Uri.fromFile(getFileStreamPath("tmb_" + savedName)));
                    } catch (Exception e) {
                        AppUtils.logException(e, this);
                    }
                    getFotoRequest().put("Foto", savedName);
                    getFotoRequest().put("TieneFoto", tieneFoto);
                    getFotoRequest().put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                }
                AppUtils.updateTableRow(getFotoRequest(), getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), this, false);
                AppUtils.showErrorSnackbar(toolbar, "Actualizado: " + AppUtils.getCurrentTimestamp());
                if (getFotoRequest() != null)
                    AppUtils.markDocumentUpdated(getFotoRequest().getString("IdDocumento"), this);
                getIntent().putExtra("PREGUNTAS_CARGADAS", false);
                reloadQuestions();
                setFotoRequest(null);
                setFotoView(null);
                setFotoUri(null);
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception e) {
                    AppUtils.logException(e, appContext);
                }
            } else if (getFotoRequest() != null) {
                // Foto cancelada: se limpia la respuesta
                getFotoRequest().put("SI", null);
                getFotoRequest().put("NO", null);
                getFotoRequest().put("NA", null);
                getFotoRequest().put("Foto", "");
                getFotoRequest().put("TieneFoto", 0);
                getFotoRequest().put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
                AppUtils.updateTableRow(getFotoRequest(), getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), this, false);
                AppUtils.showErrorSnackbar(toolbar, "Actualizado: " + AppUtils.getCurrentTimestamp());
                if (getFotoRequest() != null)
                    AppUtils.markDocumentUpdated(getFotoRequest().getString("IdDocumento"), this);
                getIntent().putExtra("PREGUNTAS_CARGADAS", false);
                reloadQuestions();
                setFotoRequest(null);
                setFotoView(null);
                setFotoUri(null);
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception e) {
                    AppUtils.logException(e, appContext);
                }
            }
        }
        // Edited photo: the result replaces the file named in the request's Foto field without
        // checking resultCode. The request and the view must still be set, and the stored URI is
        // left as is and the questions are not reloaded.
        if (requestCode == RequestCodes.PHOTO_EDIT_REQUEST_CODE && data != null) {
            String savedName = AppUtils.saveImageFile(data.getData(), getFotoRequest().getRaw("Foto").toString(), this);
            ImageUtils.createThumbnail(savedName, this);
            getFotoView().setImageURI(Uri.fromFile(getFileStreamPath("tmb_" + savedName)));
            getFotoRequest().put("Foto", savedName);
            getFotoRequest().put("TieneFoto", tieneFoto);
            getFotoRequest().put("FechaUpdateFoto", AppUtils.getCurrentTimestamp());
            AppUtils.updateTableRow(getFotoRequest(), getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), this, false);
            AppUtils.showErrorSnackbar(toolbar, getString(R.string.actualizado) + ": " + AppUtils.getCurrentTimestamp());
            setFotoRequest(null);
            setFotoView(null);
        }
        // PDF result. When the activity is active, any pending update is cancelled and
        // updatePdfFromIntent is scheduled 1000 ms later on a Timer thread, which cancels its own
        // timer after running. When inactive, the temporary file named by URI_PATH is deleted
        // instead. Both paths read this activity's intent extras, not the returned data.
        if (requestCode == RequestCodes.PDF_REQUEST_CODE) {
            if (isActive()) {
                if (timer != null)
                    timer.cancel();
                if (pdfTask != null)
                    pdfTask.cancel();
                try {
                    final Timer pdfTimer = new Timer();
                    timer = pdfTimer;
                    pdfTask = new TimerTask() {
                        @Override
                        public void run() {
                            updatePdfFromIntent();
                            pdfTimer.cancel();
                        }
                    };
                    timer.schedule(pdfTask, 1000L);
                } catch (Exception e) {
                    AppUtils.logAndToastError(e, this);
                }
            } else {
                AppUtils.deleteUriFile(Uri.parse(getIntent().getStringExtra("URI_PATH")), this);
            }
        }
        // The superclass call comes last, so its own handling runs after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first back press opens the drawer. With the drawer already open, Inicio stops and
     * restarts the sync service and ends the process, while other screens finish. Without a drawer
     * layout, back behaves normally with the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (!drawer.isDrawerOpen(Gravity.START)) {
                drawer.openDrawer(Gravity.START);
            } else {
                if (this instanceof Inicio) {
                    stopSyncService();
                    startSyncService();
                    System.exit(-1);
                } else {
                    finish();
                }
                super.onBackPressed();
                overridePendingTransition(0, R.anim.ipk_slide_out_left);
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.ipk_slide_out_left);
        }
    }

    /**
     * appContext must be set here before any method that uses it; the enter animation is applied
     * as the screen is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
    }

    /**
     * Cancelling the timer drops a PDF update that is still waiting, so it cannot touch files or
     * the database after destruction.
     */
    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Runs the hook and returns false, so the platform's default parent navigation is not
     * performed.
     */
    @Override
    public boolean onNavigateUp() {
        handleNavigateUp();
        return false;
    }

    /**
     * The toolbar's home button goes through onBackPressed, so it opens the drawer first, like the
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the toolbar as action bar, links the drawer toggle, and then marks the checked item and
     * fills the menu and toolbar counts, which run database queries on the calling thread. It then
     * shows the login name, links the header login button to openLogin and sets the connection
     * logo. A null toolbar returns after the start log, so no end log is written.
     */
    public void initNavigationDrawer(Toolbar toolbar) {
        AppUtils.logMessage(getClass().getSimpleName() + "\tINICIO\tinicializarMenuLateral\t" + AppUtils.formatCurrentDate("HH:mm:ss.SSS"), this, true);

        if (toolbar == null)
            return;

        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is added as a drawer listener and synced so the hamburger icon follows the
        // drawer's open state from the start.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        selectCheckedMenu(navigationView);
        onNavigationMenuReady(navigationView);
        updateMenuTitles(navigationView);
        updateToolbarTitle(toolbar);

        // Both header views are looked up in header 0 of the navigation view; a layout without the
        // button leaves loginButton null, and the listener is skipped.
        loginNameView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvNombreLogin);
        updateLoginLabel();

        loginButton = (IpkImageButton) navigationView.getHeaderView(0).findViewById(R.id.btnLogin);
        if (loginButton != null)
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setLogo(connected ? null : getDrawable(R.drawable.ic_desconectado));
        else
            toolbar.setLogo(connected ? null : getResources().getDrawable(R.drawable.ic_desconectado));

        AppUtils.logMessage(getClass().getSimpleName() + "\tFIN\tinicializarMenuLateral\t" + AppUtils.formatCurrentDate("HH:mm:ss.SSS"), this, true);
    }

    /**
     * Collects the ids of documents that match the default clause and the date-range filter, sends
     * them as a JSON array body with SINCRONIZAR_VBS and keeps the task handle in syncTask. A null
     * query result starts nothing.
     */
    public void syncVbs() {
        EntityList entities = DbUtils.queryRowList(this, "SELECT IdDocumento FROM " + getString(R.string.TABLA_DOCUMENTOS) + " WHERE " + AppUtils.getDefaultText(this) + " AND " + AppUtils.getDateRangeFilter(this));
        if (entities == null) return;

        TaskParams task = new TaskParams();
        task.setAction(getString(R.string.SINCRONIZAR_VBS));
        task.setRequestBody(AppUtils.fieldValuesToJsonArray(entities, "IdDocumento", this));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        syncTask = AppUtils.runAsyncTask(task);
    }

    /**
     * Opens the login screen flagged as a change of user, with no action or data.
     */
    public void openLogin() {
        openLoginActivity(true, null, null);
    }

    /**
     * The TIPO_CONSULTA extra wins when present; otherwise the isJt profile defaults to the
     * in-progress list and every other profile to the pending list.
     */
    public void resolveQueryType() {
        setQueryType("");
        if (AppUtils.isNullOrEmpty(getIntent().getStringExtra("TIPO_CONSULTA"))) {
            if (UserSession.isJt(this))
                setQueryType(getString(R.string.TIPO_CONSULTA_EN_CURSO));
            else
                setQueryType(getString(R.string.TIPO_CONSULTA_PENDIENTES));
        } else
            setQueryType(getIntent().getStringExtra("TIPO_CONSULTA"));
    }

    /**
     * Action and data are copied into the intent as given, and null clears them.
     */
    public void openLoginActivity(boolean cambioUsuario, String action, Uri data) {
        Intent intent = new Intent(getApplicationContext(), Login.class);
        intent.putExtra("CAMBIO_USUARIO", cambioUsuario);
        intent.setAction(action);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Same guard as stopSyncService: the resource value "0" turns it off, and the service starts
     * only when it is not already running.
     */
    protected void startSyncService() {
        if (getString(R.string.enable_sync_service).equals("0"))
            return;
        if (!AppUtils.isUploadServiceRunning(this))
            startService(new Intent(appContext, ServicioSubidaDatos.class));
    }

    /**
     * Starts UPLOAD_AUDIO with the audio table as status text, using the progress bar from
     * getProgressBar.
     */
    public void uploadAudio() {
        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setListener(this);
        task.setContext(this);
        task.setAction(getString(R.string.UPLOAD_AUDIO));
        task.setStatusText(getString(R.string.TABLA_AUDIOS));
        task.setProgressBar(getProgressBar());
        AppUtils.runAsyncTask(task);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isActive() {
        return activeFlag;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Checks the menu item for the current list only on the Inicio screen with a type set, or the
     * configuration item on the Configuracion screen. Screen names come from getLocalClassName
     * compared ignoring case; with no match, nothing is checked.
     */
    public void selectCheckedMenu(NavigationView navigationView) {
        int menuItem = -1;

        if (getLocalClassName().equalsIgnoreCase("Inicio") && !AppUtils.isNullOrEmpty(getQueryType()))
            if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_EN_CURSO)))
                menuItem = R.id.nav_encurso;
            else if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_PENDIENTES)))
                menuItem = R.id.nav_pendientes;
            else if (getQueryType().equals(getString(R.string.TIPO_CONSULTA_HISTORICO)))
                menuItem = R.id.nav_historico;
        if (getLocalClassName().equalsIgnoreCase("Configuracion"))
            menuItem = R.id.nav_configuracion;

        if (menuItem >= 0)
            navigationView.setCheckedItem(menuItem);
    }

    /**
     * True on the historic list for everyone, and on any list for profiles where UserSession
     * reports isAuditor, isTsp, isAdmin or isJcp.
     */
    public boolean hasFiltersEnabled() {
        return getQueryType().equals(getString(R.string.TIPO_CONSULTA_HISTORICO))
                || UserSession.isAuditor(this) || UserSession.isTsp(this) || UserSession.isAdmin(this) || UserSession.isJcp(this);
    }

    /**
     * Called after camera results to rebuild the question list; the body here is empty, so only
     * subclasses that override it reload anything.
     */
    public void reloadQuestions() {
    }
}
