/*
 * Walks the app's start under Robolectric from the launcher intent through Splash, Login and the
 * initial data load to Inicio, against the test server that the Config Url points at. Each test
 * prepares the device with TestSupport.device or TestSupport.launch, may edit the seed users held
 * by TestSupport.server or the local Config, and then follows the screens with
 * TestSupport.waitNext and the dialogs with TestSupport.dialog. Local results are read back from
 * SQLite, from Config through ConfigHelper and from the login record through UserSession. An app
 * exit surfaces as TestSupport.ExitCalled, which assertExit catches, and tearDown stops
 * TestSupport after every test.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.TextView;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** From the launcher through login and the initial load to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Runs after each test, passed or failed, so TestSupport is stopped before the next test
     * prepares its device.
     */
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    /** With no Config row yet, the start recreates the schema and writes the default config. */
    @Test
    public void startCreatesSchemaAndDefaultConfig() throws Exception {
        Application app = TestSupport.device();
        // Removing the Config row and dropping Obras leaves the start with no configuration and a
        // missing table, so the assertions below can only pass if the start rebuilt both.
        DbUtils.executeScript(app, "DELETE FROM Config;DROP TABLE Obras;");
        Splash splash = splash();
        // The start went on without asking for any permission.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(1, TestSupport.count("SELECT name FROM sqlite_master WHERE name = 'Obras'"));
        Entity config = ConfigHelper.getConfig(app);
        assertEquals(app.getString(R.string.URL), config.getString("Url"));
        assertEquals("1", config.getString("LimpiarArchivosAntiguos"));
        assertEquals("1", config.getString("SemanasPermanenciaArchivos"));
        // Splash marks its own intent as an initial load when it had to create the config.
        assertTrue(splash.getIntent().getBooleanExtra("CARGA_INICIAL", false));
        // The default Url names no running backend here; wait for the start to settle either way.
        TestSupport.waitFor(() -> TestSupport.dialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** Location: without a last known position the start waits; back from the settings it goes on. */
    @Test
    public void startWaitsForTheLocation() throws Exception {
        Application app = TestSupport.device();
        LocationManager lm = (LocationManager) app.getSystemService("location");
        // Clearing the last known GPS and passive positions leaves the start with no location, so
        // it shows the enable-location dialog.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        Splash splash = splash();
        AlertDialog d = (AlertDialog) TestSupport.dialog();
        assertEquals(app.getString(R.string.msg_habilitar_ubicacion), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, which opens the location settings
        // for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Drops the plain entry of the same start so waitNext below does not take the settings
        // intent for the next screen.
        shadowOf(splash).getNextStartedActivity();
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        // The position must exist before the result returns, because that is when Splash checks
        // again and goes on to Login.
        shadowOf(lm).simulateLocation(here);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(TestSupport.waitNext(splash) instanceof Login);
    }

    /** The country list comes from the backend before Login, which starts in initial-load mode. */
    @Test
    public void countriesArePulledBeforeLogin() throws Exception {
        Activity login = TestSupport.launch();
        // Portugal arrives from the server, and the local table holds exactly as many countries as
        // the server has.
        assertEquals(1, TestSupport.count("Select * from Paises where CodPais = 'PT' and Pais = 'Portugal'"));
        assertEquals(TestSupport.server.rowsOf("Paises").size(), TestSupport.count("Select * from Paises"));
        assertTrue(login instanceof Login);
        // Login inherits the initial-load flag from Splash.
        assertTrue(login.getIntent().getBooleanExtra("CARGA_INICIAL", false));
    }

    /** Backend unreachable: no stored country ends the start; with one, the login reports the network. */
    @Test
    public void unreachableBackendIsReported() throws Exception {
        Application app = TestSupport.device();
        // A .invalid host never resolves, so every call to the server fails.
        setConfig(app, "Url", "http://backend.invalid/");
        splash();
        TestSupport.waitFor(() -> TestSupport.dialog() != null);
        AlertDialog d = (AlertDialog) TestSupport.dialog();
        // The dialog is the initial-load error filled with the no-connection text.
        assertEquals(String.format(app.getString(R.string.error_carga_inicial_datos), app.getString(R.string.sin_conexion_servidor)),
                shadowOf(d).getMessage().toString().trim());
        // With no stored country the start cannot go on, and accepting the error ends the app with
        // status -1.
        assertExit(-1, () -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // With a stored country the start gets past the country list and reaches Login, where the
        // failure shows instead.
        setConfig(app, "CodPais", "ES");
        Splash splash = splash();
        Activity login = TestSupport.waitNext(splash);
        TestSupport.signIn(login, "11111111H", "jt1234");
        // The first dialog d may still be the latest one, so the wait insists on a different
        // dialog carrying the network message.
        TestSupport.waitFor(() -> TestSupport.dialog() != d && TestSupport.dialog() != null
                && app.getString(R.string.mensaje_problemas_con_la_red).equals(shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString()));
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting runs posted work that sets the login-process error on the password field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_proceso_login), pwdError(login));
        // A failed login leaves the stored token empty.
        assertEquals("", UserSession.getLoginRecord(app).getString("Token"));
    }

    /** Login checks: empty fields (the country pick tries a login at once) and a wrong password. */
    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        Activity login = TestSupport.launch();
        // Picking a country tries a login at once, so with both fields empty each gets the
        // required-field error.
        TestSupport.pickCountry(login, "ES");
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.txtLogin)).getError().toString());
        assertEquals(login.getString(R.string.error_field_required), pwdError(login));
        TestSupport.signIn(login, "11111111H", "mala");
        String wrong = login.getString(R.string.usuario_contraseña_incorrecto);
        // The check happens on the server, so the error shows only after a wait.
        TestSupport.waitFor(() -> wrong.equals(pwdError(login)));
        // No screen was started and no token stored after the wrong password.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("", UserSession.getLoginRecord(login).getString("Token"));
    }

    /** State 3: the user has a session on another device; continuing takes it over (ForzarLogin 3: new password typed). */
    @Test
    public void loginTakesOverTheSessionOfAnotherDevice() throws Exception {
        Activity login = TestSupport.launch();
        // The change goes into the seed the server answers from, so this login sees a session held
        // on another device.
        user("11111111H").put("UltimoDispositivo", "otro-movil");
        TestSupport.pickCountry(login, "ES");
        TestSupport.signIn(login, "11111111H", "jt1234");
        TestSupport.waitFor(() -> TestSupport.dialog() != null);
        AlertDialog d = (AlertDialog) TestSupport.dialog();
        // The dialog's message ends warning that unsynced data will be lost.
        assertTrue(shadowOf(d).getMessage().toString().endsWith(login.getString(R.string.datos_no_sincronizados_perderan)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitNext(login) instanceof Inicio);
        Entity session = UserSession.getLoginRecord(login);
        assertEquals("JT", session.getString("Perfil"));
        assertEquals("3", session.getString("ForzarLogin"));
        assertFalse(session.getString("Token").isEmpty());
        // Taking over replaces the server's record of the last device.
        assertFalse("otro-movil".equals(user("11111111H").get("UltimoDispositivo")));
    }

    /** State 4: an expired session clears the password; typing it again logs in (ForzarLogin 2). */
    @Test
    public void expiredSessionAsksForThePasswordAgain() throws Exception {
        Activity login = TestSupport.launch();
        // An old last-connection date on the server makes this session count as expired.
        user("22222222J").put("FechaUltimaConexionDispositivo", "2020-01-01 08:00:00");
        TestSupport.pickCountry(login, "ES");
        TestSupport.signIn(login, "22222222J", "enc1234");
        String expired = login.getString(R.string.sesion_caducada);
        TestSupport.waitFor(() -> expired.equals(pwdError(login)));
        // The expired-session answer empties the password field, so it must be typed again.
        assertEquals("", ((TextView) login.findViewById(R.id.txtPwd)).getText().toString());
        TestSupport.signIn(login, "22222222J", "enc1234");
        assertTrue(TestSupport.waitNext(login) instanceof Inicio);
        assertEquals("2", UserSession.getLoginRecord(login).getString("ForzarLogin"));
    }

    /** State 6: the picker lists the countries; an unauthorised one reopens it, the next logs in. */
    @Test
    public void countryPickerChoosesTheWorkingCountry() throws Exception {
        Activity login = TestSupport.launch();
        // The picked country is stored in Config before any login.
        TestSupport.pickCountry(login, "PT");
        assertEquals("PT", ConfigHelper.getConfig(login).getString("CodPais"));
        TestSupport.signIn(login, "11111111H", "jt1234");
        // The server rejects this user for Portugal, and its message lands on the password field.
        TestSupport.waitFor(() -> pwdError(login) != null && pwdError(login).contains("País no autorizado"));
        // Picking again tries the login at once with the fields still filled, and Spain is
        // authorised.
        TestSupport.pickCountry(login, "ES");
        assertTrue(TestSupport.waitNext(login) instanceof Inicio);
        assertEquals("ES", ConfigHelper.getConfig(login).getString("CodPais"));
        // The initial load filled Obras for the chosen country.
        assertTrue(TestSupport.count("Select * from Obras where CodPais = 'ES'") > 0);
    }

    /** The initial load fills the master tables, then the incremental chain records its pull. */
    @Test
    public void seedUserReachesHomeAfterInitialLoad() throws Exception {
        Inicio home = TestSupport.home("11111111H", "jt1234");
        assertTrue(TestSupport.count("Select * from Obras") > 0);
        // Local Empleados for Spain match exactly the server's Spanish employees.
        assertEquals(TestSupport.server.rowsOf("Empleados").stream().filter(r -> "ES".equals(r.get("CodPais"))).count(),
                TestSupport.count("Select * from Empleados where CodPais = 'ES'"));
        // Spain is flagged as loaded, with no load error.
        assertEquals(1, TestSupport.count("Select * from Paises where CodPais = 'ES' and CargaInicial = 1 and IfNull(ErrorCargaInicial, 0) = 0"));
        // Both master pull dates are set, showing the incremental pull ran after the initial load.
        assertEquals(1, TestSupport.count("Select * from TablasPull where CodPais = 'ES' and IfNull(FechaUltimoPullMaestros, '') <> '' and IfNull(FechaUltimoPullDeletesMaestros, '') <> ''"));
        // Inicio is asked to compare the device location with the country.
        assertTrue(home.getIntent().getBooleanExtra("COMPARAR_UBICACION_PAIS", false));
    }

    /** A failed initial load (no master data for the country) wipes it and ends the app. */
    @Test
    public void failedInitialLoadEndsTheApp() throws Exception {
        Activity login = TestSupport.launch();
        TestSupport.pickCountry(login, "PT");
        // The admin user is authorised for Portugal, for which the server has no master data.
        TestSupport.signIn(login, "44444444A", "adm1234");
        // Formatting with an empty detail yields the message's fixed prefix, matched with
        // startsWith because the real detail varies.
        String error = String.format(login.getString(R.string.error_carga_inicial_datos), "");
        TestSupport.waitFor(() -> TestSupport.dialog() != null && shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString().startsWith(error));
        // The failure sets Version to "-1" and marks the country's load as failed before the app
        // ends.
        assertEquals("-1", ConfigHelper.getConfig(login).getString("Version"));
        assertEquals(1, TestSupport.count("Select * from Paises where CodPais = 'PT' and ErrorCargaInicial = 1"));
        assertExit(-1, () -> ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** The authorised countries are stored; a returning user goes home with no initial load. */
    @Test
    public void returningUserGoesHomeWithoutInitialLoad() throws Exception {
        Inicio home = TestSupport.home("44444444A", "adm1234");
        // The authorised countries are stored comma-joined in the login record.
        assertEquals("ES,PT", UserSession.getLoginRecord(home).getString("PaisesAutorizados"));
        // Emptying Obras shows whether the second start reloads the masters: a reload would refill
        // it.
        DbUtils.executeScript(home, "DELETE FROM Obras;");
        Activity login = relaunch();
        // The default passed here is true, so false proves the extra is present and false.
        assertFalse(login.getIntent().getBooleanExtra("CARGA_INICIAL", true));
        // The next start is only peeked, not built, so Inicio never runs and Obras stays empty.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).peekNextStartedActivity();
        assertEquals(Inicio.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("COMPARAR_UBICACION_PAIS", false));
        assertEquals(0, TestSupport.count("Select * from Obras"));
    }

    /** A password expiring within 15 days warns; "change" opens the page and forgets it, "ignore" goes on once. */
    @Test
    public void passwordAboutToExpireOffersTheChange() throws Exception {
        Activity login = TestSupport.launch();
        // 86400000 ms is one day, so the expiry falls 10 days ahead, inside the 15-day warning
        // window.
        user("33333333P").put("PasswordExpirationDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 10L * 86400000)));
        TestSupport.pickCountry(login, "ES");
        TestSupport.signIn(login, "33333333P", "jo1234");
        String warning = login.getString(R.string.contraseña_caducada);
        // The warning text takes a format argument, so only the part before its first '%' is
        // compared.
        TestSupport.waitFor(() -> TestSupport.dialog() != null
                && shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString().startsWith(warning.substring(0, warning.indexOf('%'))));
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's posted work, which opens the change page.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(login.getString(R.string.url_cambio_contraseña), web.getDataString());
        // Choosing to change forgets the stored password.
        assertEquals("", UserSession.getLoginRecord(login).getString("Pwd"));
        // The login did not go on to Inicio after choosing to change.
        assertNull(shadowOf(login).peekNextStartedActivity());
        TestSupport.signIn(login, "33333333P", "jo1234");
        // TestSupport.dialog may still return the dismissed dialog, so the wait requires one that
        // is showing.
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Also waiting for the AsyncTask pool to drain makes sure no pending task starts a second
        // screen after the check below.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        assertEquals(Inicio.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Ignoring the warning goes on exactly once.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Help offers a mail to support and the new-password page; the eye shows the password. */
    @Test
    public void helpOffersSupportMailAndNewPassword() throws Exception {
        Activity login = TestSupport.launch();
        TestSupport.pickCountry(login, "ES");
        login.findViewById(R.id.lyContactoCAU).performClick();
        TestSupport.waitFor(() -> TestSupport.dialog() != null);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mail is wrapped in a chooser, and the send intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(login.getString(R.string.email_cau), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        login.findViewById(R.id.lyContactoCAU).performClick();
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.url_nueva_contraseña), shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.btnVerPassword).performClick();
        // The eye switches the field to HideReturnsTransformationMethod, which shows the
        // characters.
        TestSupport.waitFor(() -> ((TextView) login.findViewById(R.id.txtPwd)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    /** After login, files of old approved documents are deleted and the count is shown. */
    @Test
    public void oldDocumentFilesAreDeletedAfterLogin() throws Exception {
        Inicio home = TestSupport.home("11111111H", "jt1234");
        // Turns the cleanup on, which runs at the next login.
        setConfig(home, "LimpiarArchivosAntiguos", "1");
        DbUtils.executeScript(home, "INSERT INTO DocumentosPRPs (IdDocumento, IdJefeTrabajo, FechaInicio, VB_JefeTrabajo) VALUES ('900', '11111111H', '2020-01-02 08:00:00', '2020-01-02 09:00:00');");
        // The file name joins JT, the login and the document id; the cleanup matches the file to
        // the approved document by that name.
        File old = new File(home.getFilesDir(), "JT11111111H900.jpeg");
        new FileOutputStream(old).close();
        // Thirty days back puts the file past the retention weeks; asserting the call catches a
        // file system that ignores the time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 30L * 86400000));
        Activity login = relaunch();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertFalse(old.exists());
        // The toast reports the single deleted file.
        assertTrue(ShadowToast.showedToast("1 " + login.getString(R.string.archivos_eliminados)));
    }

    /** The update check at login asks the backend for its version and offers a newer one. */
    @Test
    public void loginOffersANewerVersion() throws Exception {
        TestSupport.device();
        // The server reports this version and file, which the login treats as newer than the app.
        TestSupport.server.setApkVersion("202200101", "apk-update");
        Activity login = TestSupport.waitNext(splash());
        String title = login.getString(R.string.app_name) + " - " + login.getString(R.string.nueva_version_disponible);
        // The offer is recognised by its title: app name, a dash and the new-version text.
        TestSupport.waitFor(() -> TestSupport.dialog() != null && title.equals(shadowOf((AlertDialog) TestSupport.dialog()).getTitle().toString()));
    }

    private static Splash splash() {
        // The same intent the launcher sends, so Splash starts as it does on a real device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ellaza.elecnorprp", Splash.class.getName());
        return Robolectric.buildActivity(Splash.class, launch).setup().get();
    }

    /** The app started again from the launcher on the same device, up to Login. */
    private static Activity relaunch() {
        // waitNext builds the screen Splash starts, Login in these tests.
        return TestSupport.waitNext(splash());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(String dni) {
        // The returned map is the seed's own element, so puts on it change what the server answers
        // in later calls; an unknown dni fails the test.
        for (Object o : (List<Object>) TestSupport.server.seed.get("users"))
            if (dni.equals(((Map<String, Object>) o).get("dni"))) return (Map<String, Object>) o;
        throw new AssertionError(dni);
    }

    private static void setConfig(android.content.Context ctx, String key, String value) {
        // Read, change and save, so the other Config fields stay as they were.
        Entity config = ConfigHelper.getConfig(ctx);
        config.put(key, value);
        ConfigHelper.saveConfig(config, ctx);
    }

    private static String pwdError(Activity login) {
        CharSequence e = ((TextView) login.findViewById(R.id.txtPwd)).getError();
        // null means the field shows no error.
        return e == null ? null : e.toString();
    }

    private static void assertExit(int status, Runnable action) {
        try {
            action.run();
            // Idling runs the posted work where the exit happens.
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch below when no exit happened.
            fail("no exit");
        } catch (RuntimeException e) {
            Throwable t = e;
            while (!(t instanceof TestSupport.ExitCalled) && t.getCause() != null) t = t.getCause();
            assertEquals(status, ((TestSupport.ExitCalled) t).status);
        }
    }
}
