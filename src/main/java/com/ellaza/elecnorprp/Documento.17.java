package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.e_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import com.polyak.iconswitch.IconSwitch;
import java.util.Locale;

public class Documento extends DrawerActivity implements e_2 {

    private TabLayout tabLayout;
    private Menu menu;
    private LinearLayout contentLayout;
    private IpkImageButton agenteDescargaButton;
    private FloatingActionButton fabAdd;
    private LinearLayout sectionLayout;
    private IpkImageView epiPhotoView;
    private LinearLayout datosGeneralesLayout;
    private IpkButton aceptarButton;
    private PageViewAdapter datosProvider;
    private TextToSpeech textToSpeech;
    SpeechRecognizer speechRecognizer;
    private IconSwitch iconSwitch;
    private FloatingActionButton saveFab;
    private QuestionListAdapter questionAdapter;
    private SelectableListAdapter selectableAdapter;
    private DocumentAdapter adapter;
    private QuestionListAdapter extraQuestionAdapter;
    private TextView counterText;
    private final int requestCode;
    Boolean blockedFlag;
    TabLayout.g currentTab;
    private EntityList epiList;
    private EntityList anomalias;
    private String action;
    private Context context;

    @Override
    public void onBackPressed() {
        // Back is ignored while an operation is running, to avoid leaving mid-save.
        if (progressBar.getVisibility() == View.VISIBLE) {
            AppUtils.logAndToast(getString(R.string.operacion_en_proceso), context);
        } else if (!isActive()) {
            // If a visto bueno changed the document, the caller is told with RESULT_OK.
            if (this.getIntent().getBooleanExtra("VB_MODIFICADO", false)) {
                setResult(RESULT_OK, this.getIntent());
            }
            try {
                this.finish();
            } catch (Exception ex) {
                AppUtils.logException(ex, context);
            }
        } else {

            // The start fields are prepared before the change check, so the comparison sees the
            // final values.
            prepareStartFields();

            // The save prompt appears only when there are changes and the user is JT, the current
            // encargado or the current jefe de obra. Anyone else leaves without being asked.
            if (AppUtils.hasChanges(getOriginalDocumento(), getDocumento())
                    && (UserSession.isJt(context) || AppUtils.isCurrentEncargado(getDocumento(), context) || AppUtils.isCurrentJefeObra(getDocumento(), context))) {
                new androidx.appcompat.app.d_2.a_2(context)
                        .q(R.string.cambios_pendientes)
                        .g(R.string.preg_guardar_cambios)
                        .o(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (saveFab != null)
                                    saveFab.performClick();
                            }
                        }).j(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).i(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }).s();
            } else {
                if (this.getIntent().getBooleanExtra("VB_MODIFICADO", false)) {
                    setResult(RESULT_OK, this.getIntent());
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        action = this.getIntent().getStringExtra("ACCION");
        blockedFlag = false;

        initSpeechRecognizer();
        initTextToSpeech();

        if (this.getDocumento() == null) {
            if (action.equals("UPDATE")) {
                setDocumento((Entity) this.getIntent().getSerializableExtra("ENTIDAD"));
            } else if (this.getIntent().getStringExtra("ACCION").equals("INSERT")) {
                Entity documento = new Entity();
                // The condition 1=2 matches no row, so a new document starts without stored
                // values.
                documento.loadFromDatabase(context, "Select * From DocumentosPRPs Where 1=2");
                setDocumento(documento);
            }
        }

        // The locale is set before the layout is inflated, so the views use the document's country
        // language.
        AppUtils.setLocale(context, AppUtils.getCodPaisFromRow(getDocumento(), context));
        setContentView(R.layout.activity_documento);

        toolbar = findViewById(R.id.toolbar);
        G(toolbar);
        z().s(true);


        // The original copy is taken only once, so later change checks compare against the first
        // loaded state.
        if (getOriginalDocumento() == null)
            saveOriginalDocument(getDocumento().clone());

        // bind all graphic controls to activity
        bindViews();

        loadExcluirMinOperarios();

        collectDisabledViews(contentLayout);

        // setup all listeners (buttons + controls)
        setupListeners();

        // selects the correct switch status if proceeded
        if (iconSwitch != null)
            iconSwitch.setChecked(isSilent() ? IconSwitch.b_2.RIGHT : IconSwitch.b_2.LEFT);

        // now adjust and fill with the proper data the form
        loadFormData();


        if (tabLayout != null) {
            setupPager();
            setupTabs();
        }

        updateSectionVisibility();
        hideKeyboard();

        final String routingId = getDocumento().getString("IdDocumento");
        counterText.setText(AppUtils.getRiskDescriptions(routingId, context));

        if (getDocumento().getRaw("Location") != null)
            showCoordinates(getDocumento().getString("Location"));


        if (isInitialLoad() && !isVoiceEnabled()) {
            this.loadCabeceras();
        }


        // These loaded flags are reset on every create, so the tab contents load again.
        this.getIntent().putExtra("ANOMALIAS_CARGADAS", false);
        this.getIntent().putExtra("OPERARIOS_CARGADOS", false);
        this.getIntent().putExtra("PREGUNTAS_CARGADAS", false);

        this.switchTab(tabLayout.x(0));

        if (AppUtils.isCurrentWorkChief(getDocumento(), context)) {
            // Each switch starts with currentTab cleared, so every one of these tabs is visited in
            // turn. The last visit is tab 2, and currentTab is then set to tab 0 below.
            currentTab = null;
            this.switchTab(tabLayout.x(3));
            currentTab = null;
            this.switchTab(tabLayout.x(4));
            currentTab = null;
            this.switchTab(tabLayout.x(6));
            currentTab = null;
            this.switchTab(tabLayout.x(2));

        }
        currentTab = tabLayout.x(0);
        uploadSignature();
        applyContentLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_documento, menu);

        updateMenu(menu);

        // The menu is kept so it can be updated later.
        this.menu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Speech output is stopped before the engine is shut down.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.alerta_aemet) {
            if (hasAlertasMeteorologicas()) {
                new androidx.appcompat.app.d_2.a_2(context)
                        .r("ALERTAS METEOROLÓGICAS")
                        .h(Html.fromHtml(getAlertasMeteorologicasHtml(), new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                // Only the base64 payload is decoded, so the data URI prefix is
                                // removed first.
                                Bitmap bitmap = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                                Drawable d = new BitmapDrawable(context.getResources(), bitmap);

                                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                // The embedded image is scaled to at most a third of the screen
                                // width, keeping its aspect ratio. For example, on a 1080 px
                                // screen the limit is 360, so a 720x480 image is drawn at 360x240.
                                // Smaller images keep their own size.
                                int dialogWidth = Math.round(metrics.widthPixels / 3);
                                dialogWidth = (d.getIntrinsicWidth() <= dialogWidth) ? d.getIntrinsicWidth() : dialogWidth;
                                int dialogHeight = Math.round((d.getIntrinsicHeight() * dialogWidth) / d.getIntrinsicWidth());
                                d.setBounds(0, 0, dialogWidth, dialogHeight);

                                return d;
                            }
                        }, null))
                        .e(R.drawable.ic_warning)
                        .o(R.string.aceptar, null)
                        .s();
            }
        }

        if (item.getItemId() == R.id.vb) {

            if (getDocumento() == null)
                return false;

            // The start date is reduced to digits so it can be compared as a number with the
            // current time in yyyyMMddHHmm form. This only works if the stored text has exactly
            // those twelve digits. A value with seconds gives fourteen digits, which always
            // compares as later than now.
            Long fechaFormulario = Long.parseLong(getDocumento().getString("FechaInicio").replace("-", "").replace(" ", "").replace(":", ""));
            Long fechaActual = Long.parseLong(AppUtils.formatCurrentDate("yyyyMMddHHmm"));
            if (fechaFormulario > fechaActual) {
                AppUtils.showErrorSnackbar(toolbar, "FECHA/HORA DE INICIO POSTERIOR A LA ACTUAL");
                return false;
            }

            if (tabLayout != null && tabLayout.x(0) != null) {
                final TabLayout.g tabOne = tabLayout.x(0);
                tabOne.m();
            }

            // While offline, in silent mode, or while sync runs for the work chief, the approval
            // is not started online. The work chief confirms it directly, and everyone else gets a
            // message instead.
            if (!isConnected() || isSilent() ||
                    (AppUtils.isSyncServiceRunning(context) && AppUtils.isCurrentWorkChief(getDocumento(), context))) {
                if (AppUtils.isCurrentWorkChief(getDocumento(), context)) {
                    confirmApproval(true);
                } else {
                    try {
                        new androidx.appcompat.app.d_2.a_2(context)
                                .q(R.string.sin_conexion)
                                .g(R.string.visto_bueno_no_posible_sin_conexion)
                                .o(R.string.aceptar, null)
                                .e(R.drawable.ic_desconectado_light)
                                .s();
                    } catch (Exception ex) {
                        Log.e("ElecnorPRP", ex.getMessage(), ex);
                    }
                }

                return false;
            }

            // This flag must be set before loadCabeceras so the header load is treated as an
            // approval.
            getIntent().putExtra("DANDO_VB", true);

            this.loadCabeceras();
        } else if (item.getItemId() == R.id.re) {
            if (!isConnected() || isSilent()) {
                new androidx.appcompat.app.d_2.a_2(context)
                        .q(R.string.sin_conexion)
                        .g(R.string.visto_bueno_no_posible_sin_conexion)
                        .o(R.string.aceptar, null)
                        .e(R.drawable.ic_desconectado_light)
                        .s();

                return false;
            }

            // This flag must be set before loadCabeceras so the header load is treated as a
            // rejection.
            getIntent().putExtra("RECHAZANDO", true);

            this.loadCabeceras();
        } else if (item.getItemId() == R.id.guardar) {
            refreshDocument(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // An editable document is saved whenever the activity is paused, so edits survive being
        // interrupted.
        if (isActive())
            this.refreshDocument(false);

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.hideKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            if (context.getString(R.string.enable_log).equals("1")) {
                Log.d("ElecnorPRP", getLocalClassName() + " - Pasa OnStart");
            }

            // After returning, the selected tab is switched again with currentTab cleared, so its
            // content is rebuilt.
            if (tabLayout.getSelectedTabPosition() != 0) {
                currentTab = null;
                switchTab(tabLayout.x(tabLayout.getSelectedTabPosition()));
            }

            // A newly created document is saved once on its first start. setCargaInicial(false)
            // below makes sure this happens only once.
            if (this.isInitialLoad() && getIntent().getBooleanExtra("ALTA", false)) {
                refreshDocument(false);
            }

            this.setCargaInicial(false);

            if (isVoiceEnabled()) {
                restartRefreshTimer();
            }

            refreshControls();

            updateFabs(tabLayout.x(getIntent().getIntExtra("tabIndex", 0)));
        } catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getLocalizedMessage(), ex);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        // The document is saved again on stop.
        if (isActive())
            this.refreshDocument(false);

        super.onStop();
    }

    public void startSpeechRecognition() {
        if (speechRecognizer != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());


            speechRecognizer.startListening(intent);
        }
    }


}
