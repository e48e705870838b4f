/*
 * Drives the app under Robolectric: each test reaches Inicio, Login or Splash through TestSupport,
 * takes the sync service Inicio asked to start from the shadow application and builds it, then
 * polls with TestSupport.waitFor while the service's Timer threads work. Checks read both the
 * local SQLite tables and the rows the test server holds. Web calls can be parked in a
 * PausedExecutorService so a test decides when they run and what they find. The update tests
 * follow dialogs and started intents from one screen to the next. tearDown destroys the service,
 * resets the static update state one test changes and waits out pending web calls before the
 * server stops.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.ConfigHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The background sync service, stopping it from its notification, and the update paths. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /** The started service; its timers tick on their own threads until it is destroyed. */
    private ServiceController<ServicioSubidaDatos> service;

    @After
    public void tearDown() {
        // Destroying the service ends its timers; without it they keep ticking on their own
        // threads after this test has finished.
        if (service != null) service.destroy();
        // Static state that storeBuildRequestsInAppUpdateAndOpensTheStore changes. Resetting it
        // keeps later tests from seeing it, and -1 keeps a leftover request code from satisfying a
        // later equality check.
        AppUpdateManagerFactory.setUpdateAvailability(1);
        AppUpdateManager.flowRequestCode = -1;
        // Runs after destroy, so the service cannot queue new web calls while stop waits for the
        // AsyncTask pool to empty.
        TestSupport.stop();
    }

    /**
     * A last-push date far in the past, so D1's FechaUpdate, taken from the current time, is later
     * than it.
     */
    private static final String OLD_PUSH = "2000-01-01 00:00:00";
    /**
     * Counts 1 while the DocumentosPRPs push date is still OLD_PUSH and 0 once a push has
     * rewritten it.
     */
    private static final String PUSHED = "Select * from PushSinc Where Tabla = 'DocumentosPRPs' And Fecha = '" + OLD_PUSH + "'";

    /** Home as the JT, with a permit starting now changed locally and a deleted task row waiting. */
    private static Application homeWithLocalChanges() throws Exception {
        // Signs in through the real launcher, country picker and login, so the database and config
        // are the ones the app itself set up.
        TestSupport.home("11111111H", "jt1234");
        Application app = RuntimeEnvironment.getApplication();
        // From "yyyy-MM-dd HH:mm:ss", substring(0, 10) is the date for FechaInicio and
        // substring(11, 16) the hours and minutes for HoraInicio.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        DbUtils.executeScript(app, "INSERT INTO DocumentosPRPs (IdDocumento, CodPais, IdJefeTrabajo, FechaInicio, HoraInicio, FechaUpdate) "
                + "VALUES ('D1', 'ES', '11111111H', '" + now.substring(0, 10) + "', '" + now.substring(11, 16) + "', '" + now + "')");
        // A pending task deletion. Its count drops to 0 only once a push has run, which makes it a
        // probe for whether the push happened.
        DbUtils.executeScript(app, "INSERT INTO DocumentosPRPsTareas_Delete (IdDocumento, IdTarea) VALUES ('D1', 1)");
        // Sets the last push date for DocumentosPRPs to OLD_PUSH whether or not the table already
        // has a row for it.
        DbUtils.executeScript(app, "INSERT OR REPLACE INTO PushSinc (Tabla, Fecha) VALUES ('DocumentosPRPs', '" + OLD_PUSH + "')");
        return app;
    }

    /** The service Inicio started on arrival, run as the system runs it (its start waits 5 s). */
    private ServiceController<ServicioSubidaDatos> startedService(Application app) {
        // Takes the start request out of the shadow's queue. Robolectric only records
        // startService, so nothing is running until the service is built below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ServicioSubidaDatos.class.getName(), intent.getComponent().getClassName());
        // create then startCommand (flags 0, start id 1) runs the lifecycle the system would. It
        // is stored in the field so tearDown destroys it even when an assertion fails.
        return service = Robolectric.buildService(ServicioSubidaDatos.class, intent).create().startCommand(0, 1);
    }

    /** Push ticks so far: each logs whether the last push run is still going. */
    private static long pushTicks() {
        // Each push tick writes one such line, so the count equals the number of ticks so far.
        return ShadowLog.getLogsForTag("ElecnorPRP").stream().filter(l -> l.msg.equals("SUBIENDO") || l.msg.equals("LIBRE")).count();
    }

    /** The timer threads alive now. */
    private static Set<Thread> timers() {
        // java.util.Timer names its threads "Timer-" plus a number. This therefore picks up every
        // Timer thread in the JVM, not just the service's, so callers compare it with an earlier
        // snapshot.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private static boolean serverHas(String table, String id) {
        // String.valueOf lets an IdDocumento stored as a number or as text both match the given
        // id.
        return TestSupport.server.rowsOf(table).stream().anyMatch(r -> id.equals(String.valueOf(r.get("IdDocumento"))));
    }

    private static void idle() {
        // Runs only what is due on the main looper now; it does not move the paused clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncServicePushesPullsLogsLocationWithNotification() throws Exception {
        Application app = homeWithLocalChanges();
        // A work site that only the server has, so finding it locally proves the master pull ran.
        Map<String, Object> obra = new HashMap<>();
        obra.put("IdObra", 2);
        obra.put("Obra", "Subestación Sur");
        obra.put("CodPais", "ES");
        TestSupport.server.upsertRow("Obras", obra);
        startedService(app);
        assertEquals(9999, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Sincronización de datos", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The first ticks: master pull and location log at once, push 1 s later.
        TestSupport.waitFor(() -> serverHas("DocumentosPRPs", "D1") && TestSupport.count("Select * from DocumentosPRPsTareas_Delete") == 0
                && TestSupport.count(PUSHED) == 0 && TestSupport.count("Select * from Obras Where IdObra = 2") == 1
                && TestSupport.count("Select * from DocumentosPRPsUbicaciones_Log Where IdDocumento = 'D1'") > 0);
    }

    @Test
    public void pushWaitsWhileDisabledAndForAnUnfinishedRun() throws Exception {
        Application app = homeWithLocalChanges();
        // With HoraFinServicio at "00:00", the assertions below expect no push to reach the server
        // and both pending rows to stay.
        Entity config = ConfigHelper.getConfig(app);
        config.put("HoraFinServicio", "00:00");
        ConfigHelper.saveConfig(config, app);
        // Set up before the service starts, so even its first web calls are held.
        PausedExecutorService held = hold();
        startedService(app);
        // The second push tick, 30 s after the first, while the first run waits on its web call: one push run and the master pull.
        TestSupport.waitFor(() -> pushTicks() == 2);
        // runAll returns how many held tasks it ran. Two means one push run and the master pull; a
        // third would mean the second tick started a push over the unfinished one.
        assertEquals(2, held.runAll());
        // Delivers what those tasks post back to the main looper, and runs any tasks that queues,
        // until nothing is left.
        drain(held);
        // Both are still pending: the single push run did not clear them.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsTareas_Delete"));
        assertEquals(1, TestSupport.count(PUSHED));
    }

    /** Web calls started from now on wait in the returned executor until the test runs them. */
    private static PausedExecutorService hold() {
        PausedExecutorService held = new PausedExecutorService();
        // From here on, AsyncTask work goes to held instead of the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(held);
        return held;
    }

    private static void drain(PausedExecutorService held) {
        // idle delivers results to the main looper, and those results may queue more tasks. The
        // loop ends only on a pass where runAll finds nothing to run.
        do idle(); while (held.runAll() > 0);
    }

    @Test
    public void rowsStayPendingUntilTheServerAcceptsThem() throws Exception {
        Application app = homeWithLocalChanges();
        // With the server stopped, every web call fails to connect.
        TestSupport.server.stop();
        PausedExecutorService held = hold();
        startedService(app);
        // After one push tick, the held executor has the failing calls to run.
        TestSupport.waitFor(() -> pushTicks() == 1);
        drain(held);
        // Only checks that the failure reached the user as a toast, not what it says.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A failed upload clears neither the deletion row nor the push date.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsTareas_Delete"));
        assertEquals(1, TestSupport.count(PUSHED));
    }

    @Test
    public void notificationCancelStopsTheService() throws Exception {
        Application app = homeWithLocalChanges();
        // Web calls are held and never run, so no network result arrives while the service is
        // being stopped.
        hold();
        // Timer threads that already exist, so only threads started by the service count below.
        Set<Thread> before = timers();
        startedService(app);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // getSavedIntent gives the Intent that the close PendingIntent wraps. Robolectric fires
        // nothing by itself, so the test launches that intent.
        Intent cerrar = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(AccionesServicio.class, cerrar).setup();
        // Robolectric records stopService without destroying the service, so the test destroys it
        // itself next.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ServicioSubidaDatos.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // No timer of the service is left to tick.
        TestSupport.waitFor(() -> before.containsAll(timers()));
    }

    @Test
    public void newerVersionIsDownloadedAndOpensTheInstaller() throws Exception {
        // device rather than launch: launch calls device again, which would replace the server and
        // lose the APK version set next.
        TestSupport.device();
        // The version number here also appears in the downloaded file's name checked below.
        TestSupport.server.setApkVersion("202200101", "apk-update");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ellaza.elecnorprp", Splash.class.getName());
        Activity login = TestSupport.waitNext(Robolectric.buildActivity(Splash.class, launch).setup().get());
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        AlertDialog offer = (AlertDialog) TestSupport.dialog();
        assertEquals(login.getString(R.string.aceptar_descargar_instalador), shadowOf(offer).getMessage());
        // Accepting starts the download; notification 1001 signals that it has finished.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(1001) != null);
        assertEquals(login.getString(R.string.actualizacion_descargada), shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        // Expected in the app's external Downloads folder as ElecnorPRP_ plus the version. A
        // non-zero length shows bytes were written.
        File apk = new File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ElecnorPRP_202200101.apk");
        assertTrue(apk.length() > 0);
        // started() finds the intent that opened IpkAlertDialogLauncher, and the test builds that
        // activity itself.
        Activity dialogActivity = Robolectric.buildActivity(IpkAlertDialogLauncher.class, started(login, IpkAlertDialogLauncher.class)).setup().get();
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Builds the activity the dialog's button started, which in turn starts the installer.
        Activity updater = TestSupport.next(dialogActivity);
        Intent install = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A VIEW intent with the APK MIME type and the file as its data is what the platform
        // package installer handles.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("ElecnorPRP_202200101.apk"));
    }

    /** The store build of the app: google_play_publish reads "1". */
    @Implements(Resources.class)
    public static class PlayBuild extends ShadowResources {
        /**
         * The Resources this shadow is attached to, so other ids can go to the real method.
         */
        @RealObject Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // Only google_play_publish changes. Every other id goes through the reflector's direct
            // call, which bypasses this shadow and so does not recurse into it.
            return id == R.string.google_play_publish ? "1" : reflector(Direct.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Direct {
            /**
             * Calls the real, unshadowed Resources.getText.
             */
            @org.robolectric.util.reflector.Direct
            CharSequence getText(int id);
        }
    }

    // Its own sandbox (another instrumentation), so no screen left running by other test classes reads resources here.
    @Test
    @Config(shadows = PlayBuild.class, instrumentedPackages = "com.google.android.play.core")
    public void storeBuildRequestsInAppUpdateAndOpensTheStore() throws Exception {
        // Set before launch: the assertion just after expects the update check to have run during
        // launch.
        AppUpdateManagerFactory.setUpdateAvailability(2);
        DrawerActivity login = (DrawerActivity) TestSupport.launch();
        assertEquals(RequestCodes.UPDATE_REQUEST_CODE, AppUpdateManager.flowRequestCode);
        // A newer version from the version check: store notification and dialog; no market app, so the web store.
        TestSupport.server.setApkVersion("202200101", "");
        // Called directly, because the server reports the newer version only now, after launch has
        // passed its own check.
        login.checkVersion();
        NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(1002) != null);
        Activity dialogActivity = Robolectric.buildActivity(IpkAlertDialogLauncher.class, started(login, IpkAlertDialogLauncher.class)).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The store page URL that the app is expected to open when no market app is installed.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ellaza.elecnorprp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the web URL. With checkActivities(true), startActivity fails for
        // any intent nothing resolves, as on a device, which is what forces the web fallback.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the URI is compared, not the rest of the started intent.
        assertEquals(web.getData(), shadowOf(dialogActivity).getNextStartedActivity().getData());
    }

    /** The last activity from started of class cls, taking every started intent. */
    private static Intent started(Activity from, Class<?> cls) {
        // Consumes every started intent of from, so later calls see none. Returns null when no
        // intent names cls, and the last match when several do.
        Intent found = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        return found;
    }
}
