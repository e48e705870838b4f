/*
 * Runs the startup sequence before the login screen. It checks permissions, optionally resets the
 * database, checks that location is on, makes sure a config with a Url exists by saving defaults
 * when needed, and pulls the country list asynchronously. A successful pull, or a failed one when
 * a country is already saved, opens Login after 1.5 s. Permission results and returns from the
 * location settings screens re-enter this flow at the right step. The CARGA_INICIAL flag is stored
 * as an extra on this activity's own intent, and goToLogin reads it back.
 */
package com.ellaza.elecnorprp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;
import com.ellaza.elecnorprp.utils.RequestCodes;

public class Splash extends DrawerActivity
{

    /**
     * Set to this in onCreate and cast to Activity wherever a permission check needs one.
     */
    Context activityContext;

    /**
     * Sets this activity as listener, so the outcome arrives in onResult with action PULL_PAISES.
     */
    private void pullPaises()
    {
        TaskParams taskParams = new TaskParams();
        taskParams.setAction(getString(R.string.PULL_PAISES));
        taskParams.setListener(this);
        taskParams.setContext(getApplicationContext());

        AppUtils.runAsyncTask(taskParams);
    }


    /**
     * Returns silently when permissions are not yet granted, and the flow then continues in
     * onRequestPermissionsResult. Only onCreate passes true, so returning from the location
     * settings screens does not touch the database again.
     */
    private void continueStartup(boolean permitirReiniciarBBDD)
    {

        boolean permisosConcedidos = AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
        if (permisosConcedidos)
        {

            if (permitirReiniciarBBDD)
            {
                // saber si actualizar o no la BBDD
                Intent intent = getIntent();
                // needsDatabaseReset is asked before resetDatabase runs, and its answer is kept as
                // CARGA_INICIAL for goToLogin.
                boolean resetear = AppUtils.needsDatabaseReset(activityContext);
                intent.putExtra("CARGA_INICIAL", resetear);

                //RESETEAMOS LA BBDD
                AppUtils.resetDatabase(activityContext);
            }

            if (AppUtils.checkLocationEnabled(activityContext)) {
                initConfig();
            } else {
                // The flow resumes in onActivityResult when a LOCATION_SETTINGS or GPS_SETTINGS
                // request returns with location enabled.
                setVisible(false);
            }
        }
    }

