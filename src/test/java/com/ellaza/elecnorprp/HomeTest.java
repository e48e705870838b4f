/*
 * Robolectric tests that drive the Inicio home screen against a local HTTP server run by
 * TestSupport. Each test signs in through jtHome and waits for the background pull to fill the
 * grid and the drawer counters. It then exercises one drawer action, the FAB document creation or
 * the long-click permit recovery. Outcomes are checked in the local SQLite tables, in the
 * activities and services started, or in the server's responses. Activity results are passed back
 * by hand with receiveResult, because Robolectric records launches but never runs the started
 * screens itself.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.UserSession;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The home screen, its drawer, creating a document and recovering a permit. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs after every test, failed ones included, so TestSupport.stop is reached even when an
     * assertion throws.
     */
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    /**
     * The JT's home screen once the pending-documents pull has brought the seed documents (one
     * per list; the pull runs alongside the first drawing of the menu).
     */
    private static Inicio jtHome() throws Exception {
        // Signs in with the DNI that UserSession.getDni later reports and its password, then
        // returns the resulting home screen.
        Inicio home = TestSupport.home("11111111H", "jt1234");
        // The pull is asynchronous, so the wait needs all three conditions; checking only the grid
        // could return before the counters are retitled.
        TestSupport.waitFor(() -> ids(home).size() == 1 && item(home, R.id.nav_pendientes).getTitle().toString().equals("Pendientes (1)")
                && item(home, R.id.nav_historico).getTitle().toString().equals("Histórico (1)"));
        return home;
    }

    /**
     * Tests hand this item straight to onNavigationItemSelected, so the drawer never has to be
     * opened.
     */
    private static MenuItem item(Activity home, int id) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Returns the IdDocumento of every adapter row in adapter order, or an empty list when the
     * screen has no lvDocumentos grid.
     */
    private static List<String> ids(Activity home) {
        List<String> ids = new ArrayList<>();
        GridView grid = home.findViewById(R.id.lvDocumentos);
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
            ids.add(((Entity) grid.getAdapter().getItem(i)).getString("IdDocumento"));
        return ids;
    }

    @Test
    public void homeListsPulledDocumentsByQueryTypeAndDrawerSwitchesLists() throws Exception {
        Inicio home = jtHome();
        assertEquals(List.of("SEED-ENCURSO"), ids(home));
        assertEquals("En curso (1)", item(home, R.id.nav_encurso).getTitle().toString());
        assertEquals("Pendientes (1)", item(home, R.id.nav_pendientes).getTitle().toString());
        assertEquals("Histórico (1)", item(home, R.id.nav_historico).getTitle().toString());

        // Choosing another list finishes this screen and starts a fresh Inicio, which
        // TestSupport.next hands back.
        home.onNavigationItemSelected(item(home, R.id.nav_pendientes));
        Inicio pendientes = TestSupport.next(home);
        assertTrue(home.isFinishing());
        assertEquals(List.of("SEED-PENDIENTE"), ids(pendientes));

        pendientes.onNavigationItemSelected(item(pendientes, R.id.nav_historico));
        Inicio historico = TestSupport.next(pendientes);
        assertEquals(List.of("SEED-HISTORICO"), ids(historico));
    }

    /** Calls the backend stand-in with the app's session token, as the user's other device would. */
    private static int backend(String method, String path) throws Exception {
        // The path is appended after the server's root, e.g.
        // "DocumentosPRPs/SEED-ENCURSO/Validar".
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + TestSupport.server.port + "/" + path).openConnection();
        c.setRequestMethod(method);
        // Reusing the signed-in user's token means the server treats the request as that user's.
        c.setRequestProperty("Authorization", "Basic " + UserSession.getLoginRecord(RuntimeEnvironment.getApplication()).getString("Token"));
        // A POST is given a body, the empty JSON object "{}", with output enabled before writing
        // it.
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().write("{}".getBytes());
        }
        // getResponseCode sends the request and returns the status even for 404, without throwing.
        return c.getResponseCode();
    }

    private static String estado(String id) {
        // IfNull turns a missing Estado into "", so the equals checks inside waitFor never meet
        // null.
        return DbUtils.queryFirstRow(RuntimeEnvironment.getApplication(), "Select IfNull(Estado,'') Estado from DocumentosPRPs where IdDocumento = '" + id + "'").getString("Estado");
    }

    /** Taps the row of the grid whose field has the value (its checkbox toggles). */
    private static void tap(Activity screen, int gridId, String field, String value) {
        GridView grid = screen.findViewById(gridId);
        // Every matching row is clicked, not only the first; tapping the same value twice toggles
        // it back off.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Entity) grid.getAdapter().getItem(i)).getString(field).equals(value))
                grid.getAdapter().getView(i, null, grid).performClick();
    }

    /** Taps the home FAB and builds the DocumentoAlta it starts for a result. */
    private static DocumentoAlta openAlta(Inicio home) {
        home.findViewById(R.id.fab).performClick();
        // startActivityForResult records the launch in two queues; the next line drains the plain
        // one so later reads of it see only newer launches.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).getNextStartedActivity();
        // setup() takes the screen through create, start and resume, so its grids are populated
        // before any tap.
        return Robolectric.buildActivity(DocumentoAlta.class, intent).setup().get();
    }

    /** Creates a document with the electric risk (its only task and PRP come selected) and opens it. */
    private static Documento create(Inicio home) {
        DocumentoAlta alta = openAlta(home);
        // Only the risk needs tapping; tapping task or PRP 1 here would deselect it.
        tap(alta, R.id.gvRiesgos, "IdRiesgo", "1");
        alta.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alta).getResultCode());
        // Matching alta's own intent lets home's onActivityResult run, which opens the new
        // Documento.
        shadowOf(home).receiveResult(alta.getIntent(), Activity.RESULT_OK, shadowOf(alta).getResultIntent());
        return TestSupport.next(home);
    }

    @Test
    public void fabCreatesDocumentFromRiskTaskAndPrpAndOpensIt() throws Exception {
        Inicio home = jtHome();
        Documento documento = create(home);
        String id = ((Entity) documento.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
        // ACCION "UPDATE" shows the new document is reopened for editing, not created a second
        // time.
        assertEquals("UPDATE", documento.getIntent().getStringExtra("ACCION"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento = '" + id + "' and IdJefeTrabajo = '11111111H' and IdEncargado = '22222222J'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPRPs where IdDocumento = '" + id + "' and IdPrp = 1"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsTareas where IdDocumento = '" + id + "' and IdTarea = 1"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsRiesgosPrincipales where IdDocumento = '" + id + "' and IdRiesgoPrincipal = 1"));
    }

    @Test
    public void createWithoutRiskOrPrpShowsMessageAndCreatesNothing() throws Exception {
        Inicio home = jtHome();
        DocumentoAlta alta = openAlta(home);
        // With nothing tapped, the risk check fails first and alta stays open with
        // RESULT_CANCELED.
        alta.findViewById(R.id.fab).performClick();
        assertEquals("No ha seleccionado ningún riesgo", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alta).getResultCode());

        // A fresh alta is opened because the refused one keeps its state.
        alta = openAlta(home);
        tap(alta, R.id.gvRiesgos, "IdRiesgo", "1");
        // PRP 1 came preselected, so tapping it clears it and the PRP check is the one that fails.
        tap(alta, R.id.gvPRPs, "IdPrp", "1");
        alta.findViewById(R.id.fab).performClick();
        assertEquals("No ha seleccionado ningún PRP", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alta).getResultCode());
        // The count stays at 3, the three seed documents, so neither refused attempt wrote a row.
        assertEquals(3, TestSupport.count("Select * from DocumentosPRPs"));
    }

    @Test
    public void searchNoticesStoresUnreadNoticeAndNotifies() throws Exception {
        Inicio home = jtHome();
        home.onNavigationItemSelected(item(home, R.id.nav_buscar_avisos));
        // Exportado = 0 marks the notice as stored but not yet sent back.
        TestSupport.waitFor(() -> TestSupport.count("Select * from AvisosLeidos where IdAviso = '1' and Asunto = 'Bienvenida' and Exportado = 0") == 1);
        NotificationManager nm = (NotificationManager) home.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("Bienvenida", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(home.getFileStreamPath("aviso_1.temp").exists());
    }

    @Test
    public void refreshMasterTablesDownloadsThemAgain() throws Exception {
        Inicio home = jtHome();
        DbUtils.executeScript(home, "UPDATE Obras SET Obra = 'cambiada'");
        // Row 99 is not on the server, so only a full reload can remove it.
        DbUtils.executeScript(home, "INSERT INTO Obras (IdObra, Obra, CodPais) VALUES (99, 'retirada', 'ES')");
        home.onNavigationItemSelected(item(home, R.id.nav_pull_maestros));
        TestSupport.waitFor(() -> TestSupport.count("Select * from Obras where Obra = 'Línea Norte 20kV'") == 1);
        // Both the renamed row and row 99 must be gone, which an insert-or-update merge would
        // leave behind.
        assertEquals(0, TestSupport.count("Select * from Obras where Obra in ('cambiada', 'retirada')"));
    }

    @Test
    public void sendDataPushesNewDocumentAndSyncsApprovals() throws Exception {
        Inicio home = jtHome();
        Documento documento = create(home);
        String id = ((Entity) documento.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
        // 404 shows the new document exists only on the device before the push.
        assertEquals(404, backend("GET", "DocumentosPRPs/" + id));
        // Approving SEED-ENCURSO on the server, as another device would, gives the push a state
        // change to bring back.
        assertEquals(200, backend("POST", "DocumentosPRPs/SEED-ENCURSO/Validar"));

        home.onNavigationItemSelected(item(home, R.id.nav_push_documentos));
        TestSupport.waitFor(() -> estado("SEED-ENCURSO").equals("Aprobado JT"));
        // The lambda wraps the checked exception because the waitFor condition cannot throw one.
        TestSupport.waitFor(() -> { try { return backend("GET", "DocumentosPRPs/" + id) == 200; } catch (Exception e) { throw new RuntimeException(e); } });
        // SEED-ENCURSO leaves the in-progress list once approved, so only the new document
        // remains.
        assertEquals(List.of(id), ids(home));
    }

    @Test
    public void wipeDataConfirmsThenDeletesEverythingAndExits() throws Exception {
        Inicio home = jtHome();
        home.onNavigationItemSelected(item(home, R.id.nav_clean_data));
        // TestSupport.dialog returns the dialog just shown, here the wipe confirmation.
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        assertEquals(home.getString(R.string.msg_limpiar_datos), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The process exit surfaces as TestSupport.ExitCalled carrying its status; wiping exits
        // with 0.
        TestSupport.ExitCalled exit = assertThrows(TestSupport.ExitCalled.class, () -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the confirm button, including the
            // exit.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals(0, exit.status);
        // The database file named by BDName must no longer exist on disk.
        assertFalse(home.getDatabasePath(home.getString(R.string.BDName)).exists());
    }

    @Test
    public void logoutRestartsSyncServiceAndExits() throws Exception {
        Inicio home = jtHome();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        // The loop above empties the started-service queue, so the one read afterwards is the
        // service logout starts; logout exits with -1.
        TestSupport.ExitCalled exit = assertThrows(TestSupport.ExitCalled.class, () -> home.onNavigationItemSelected(item(home, R.id.nav_logout)));
        assertEquals(-1, exit.status);
        assertEquals(ServicioSubidaDatos.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changeUserSignsInAnotherUserWithTheirList() throws Exception {
        Inicio home = jtHome();
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnLogin).performClick();
        // The header's login button opens Login with CAMBIO_USUARIO set, and TestSupport.waitNext
        // waits for that screen.
        Activity login = TestSupport.waitNext(home);
        assertTrue(login instanceof Login);
        assertTrue(login.getIntent().getBooleanExtra("CAMBIO_USUARIO", false));
        TestSupport.signIn(login, "22222222J", "enc1234");
        Inicio enc = (Inicio) TestSupport.waitNext(login);
        assertEquals("22222222J", UserSession.getDni(enc));
        // startsWith is used because the header text may carry more than the name.
        assertTrue(((TextView) ((NavigationView) enc.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvNombreLogin)).getText().toString().startsWith("Elena Encargada"));
        // The second user's own pull must bring SEED-PENDIENTE into their list.
        TestSupport.waitFor(() -> ids(enc).contains("SEED-PENDIENTE"));
    }

    @Test
    public void longClickRecoversTodaysApprovedPermitAsNewDocument() throws Exception {
        Inicio home = jtHome();
        // The permit must be approved on the server and pulled back by the push before it can be
        // recovered.
        assertEquals(200, backend("POST", "DocumentosPRPs/SEED-ENCURSO/Validar"));
        home.onNavigationItemSelected(item(home, R.id.nav_push_documentos));
        TestSupport.waitFor(() -> estado("SEED-ENCURSO").equals("Aprobado JT"));
        home.onNavigationItemSelected(item(home, R.id.nav_pendientes));
        Inicio pendientes = TestSupport.next(home);

        GridView grid = pendientes.findViewById(R.id.lvDocumentos);
        // The long-click listener is called directly for row 0, with a null view.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Intent intent = shadowOf(pendientes).getNextStartedActivityForResult().intent;
        shadowOf(pendientes).getNextStartedActivity();
        RecuperacionPermisos recuperacion = Robolectric.buildActivity(RecuperacionPermisos.class, intent).setup().get();
        GridView permits = recuperacion.findViewById(R.id.lvDocumentos);
        // Exactly one permit is offered: the approved SEED-ENCURSO.
        assertEquals(1, permits.getAdapter().getCount());
        assertEquals("SEED-ENCURSO", ((Entity) permits.getAdapter().getItem(0)).getString("IdDocumento"));
        permits.performItemClick(null, 0, 0);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passing that result back makes pendientes open the recovered copy.
        shadowOf(pendientes).receiveResult(intent, shadowOf(recuperacion).getResultCode(), shadowOf(recuperacion).getResultIntent());

        Documento documento = TestSupport.next(pendientes);
        String id = ((Entity) documento.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
        // The recovered permit becomes a new document with a new id; the original is not reopened.
        assertFalse(id.equals("SEED-ENCURSO"));
        // The copy keeps the description and PRP, is flagged Recuperado = 1, and starts with an
        // empty VB_JefeTrabajo, so it needs approval again.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento = '" + id + "' and Recuperado = 1 and IfNull(VB_JefeTrabajo,'') = '' and DescripcionTrabajo = 'Revisión de centro de transformación'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPRPs where IdDocumento = '" + id + "' and IdPrp = 1"));
    }
}
