/*
 * Drives the permit screen Documento under Robolectric through documentation reading, signatures,
 * anomalies, coordination, procedures, approval and rejection, stopped work, hand-over and data
 * fetched per tab. Each test reaches a Documento in one of two ways. created signs in through
 * TestSupport and builds a new permit from Inicio's FAB. pulled seeds the shared
 * TestSupport.server with a full permit under SRV_DOC, signs in and opens that permit from
 * Inicio's list. Screens started for a result are built by answer, driven by a lambda and their
 * result fed back, so nested pickers chain through it. Assertions read local tables through
 * TestSupport.count and the server's permit row through serverDoc.
 */
package com.ellaza.elecnorprp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.GridView;

import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.framework.time_picker;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.model.Entity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Signing, anomalies, coordination, procedures, approval and the server fetch of a permit. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
    /**
     * Id of the server-held permit; row stamps it on every seeded row, and the expected PDF and JT
     * signature file names are built from it.
     */
    private static final String SRV_DOC = "SRVDOC1";
    /** A small JPEG in base64, as the JT's signature stored on the stand-in. */
    private static String jpeg() throws Exception {
        // Encodes a blank 4x4 RGB image as JPEG through the JVM's ImageIO and returns the bytes in
        // standard base64, the form the FirmaJT column is seeded with.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Set by created and pulled before opened or position read it; the wait lambdas in pulled read
     * this field rather than a local.
     */
    private Inicio home;
    /** NO (the critical answer) to question 2 of the stand-in's permit, which stops the work. */
    private int critical = 0;

    /**
     * Runs after every test so the state TestSupport set up for one test does not reach the next.
     */
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    /** Signs in, creates a permit from Inicio's FAB through DocumentoAlta and returns the Documento Inicio opens. */
    private Documento created(String user, String pw) throws Exception {
        // home must be assigned before opened is called, since opened waits on the activity this
        // field holds.
        home = TestSupport.home(user, pw);
        home.findViewById(R.id.fab).performClick();
        // The FAB starts DocumentoAlta for a result; the same request also sits in the plain
        // started-activity queue, which the next line consumes so both queues stay in step.
        ShadowActivity.IntentForResult alta = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).getNextStartedActivity();
        // setup drives the form through create, start and resume, so its grid and FAB are live
        // before they are tapped.
        DocumentoAlta form = Robolectric.buildActivity(DocumentoAlta.class, alta.intent).setup().get();
        GridView riesgos = form.findViewById(R.id.gvRiesgos);
        // Ticks the first risk; the save on the next step relies on a risk being picked.
        riesgos.getAdapter().getView(0, null, riesgos).performClick();
        form.findViewById(R.id.fab).performClick();
        // Feeds the form's result code and intent back to Inicio, which reacts by starting the
        // Documento that opened picks up.
        shadowOf(home).receiveResult(alta.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return opened();
    }

    /** The row of the stand-in's permit in Inicio's list, or -1. */
    private static int position(Inicio home) {
        // If the list view is missing, the loop condition fails at once and the method returns -1,
        // the value pulled's wait keeps polling on.
        GridView list = home.findViewById(R.id.lvDocumentos);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            if (SRV_DOC.equals(((Entity) list.getAdapter().getItem(i)).getString("IdDocumento"))) return i;
        return -1;
    }

    /** The Documento Inicio started, once its first server calls are answered. */
    private Documento opened() {
        // TestSupport.waitNext hands over the activity Inicio started; the remaining queued
        // requests are drained below.
        Documento doc = TestSupport.waitNext(home);
        while (shadowOf(home).getNextStartedActivityForResult() != null) shadowOf(home).getNextStartedActivity();
        // Returns once the loading bar is absent or no longer visible, so the first server calls
        // have been answered before a test acts.
        TestSupport.waitFor(() -> doc.progressBar == null || doc.progressBar.getVisibility() != View.VISIBLE);
        return doc;
    }

    /**
     * Pairs are read two at a time: row("IdPrp", 1) gives {IdPrp=1, IdDocumento=SRVDOC1}. An odd
     * count of arguments throws on the missing value.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        // Put after the pairs, so a caller cannot give a row another IdDocumento.
        m.put("IdDocumento", SRV_DOC);
        return m;
    }

    /**
     * Another device's permit (JT 11111111H, encargado 22222222J) held by the stand-in with the
     * given Estado: the user signs in, the initial load pulls it, and a tap on Inicio's list opens it.
     */
    private Documento pulled(String user, String pw, String estado) throws Exception {
        // Launches the sign-in screen first; the seeded rows below must exist before signIn
        // triggers the initial load that pulls them.
        Activity login = TestSupport.launch();
        // Yesterday as yyyy-MM-dd: now minus 86,400,000 ms, one day. It dates the start and, when
        // estado is not empty, the JT's visto bueno at 09:00.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        // With an empty estado the JT has not approved yet, so VB_JefeTrabajo is empty and its
        // Estado flag 0; any other estado gets a timestamp and flag 1.
        TestSupport.server.upsertRow("DocumentosPRPs", row("CodPais", "ES", "Estado", estado, "IdJefeTrabajo", "11111111H",
                "JefeTrabajo", "Juan Jefe Trabajo", "IdEncargado", "22222222J", "Encargado", "Elena Encargada",
                "IdJefeObra", "33333333P", "JefeObra", "Jorge Jefe Obra", "IdObra", 1, "Obra", "Línea Norte 20kV",
                "NumObra", "OB-0001", "IdCliente", "1", "Cliente", "Eléctrica Ejemplo", "IdDN", 1, "IdDEL", 1, "IdCP", 1,
                "DN", "Dirección Centro", "DEL", "Delegación Madrid", "CP", "Centro Madrid Norte", "FechaInicio", day + " 08:00",
                "HoraInicio", "08:00", "Location", "-3.7038#40.4168", "VB_JefeTrabajo", estado.isEmpty() ? "" : day + " 09:00",
                "VB_JefeTrabajo_Estado", estado.isEmpty() ? 0 : 1, "FirmaJT", jpeg(),
                "IdRecursoPreventivoSuplente", "55555555K", "RecursoPreventivoSuplente", "Pedro Operario",
                "ObservacionesCharlaPrevia", "Charla dada"));
        TestSupport.server.upsertRow("DocumentosPRPsCoordinacionEmpresarial", row("IdCoordinacion", 1, "Empresa", "Grúas del Norte",
                "Firmante", "Luis Gruista", "Telefono", "600000000"));
        TestSupport.server.upsertRow("DocumentosPRPsOperarios", row("IdOperario", 1, "dni", "55555555K", "Nombre", "Pedro Operario"));
        TestSupport.server.upsertRow("DocumentosPRPsPRPs", row("IdPrp", 1));
        TestSupport.server.upsertRow("Preguntas", row("IdPregunta", 3, "Pregunta", "Formulario del cliente", "TipoPregunta", 2,
                "Url", "manual-prl", "CodPais", "ES"));
        TestSupport.server.upsertRow("DocumentosPRPsPreguntas", row("IdPregunta", 3, "IdPrp", 1, "Url", "manual-prl"));
        TestSupport.server.upsertRow("DocumentosPRPsRiesgosPrincipales", row("IdRiesgoPrincipal", 1));
        TestSupport.server.upsertRow("DocumentosPRPsTareas", row("IdTarea", 1, "Def", "1"));
        // Question 1 is answered SI, so only question 2 can be left open or critical.
        TestSupport.server.upsertRow("DocumentosPRPsPreguntas", row("IdPregunta", 1, "IdPrp", 1, "SI", 1, "NO", 0, "NA", 0));
        // NO takes the critical field: 0 leaves question 2 unanswered (SI, NO and NA all 0), 1
        // gives the critical answer stopped relies on.
        TestSupport.server.upsertRow("DocumentosPRPsPreguntas", row("IdPregunta", 2, "IdPrp", 1, "SI", 0, "NO", critical, "NA", 0));
        // The country is picked before signing in, matching the CodPais ES on the seeded rows.
        TestSupport.pickCountry(login, "ES");
        TestSupport.signIn(login, user, pw);
        home = TestSupport.waitNext(login);
        if (user.equals("11111111H")) { // the JT pulls pending permits by pulling the list down
            // Sends ACTION_DOWN at (0, 0) and ACTION_UP at (0, 300), a 300-pixel drag straight
            // down fed directly into the refresh view.
            View swipe = home.findViewById(R.id.swipeRefresh);
            swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 300, 0));
        }
        // Polls until the seeded permit shows up in Inicio's list; position stays -1 until then.
        TestSupport.waitFor(() -> position(home) >= 0);
        GridView list = home.findViewById(R.id.lvDocumentos);
        // The same position is passed as both the row view's index and the click position, so the
        // list's item listener gets the seeded permit.
        list.performItemClick(list.getAdapter().getView(position(home), null, list), position(home), 0);
        return opened();
    }

    /** Builds the screen from started for a result, lets act work on it and hands its result back. */
    private static <T extends Activity> T answer(Activity from, Consumer<T> act) {
        // Waits for the caller to start a screen for a result, because some screens are started
        // only after asynchronous work.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // Consumes both the for-result entry and its plain twin, as in created, so the next answer
        // call sees the next request.
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            T child = Robolectric.buildActivity((Class<T>) Class.forName(sent.intent.getComponent().getClassName()), sent.intent).setup().get();
            // act must press the child's OK or cancel button before returning; the code and intent
            // read next are whatever the child set by then.
            act.accept(child);
            shadowOf(from).receiveResult(sent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            return child;
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so the helper keeps a plain signature for the Consumer-based
            // calls.
            throw new RuntimeException(e);
        }
    }

    /**
     * Clicks a button of the dialog TestSupport.dialog returns, as DialogInterface.BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private static void press(int button) {
        ((AlertDialog) TestSupport.dialog()).getButton(button).performClick();
    }

    private static Map<String, Object> serverDoc() {
        // Scans the server's DocumentosPRPs rows for SRV_DOC; returns null when none matches, so
        // callers that chain get or put throw then.
        for (Map<String, Object> r : TestSupport.server.rowsOf("DocumentosPRPs"))
            if (SRV_DOC.equals(r.get("IdDocumento"))) return r;
        return null;
    }

    /** Reading the permit's documentation opens it and logs when the reading starts and ends. */
    @Test
    public void readDocumentation() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        // Selects the documentation tab before its page's list is read.
        tab(doc, 7);
        ListView docs = page(doc, 7).findViewById(R.id.lvDocumentacion);
        docs.getAdapter().getView(0, null, docs).performClick();
        ShadowActivity.IntentForResult view = shadowOf(doc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        // The start of reading leaves one log row whose FechaFinLectura is still empty while the
        // viewer is open.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsDocumentacion_Log where IdDocumento='" + id + "' and IfNull(FechaFinLectura,'')=''"));
        // A cancelled viewer still closes the reading: the next count finds the end time filled.
        shadowOf(doc).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsDocumentacion_Log where IdDocumento='" + id + "' and FechaFinLectura<>''"));
    }

    /** The JT fetches the client form PDF of question 3 from Drive, edits it outside and the answer keeps it. */
    @Test
    public void questionPdfFromDrive() throws Exception {
        // Empty estado: the JT has not approved, so question 3's client form can still be edited.
        Documento doc = pulled("11111111H", "jt1234", "");
        ExpandableListView groups = page(doc, 4).findViewById(R.id.lvGrupos);
        ExpandableListAdapter questions = groups.getExpandableListAdapter();
        View preview = null;
        // Walks every group and child to find question 3 by IdPregunta, since its group and row
        // position are not fixed; preview stays null if it is absent.
        for (int g = 0; g < questions.getGroupCount(); g++)
            for (int c = 0; c < questions.getChildrenCount(g); c++)
                if ("3".equals(((Entity) questions.getChild(g, c)).getString("IdPregunta")))
                    preview = questions.getChildView(g, c, false, null, groups).findViewById(R.id.ivPreview);
        String pdf = SRV_DOC + "-3.pdf";
        // First tap fetches the PDF into the app's files as SRVDOC1-3.pdf; the wait below holds
        // until the file is there.
        tap(preview);
        TestSupport.waitFor(() -> doc.getFileStreamPath(pdf).exists());
        // With the file now present, the second tap starts an edit intent instead of another
        // download.
        tap(preview);
        ShadowActivity.IntentForResult edit = shadowOf(doc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        shadowOf(doc).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // After an OK result the answer row must record TienePdf=1 and the same file name in Pdf.
        TestSupport.waitFor(() -> TestSupport.count("Select * from DocumentosPRPsPreguntas where IdPregunta=3 and TienePdf=1 and Pdf='" + pdf + "'") == 1);
    }

    /** The encargado gives the visto bueno to a permit the JT approved: signature, confirm, PUT Validar. */
    @Test
    public void encargadoApprovesPermit() throws Exception {
        // The JT already approved, so the encargado's visto bueno is the next step.
        Documento doc = pulled("22222222J", "enc1234", "Aprobado JT");
        shadowOf(doc).clickMenuItem(R.id.vb);
        FirmaPicker firma = answer(doc, (FirmaPicker f) -> f.findViewById(R.id.fab_ok).performClick());
        // The signature file for the encargado is named from FIRMA_ plus his dni.
        assertTrue(firma.getIntent().getStringExtra("NOMBRE_ARCHIVO").startsWith("FIRMA_22222222J"));
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits on the server row because the PUT runs asynchronously; getOrDefault avoids a null
        // before VB_Encargado is set.
        TestSupport.waitFor(() -> !serverDoc().getOrDefault("VB_Encargado", "").toString().isEmpty());
        assertEquals("Aprobado EN", serverDoc().get("Estado"));
        // The screen flags VB_MODIFICADO on its own intent once the visto bueno lands; the local
        // row is checked only after that.
        TestSupport.waitFor(() -> doc.getIntent().getBooleanExtra("VB_MODIFICADO", false));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + SRV_DOC + "' and Estado='Aprobado EN'"));
    }

    /** Rejection up to the reason screen: menu "re", the signature the encargado lacks, confirm. */
    private Documento rejectUpToReason() throws Exception {
        // Shared start for the rejection tests: the visto bueno stage, the encargado's signature,
        // then a confirm dialog that leads on to the reason screen.
        Documento doc = pulled("22222222J", "enc1234", "Aprobado JT");
        shadowOf(doc).clickMenuItem(R.id.re);
        answer(doc, (FirmaPicker f) -> f.findViewById(R.id.fab_ok).performClick());
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        return doc;
    }

    /** The encargado rejects with a reason: PUT Rechazar carries it to the stand-in. */
    @Test
    public void encargadoRejectsWithReason() throws Exception {
        Documento doc = rejectUpToReason();
        answer(doc, (TextPicker t) -> {
            ((EditText) t.findViewById(R.id.txtTexto)).setText("Falta señalización");
            t.findViewById(R.id.fab_ok).performClick();
        });
        // The reason travels in the Comentario column and the server Estado becomes Rechazado EN.
        TestSupport.waitFor(() -> "Rechazado EN".equals(serverDoc().get("Estado")));
        assertEquals("Falta señalización", serverDoc().get("Comentario"));
    }

    /** While the sync service runs, the rejection waits in VBsPendientes for the service to send it. */
    @Test
    public void rejectionQueuedWhileSyncServiceRuns() throws Exception {
        Documento doc = rejectUpToReason();
        // Reports ServicioSubidaDatos as running to the shadow ActivityManager; with it running,
        // the rejection is queued locally instead of sent.
        ActivityManager.RunningServiceInfo sync = new ActivityManager.RunningServiceInfo();
        sync.service = new ComponentName(doc, ServicioSubidaDatos.class);
        shadowOf((ActivityManager) doc.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(sync));
        reason(doc, "Falta señalización");
        // The queued row keeps the type RE, the reason and the login of the encargado who
        // rejected.
        assertEquals(1, TestSupport.count("Select * from VBsPendientes where IdDocumento='" + SRV_DOC + "' and Tipo='RE' and Comentario='Falta señalización' and Login='22222222J'"));
        // The server is untouched while the row waits in the queue.
        assertEquals("Aprobado JT", serverDoc().get("Estado"));
    }

    /** An empty reason is refused on the reason screen, and leaving it stops the rejection. */
    @Test
    public void rejectionNeedsReason() throws Exception {
        Documento doc = rejectUpToReason();
        answer(doc, (TextPicker t) -> {
            // OK with an empty text sets an error on the field and leaves the screen open; only
            // cancel ends it.
            t.findViewById(R.id.fab_ok).performClick();
            assertNotNull(((EditText) t.findViewById(R.id.txtTexto)).getError());
            assertFalse(t.isFinishing());
            t.findViewById(R.id.fab_cancel).performClick();
        });
        // A wait whose condition holds at once, used to let TestSupport settle before the
        // follow-up dialog is read.
        TestSupport.waitFor(() -> true);
        assertEquals(doc.getString(R.string.obligatorio_comentario_rechazar_visto_bueno),
                shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString());
        assertEquals("Aprobado JT", serverDoc().get("Estado"));
    }

    /** The visto bueno stops at the problems found, here the unanswered question 2. */
    @Test
    public void unansweredQuestionBlocksApproval() throws Exception {
        // Rechazado JT is the seeded state here, and critical is still 0, so question 2 is seeded
        // with no answer.
        Documento doc = pulled("22222222J", "enc1234", "Rechazado JT");
        tab(doc, 4);
        // Opening the questions tab loads the permit's answer rows; waiting for question 2's row
        // ensures the check that follows can see it.
        TestSupport.waitFor(() -> TestSupport.count("Select * from DocumentosPRPsPreguntas where IdPregunta=2") == 1);
        // Without observations, a recorded audio is enough for the talk before the work.
        serverDoc().put("ObservacionesCharlaPrevia", "");
        doc.getDocumento().put("ObservacionesCharlaPrevia", "");
        // An audio row for this permit, marked uploaded and downloaded, which lets the
        // missing-observations problem be skipped.
        com.ellaza.elecnorprp.database.DbUtils.executeScript(doc, "INSERT INTO Audios (Audio, Subido, Descargado) Values('" + SRV_DOC + "_20240501100000000_3.mp3', 1, 1)");
        shadowOf(doc).clickMenuItem(R.id.vb);
        answer(doc, (FirmaPicker f) -> f.findViewById(R.id.fab_ok).performClick());
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> true);
        String shown = shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString();
        // The message counts unanswered questions; with only question 2 open the count formatted
        // in is 1.
        assertTrue(shown, shown.contains(String.format(doc.getString(R.string.preguntas_sin_contestar), "1")));
        assertFalse(shown, shown.contains(doc.getString(R.string.no_observaciones)));
        // The blocking question is flagged on its answer row, besides being counted in the
        // message.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas where IdPregunta=2 and ErrorValidacion=1"));
        assertTrue(serverDoc().getOrDefault("VB_Encargado", "").toString().isEmpty());
    }

    /** The view of a tab of the permit screen (the pager holds the pages apart from the window). */
    private static View page(Documento doc, int index) {
        // Reads the tab's custom view, the page itself, so views of unselected pages can be found.
        return ((TabLayout) doc.findViewById(R.id.tab_layout)).getTabAt(index).getCustomView();
    }

    private static void tab(Documento doc, int index) {
        ((TabLayout) doc.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // Lets the work started by selecting the tab run before the caller reads it.
        TestSupport.waitFor(() -> true);
    }

    /** The JT signs the permit as mando de brigada (question group -2): FirmaPicker, FirmaJT stored. */
    @Test
    public void jefeTrabajoSignsPermit() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        ExpandableListView groups = page(doc, 4).findViewById(R.id.lvGrupos);
        ExpandableListAdapter questions = groups.getExpandableListAdapter();
        // The last group of the questions list holds the mando de brigada row with the JT
        // signature button.
        int last = questions.getGroupCount() - 1;
        View row = questions.getChildView(last, 0, true, null, groups);
        row.findViewById(R.id.ivFirmaJT).performClick();
        FirmaPicker firma = answer(doc, (FirmaPicker f) -> f.findViewById(R.id.fab_ok).performClick());
        // Name is JT + the JT's dni + IdDocumento + .jpeg: for an id of X, JT11111111HX.jpeg.
        String file = "JT11111111H" + id + ".jpeg";
        assertEquals(file, firma.getIntent().getStringExtra("NOMBRE_ARCHIVO"));
        assertTrue(doc.getFileStreamPath(file).exists());
        // Besides the file, the row records TieneFirmaJT=1 for this id.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + id + "' and TieneFirmaJT=1"));
    }

    /** Opening a permit the JT signed elsewhere downloads the signature from the stand-in. */
    @Test
    public void jefeTrabajoSignatureIsDownloaded() throws Exception {
        Documento doc = pulled("22222222J", "enc1234", "Aprobado JT");
        // The FirmaJT seeded on the server row is written to a local file named by the same JT +
        // dni + id + .jpeg rule.
        TestSupport.waitFor(() -> doc.getFileStreamPath("JT11111111H" + SRV_DOC + ".jpeg").exists());
    }

    /** Taps the first row of a list screen (Picker, procedure picker), waiting for its rows. */
    private static void tapFirst(ListView list) {
        // Waits for the adapter and at least one row, because list screens fill asynchronously;
        // then taps row 0 with id 0.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** The JT adds an observation: Anomalia (anomaly picked from the list), row stored. */
    @Test
    public void addAnomaly() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        tab(doc, 5);
        doc.findViewById(R.id.fab_add_anomalia).performClick();
        answer(doc, (Anomalia a) -> {
            a.findViewById(R.id.btnBuscarAnomalia).performClick();
            // A nested answer: the anomaly screen starts its own Picker, which is answered before
            // the anomaly screen's FAB is pressed.
            answer(a, (Picker p) -> tapFirst(p.findViewById(R.id.lvPicker)));
            a.findViewById(R.id.fab).performClick();
        });
        TestSupport.waitFor(() -> true);
        // The first picker row gives IdAnomalia 1, and the permit is flagged TieneAnomalias=1.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsAnomalias where IdDocumento='" + id + "' and IdAnomalia=1"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + id + "' and TieneAnomalias=1"));
    }

    /** The JT adds a company to coordinate with: CoordinacionAlta, row stored with the next id. */
    @Test
    public void addCompanyCoordination() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        // Counted before adding, since the new permit may already carry coordination rows; the
        // check is one more than before.
        int before = TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + id + "'");
        tab(doc, 6);
        doc.findViewById(R.id.fab_add_coordinacion).performClick();
        answer(doc, (CoordinacionAlta c) -> {
            ((EditText) c.findViewById(R.id.txtEmpresa)).setText("Grúas del Norte");
            ((EditText) c.findViewById(R.id.txtFirmante)).setText("Luis Gruista");
            ((EditText) c.findViewById(R.id.txtTelefono)).setText("600000000");
            c.findViewById(R.id.fabOk).performClick();
        });
        TestSupport.waitFor(() -> true);
        assertEquals(before + 1, TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + id + "' and Empresa='Grúas del Norte'"));
    }

    /** The JT adds a procedure from the procedure picker: row stored for the permit. */
    @Test
    public void addProcedure() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        tab(doc, 7);
        doc.findViewById(R.id.fab_add_procedimiento).performClick();
        answer(doc, (Procedimiento_Picker p) -> {
            // The search button loads the procedure list that tapFirst then waits on.
            p.findViewById(R.id.btnBuscarEmpleado).performClick();
            tapFirst(p.findViewById(R.id.lvProcedimientos));
            p.findViewById(R.id.fab).performClick();
        });
        TestSupport.waitFor(() -> true);
        // Only the code's PR- prefix is checked, not a specific procedure.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsProcedimientos where IdDocumento='" + id + "' and CodProcedimiento like 'PR-%'"));
    }

    /** Answers the reason screen the permit opened with text (null: leaves it with the cancel button). */
    private static void reason(Documento doc, String text) {
        // A null text presses cancel without typing, as the tests of required reasons need.
        answer(doc, (TextPicker t) -> {
            if (text == null) {
                t.findViewById(R.id.fab_cancel).performClick();
                return;
            }
            ((EditText) t.findViewById(R.id.txtTexto)).setText(text);
            t.findViewById(R.id.fab_ok).performClick();
        });
        // Lets the permit screen process the reason before the caller asserts.
        TestSupport.waitFor(() -> true);
    }

    /** The JT opens his permit stopped by a critical answer, on the questions tab. */
    private Documento stopped() throws Exception {
        // Must be set before pulled seeds the rows, so question 2 carries NO=1 and the permit
        // opens stopped.
        critical = 1;
        Documento doc = pulled("11111111H", "jt1234", "");
        tab(doc, 4);
        // The block panel appears only after the questions tab has read the critical answer.
        TestSupport.waitFor(() -> page(doc, 4).findViewById(R.id.lyBloqueoPermiso).isShown());
        return doc;
    }

    /** Taps an app button that forwards the click when its short fade-in ends (frames are not drawn here). */
    private static void tap(View button) {
        // The click only starts the fade; the listener runs when the animation ends.
        button.performClick();
        Animation fade = button.getAnimation();
        // The first call at the current time starts the animation; the second, one second later,
        // is past the short fade's end and finishes it, running the forwarded click.
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
        TestSupport.waitFor(() -> true);
    }

    /** The JT cancels the stopped work with a reason, then recovers it with another. */
    @Test
    public void cancelAndRecoverWork() throws Exception {
        Documento doc = stopped();
        // Cancelling the stopped work takes a confirm dialog, then the reason screen.
        tap(page(doc, 4).findViewById(R.id.btnBloquear));
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        reason(doc, "Tormenta");
        // The cancel is logged with Bloqueado=1 and the reason, and the permit is marked
        // FinalizadoBloqueado=1.
        assertEquals(1, TestSupport.count("Select * from LogRespuestasCriticas where IdDocumento='" + SRV_DOC + "' and Bloqueado=1 and Comentario='Tormenta'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + SRV_DOC + "' and FinalizadoBloqueado=1"));
        tap(page(doc, 4).findViewById(R.id.btnDesbloquear));
        reason(doc, "Pasó la tormenta");
        // Recovering logs a second row with Bloqueado=0 and its own reason.
        assertEquals(1, TestSupport.count("Select * from LogRespuestasCriticas where IdDocumento='" + SRV_DOC + "' and Bloqueado=0 and Comentario='Pasó la tormenta'"));
    }

    /** Leaving the reason screen empty cancels nothing and says the reason is required. */
    @Test
    public void cancelWorkNeedsReason() throws Exception {
        Documento doc = stopped();
        tap(page(doc, 4).findViewById(R.id.btnBloquear));
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        reason(doc, null);
        assertEquals(doc.getString(R.string.obligatorio_comentario_cancelar_trabajo),
                shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString());
        assertEquals(0, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + SRV_DOC + "' and FinalizadoBloqueado=1"));
        // The whole log table stays empty, not just this permit's rows.
        assertEquals(0, TestSupport.count("Select * from LogRespuestasCriticas"));
    }

    /** The JT hands the permit over to the substitute RP at an entry time. */
    @Test
    public void handOverToSubstitute() throws Exception {
        Documento doc = pulled("11111111H", "jt1234", "");
        // The entry-time button on the general-data tab starts the hand-over through time_picker.
        page(doc, 0).findViewById(R.id.btnHoraEntradaRP).performClick();
        answer(doc, (time_picker t) -> t.findViewById(R.id.fab).performClick());
        TestSupport.waitFor(() -> TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        assertTrue(shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString()
                .startsWith("El permiso se transferirá de Juan Jefe Trabajo a Pedro Operario."));
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> true);
        // The transfer log keeps the former JT's dni.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsTransfer_Log where IdDocumento='" + SRV_DOC + "' and IdJefeTrabajo='11111111H'"));
        // After the hand-over the substitute's dni 55555555K becomes IdJefeTrabajo and his entry
        // time is filled.
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + SRV_DOC + "' and IdJefeTrabajo='55555555K' and FechaEntradaRPSuplente<>''"));
    }

    /** Opening a tab of a pulled permit fetches its rows from the stand-in and marks the tab local. */
    @Test
    public void tabFetchesItsRowsFromServer() throws Exception {
        Documento doc = pulled("22222222J", "enc1234", "Aprobado JT");
        // A pulled permit's coordination rows are not loaded until their tab is opened.
        assertEquals(0, TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + SRV_DOC + "'"));
        tab(doc, 6);
        // Local_COORDINACION=1 marks that the tab's rows are now held locally.
        TestSupport.waitFor(() -> TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + SRV_DOC + "' and Local_COORDINACION=1") == 1);
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + SRV_DOC + "' and Empresa='Grúas del Norte'"));
        assertTrue(TestSupport.texts(page(doc, 6)).contains("Grúas del Norte"));
    }

    /** A tab whose fetch failed shows the pending-data banner; tapping it fetches again. */
    @Test
    public void pendingDataBannerFetchesAgain() throws Exception {
        Documento doc = pulled("22222222J", "enc1234", "Aprobado JT");
        // With the server down, the tab's fetch fails and its banner, found by tag, becomes
        // visible.
        TestSupport.server.down = true;
        tab(doc, 6);
        View banner = page(doc, 6).findViewWithTag("AVISO_DATOS_PENDIENTES");
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        TestSupport.server.down = false;
        // Waits for the failed load to finish before the retry, so the two fetches do not overlap.
        TestSupport.waitFor(() -> doc.progressBar.getVisibility() != View.VISIBLE);
        // The retry through the banner fetches the row and hides the banner.
        banner.performClick();
        TestSupport.waitFor(() -> banner.getVisibility() != View.VISIBLE);
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsCoordinacionEmpresarial where IdDocumento='" + SRV_DOC + "'"));
    }

    /** The refresh button stores what the user typed in the permit. */
    @Test
    public void refreshSavesPermit() throws Exception {
        Documento doc = created("11111111H", "jt1234");
        String id = doc.getDocumento().getString("IdDocumento");
        tab(doc, 5);
        ((EditText) doc.findViewById(R.id.txtObservacionesCharlaPrevia)).setText("Charla dada");
        // The assertion follows at once with no wait, so the refresh button saves before it
        // returns.
        doc.findViewById(R.id.fab_refresh).performClick();
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPs where IdDocumento='" + id + "' and ObservacionesCharlaPrevia='Charla dada'"));
    }
}
