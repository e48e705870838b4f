/*
 * Drives the settings, notice history, notification-opened notice and incident screens under
 * Robolectric, with every test starting from a signed-in home screen built by TestSupport.home.
 * Screens are reached through the navigation drawer by drawer, and screens started for a result
 * are built by child, which lets the test act on them and then delivers their result back to the
 * caller. Assertions read the local SQLite tables through DbUtils and TestSupport.count, and the
 * rows that TestSupport.server received, while tearDown stops TestSupport after each test.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.date_picker;
import com.ellaza.elecnorprp.framework.time_picker;
import com.ellaza.elecnorprp.model.Entity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Settings, notice history, reading a notice, reporting an incident. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNoticesTest {
    /**
     * JUnit runs this after each test, passed or failed, so TestSupport.stop always runs before
     * the next test builds its own home screen.
     */
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    /** Taps a drawer entry of from and builds the screen it starts. */
    private static <T extends Activity> T drawer(DrawerActivity from, int item) {
        // Calling the activity's selection handler with the menu item has the same effect as a tap
        // in the drawer, without opening the drawer view.
        NavigationView nav = from.findViewById(R.id.nav_view);
        from.onNavigationItemSelected(nav.getMenu().findItem(item));
        return TestSupport.next(from);
    }

    /** Builds the child from started for a result, lets act run on it, and hands its result back. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T child(Activity from, java.util.function.Consumer<T> act) {
        // The start may not have happened yet when the triggering click returns, so this waits;
        // peeking leaves the intent queued for the next two calls.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Robolectric records a start for result twice: this call consumes the for-result entry,
        // and the next drops the matching plain entry so later peeks do not see the same start
        // again.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component; the cast is unchecked, so a mismatch
            // with the lambda's parameter type only shows when act runs.
            Class<T> cls = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            // setup takes the child through create, start and resume, so its views exist before
            // act touches them.
            T c = Robolectric.buildActivity(cls, started.intent).setup().get();
            act.accept(c);
            // Delivering the child's result code and data to from runs from's onActivityResult,
            // which is how the time and date fields get filled after the picker calls below.
            shadowOf(from).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
            return c;
        } catch (ClassNotFoundException e) {
            // Wrapped so callers need no throws clause; an unknown class name fails the test here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the first Config row fresh from the database on each call, so the test sees what the
     * screen has saved up to that moment.
     */
    private static Entity config() {
        return DbUtils.queryRowList(RuntimeEnvironment.getApplication(), "Select * from Config").get(0);
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants; the cast expects a framework
     * AlertDialog.
     */
    private static void click(android.app.Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
    }

    @Test
    public void configFromMenuSavesSettingsAndRestartsSync() throws Exception {
        // Signs in as the seed user with the JT profile, who may not edit the Url.
        Inicio inicio = TestSupport.home("11111111H", "jt1234");
        // An approved permit of 2020 and its file, both past the retention weeks.
        DbUtils.executeScript(inicio, "INSERT INTO DocumentosPRPs (IdDocumento, FechaInicio, VB_JefeTrabajo) VALUES ('77001', '2020-01-10 08:00', '2020-01-10 09:00')");
        // getFileStreamPath resolves the name inside the app's files directory, where the cleanup
        // must find it for the count below to be 1.
        File old = inicio.getFileStreamPath("77001.pdf");
        new FileOutputStream(old).close();
        // With the weeks set to 2 below, this past modification time makes the file count as old.
        old.setLastModified(1578646800000L);
        Config config = drawer(inicio, R.id.nav_configuracion);
        String url = config().getString("Url");
        // The same field is enabled for the admin user in the next test, so its state follows who
        // signed in.
        assertFalse(config.findViewById(R.id.txtUrl).isEnabled());
        ((EditText) config.findViewById(R.id.txtSemanasPermanenciaArchivos)).setText("2");
        // The deletion is not finished when the click returns, so the test waits for the file to
        // disappear before reading the message.
        config.findViewById(R.id.btnLimpiarArchivosAntiguos).performClick();
        TestSupport.waitFor(() -> !old.exists());
        assertTrue(TestSupport.texts(config.getWindow().getDecorView()).contains("1 archivos eliminados"));
        // The weeks are already stored before the save button is pressed, so the clean button
        // persists the field on its own.
        assertEquals("2", config().getString("SemanasPermanenciaArchivos"));
        ((Switch) config.findViewById(R.id.chkLimpiarArchivosAntiguos)).setChecked(false);
        // Unchecking the switch is written to Config at once as "0", again without saving.
        assertEquals("0", config().getString("LimpiarArchivosAntiguos"));
        ((EditText) config.findViewById(R.id.txtIntervaloServicio)).setText("10");
        // Opens the end-time picker for a result; child sets 21:05, confirms with the picker's fab
        // and passes the result back, giving the zero-padded "21:05".
        config.findViewById(R.id.btnHoraFin).performClick();
        child(config, (time_picker p) -> {
            TimePicker t = p.findViewById(R.id.timePicker);
            t.setHour(21);
            t.setMinute(5);
            p.findViewById(R.id.fab).performClick();
        });
        assertEquals("21:05", ((EditText) config.findViewById(R.id.txtHoraFinServicio)).getText().toString());
        // Clears the record of started services so the one read after saving can only have been
        // started by the save.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The save button validates the fields, writes Config, sets RESULT_OK and finishes.
        config.findViewById(R.id.fab).performClick();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Entity row = config();
        // Saving updates the single Config row rather than adding another.
        assertEquals(1, TestSupport.count("Select * from Config"));
        assertEquals("10", row.getString("IntervaloServicio"));
        assertEquals("21:05", row.getString("HoraFinServicio"));
        // The Url this user could not edit passes through the save unchanged.
        assertEquals(url, row.getString("Url"));
        // Saving starts the upload service again, so it picks up the new interval and end time.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServicioSubidaDatos.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void configRejectsEmptyUrlAndIntervalNotAboveZero() throws Exception {
        // The admin user may edit the Url, unlike the JT user above.
        Inicio inicio = TestSupport.home("44444444A", "adm1234");
        Config config = drawer(inicio, R.id.nav_configuracion);
        EditText url = config.findViewById(R.id.txtUrl), interval = config.findViewById(R.id.txtIntervaloServicio);
        assertTrue(url.isEnabled());
        String before = config().getString("Url");
        url.setText("");
        config.findViewById(R.id.fab).performClick();
        // An empty Url blocks the save and puts the message on the Url field itself.
        assertEquals(config.getString(R.string.introduzca_url_valida), String.valueOf(url.getError()));
        url.setText("http://localhost:1/");
        // Zero fails the above-zero rule once the Url is valid again.
        interval.setText("0");
        config.findViewById(R.id.fab).performClick();
        assertEquals(config.getString(R.string.err_intervalo_mayor_0), String.valueOf(interval.getError()));
        // Cleared first so the next check proves the long value sets the error again instead of
        // leaving the old one.
        interval.setError(null);
        // 99999999999 is larger than a Java int can hold, and the screen reports it with the same
        // above-zero error.
        interval.setText("99999999999");
        config.findViewById(R.id.fab).performClick();
        assertEquals(config.getString(R.string.err_intervalo_mayor_0), String.valueOf(interval.getError()));
        // No save happened, so the screen stays open and the stored Url is still the original one.
        assertFalse(config.isFinishing());
        assertEquals(before, config().getString("Url"));
    }

    @Test
    public void noticeHistoryFiltersBySubjectAndDateAndOpensDetail() throws Exception {
        Inicio inicio = TestSupport.home("11111111H", "jt1234");
        NavigationView nav = inicio.findViewById(R.id.nav_view);
        // Searching for notices fetches the seed's notice into AvisosLeidos; the history lists
        // rows of that table, so the test waits for the one row.
        inicio.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_buscar_avisos));
        TestSupport.waitFor(() -> TestSupport.count("Select * from AvisosLeidos") == 1);
        AvisosLeidos avisos = drawer(inicio, R.id.nav_historico_avisos);
        GridView grid = avisos.findViewById(R.id.gvAvisos);
        // The seed's notice (2024) is unread, so it shows whatever the dates.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        EditText asunto = avisos.findViewById(R.id.txtAsunto);
        // An asterisk works as a wildcard: "zz*" matches nothing, while "bien*da" matches
        // "Bienvenida" even though its case differs.
        asunto.setText("zz*");
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 0);
        asunto.setText("bien*da");
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
        // Opening a notice starts the detail screen for a result, which child builds.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        child(avisos, (DetalleNotificacion d) -> {
            assertEquals("Bienvenida", ((android.widget.TextView) d.findViewById(R.id.tvAsunto)).getText().toString());
            // Going back asks for confirmation; the positive button marks the notice read and
            // finishes the detail.
            d.onBackPressed();
            click(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
            TestSupport.waitFor(d::isFinishing);
        });
        // Read now, it shows only inside the chosen range: this month by default.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 0);
        avisos.findViewById(R.id.btnFechaDesde).performClick();
        child(avisos, (date_picker p) -> {
            ((DatePicker) p.findViewById(R.id.datePicker)).updateDate(2024, 0, 1);
            p.findViewById(R.id.fab).performClick();
        });
        assertEquals("2024-01-01", ((EditText) avisos.findViewById(R.id.txtFechaDesde)).getText().toString());
        // From 2024-01-01 on, the range includes the notice's date again.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
    }

    @Test
    public void noticeFromNotificationIsMarkedReadOnTheServer() throws Exception {
        Inicio inicio = TestSupport.home("11111111H", "jt1234");
        NavigationView nav = inicio.findViewById(R.id.nav_view);
        // Searching for notices posts notification id 1 for the seed notice.
        inicio.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_buscar_avisos));
        NotificationManager nm = (NotificationManager) inicio.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        // The notification's content intent wraps the intent a tap would send; Robolectric exposes
        // it so the detail can be built exactly as a tap would open it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        DetalleNotificacion detalle = Robolectric.buildActivity(DetalleNotificacion.class, open).setup().get();
        assertTrue(TestSupport.texts(detalle.getWindow().getDecorView()).contains("Servidor de pruebas en marcha."));
        detalle.onBackPressed();
        click(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(detalle::isFinishing);
        // Confirming the read sets RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(detalle).getResultCode());
        // Marking the notice read cancels its notification.
        assertNull(shadowOf(nm).getNotification(1));
        // The local row is both exported and given a read date.
        assertEquals(1, TestSupport.count("Select * from AvisosLeidos where Exportado = 1 and IfNull(FechaLeido,'') <> ''"));
        // The server keys read notices as login/notice id, so this is notice 1 of this user.
        assertNotNull(TestSupport.server.readNotices().get("11111111H/1"));
    }

    @Test
    public void incidentWithImageIsPushedToTheServer() throws Exception {
        Inicio inicio = TestSupport.home("11111111H", "jt1234");
        Incidencia incidencia = drawer(inicio, R.id.nav_incidencia);
        // A small real JPEG in the cache directory gives the picker result a file that can be read
        // and encoded.
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpeg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        incidencia.findViewById(R.id.fabAdjuntar).performClick();
        // The attach button asks for any file with ACTION_GET_CONTENT; the result is fed straight
        // back with the file's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(incidencia).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(incidencia).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        // The screen records the name of the attachment file it keeps in the files directory in
        // its own intent extra, checked again once the push is done.
        String adjunto = incidencia.getIntent().getStringExtra("adjunto");
        assertNotNull(adjunto);
        ((EditText) incidencia.findViewById(R.id.txtDescripcion)).setText("La app se cierra");
        EditText phone = incidencia.findViewById(R.id.txtTfnoContacto);
        // Without a phone number the save stops at the field error and nothing reaches the server.
        incidencia.findViewById(R.id.fab).performClick();
        assertEquals(incidencia.getString(R.string.introduzca_numero_telefono), String.valueOf(phone.getError()));
        assertEquals(0, TestSupport.server.rowsOf("IncidenciasApp").size());
        phone.setText("600000000");
        incidencia.findViewById(R.id.fab).performClick();
        // The positive button of the confirmation dialog sends the incident.
        click(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(incidencia::isFinishing);
        assertEquals(incidencia.getString(R.string.incidencia_registrada), ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> rows = TestSupport.server.rowsOf("IncidenciasApp");
        assertEquals(1, rows.size());
        assertEquals("La app se cierra", rows.get(0).get("Descripcion"));
        assertEquals("600000000", rows.get(0).get("TfnoContacto"));
        assertEquals("11111111H", rows.get(0).get("Login"));
        // The server gets the image in Base64, which may be split into lines, so whitespace is
        // removed before comparing with the file's bytes encoded in one piece.
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(img.toPath())),
                String.valueOf(rows.get(0).get("Adjunto")).replaceAll("\\s", ""));
        // Once pushed, both the local attachment file and the local IncidenciasApp row are gone.
        assertFalse(incidencia.getFileStreamPath(adjunto).exists());
        assertEquals(0, TestSupport.count("Select * from IncidenciasApp"));
        // A second incident is numbered 1 again by the app and stored beside the first.
        Incidencia second = drawer(inicio, R.id.nav_incidencia);
        ((EditText) second.findViewById(R.id.txtDescripcion)).setText("No sincroniza");
        ((EditText) second.findViewById(R.id.txtTfnoContacto)).setText("600000001");
        second.findViewById(R.id.fab).performClick();
        click(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(second::isFinishing);
        // Two rows on the server prove that reusing number 1 did not overwrite the first incident.
        assertEquals(2, TestSupport.server.rowsOf("IncidenciasApp").size());
    }
}
