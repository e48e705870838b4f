/*
 * Keeps data in sync in the background as a foreground service. onStartCommand reads the config
 * and starts three timers: a push chain, a master-table pull chain and a periodic location insert.
 * Each step builds a TaskParams with this service as payload and hands it to
 * AppUtils.runAsyncTask. onResult then starts the next step according to the finished action. The
 * uploading flag is shared between the push timer thread and onResult, so a push chain does not
 * start while another is still running.
 */
package com.ellaza.elecnorprp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.UserSession;

import java.util.Timer;
import java.util.TimerTask;

public class ServicioSubidaDatos extends JobIntentService implements ResultListener
{

    Timer pushTimer = null;
    /**
     * onStartCommand cancels this task and replaces it before scheduling. The replacement checks
     * uploading before calling pushDeletes.
     */
    TimerTask pushTask = new TimerTask()
    {
        @Override
        public void run()
        {
            pushDeletes();
        }
    };

    Timer pullMaestrosTimer = null;
    /**
     * Starting task for the master pull chain, replaced in onStartCommand before any scheduling
     * there.
     */
    TimerTask pullMaestrosTask = new TimerTask()
    {
        @Override
        public void run()
        {
            pullTablasMaestrosUpdates(false);
        }
    };

    Timer locationTimer = null;
    TimerTask locationTask = new TimerTask()
    {
        @Override
        public void run()
        {
            insertLocations();
        }
    };

    @Override
    protected void onHandleWork(Intent intent)
    {
    }

    /**
     * Set to true by the push timer task and cleared only when onResult receives
     * PUT_VBS_PENDIENTES, the last step of the push chain, so a tick that arrives mid-chain is
     * skipped.
     */
    private boolean uploading = false;

    private long lastRun = 0;

    /**
     * Returns null when a notification with this id is already active (API 24+), so callers treat
     * null as "already shown". Otherwise it builds an ongoing notification whose tap opens Inicio
     * and whose cancel action opens AccionesServicio with ACCION=CERRAR, and on API 26+ registers
     * the ElecnorPRPSync channel it posts to.
     */
    public static Notification buildNotification(Context context, String contenido, String idGeneradorNotificacion)
    {

        Notification result = null;

        // The id arrives as a string and must be numeric, since parseInt throws
        // NumberFormatException otherwise; onStartCommand passes "9999".
        int idNotificacion = Integer.parseInt(idGeneradorNotificacion);
        NotificationManagerCompat n = NotificationManagerCompat.from(context);

        //comprobar si la notificación ya está activa
        if (Build.VERSION.SDK_INT >= 24)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications lists only this app's notifications, so a match means the app
            // itself already shows this id.
            StatusBarNotification notificaciones[] = notificationManager.getActiveNotifications();
            for (StatusBarNotification sbn : notificaciones)
            {
                if (sbn.getId() == idNotificacion)
                {
                    return result;
                }
            }
        }

        // Reached when no active notification with this id was found, or on API levels below 24
        // where no check is made.
        n.cancel(idNotificacion);

        Intent ia = new Intent(context.getApplicationContext(), AccionesServicio.class);
        Intent io = new Intent(context.getApplicationContext(), Inicio.class);

        ia.putExtra("ACCION", "CERRAR");
        ia.setAction("CERRAR");

        // Both PendingIntents share the request code idNotificacion, but they target different
        // activities, so they stay distinct. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing match.
        PendingIntent cerrar = PendingIntent.getActivity(context.getApplicationContext(), idNotificacion, ia, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent abrir = PendingIntent.getActivity(context.getApplicationContext(), idNotificacion, io, PendingIntent.FLAG_UPDATE_CURRENT);

        // The two branches differ only in how the empty content text is passed.
        if (Build.VERSION.SDK_INT > 25)
        {
            String notificationChannelId = "ElecnorPRPSync";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(contenido)
                    .setContentText(Html.fromHtml(""))
                    .setOngoing(true)
                    .setContentIntent(abrir)
                    .setChannelId(notificationChannelId)
                    .addAction(R.drawable.ic_cancel, context.getString(R.string.cancelar), cerrar);
            result = builder.build();

        }
        else
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(contenido)
                    .setContentText("")
                    .setOngoing(true)
                    .setContentIntent(abrir)
                    .setChannelId("ElecnorPRPSync")
                    .addAction(R.drawable.ic_cancel, context.getString(R.string.cancelar), cerrar);
            result = builder.build();
        }

