/*
 * Settings screen for the Config record: the service URL, the upload interval, the service end
 * hour and the cleanup of old files. onCreate loads the stored Config entity, or an empty one, and
 * applies defaults. It then fills the form, and only after that binds the listeners. The save
 * button checks that the URL is not empty and the interval is above zero, stores the record,
 * restarts ServicioSubidaDatos and closes. The cleanup switch and the clean button store their
 * values at once. The end hour comes back from the time_picker activity through onActivityResult.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.time_picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;

public class Config extends DrawerActivity {
    private Entity settings;
    private EditText urlInput;
    private EditText intervaloInput;
    private LinearLayout parametrosLayout;
    private LinearLayout limpiezaLayout;
    private LinearLayout horaFinLayout;
    private FloatingActionButton saveButton;
    private boolean errorUrl = false;
    private Context context;
    private EditText horaInput;
    private IpkImageButton horaButton;
    private Switch limpiezaSwitch;
    private EditText semanasInput;
    private IpkButton limpiarButton;
    private boolean accesoDesdeMenu = false;

    /**
     * Visibility 0 is VISIBLE and 8 is GONE. The parameters row, the weeks input and the clean
     * button follow the switch together, both at startup and on each toggle.
     */
    private void setCleanupEnabled(boolean enabled) {
        LinearLayout linearLayout = this.parametrosLayout;
        int i;
        if (enabled) {
            i = 0;
        } else {
            i = 8;
        }
        linearLayout.setVisibility(i);
        this.semanasInput.setEnabled(enabled);
        this.limpiarButton.setEnabled(enabled);
    }

    /** Returns the interval as an int, or 0 when the text is not a valid int. */
    private static int parseIntervalo(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // Non-numeric text maps to 0, so the save check rejects it. For example, "abc" becomes
            // 0, which fails the "> 0" test and puts an error on the interval field.
            return 0;
        }
    }

    /**
     * Each view is null-checked, so a layout without one of them just loses that handler. This
     * must run after onCreate has looked up the views.
     */
    private void bindListeners() {
        ImageButton imageButton = this.saveButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    String str;
                    EditText editText = Config.this.intervaloInput;
                    if (editText != null) {
                        str = Config.this.intervaloInput.getText().toString();
                    } else {
                        // A missing interval view gives "0", which fails the check below and
                        // blocks the save.
                        str = "0";
                    }
                    if (AppUtils.isNullOrEmpty(str)) {
                        // Blank text is also treated as "0", so an empty field is rejected rather
                        // than parsed.
                        str = "0";
                    }
                    // The URL is checked first, so each click shows at most one error, either on
                    // the URL or on the interval.
                    if (TextUtils.isEmpty(Config.this.urlInput.getText().toString())) {
                        Config.this.urlInput.setError(Config.this.getString(R.string.introduzca_url_valida));
                    } else if (parseIntervalo(str) <= 0) {
                        Config.this.intervaloInput.setError(Config.this.getString(R.string.err_intervalo_mayor_0));
                    } else {
                        try {
                            AppUtils.readFormFields(Config.this.context, Config.this.settings);
                            // The switch state is written explicitly as 1 or 0 after the form
                            // fields have been read.
                            Config.this.settings.put("LimpiarArchivosAntiguos", Config.this.limpiezaSwitch.isChecked() ? 1 : 0);
                            // Only a successful save sets RESULT_OK, stops and then starts the
                            // sync service in that order, and finishes. A false result leaves the
                            // screen open.
                            if (ConfigHelper.saveConfig(Config.this.settings, Config.this.context)) {
                                Config.this.setResult(RESULT_OK);
                                Config.this.stopSyncService();
                                Config.this.startSyncService();
                                Config.this.finish();
                            }
                        } catch (Exception e) {
                            // An exception from reading or saving is handed to logAndToastError,
                            // and the screen stays open.
                            AppUtils.logAndToastError(e, Config.this.context);
                        }
                    }
                }
            });
        }
        Switch cleanupSwitch = this.limpiezaSwitch;
        if (cleanupSwitch != null) {
            cleanupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override // android.widget.CompoundButton.OnCheckedChangeListener
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Toggling saves straight away without the save button. The weeks text is
                    // stored as typed, with no validation.
                    Config.this.setCleanupEnabled(isChecked);
                    Config.this.settings.put("LimpiarArchivosAntiguos", isChecked ? 1 : 0);
                    Config.this.settings.put("SemanasPermanenciaArchivos", Config.this.semanasInput.getText().toString());
                    ConfigHelper.saveConfig(Config.this.settings, Config.this.context);
                }
            });
        }
        IpkButton ipkButton = this.limpiarButton;
        if (ipkButton != null) {
            ipkButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    Config.this.settings.put("LimpiarArchivosAntiguos", Config.this.limpiezaSwitch.isChecked() ? 1 : 0);
                    Config.this.settings.put("SemanasPermanenciaArchivos", Config.this.semanasInput.getText().toString());
                    ConfigHelper.saveConfig(Config.this.settings, Config.this.context);
                    // Both cleanup values are stored before the purge runs. The snackbar shows the
                    // count returned by purgeOldDocumentFiles, followed by the archivos and
                    // eliminados strings.
                    AppUtils.showErrorSnackbar(view, AppUtils.purgeOldDocumentFiles(Config.this.context) + " " + Config.this.getString(R.string.archivos) + " " + Config.this.getString(R.string.eliminados));
                }
            });
        }
        IpkImageButton ipkImageButton = this.horaButton;
        if (ipkImageButton != null) {
            ipkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // The current hour text, or "" when the view is missing, goes out as HORA. The
                    // picked value returns to onActivityResult under RequestCodes.HORA_FIN.
                    Intent intent = new Intent(Config.this.getApplicationContext(), time_picker.class);
                    intent.putExtra("HORA", Config.this.horaInput != null ? Config.this.horaInput.getText().toString() : "");
                    Config.this.startActivityForResult(intent, RequestCodes.HORA_FIN);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is applied only when the request code matches, the result is OK and HORA is
        // present. Applying it also clears any earlier error on the hour field.
        if (requestCode == RequestCodes.HORA_FIN && resultCode == RESULT_OK && intent.getStringExtra("HORA") != null) {
            this.horaInput.setError(null);
            this.horaInput.setText(intent.getStringExtra("HORA"));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_config);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // ERROR_URL marks the URL field with an error at the end of onCreate. ACCESO_DESDE_MENU
        // shows the cleanup section and limits URL editing to admins.
        this.errorUrl = getIntent().getBooleanExtra("ERROR_URL", false);
        this.accesoDesdeMenu = getIntent().getBooleanExtra("ACCESO_DESDE_MENU", false);
        this.context = this;
        Entity config = ConfigHelper.getConfig(this);
        this.settings = config;
        if (config == null) {
            // No stored configuration: start from an empty Config row
            config = new Entity();
            this.settings = config;
            // The condition 1=2 matches no row, so this query selects nothing from Config.
            config.loadFromDatabase(this.context, "Select * from Config where 1=2");
        }
        // When the stored Url is empty, the URL string resource is used as the default.
        if (AppUtils.isNullOrEmpty(this.settings.getRaw("Url"))) {
            this.settings.put("Url", getString(R.string.URL));
        }
        this.saveButton = (FloatingActionButton) findViewById(R.id.fab);
        this.urlInput = (EditText) findViewById(R.id.txtUrl);
        this.limpiezaSwitch = (Switch) findViewById(R.id.chkLimpiarArchivosAntiguos);
        this.semanasInput = (EditText) findViewById(R.id.txtSemanasPermanenciaArchivos);
        this.parametrosLayout = (LinearLayout) findViewById(R.id.lyParametrosLimpieza);
        this.limpiezaLayout = (LinearLayout) findViewById(R.id.lyLimpieza);
        this.horaFinLayout = (LinearLayout) findViewById(R.id.lyHoraFinServicio);
        this.limpiarButton = (IpkButton) findViewById(R.id.btnLimpiarArchivosAntiguos);
        this.horaButton = (IpkImageButton) findViewById(R.id.btnHoraFin);
        // The cleanup section is VISIBLE (0) only when the screen was opened from the menu, and
        // GONE (8) otherwise.
        this.limpiezaLayout.setVisibility(this.accesoDesdeMenu ? 0 : 8);
        this.horaInput = (EditText) findViewById(R.id.txtHoraFinServicio);
        this.intervaloInput = (EditText) findViewById(R.id.txtIntervaloServicio);
        // The URL is editable when the screen is not opened from the menu, or when it is opened
        // from the menu by an admin.
        this.urlInput.setEnabled(!this.accesoDesdeMenu || UserSession.isAdmin(this.context));
        // When the cleanup flag was never stored, it defaults to 1 and SemanasPermanenciaArchivos
        // also defaults to 1.
        if (AppUtils.isNullOrEmpty(this.settings.getRaw("LimpiarArchivosAntiguos"))) {
            this.settings.put("LimpiarArchivosAntiguos", 1);
            this.settings.put("SemanasPermanenciaArchivos", 1);
        }
        // The switch is set before bindListeners, so this initial setChecked does not trigger the
        // listener's immediate save.
        this.limpiezaSwitch.setChecked(this.settings.isTrue("LimpiarArchivosAntiguos"));
        setCleanupEnabled(this.settings.isTrue("LimpiarArchivosAntiguos"));
        try {
            AppUtils.fillViews(this, null, this.settings, this.context);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, this.context);
        }
        // These defaults run after fillViews, so they fill only what the stored settings left
        // empty: 18:00 for the hour and 5 for the interval.
        if (AppUtils.isNullOrEmpty(this.horaInput.getText().toString())) {
            this.horaInput.setText("18:00");
        }
        if (AppUtils.isNullOrEmpty(this.intervaloInput.getText().toString())) {
            this.intervaloInput.setText("5");
        }
        if (this.errorUrl) {
            this.urlInput.setError(getString(R.string.url_incorrecta));
        }
        // Listeners are bound last, once every view has been found and filled, so the startup
        // values do not fire any saves.
        bindListeners();
    }
}