    /**
     * After 1.5 s it opens Login and finishes this activity. An initial load is requested when a
     * reset was flagged, when the last load for the saved country failed, or when that country has
     * no load yet. For example, a saved country with a completed, error-free load and no reset
     * flag gives false.
     */
    private void goToLogin() {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent mainIntent = new Intent(getApplicationContext(), Login.class);
                String codPais = AppUtils.getCodPaisPref(activityContext);
                boolean hayCodPais = AppUtils.hasInitialLoad(codPais, activityContext);
                boolean error = AppUtils.hasInitialLoadError(codPais, activityContext);
                boolean cargaInicial = getIntent().getBooleanExtra("CARGA_INICIAL", false) || error || !hayCodPais;
                mainIntent.putExtra("CARGA_INICIAL", cargaInicial);
                startActivity(mainIntent);
                finish();
            }
        }, 1500);
    }

    /**
     * With a Url already in the config it goes straight to the country pull. Otherwise it forces
     * an initial load, fills the missing defaults, saves the config and then pulls. Permissions
     * are checked again before each pull.
     */
    private void initConfig() {
        Entity config = ConfigHelper.getConfig(activityContext);

        boolean hayUrl = (config != null && !AppUtils.isNullOrEmpty(config.getRaw("Url"))) ? true : false;
        if (hayUrl) {
            boolean permisosConcedidos = AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
            //INICIAMOS CARGA BBDDD (CARGA DATOS)
            if (permisosConcedidos) {
                pullPaises();
            }
        } else {

            getIntent().putExtra("CARGA_INICIAL", true);


            //SI NO TENEMOS CONFIG LA CREAMOS
            if (config == null) {
                config = new Entity();
            }
            //añadimos valores por defecto
            if (AppUtils.isNullOrEmpty(config.getRaw("Url"))) {
                config.put("Url", getString(R.string.URL));
            }
            if (AppUtils.isNullOrEmpty(config.getRaw("LimpiarArchivosAntiguos"))) {
                // Both cleanup values are written only when LimpiarArchivosAntiguos is missing,
                // giving cleanup enabled with one week of retention.
                config.put("LimpiarArchivosAntiguos", 1);
                config.put("SemanasPermanenciaArchivos", 1);
            }

            //GUARDAMOS LA CONFIG CON DATOS POR DEFECTO
            ConfigHelper.saveConfig(config, activityContext);

            boolean permisosConcedidos = AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
            //INICIAMOS CARGA BBDDD (CARGA DATOS)
            if (permisosConcedidos) {
                pullPaises();
            }

        }

    }

    /**
     * On a failed country pull with a saved country code, startup continues to Login with the
     * existing data. With no saved country there is nothing to work with, so the process exits on
     * accept, on cancel, or if the dialog itself fails.
     */
    @Override
    public void onResult(TaskParams params)
    {
        super.onResult(params);

        // SI SE PIDEN LOS PAISES
        if (params.getAction().equals(getString(R.string.PULL_PAISES))) {

            if (params.hasErrors()) {

                String paisPref = AppUtils.getCodPaisPref(activityContext);
                if (!AppUtils.isNullOrEmpty(paisPref)) {
                    goToLogin();
                } else {
                    try {
                        new AlertDialog.Builder(activityContext)
                                .setTitle(R.string.error)
                                .setIcon(R.drawable.ic_warning)
                                .setMessage(String.format(getString(R.string.error_carga_inicial_datos), params.buildMessage()))
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(-1);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        System.exit(-1);
                                    }
                                }).show();
                    } catch (Exception ex) {
                        Log.e("ElecnorPRP", ex.toString());
                        System.exit(-1);
                    }
                }
            } else {
                goToLogin();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A rejected STARTUP_CHECK closes the whole task on API 21+ and only this activity on
        // older versions.
        if (requestCode == RequestCodes.STARTUP_CHECK) {
            if (resultCode == Activity.RESULT_OK) {
                boolean permisosConcedidos = AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
                if (permisosConcedidos) {
                    goToLogin();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21)
                {
                    finishAndRemoveTask();
                }
                else
                {
                    finish();
                }
            }
        }
        // Coming back from location settings with location on resumes startup without a database
        // reset.
        if (requestCode == RequestCodes.LOCATION_SETTINGS || requestCode == RequestCodes.GPS_SETTINGS) {
            if (AppUtils.checkLocationEnabled(activityContext)) {
                continueStartup(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        activityContext = this;

        //poner código versión
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("202100722");

        continueStartup(true);

    }

    /**
     * Counts the granted results among the four permissions it checks. The first denial shows a
     * dialog whose button requests the permissions again, and break stops the scan. Startup
     * continues only when every requested permission was counted as granted. For example, 3
     * requested permissions, all granted, give 3 == 3. A requested permission outside these four
     * is never counted, so the flow does not continue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int conseguidos = 0;
        int nPeticionesPermisos = permissions.length;
        if (requestCode == RequestCodes.PERMISSIONS) {
            int i = 0;
            for (String per : permissions) {
                if ((per.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || per.equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(activityContext)
                                .setTitle(R.string.permiso_necesario)
                                .setMessage(R.string.msg_permiso_necesario)
                                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
                                    }
                                })
                                .show();
                        break;
                    } else {
                        conseguidos++;
                    }
                }
                if (per.equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(activityContext)
                                .setTitle(R.string.permiso_necesario)
                                .setMessage(R.string.msg_permiso_estado_telefono)
                                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
                                    }
                                })
                                .show();
                        break;
                    } else {
                        conseguidos++;
                    }
                }
                if (per.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(activityContext)
                                .setTitle(R.string.permiso_necesario)
                                .setMessage(R.string.msg_permiso_almacenamiento_interno)
                                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
                                    }
                                })
                                .show();
                        break;
                    } else {
                        conseguidos++;
                    }
                }
                if (per.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new AlertDialog.Builder(activityContext)
                                .setTitle(R.string.permiso_necesario)
                                .setMessage(R.string.msg_permiso_microfono)
                                .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.checkAndRequestPermissions((Activity) activityContext, RequestCodes.PERMISSIONS);
                                    }
                                })
                                .show();
                        break;
                    } else {
                        conseguidos++;
                    }
                }
                // Keeps i aligned with permissions so grantResults[i] is the result for per.
                i++;
            }

            // The database is reset here because the reset in continueStartup was skipped while
            // permissions were missing.
            if (conseguidos == nPeticionesPermisos) {
                AppUtils.resetDatabase(activityContext);
                if (AppUtils.checkLocationEnabled(activityContext)) {
                    initConfig();
                }
            }
        }

    }

}