        // If Android Version is Oreo or newer (8.x)
        if (result != null && Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("ElecnorPRPSync", "ElecnorPRPSync", NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(channel);
        }

        return result;
    }

    /**
     * Moves each chain forward by one step per finished action. The push chain runs PUSH_DELETES,
     * PUSH_DATOS, PUSH_IMAGENES, PUSH_DOCUMENTOS, PUSH_LOG_RESPUESTAS_CRITICAS and
     * PUT_VBS_PENDIENTES, and the last one clears uploading. The pull chain runs
     * PULL_TABLAS_MAESTROS_UPDATES, PULL_TABLAS_MAESTROS_DELETES, PULL_DELETES and PULL_MAESTROS.
     * For example, a finished PUSH_IMAGENES starts pushDocumentos. There is no branch for
     * PULL_MAESTROS, so the pull chain ends there.
     */
    @Override
    public void onResult(TaskParams params)
    {
        if (params.getAction().equals(getString(R.string.PUSH_DELETES)))
        {
            pushDatos();
        }

        if (params.getAction().equals(getString(R.string.PUSH_DATOS)))
        {
            pushImagenes();
        }

        if (params.getAction().equals(getString(R.string.PUSH_IMAGENES)))
        {
            pushDocumentos();
        }

        if (params.getAction().equals(getString(R.string.PUSH_DOCUMENTOS)))
        {
            pushLogRespuestasCriticas();
        }

        if (params.getAction().equals(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS)))
        {
            putVbsPendientes();
        }
        if (params.getAction().equals(getString(R.string.PUT_VBS_PENDIENTES)))
        {
            uploading = false;
        }
        if (params.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_UPDATES)))
        {
            pullTablasMaestrosDeletes(false);
        }
        if (params.getAction().equals(getString(R.string.PULL_TABLAS_MAESTROS_DELETES)))
        {
            pullDeletes();
        }
        if (params.getAction().equals(getString(R.string.PULL_DELETES)))
        {
            pullMaestros();
        }

    }

    /**
     * Adds one location row per document of the logged-in user that has no VB_JefeTrabajo. The hour
     * difference between now and the start date and time is compared with 8, so a start within the
     * last 8 hours, or in the future, is included, and an older start is excluded.
     */
    public void insertLocations()
    {
        // A single INSERT ... SELECT writes the same timestamp and location text into one row for
        // each matching document. The hour difference uses integer division, so a start 7 h 59 min
        // ago gives 28740/3600 = 7 and is kept, while 8 h 0 min gives 8 and is dropped.
        String sql = "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_PRPS_LOG_UBICACIONES) +
            "  (  IdDocumento,  FechaHora,  Ubicacion,  FechaUpdate  ) " +
            " SELECT  IdDOcumento, " +
            " '" + AppUtils.getCurrentTimestamp() + "', " +
            " '" + AppUtils.getLocationString(getApplicationContext()) + "', " +
            " '" + AppUtils.getCurrentTimestamp() + "' " +
            " FROM DocumentosPRPs " +
            " WHERE  IfNull(VB_JefeTrabajo,'') = ''  AND  IdJefeTrabajo = '" + UserSession.getDni(getApplicationContext()) + "' " +
            " AND  8 > ((strftime('%s',strfTime('%Y-%m-%d %H:%M','now','localtime')) - strftime('%s',strfTime('%Y-%m-%d ',FechaInicio) || strfTime('%H:%M',HoraInicio)))/3600)";

        DbUtils.executeScript(getApplicationContext(), sql);
    }


    /**
     * Third step of the pull chain, started once the master-table deletes finish. Its result
     * triggers pullMaestros.
     */
    public void pullDeletes()
    {
        Log.d("ElecnorPRP", "pullDeletes");

        TaskParams taskParams = new TaskParams();
        taskParams.setAction(getString(R.string.PULL_DELETES));
        taskParams.setPayload(this);
        taskParams.setStatusText(getString(R.string.TABLAS_PULL));
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }

    /**
     * Last step of the pull chain. onResult does nothing for PULL_MAESTROS.
     */
    public void pullMaestros()
    {
        Log.d("ElecnorPRP", "pullMaestros");

        TaskParams taskParams = new TaskParams();
        taskParams.setAction(getString(R.string.PULL_MAESTROS));
        taskParams.setPayload(this);
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }

    /**
     * Second step of the pull chain. It returns without starting a task when the app is not
     * running, which ends the chain there. onResult always passes false for reintentar.
     */
    public void pullTablasMaestrosDeletes(boolean reintentar)
    {

        if (AppUtils.isAppRunning(this) == false)
        {
            return;
        }

        Log.d("ElecnorPRP", "pullTablasMaestrosDeletes");

        TaskParams taskParams = new TaskParams();
        taskParams.setFinished(false);
        taskParams.setRetryable(reintentar);
        taskParams.setAction(getString(R.string.PULL_TABLAS_MAESTROS_DELETES));
        taskParams.setPayload(this);
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Cancelling each Timer discards every task still scheduled on it and ends its thread.
     * Cancelling notification 9999 removes the one shown by onStartCommand.
     */
    @Override
    public void onDestroy()
    {

        Log.e("ElcnorPRP", "onDestroy()");
        if (pushTimer != null)
        {
            pushTimer.cancel();
        }
        pushTimer = null;
        if (pushTask != null)
        {
            pushTask.cancel();
        }
        pushTask = null;
        if (pullMaestrosTimer != null)
        {
            pullMaestrosTimer.cancel();
        }
        pullMaestrosTimer = null;
        if (pullMaestrosTask != null)
        {
            pullMaestrosTask.cancel();
        }
        pullMaestrosTask = null;
        if (locationTimer != null)
        {
            locationTimer.cancel();
        }
        locationTimer = null;

        NotificationManagerCompat.from(getApplicationContext()).cancel(9999);

        super.onDestroy();
    }

    /**
     * Each start tears down the previous timers and tasks and creates new ones, because a
     * cancelled TimerTask cannot be scheduled again and a repeated start would otherwise stack
     * timers. Without a config the service stops itself and asks not to be restarted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Entity config = ConfigHelper.getConfig(this);

        if (config != null)
        {

            if (pushTask != null)
            {
                pushTask.cancel();
                pushTask = null;
            }

            pushTask = new TimerTask()
            {

                @Override
                public void run()
                {
                    // Runs on the push Timer's own thread. Checking and setting uploading there
                    // keeps one chain in flight, since only onResult clears the flag.
                    Log.e("ElecnorPRP", "TIC... TAC");

                    Log.e("ElecnorPRP", uploading ? "SUBIENDO" : "LIBRE");
                    if (uploading == false)
                    {
                        uploading = true;
                        pushDeletes();
                    }
                }
            };

            if (pushTimer != null)
            {
                pushTimer.cancel();
                pushTimer = null;
            }

            pushTimer = new Timer();

            if (pullMaestrosTask != null)
            {
                pullMaestrosTask.cancel();
                pullMaestrosTask = null;
            }

            pullMaestrosTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.e("ElecnorPRP", "TIC... TAC");
                    pullTablasMaestrosUpdates(false);
                }
            };

            if (pullMaestrosTimer != null)
            {
                pullMaestrosTimer.cancel();
                pullMaestrosTimer = null;
            }

            pullMaestrosTimer = new Timer();


            if (locationTask != null)
            {
                locationTask.cancel();
                locationTask = null;
            }

            TimerTask locationTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.e("ElecnorPRP", "guarda unicación...");
                   insertLocations();
                }
            };

            if (locationTimer != null)
            {
                locationTimer.cancel();
                locationTimer = null;
            }

            locationTimer = new Timer();

            // Scheduling is delayed by 5 s through the initial timer delays below, so the main
            // thread is not blocked.

            //intervalo configurado, en minutos
            String iTxt = config.getString("IntervaloServicio");
            // The configured interval is in minutes and defaults to 5 when empty, and a
            // non-numeric value makes parseLong throw. For example, "10" gives 10 * 60 * 1000 =
            // 600000 ms.
            Long iIntervalo = Long.parseLong((AppUtils.isNullOrEmpty(iTxt)) ? "5" : iTxt);
            //minutos a milisegundos
            Long timerPeriod = iIntervalo * 60 * 1000L;

            boolean isRunning = AppUtils.isAppRunning(this);

            //con la app en marcha, cada 30 segundos
            if (isRunning)
            {
                // While the app is running, the configured interval is ignored and pushes repeat
                // every 30000 ms.
                timerPeriod = 30 * 1000L;
            }

            // First push after 6 s. Master pulls start after 5 s and repeat every 30 min; locations
            // start after 5 s and repeat every 15 min.
            pushTimer.schedule(pushTask, 5 * 1000L + 1000, timerPeriod);
            pullMaestrosTimer.schedule(pullMaestrosTask, 5 * 1000L, 30 * 60 * 1000L);
            locationTimer.schedule(locationTask, 5 * 1000L, 15 * 60 * 1000L);

            // The same id 9999 is cancelled in onDestroy.
            Notification n = buildNotification(getApplicationContext(), "Sincronización de datos", "9999");

            try
            {
                // A null notification means this id is already shown, so the service is already
                // in the foreground.
                if (n != null)
                {
                    startForeground(9999, n);
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e("ServicioSubidaDatos", e.getMessage(), e);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // START_STICKY lets the system recreate the service after killing it, which calls
            // onStartCommand again.
            return Service.START_STICKY;
        }
        else
        {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * First step of the pull chain, run by pullMaestrosTimer every 30 minutes. It does nothing
     * while the app is not running, so master tables are not pulled in the background.
     */
    public void pullTablasMaestrosUpdates(boolean reintentar)
    {
        if (AppUtils.isAppRunning(this) == false)
        {
            return;
        }

        Log.d("ElecnorPRP", "pullTablasMaestrosUpdates");

        TaskParams taskParams = new TaskParams();
        taskParams.setFinished(false);
        taskParams.setRetryable(reintentar);
		taskParams.setAction(getString(R.string.PULL_TABLAS_MAESTROS_UPDATES));
		taskParams.setPayload(this);
		taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }

	/**
	 * Second push step, started after PUSH_DELETES completes. Its result starts pushImagenes.
	 */
	public void pushDatos()
	{
		TaskParams taskParams = new TaskParams();
		taskParams.setFinished(false);
		taskParams.setAction(getString(R.string.PUSH_DATOS));
		taskParams.setPayload(this);
		taskParams.setContext(this);

        AppUtils.runAsyncTask(taskParams);
    }

	/**
	 * First push step, called from the push timer after uploading has been set. Its result starts
	 * pushDatos.
	 */
	public void pushDeletes()
	{
		TaskParams taskParams = new TaskParams();
		taskParams.setFinished(false);
		taskParams.setAction(getString(R.string.PUSH_DELETES));
		taskParams.setPayload(this);
		taskParams.setContext(this);

        AppUtils.runAsyncTask(taskParams);
    }

	/**
	 * Fourth push step. Its result starts pushLogRespuestasCriticas.
	 */
	public void pushDocumentos()
	{
		TaskParams taskParams = new TaskParams();
		taskParams.setFinished(false);
		taskParams.setAction(getString(R.string.PUSH_DOCUMENTOS));
		taskParams.setPayload(this);
		taskParams.setContext(this);

        AppUtils.runAsyncTask(taskParams);
    }

	/**
	 * Third push step. Its result starts pushDocumentos.
	 */
	public void pushImagenes()
	{
		TaskParams taskParams = new TaskParams();
		taskParams.setFinished(false);
		taskParams.setAction(getString(R.string.PUSH_IMAGENES));
		taskParams.setPayload(this);
		taskParams.setContext(this);

        AppUtils.runAsyncTask(taskParams);
    }

    /**
     * Fifth push step. Its result starts putVbsPendientes.
     */
    public void pushLogRespuestasCriticas()
    {
        TaskParams taskParams = new TaskParams();
        taskParams.setFinished(false);
        taskParams.setAction(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS));
        taskParams.setPayload(this);
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }

    /**
     * Last push step. Its PUT_VBS_PENDIENTES result sets uploading back to false, which lets the
     * next timer tick start a new push chain.
     */
    public void putVbsPendientes()
    {
        TaskParams taskParams = new TaskParams();
        taskParams.setFinished(false);
        taskParams.setAction(getString(R.string.PUT_VBS_PENDIENTES));
        taskParams.setPayload(this);
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }


}
