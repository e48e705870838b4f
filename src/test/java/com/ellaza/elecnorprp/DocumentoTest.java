package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.GridView;
import android.widget.ListView;

import com.ellaza.elecnorprp.database.DbUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.framework.time_picker;
import com.ellaza.elecnorprp.model.Entity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The permit screen, opened on a document the app created from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DocumentoTest {
    private Inicio home;
    private Documento doc;
    private ActivityController<Documento> docCtl;
    private String id;
    private final ShadowActivity.IntentForResult[] docSent = new ShadowActivity.IntentForResult[1];

    @After
    public void tearDown() {
        TestSupport.stop();
    }

    /** Taps the checkbox of the row at position of a selectable grid. */
    private static void tapRow(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.chkSELEC).performClick();
    }

    /** Taps the row of a selectable grid whose Descripcion is text. */
    private static void tapRow(GridView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (text.equals(((Entity) grid.getAdapter().getItem(i)).getString("Descripcion"))) tapRow(grid, i);
    }

    /** Builds the screen from last started for a result, as the system would; sent keeps the request. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> child(Activity from, ShadowActivity.IntentForResult[] sent) {
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        sent[0] = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(sent[0].intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, sent[0].intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the child's result back to from. */
    private static void answer(Activity from, ShadowActivity.IntentForResult sent, Activity child) {
        shadowOf(from).receiveResult(sent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** JT signs in, creates a document from the home screen's fab (first risk checked) and Inicio opens it. */
    private Documento openCreated() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        home = TestSupport.home("11111111H", "jt1234");
        home.findViewById(R.id.fab).performClick();
        DocumentoAlta alta = DocumentoTest.<DocumentoAlta>child(home, docSent).get();
        tapRow(alta.findViewById(R.id.gvRiesgos), "Riesgo eléctrico");
        alta.findViewById(R.id.fab).performClick();
        answer(home, docSent[0], alta);
        docCtl = child(home, docSent);
        doc = docCtl.get();
        id = ((Entity) doc.getIntent().getSerializableExtra("ENTIDAD")).getString("IdDocumento");
        TestSupport.waitFor(() -> true);
        return doc;
    }

    private String stored(String column) {
        return DbUtils.queryFirstRow(doc, "Select * from DocumentosPRPs where IdDocumento='" + id + "'").getString(column);
    }

    /** Taps an image button of the screen; its listener runs once the fade-in animation ends. */
    private void click(int viewId) {
        doc.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void type(int viewId, String text) {
        ((EditText) doc.findViewById(viewId)).setText(text);
    }

    /** Taps tab i (0 datos generales, 1 ubicación, 2 EPIs, 3 operarios, 4 preguntas, ...). */
    private void tab(int i) {
        ((TabLayout) doc.findViewById(R.id.tab_layout)).getTabAt(i).select();
        TestSupport.waitFor(() -> true);
    }

    /** Writes the previous talk (charla previa) on the observations tab, saves and opens the questions tab. */
    private void toQuestions() {
        tab(5);
        type(R.id.txtObservacionesCharlaPrevia, "Charla de seguridad");
        shadowOf(doc).clickMenuItem(R.id.guardar);
        tab(4);
    }

    private String screen() {
        return TestSupport.texts(doc.getWindow().getDecorView());
    }

    /** The first start saves the new document; the menu and pausing save; back with changes asks. */
    @Test
    public void savesOnMenuOnPauseAndAsksOnBack() throws Exception {
        openCreated();
        assertTrue(screen().contains(doc.getString(R.string.registro_actualizado)));
        type(R.id.txtTelefonoContacto, "600111222");
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("600111222", stored("TelefonoContacto"));
        type(R.id.txtTelefonoContacto, "600333444");
        docCtl.pause();
        assertEquals("600333444", stored("TelefonoContacto"));
        docCtl.resume();
        type(R.id.txtTelefonoContacto, "699");
        doc.onBackPressed();
        AlertDialog ask = (AlertDialog) TestSupport.dialog();
        assertEquals(doc.getString(R.string.preg_guardar_cambios), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(doc.isFinishing());
        assertEquals("600333444", stored("TelefonoContacto"));
    }

    /** Back with changes and "Sí" saves them and leaves. */
    @Test
    public void backWithChangesYesSavesAndLeaves() throws Exception {
        openCreated();
        type(R.id.txtTelefonoContacto, "655");
        doc.onBackPressed();
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(doc.isFinishing());
        assertEquals("655", stored("TelefonoContacto"));
    }

    /** Adding the second risk's PRP in edit mode links it and its questions; Inicio reopens the document. */
    @Test
    public void addPrpInEditModeReopensDocument() throws Exception {
        openCreated();
        toQuestions();
        doc.findViewById(R.id.btnAddPRP).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        DocumentoAlta edit = DocumentoTest.<DocumentoAlta>child(doc, sent).get();
        tapRow(edit.findViewById(R.id.gvRiesgos), "Riesgo en altura");
        edit.findViewById(R.id.fab).performClick();
        answer(doc, sent[0], edit);
        assertEquals(2, TestSupport.count("Select * from DocumentosPRPsPRPs where IdDocumento='" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas where IdPregunta=3 and IdDocumento='" + id + "'"));
        assertTrue(doc.isFinishing());
        answer(home, docSent[0], doc);
        Intent reopened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(id, ((Entity) reopened.getSerializableExtra("ENTIDAD")).getString("IdDocumento"));
    }

    /** Required fields carry the "* " mark; the Obra picker fills work and client, and they are saved. */
    @Test
    public void obraPickerFillsGeneralData() throws Exception {
        openCreated();
        TextInputLayout obraBox = (TextInputLayout) doc.findViewById(R.id.txtObra).getParent().getParent();
        assertTrue(obraBox.getHint().toString().startsWith("* "));
        doc.findViewById(R.id.btnNumObra).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        Obra_Picker picker = DocumentoTest.<Obra_Picker>child(doc, sent).get();
        ListView obras = picker.findViewById(R.id.lvObras);
        TestSupport.waitFor(() -> obras.getAdapter() != null && obras.getAdapter().getCount() > 0);
        obras.performItemClick(null, 0, 0);
        picker.findViewById(R.id.fab).performClick();
        answer(doc, sent[0], picker);
        assertEquals("Línea Norte 20kV", stored("Obra"));
        assertEquals("Eléctrica Ejemplo", stored("Cliente"));
        click(R.id.btnHoraFin);
        time_picker hora = DocumentoTest.<time_picker>child(doc, sent).get();
        TimePicker clock = hora.findViewById(R.id.timePicker);
        clock.setHour(18);
        clock.setMinute(30);
        hora.findViewById(R.id.fab).performClick();
        answer(doc, sent[0], hora);
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("18:30", stored("HoraFin"));
    }

    /** Opens the Picker Documento starts from button and taps the row whose column is value. */
    private void pick(int button, String column, String value) {
        click(button);
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        Picker picker = DocumentoTest.<Picker>child(doc, sent).get();
        ListView list = picker.findViewById(R.id.lvPicker);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (value.equals(((Entity) list.getAdapter().getItem(i)).getString(column))) list.performItemClick(null, i, i);
        answer(doc, sent[0], picker);
    }

    /** A new DN clears the delegation below it and is saved; the delegation and client pickers fill their fields. */
    @Test
    public void pickersFillGeneralData() throws Exception {
        openCreated();
        pick(R.id.btnDireccion, "Direccion", "Dirección Norte");
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("2", stored("IdDN"));
        assertEquals("Dirección Norte", stored("DN"));
        assertEquals("", stored("IdDEL"));
        pick(R.id.btnDelegacion, "Delegacion", "Delegación Bilbao");
        pick(R.id.btnCliente, "Cliente", "Eléctrica Ejemplo");
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("Delegación Bilbao", stored("DEL"));
        assertEquals("Eléctrica Ejemplo", stored("Cliente"));
    }

    private static final String Q4 = "Select * from DocumentosPRPsPreguntas where IdPregunta=4 and IdDocumento=";

    /** Checking a PRP option adds the questions of its type; unchecking removes them (with a _Delete row). */
    @Test
    public void prpOptionAddsAndRemovesQuestions() throws Exception {
        openCreated();
        toQuestions();
        tapRow(doc.findViewById(R.id.gvPRPsOpciones), "Maniobra en centro");
        assertEquals(1, TestSupport.count(Q4 + "'" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPRPsOpciones where Seleccionado=1 and IdDocumento='" + id + "'"));
        tapRow(doc.findViewById(R.id.gvPRPsOpciones), "Maniobra en centro");
        assertEquals(0, TestSupport.count(Q4 + "'" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas_Delete where IdPregunta=4 and IdDocumento='" + id + "'"));
    }

    /** Opens the employee picker from button and taps the employee with dni. */
    private void pickEmployee(int button, String dni) {
        doc.findViewById(button).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        Empleado_Picker picker = DocumentoTest.<Empleado_Picker>child(doc, sent).get();
        ListView list = picker.findViewById(R.id.lvPicker);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (dni.equals(((Entity) list.getAdapter().getItem(i)).getString("dni"))) list.performItemClick(null, i, i);
        answer(doc, sent[0], picker);
    }

    /** A role picked through Empleado_Picker joins the operarios; its delete button or N/A switch removes it. */
    @Test
    public void rolePickedAndCleared() throws Exception {
        openCreated();
        pickEmployee(R.id.btnSeñalista, "55555555K");
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("55555555K", stored("IdSeñalista"));
        String operario = "Select * from DocumentosPRPsOperarios where Dni='55555555K' and IdDocumento='" + id + "'";
        assertEquals(1, TestSupport.count(operario));
        click(R.id.btnSeñalistaDelete);
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("", stored("IdSeñalista"));
        assertEquals(0, TestSupport.count(operario));
        pickEmployee(R.id.btnAgenteDescarga, "55555555K");
        assertEquals(1, TestSupport.count(operario));
        ((CompoundButton) doc.findViewById(R.id.swNAAgenteDescarga)).setChecked(false);
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("1", stored("NAAgenteDescarga"));
        assertEquals(0, TestSupport.count(operario));
        // An operario given a second role keeps his one row, and later picks still number theirs.
        pickEmployee(R.id.btnSeñalista, "55555555K");
        pickEmployee(R.id.btnRespVerificaPruebas, "55555555K");
        assertEquals(1, TestSupport.count(operario));
        pickEmployee(R.id.btnOperarioLocal, "33333333P");
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsOperarios where Dni='33333333P' and IdDocumento='" + id + "'"));
    }

    /** Answers the latest dialog with button, then the TextPicker it opens with text (null cancels). */
    private void reason(int button, String text) {
        ((AlertDialog) TestSupport.dialog()).getButton(button).performClick();
        TestSupport.waitFor(() -> true);
        write(text);
    }

    /** Answers the TextPicker the screen opened with text (null cancels). */
    private void write(String text) {
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        TextPicker picker = DocumentoTest.<TextPicker>child(doc, sent).get();
        if (text == null) picker.findViewById(R.id.fab_cancel).performClick();
        else {
            ((EditText) picker.findViewById(R.id.txtTexto)).setText(text);
            picker.findViewById(R.id.fab_ok).performClick();
        }
        answer(doc, sent[0], picker);
    }

    private static final String MISSING_EPIS = "Select * from DocumentosPRPsEPIsEPCs where IfNull(Presente,0)=0 and IdDocumento=";

    /** Unchecking a mandatory EPI asks a reason; the reason is logged as a blocking critical answer. */
    @Test
    public void mandatoryEpiUncheckedWithReasonIsLogged() throws Exception {
        openCreated();
        tab(2);
        tapRow(doc.findViewById(R.id.gvEpis), "Guantes aislantes");
        reason(DialogInterface.BUTTON_POSITIVE, "Sin guantes de repuesto");
        assertEquals(1, TestSupport.count(MISSING_EPIS + "'" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from LogRespuestasCriticas where Bloqueado=1 and IdDocumento='" + id + "'"));
        assertEquals("1", stored("TieneEpisCriticas"));
    }

    /** A mandatory EPI unchecked without a reason is put back and the user is told a comment is required. */
    @Test
    public void mandatoryEpiUncheckedWithoutReasonIsPutBack() throws Exception {
        openCreated();
        tab(2);
        tapRow(doc.findViewById(R.id.gvEpis), "Guantes aislantes");
        reason(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals(doc.getString(R.string.obligatorio_comentario), shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString());
        assertEquals(0, TestSupport.count(MISSING_EPIS + "'" + id + "'"));
        assertEquals(0, TestSupport.count("Select * from LogRespuestasCriticas where IdDocumento='" + id + "'"));
    }

    private void addOperario(String name, String dni) {
        doc.findViewById(R.id.fab_add_operario).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        OperarioAlta alta = DocumentoTest.<OperarioAlta>child(doc, sent).get();
        ((EditText) alta.findViewById(R.id.txtNombre)).setText(name);
        ((EditText) alta.findViewById(R.id.txtDni)).setText(dni);
        alta.findViewById(R.id.fabOk).performClick();
        answer(doc, sent[0], alta);
    }

    /** An operario is added once per dni and a long press deletes it (with a _Delete row for the server). */
    @Test
    public void operarioAddedOnceAndDeleted() throws Exception {
        openCreated();
        tab(3);
        String row = "Select * from DocumentosPRPsOperarios where Dni='66666666Q' and IdDocumento='" + id + "'";
        addOperario("Luis Subcontrata", "66666666Q");
        assertEquals(1, TestSupport.count(row));
        addOperario("Luis Subcontrata", "66666666Q");
        assertEquals("El operario ya ha sido añadido", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestSupport.count(row));
        ListView list = doc.findViewById(R.id.lvOperarios);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("66666666Q".equals(((Entity) list.getAdapter().getItem(i)).getString("Dni")))
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(0, TestSupport.count(row));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsOperarios_Delete where IdDocumento='" + id + "'"));
    }

    /** Checks radio button (rbSi/rbNo/rbNa) of question child of the first questions group. */
    private void answerQuestion(int child, int radio) {
        ExpandableListView groups = doc.findViewById(R.id.lvGrupos);
        View row = groups.getExpandableListAdapter().getChildView(0, child, false, null, groups);
        ((RadioButton) row.findViewById(radio)).setChecked(true);
        TestSupport.waitFor(() -> true);
    }

    /** In a single-PRP document a question answered before the previous one is refused; in order it is saved. */
    @Test
    public void questionsAnsweredInOrder() throws Exception {
        openCreated();
        toQuestions();
        String answered = "Select * from DocumentosPRPsPreguntas where SI=1 and IdDocumento='" + id + "'";
        answerQuestion(1, R.id.rbSi);
        assertTrue(shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString().startsWith(doc.getString(R.string.msg_orden_preguntas)));
        assertEquals(0, TestSupport.count(answered));
        answerQuestion(0, R.id.rbSi);
        assertEquals(1, TestSupport.count(answered + " and IdPregunta=1"));
    }

    /** A critical answer (NO where NO is critical) asks a reason, logged as a blocking critical answer. */
    @Test
    public void criticalAnswerWithReasonIsLogged() throws Exception {
        openCreated();
        toQuestions();
        answerQuestion(0, R.id.rbNo);
        reason(DialogInterface.BUTTON_POSITIVE, "Línea sin verificar");
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas where NO=1 and IdPregunta=1 and IdDocumento='" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from LogRespuestasCriticas where IdPregunta=1 and Bloqueado=1 and IdDocumento='" + id + "'"));
        assertEquals("1", stored("TienePreguntasCriticas"));
    }

    /** A question's input is stored through TextPicker; its SI answer, accepted, adds the linked PRP and its questions. */
    @Test
    public void inputFieldAndLinkedPrpAnswer() throws Exception {
        openCreated();
        toQuestions();
        tapRow(doc.findViewById(R.id.gvPRPsOpciones), "Maniobra en centro");
        ExpandableListView groups = doc.findViewById(R.id.lvGrupos);
        groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).findViewById(R.id.lyInput).performClick();
        write("M-123");
        assertEquals(1, TestSupport.count(Q4 + "'" + id + "' and Input='M-123'"));
        answerQuestion(0, R.id.rbSi);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(2, TestSupport.count("Select * from DocumentosPRPsPRPs where IdDocumento='" + id + "'"));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas where IdPregunta=3 and IdDocumento='" + id + "'"));
    }

    /** A critical answer without a reason is reset and the user is told a comment is required. */
    @Test
    public void criticalAnswerWithoutReasonIsReset() throws Exception {
        openCreated();
        toQuestions();
        answerQuestion(0, R.id.rbNo);
        reason(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals(doc.getString(R.string.obligatorio_comentario), shadowOf((AlertDialog) TestSupport.dialog()).getMessage().toString());
        assertEquals(0, TestSupport.count("Select * from DocumentosPRPsPreguntas where NO=1 and IdDocumento='" + id + "'"));
    }

    /** Plays the host's camera: writes a picture into the file the camera intent names and answers OK. */
    private void shoot() throws Exception {
        TestSupport.waitFor(() -> shadowOf(doc).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(doc).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = doc.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(doc).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The attached row of the questions list that shows text. */
    private View questionRow(String text) {
        ExpandableListView groups = doc.findViewById(R.id.lvGrupos);
        for (int i = 0; i < groups.getChildCount(); i++)
            if (TestSupport.texts(groups.getChildAt(i)).contains(text)) return groups.getChildAt(i);
        return null;
    }

    /** A question photo from the camera is stored as <IdDoc>-<IdPregunta>.jpeg on its answer row. */
    @Test
    public void questionPhotoCaptured() throws Exception {
        openCreated();
        toQuestions();
        questionRow("ausencia de tensión").findViewById(R.id.ivFoto).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shoot();
        Entity answer = DbUtils.queryFirstRow(doc, "Select * from DocumentosPRPsPreguntas where IdPregunta=1 and IdDocumento='" + id + "'");
        assertEquals(id + "-1.jpeg", answer.getString("Foto"));
        assertTrue(doc.getFileStreamPath(id + "-1.jpeg").exists());
    }

    /** A camera photo (the host's camera writes the file it was given) is stored, previewed and deleted. */
    @Test
    public void photoCapturedPreviewedAndDeleted() throws Exception {
        openCreated();
        tab(5);
        doc.findViewById(R.id.fab_foto).performClick();
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shoot();
        String fotos = "Select * from DocumentosPRPsAnomaliasFotos where IdDocumento='" + id + "'";
        assertEquals(1, TestSupport.count(fotos));
        String file = DbUtils.queryFirstRow(doc, fotos).getString("Foto");
        assertTrue(doc.getFileStreamPath(file).exists());
        GridView grid = doc.findViewById(R.id.gvFotos);
        grid.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(doc).getNextStartedActivity().getAction());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(0, TestSupport.count(fotos));
        assertTrue(!doc.getFileStreamPath(file).exists());
    }

    /** Once the speech engine is ready, the voice icon reads the question and a spoken "si" answers it. */
    @Test
    public void voiceReadsQuestionAndTakesSpokenAnswer() throws Exception {
        openCreated();
        toQuestions();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.waitFor(() -> true);
        questionRow("ausencia de tensión").findViewById(R.id.ivVoz).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(tts).getLastSpokenText().contains("ausencia de tensión"));
        shadowOf(tts).getUtteranceProgressListener().onDone("1");
        TestSupport.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("si")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        TestSupport.waitFor(() -> true);
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsPreguntas where SI=1 and IdPregunta=1 and IdDocumento='" + id + "'"));
    }

    /**
     * On the map tab a tap sets the work location; the AEMET alerts whose polygon holds it are linked and flagged.
     * Two alert files each end in an area with no geocode: that area is lost, but their first areas and the other
     * files are all loaded.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void mapTapAndWeatherAlerts() throws Exception {
        openCreated();
        Map<String, Object> files = (Map<String, Object>) TestSupport.server.seed.get("aemet");
        String alert = files.values().iterator().next().toString();
        for (String code : new String[]{"350101", "380101"})
            files.put("Z_" + code + ".xml", alert.replace("<value>722802</value>", "<value>" + code + "</value>")
                    .replaceAll("<polygon>[^<]*", "<polygon>28.0,-16.0 28.5,-16.0 28.5,-15.5 28.0,-16.0")
                    .replace("</area>", "</area><area><areaDesc>Canarias</areaDesc></area>"));
        tab(1);
        TestSupport.waitFor(() -> TestSupport.count("Select * from DocumentosPRPsAlertasMeteorologicas where IdDocumento='" + id + "'") == 1);
        assertEquals(3, TestSupport.count("Select * from AlertasAemet where GeoCode in ('722802', '350101', '380101')"));
        Field field = MapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(doc.getFragmentManager().findFragmentById(R.id.map));
        assertTrue(map.polygons.size() > 0);
        map.onMapClickListener.onMapClick(new LatLng(40.45, -3.69));
        shadowOf(doc).clickMenuItem(R.id.guardar);
        assertEquals("-3.69#40.45", stored("Location"));
    }

    /** An EPI added through the picker is stored as manual; unchecking it removes it (with a _Delete row). */
    @Test
    public void manualEpiAddedAndRemoved() throws Exception {
        openCreated();
        tab(2);
        doc.findViewById(R.id.fab_add_epi).performClick();
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        Picker picker = DocumentoTest.<Picker>child(doc, sent).get();
        ListView list = picker.findViewById(R.id.lvPicker);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Arnés anticaídas".equals(((Entity) list.getAdapter().getItem(i)).getString("Descripcion")))
                list.getAdapter().getView(i, null, list).performClick();
        picker.findViewById(R.id.fab_validar_seleccion).performClick();
        answer(doc, sent[0], picker);
        String manual = "Select * from DocumentosPRPsEPIsEPCs where Manual=1 and IdEpiEpc=3 and IdDocumento='" + id + "'";
        assertEquals(1, TestSupport.count(manual));
        tapRow(doc.findViewById(R.id.gvEpis), "Arnés anticaídas");
        assertEquals(0, TestSupport.count(manual));
        assertEquals(1, TestSupport.count("Select * from DocumentosPRPsEPIsEPCs_Delete where IdEpiEpc=3 and IdDocumento='" + id + "'"));
    }
}
