/*
 * Robolectric tests that drive each screen opened for a result, from the document it belongs to.
 * Most tests sign in, create a document from Inicio's fab through DocumentoAlta, then tap a
 * control on Documento that starts a child activity. The child is built from the captured intent,
 * filled in, and its result is fed back to the caller before database rows are checked with
 * TestSupport.count. child and answer must be used in pairs, because answer finds the intent to
 * reply to in the map that child filled.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.Map;

/** The screens Documento (and Inicio) open for a result, each reached from its caller. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {
    private Inicio home;
    private Documento doc;
    private String id;
    /**
     * Maps each child activity instance to the intent it was built from; keys are compared by
     * identity, so two children of the same class never share an entry.
     */
    private final Map<Activity, Intent> sent = new IdentityHashMap<>();

    @After
    public void tearDown() {
        // Runs after every test so the next one starts from a fresh TestSupport state.
        TestSupport.stop();
    }

    /** JT signs in, creates a document from the home screen's fab and Inicio opens it. */
    private void open() throws Exception {
        home = TestSupport.home("11111111H", "jt1234");
        home.findViewById(R.id.fab).performClick();
        // DocumentoAlta is the child Inicio started for a result; the first row of its risk grid
        // is selected before its fab is pressed.
        DocumentoAlta alta = child(home);
        tapRow(alta.findViewById(R.id.gvRiesgos), 0);
        alta.findViewById(R.id.fab).performClick();
        // Delivers DocumentoAlta's result to Inicio, which then starts Documento for the new
        // document.
        answer(home, alta);
        doc = child(home);
        // A condition that is true at once serves here, as throughout, as a settle step after an
        // action before its effects are read.
        TestSupport.waitFor(() -> true);
        // The new document's id, which every later query filters on.
        id = ((Entity) doc.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
    }

    /** The screen from opened for a result last, built from the intent it sent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T child(Activity from) {
        // Waits until the caller has queued an activity started for a result, then takes that
        // entry.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // Also drains the caller's plain started-activity queue, so that queue holds only starts
        // made after this one.
        shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component name, and setup runs the activity
            // through create, start and resume with that same intent.
            T c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            sent.put(c, intent);
            TestSupport.waitFor(() -> true);
            return c;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the child's result back to the screen that opened it. */
    private void answer(Activity from, Activity c) {
        // The original intent is passed back so the caller gets the request code it used; the
        // result code and data come from what the child set before finishing.
        shadowOf(from).receiveResult(sent.get(c), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    private static void tapRow(AdapterView<?> list, int position) {
        // Builds the row view with no view to recycle, the same way the list would draw it.
        View row = list.getAdapter().getView(position, null, list);
        // For a GridView the tap goes to the row view's own click listener; other lists get an
        // item click whose id equals the position.
        if (list instanceof android.widget.GridView) row.performClick();
        else list.performItemClick(row, position, position);
    }

    /** Taps an IpkButton: its listener runs when the button's 100 ms fade ends. */
    private static void fadeClick(View button) {
        button.performClick();
        // Idling 300 ms covers the 100 ms fade three times over, so the delayed listener has run
        // when this returns.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    private static void type(Activity a, int viewId, String text) {
        ((TextView) a.findViewById(viewId)).setText(text);
    }

    private static CharSequence error(Activity a, int viewId) {
        // Returns the error set on the field; callers call toString on it, so a field with no
        // error makes the test fail there.
        return ((TextView) a.findViewById(viewId)).getError();
    }

    /** Taps a button of the dialog shown last; its listener runs on the main looper. */
    private static void press(int button) {
        ((android.app.AlertDialog) TestSupport.dialog()).getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * Selects the tab at index i of Documento's tab layout; the tests use indices 0, 2, 3, 5, 6
     * and 7.
     */
    private void tab(int i) {
        ((TabLayout) doc.findViewById(R.id.tab_layout)).getTabAt(i).select();
        TestSupport.waitFor(() -> true);
    }

    private static int count(String sql) {
        return TestSupport.count(sql);
    }

    /** Draws a stroke on FirmaPicker's canvas and accepts it; returns the file it wrote. */
    private static String sign(FirmaPicker f) {
        View pad = f.findViewById(R.id.firma);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence from (10,10) to (60,40) over 20 ms leaves one stroke on the
        // pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        f.findViewById(R.id.fab_ok).performClick();
        // Accepting must give RESULT_OK, and the file named in NOMBRE_ARCHIVO, looked up in the
        // app's files directory, must be non-empty.
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        String file = shadowOf(f).getResultIntent().getStringExtra("NOMBRE_ARCHIVO");
        assertTrue(f.getFileStreamPath(file).length() > 0);
        // The name is returned so callers can match it against the Firma column.
        return file;
    }

    @Test
    public void anomalyRecordedWithPickerDatesProfileAndChecks() throws Exception {
        open();
        tab(5);
        doc.findViewById(R.id.fab_add_anomalia).performClick();
        Anomalia a = child(doc);
        // The detection date is cleared so the first save must fail on it.
        type(a, R.id.txtFechaDeteccion, "");
        type(a, R.id.txtDeficienciaDetectada, "Cable suelto");
        type(a, R.id.txtMedidasCorrectoras, "Fijar el cable");
        // With no anomaly chosen and empty dates the screen stays open and marks the description
        // and both date fields.
        a.findViewById(R.id.fab).performClick();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.seleccione_una_anomalia), error(a, R.id.txtDescripcion).toString());
        assertEquals(a.getString(R.string.indique_una_fecha), error(a, R.id.txtFechaDeteccion).toString());
        assertEquals(a.getString(R.string.indique_una_fecha), error(a, R.id.txtFechaPropuesta).toString());

        // The search button opens the generic Picker; its first row supplies the anomaly.
        a.findViewById(R.id.btnBuscarAnomalia).performClick();
        com.ellaza.elecnorprp.framework.Picker p = child(a);
        tapRow(p.findViewById(R.id.lvPicker), 0);
        answer(a, p);
        // Checking Corregido makes the correction date required, so saving with it empty marks
        // that field too.
        a.findViewById(R.id.chkCorregido).performClick();
        type(a, R.id.txtFechaCorreccion, "");
        a.findViewById(R.id.fab).performClick();
        assertEquals(a.getString(R.string.indique_una_fecha), error(a, R.id.txtFechaCorreccion).toString());
        // Each date button opens date_picker, and accepting its preset value fills the matching
        // field.
        for (int button : new int[]{R.id.btnFechaDeteccion, R.id.btnFechaPropuesta, R.id.btnFechaCorreccion}) {
            a.findViewById(button).performClick();
            com.ellaza.elecnorprp.framework.date_picker d = child(a);
            d.findViewById(R.id.fab).performClick();
            answer(a, d);
        }
        a.findViewById(R.id.fab_foto).performClick();
        // The photo fab shows a dialog whose positive button asks the gallery for content.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 40 by 30 JPEG in the cache directory stands in for the picked photo and is returned as
        // a file Uri.
        java.io.File photo = new java.io.File(a.getCacheDir(), "foto.jpeg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The photo row is stored at once under IdAnomalia 1, the first anomaly of this document,
        // before the anomaly itself is saved.
        assertEquals(1, count("Select * from DocumentosPRPsAnomaliasFotos where IdDocumento='" + id + "' and IdAnomalia=1"));
        assertEquals(1, ((AdapterView<?>) a.findViewById(R.id.gvFotos)).getAdapter().getCount());
        // Tapping a responsible profile also writes its row immediately.
        tapRow(a.findViewById(R.id.gvResponsables), 0);
        assertEquals(1, count("Select * from DocumentosPRPsAnomaliasPerfilesCorrectores where IdDocumento='" + id + "' and IdAnomalia=1"));
        a.findViewById(R.id.fab).performClick();
        assertTrue(a.isFinishing());
        answer(doc, a);
        // The saved anomaly must carry the corrected flag, both dates and the typed measures.
        assertEquals(1, count("Select * from DocumentosPRPsAnomalias where IdDocumento='" + id + "' and IdAnomalia=1 and Corregido=1"
                + " and FechaCorreccion<>'' and FechaPropuesta<>'' and MedidasCorrectoras='Fijar el cable'"));
    }

    @Test
    public void companyAddedWithSignatureAfterMissingDataChecks() throws Exception {
        open();
        tab(6);
        doc.findViewById(R.id.fab_add_coordinacion).performClick();
        CoordinacionAlta c = child(doc);
        // Saving empty keeps the screen open and shows one dialog listing every missing item.
        c.findViewById(R.id.fabOk).performClick();
        assertFalse(c.isFinishing());
        ShadowAlertDialog shown = shadowOf((android.app.AlertDialog) TestSupport.dialog());
        assertEquals(c.getString(R.string.faltan_datos), shown.getTitle().toString());
        // The message joins the four prompts in this order: company name, signer, phone number,
        // signature.
        assertEquals(c.getString(R.string.introduzca_nombre_empresa) + c.getString(R.string.introduzca_firmante)
                + c.getString(R.string.introduzca_numero_telefono) + c.getString(R.string.firma_obligatoria), shown.getMessage().toString());
        assertEquals(c.getString(R.string.campo_obligatorio), error(c, R.id.txtTelefono).toString());

        type(c, R.id.txtEmpresa, "Montajes Sur");
        // The employee picker's first row supplies the signer.
        c.findViewById(R.id.fabBuscar).performClick();
        Empleado_Picker e = child(c);
        tapRow(e.findViewById(R.id.lvPicker), 0);
        answer(c, e);
        type(c, R.id.txtTelefono, "600111222");
        c.findViewById(R.id.ivFirma).performClick();
        FirmaPicker f = child(c);
        String file = sign(f);
        answer(c, f);
        c.findViewById(R.id.fabOk).performClick();
        answer(doc, c);
        // Firma must equal the file name the signature screen returned.
        assertEquals(1, count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + id
                + "' and Empresa='Montajes Sur' and Telefono='600111222' and Firmante<>'' and TieneFirma=1 and Firma='" + file + "'"));
    }

    @Test
    public void operarioAddedWithRiskInformationSignature() throws Exception {
        open();
        tab(3);
        doc.findViewById(R.id.fab_add_operario).performClick();
        OperarioAlta o = child(doc);
        // Unlike the other screens, saving an empty operario finishes with RESULT_CANCELED rather
        // than marking fields.
        o.findViewById(R.id.fabOk).performClick();
        assertTrue(o.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(o).getResultCode());
        doc.findViewById(R.id.fab_add_operario).performClick();
        o = child(doc);
        o.findViewById(R.id.fabBuscar).performClick();
        Empleado_Picker e = child(o);
        // Row 4 of the employee list is expected to be the person with DNI 55555555K who is not
        // from a subcontractor.
        tapRow(e.findViewById(R.id.lvPicker), 4);
        answer(o, e);
        o.findViewById(R.id.ivFirma).performClick();
        FirmaPicker f = child(o);
        // The signature legend for an operario starts with the statement that risk information was
        // received.
        assertTrue(((TextView) f.findViewById(R.id.tvLeyenda)).getText().toString()
                .startsWith(f.getString(R.string.he_recibido_informacion_de_riesgos)));
        String file = sign(f);
        answer(o, f);
        o.findViewById(R.id.fabOk).performClick();
        answer(doc, o);
        assertEquals(1, count("Select * from DocumentosPRPsOperarios where IdDocumento='" + id
                + "' and Dni='55555555K' and Subcontrata=0 and TieneFirma=1 and Firma='" + file + "'"));
    }

    @Test
    public void freeTaskTypedAndStoredByTaskHandler() throws Exception {
        open();
        tab(2);
        // A long click on the EPI fab opens TareaAlta; a short click opens the EPI Picker.
        doc.findViewById(R.id.fab_add_epi).performLongClick();
        TareaAlta t = child(doc);
        t.findViewById(R.id.fab).performClick();
        assertFalse(t.isFinishing());
        assertEquals(t.getString(R.string.campo_vacio), error(t, R.id.txtTarea).toString());
        type(t, R.id.txtTarea, "Poda de arbolado");
        t.findViewById(R.id.fab).performClick();
        answer(doc, t);
        // A free task is stored with IdTarea -1 and its typed text in Observaciones.
        assertEquals(1, count("Select * from DocumentosPRPsTareas where IdDocumento='" + id
                + "' and IdTarea=-1 and Observaciones='Poda de arbolado'"));
        AdapterView<?> tasks = doc.findViewById(R.id.gvTareas);
        boolean listed = false;
        // Each grid item is an Entity, and the typed text must appear as its Tarea.
        for (int i = 0; i < tasks.getAdapter().getCount(); i++)
            listed |= "Poda de arbolado".equals(((Entity) tasks.getAdapter().getItem(i)).getString("Tarea"));
        assertTrue(listed);
    }

    @Test
    public void workOrderFoundByTextFilterOrTypedAfterWarning() throws Exception {
        open();
        doc.findViewById(R.id.btnNumObra).performClick();
        Obra_Picker o = child(doc);
        AdapterView<?> list = o.findViewById(R.id.lvObras);
        // The work-order list starts with exactly one entry; typing "Sur" filters it out and
        // "Norte" brings it back.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        type(o, R.id.txtObra, "Sur");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        type(o, R.id.txtObra, "Norte");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        o.findViewById(R.id.fab).performClick();
        answer(doc, o);
        // The chosen work order's name is written into Documento's field.
        assertEquals("Línea Norte 20kV", ((TextView) doc.findViewById(R.id.txtObra)).getText().toString());

        doc.findViewById(R.id.btnNumObra).performClick();
        o = child(doc);
        type(o, R.id.txtObra, "Obra sin alta");
        // With text that matches no listed work order, the fab shows a warning; its positive
        // button accepts the typed text as the work order.
        o.findViewById(R.id.fab).performClick();
        android.app.AlertDialog warning = (android.app.AlertDialog) TestSupport.dialog();
        assertEquals(o.getString(R.string.obra_no_seleccionada), shadowOf(warning).getMessage().toString());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        answer(doc, o);
        assertEquals("Obra sin alta", ((TextView) doc.findViewById(R.id.txtObra)).getText().toString());
    }

    @Test
    public void procedureFoundByCodeAfterEmptyWarning() throws Exception {
        open();
        tab(7);
        doc.findViewById(R.id.fab_add_procedimiento).performClick();
        Procedimiento_Picker p = child(doc);
        // Pressing the fab with nothing selected shows a warning, and its negative button keeps
        // the picker open.
        p.findViewById(R.id.fab).performClick();
        android.app.AlertDialog warning = (android.app.AlertDialog) TestSupport.dialog();
        assertEquals(p.getString(R.string.procedimiento_no_seleccionado), shadowOf(warning).getMessage().toString());
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        AdapterView<?> list = p.findViewById(R.id.lvProcedimientos);
        // Clearing the filter lists both procedures.
        p.findViewById(R.id.btnBorrarDireccion).performClick();
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        p.findViewById(R.id.tvCentroProduccion).performClick();
        com.ellaza.elecnorprp.framework.Picker centros = child(p);
        AdapterView<?> rows = centros.findViewById(R.id.lvPicker);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if ("1".equals(((Entity) rows.getAdapter().getItem(i)).getString("IdCP"))) tapRow(rows, i);
        answer(p, centros);
        // Centro 1 is listed as "001" only by PR-002.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Typing the code keeps PR-002 as the only row, which is then chosen and stored as
        // procedure 2.
        type(p, R.id.txtCodProcedimiento, "PR-002");
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tapRow(list, 0);
        p.findViewById(R.id.fab).performClick();
        answer(doc, p);
        assertEquals(1, count("Select * from DocumentosPRPsProcedimientos where IdDocumento='" + id + "' and IdProcedimiento=2"));
    }

    @Test
    public void audioNotesPulledPlayedRecordedDeletedAndUploaded() throws Exception {
        open();
        tab(5);
        // A remote recording named with this document's id followed by an underscore, held by the
        // fake server with three bytes.
        String remote = id + "_20240501100000000_3.mp3";
        TestSupport.server.audios().put(remote, new byte[]{1, 2, 3});
        // An audio of a document whose id starts with this one is not listed here.
        com.ellaza.elecnorprp.database.DbUtils.executeScript(doc, "INSERT INTO Audios (Audio, Subido, Descargado) Values('" + id + "9_20240501100000000_5.mp3', 1, 1)");
        doc.findViewById(R.id.lyAudios).performClick();
        GrabadoraSonidos g = child(doc);
        AdapterView<?> list = g.findViewById(R.id.gvListaAudios);
        // Only the remote recording is listed, not the seeded one of the other document.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Registers a 3000 ms duration for the downloaded file's Uri so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(g, Uri.fromFile(g.getFileStreamPath(remote))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapRow(list, 0);
        TestSupport.waitFor(() -> g.isPlaying);
        // Playing first pulled the file from the server: its local copy has the three bytes.
        assertEquals(3, g.getFileStreamPath(remote).length());
        fadeClick(g.findViewById(R.id.btnDetenerGrabacion));

        fadeClick(g.findViewById(R.id.btnIniciarGrabacion));
        // Robolectric's recorder writes no sound: the test writes what the microphone would have.
        Files.write(Paths.get(shadowOf(g.recorder).getOutputPath()), new byte[]{4, 5, 6, 7});
        fadeClick(g.findViewById(R.id.btnDetenerGrabacion));
        // In LIKE the underscore matches any one character, so the pattern would also match the
        // seeded row; the Subido=0 filter leaves only the new recording.
        assertEquals(1, count("Select * from Audios where Audio like '" + id + "_%' and Subido=0"));

        // A long click on the first row and confirming deletes that audio, which also removes it
        // from the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !TestSupport.server.audios().containsKey(remote));
        // The new recording stays listed.
        assertEquals(1, list.getAdapter().getCount());

        // Back home, the menu's "send data" chain uploads the new recording.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_push_documentos));
        // Waits until the server holds exactly one audio and no local row is left unsent.
        TestSupport.waitFor(() -> TestSupport.server.audios().size() == 1 && count("Select * from Audios where Subido=0") == 0);
        String uploaded = TestSupport.server.audios().keySet().iterator().next();
        // The uploaded file holds the four bytes written for the recording.
        assertEquals(4, TestSupport.server.audios().get(uploaded).length);
        assertEquals(1, count("Select * from Audios where Audio='" + uploaded + "' and Subido=1"));
    }

    @Test
    public void todaysApprovedPermitRecoveredFromHomeLongClick() throws Exception {
        Activity login = TestSupport.launch();
        Map<String, Object> row = new java.util.HashMap<>();
        // The seeded permit is dated now so it counts as today's.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        for (String[] kv : new String[][]{{"IdDocumento", "SEED-HOY"}, {"CodPais", "ES"}, {"IdJefeTrabajo", "11111111H"},
                {"JefeTrabajo", "Juan Jefe Trabajo"}, {"IdCliente", "1"}, {"Cliente", "Eléctrica Ejemplo"}, {"Obra", "Línea Norte 20kV"},
                {"Estado", "Aprobado JT"}, {"FechaInicio", now}, {"VB_JefeTrabajo", now}, {"FechaUpdate", now}})
            row.put(kv[0], kv[1]);
        row.put("VB_JefeTrabajo_Estado", 1);
        // The fake server holds a document approved by this job leader, which sign-in is expected
        // to pull down.
        TestSupport.server.upsertRow("DocumentosPRPs", row);
        TestSupport.pickCountry(login, "ES");
        TestSupport.signIn(login, "11111111H", "jt1234");
        home = (Inicio) TestSupport.waitNext(login);
        // Waits until the pulled row is in the local database and the home list exists.
        TestSupport.waitFor(() -> count("Select * from DocumentosPRPs where IdDocumento='SEED-HOY'") == 1
                && home.findViewById(R.id.lvDocumentos) != null);
        AdapterView<?> documents = home.findViewById(R.id.lvDocumentos);
        // A long click on the documents list opens the permit recovery screen, which lists only
        // the seeded permit.
        documents.getOnItemLongClickListener().onItemLongClick(documents, null, 0, 0);
        RecuperacionPermisos r = child(home);
        AdapterView<?> list = r.findViewById(R.id.lvDocumentos);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Choosing the row and confirming returns its id.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("SEED-HOY", shadowOf(r).getResultIntent().getStringExtra("IdDocumento"));
        answer(home, r);
        // Inicio then opens a copy under a new id, marked Recuperado, keeping the work order and
        // without the leader's approval.
        Documento copy = TestSupport.next(home);
        String copyId = ((Entity) copy.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
        assertFalse("SEED-HOY".equals(copyId));
        assertEquals(1, count("Select * from DocumentosPRPs where IdDocumento='" + copyId
                + "' and Recuperado=1 and Obra='Línea Norte 20kV' and IfNull(VB_JefeTrabajo,'')=''"));
    }

    @Test
    public void genericPickersReturnTheirValuesAndCheckInput() throws Exception {
        open();
        // Picker, multiple selection: the EPIs fab.
        tab(2);
        // Counted first so the check below holds whatever EPIs the document already has.
        int epis = count("Select * from DocumentosPRPsEPIsEPCs where IdDocumento='" + id + "'");
        doc.findViewById(R.id.fab_add_epi).performClick();
        com.ellaza.elecnorprp.framework.Picker p = child(doc);
        AdapterView<?> rows = p.findViewById(R.id.lvPicker);
        // Tapping the row view selects it; the validate fab returns the selection, adding one EPI.
        rows.getAdapter().getView(0, null, rows).performClick();
        p.findViewById(R.id.fab_validar_seleccion).performClick();
        answer(doc, p);
        assertEquals(epis + 1, count("Select * from DocumentosPRPsEPIsEPCs where IdDocumento='" + id + "'"));

        // date_picker and time_picker: the start date and time of the work.
        tab(0);
        doc.findViewById(R.id.btnFechaInicio).performClick();
        com.ellaza.elecnorprp.framework.date_picker d = child(doc);
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2024, 0, 15);
        d.findViewById(R.id.fab).performClick();
        answer(doc, d);
        assertEquals("2024-01-15", ((TextView) doc.findViewById(R.id.txtFechaInicio)).getText().toString());
        doc.findViewById(R.id.btnHoraInicio).performClick();
        com.ellaza.elecnorprp.framework.time_picker t = child(doc);
        ((TimePicker) t.findViewById(R.id.timePicker)).setHour(9);
        ((TimePicker) t.findViewById(R.id.timePicker)).setMinute(5);
        t.findViewById(R.id.fab).performClick();
        answer(doc, t);
        // Hour and minute are zero-padded to two digits.
        assertEquals("09:05", ((TextView) doc.findViewById(R.id.txtHoraInicio)).getText().toString());
        // A start later than now is refused: here the day is in the future.
        type(doc, R.id.txtFechaInicio, "2099-01-15");
        doc.findViewById(R.id.btnHoraInicio).performClick();
        t = child(doc);
        t.findViewById(R.id.fab).performClick();
        assertFalse(t.isFinishing());
        // The refusal text is searched for among all texts of the time picker's window.
        assertTrue(TestSupport.texts(t.getWindow().getDecorView()).contains(t.getString(R.string.hora_superior_actual)));

        // TextPicker: the reason Documento asks when cancelling the work (its button sits on the
        // questions tab, which opens only after the pre-work talk and operarios) is required.
        Intent ask = new Intent(doc, com.ellaza.elecnorprp.framework.TextPicker.class)
                .putExtra("HINT", doc.getString(R.string.motivo)).putExtra("TITULO", doc.getString(R.string.introduzca_motivo));
        // Built directly with the HINT and TITULO extras Documento would pass.
        com.ellaza.elecnorprp.framework.TextPicker text = Robolectric.buildActivity(com.ellaza.elecnorprp.framework.TextPicker.class, ask).setup().get();
        text.findViewById(R.id.fab_ok).performClick();
        assertFalse(text.isFinishing());
        // The error joins the hint and the required-field text with a space.
        assertEquals(text.getString(R.string.motivo) + " " + text.getString(R.string.es_obligatorio), error(text, R.id.txtTexto).toString());
        type(text, R.id.txtTexto, "Lluvia intensa");
        text.findViewById(R.id.fab_ok).performClick();
        // The result goes straight to Documento's handler under the cancel-work request code,
        // which logs the reason as a blocking critical answer.
        doc.onActivityResult(RequestCodes.REQUEST_CANCELAR_TRABAJO, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        assertEquals(1, count("Select * from LogRespuestasCriticas where IdDocumento='" + id + "' and Comentario='Lluvia intensa' and Bloqueado=1"));
    }
}
