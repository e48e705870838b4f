/*
 * Edits one business-coordination record and its signature, then hands the record back to the
 * calling screen. The record is an Entity kept as the "COORDINACION" extra of this activity's own
 * Intent. It is read and written only through getCoordinacion and setCoordinacion, so it is the
 * state every handler shares and what goes back with RESULT_OK or RESULT_CANCELED. onCreate builds
 * a new record when none was passed, fills the text fields and wires the buttons. The employee
 * picker and the signature picker report back through onActivityResult. Whether the document's
 * work leader is the signer decides which signature file is shown and whether it can be replaced
 * or deleted.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

public class CoordinacionAlta extends DrawerActivity {

    FloatingActionButton okButton;
    FloatingActionButton searchButton;
    EditText companyField;
    EditText signerField;
    EditText dniField;
    EditText phoneField;

    Context activityContext;

    IpkImageView signatureView;
    RelativeLayout signatureLayout;
    IpkImageButton deleteSignatureButton;

    /**
     * Sets the Firma key to the signature file name and loads that file into signatureView; it
     * does nothing for a record without IdCoordinacion. For a leader signature with dni "123X" and
     * IdDocumento "D12", the file is "JT123XD12.jpeg", read from the FirmaJT column of the
     * documents table under "D12". Otherwise, with IdCoordinacion "5", the file is "COO5D12.jpeg",
     * read from the Firma column of the coordination table under the key "D12-5".
     */
    private void updateSignatureImage() {
        if (!AppUtils.isNullOrEmpty(getCoordinacion().getRaw("IdCoordinacion"))) {

            if (isSignedByJefe()) {
                if (!AppUtils.isNullOrEmpty(getCoordinacion().getRaw("dni"))) {
                    String id = "JT" + getCoordinacion().getRaw("dni").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg";
                    getCoordinacion().put("Firma", id);

                    signatureView.loadImage(id, getCoordinacion().getRaw("IdDocumento").toString(), activityContext, 0, "FirmaJT", getString(R.string.TABLA_DOCUMENTOS));
                }
            } else {
                String id = "COO" + getCoordinacion().getRaw("IdCoordinacion").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg";
                getCoordinacion().put("Firma", id);
                String idDoc = getCoordinacion().getString("IdDocumento") + "-" + getCoordinacion().getString("IdCoordinacion");

                signatureView.loadImage(id, idDoc, activityContext, 0, "Firma", getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL));
            }
        }
    }

    /**
     * Asks before removing a signature captured on this screen. Leader signatures are left alone,
     * and nothing is asked when the COO file is not in internal storage.
     */
    private void confirmDeleteSignature() {

        if (isSignedByJefe()) {
            return;
        }

        String signatureId = "COO" + getCoordinacion().getRaw("IdCoordinacion").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg";
        if (AppUtils.fileExistsInternal(signatureId, activityContext)) {

            new AlertDialog.Builder(activityContext)
                    .setIcon(R.drawable.ic_firmar)
                    .setTitle(R.string.firma)
                    .setMessage(R.string.preg_eliminar_firma)
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes both the signature and its tmb_ thumbnail, for example
                            // COO5D12.jpeg and tmb_COO5D12.jpeg.
                            activityContext.deleteFile("COO" + getCoordinacion().getRaw("IdCoordinacion").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg");
                            activityContext.deleteFile("tmb_COO" + getCoordinacion().getRaw("IdCoordinacion").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg");

                            getCoordinacion().put("Firma", "");
                            getCoordinacion().put("FechaUpdateFirma", AppUtils.getCurrentTimestamp());
                            getCoordinacion().put("TieneFirma", 0);

                            signatureView.setImageBitmap(null);

                            // The text fields only travel back in the result Intent, but the
                            // cleared signature is written to the coordination table at once.
                            AppUtils.saveRowByKeys(activityContext, getCoordinacion(), activityContext.getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), false);
                        }
                    })
                    .show();
        }

    }

    // True when the signer of this coordination is the work leader of the document
    private boolean isSignedByJefe() {

        if (!AppUtils.isNullOrEmpty( getCoordinacion().getRaw("IdDocumento"))) {

            // The id's single quotes are doubled so that it stays inside the SQL string literal.
            Entity documento = DbUtils.queryFirstRow(activityContext, "Select * from " + getString(R.string.TABLA_DOCUMENTOS) + " Where IdDocumento = '" + getCoordinacion().getRaw("IdDocumento").toString().replace("'", "''") + "'");

            // Both the document's IdJefeTrabajo and the record's lowercase dni key must be
            // present, and they are compared as exact strings; any missing value gives false.
            if (!AppUtils.isNullOrEmpty(documento.getRaw("IdJefeTrabajo")) && !AppUtils.isNullOrEmpty(getCoordinacion().getRaw("dni"))) {
                return documento.getRaw("IdJefeTrabajo").toString().equals(getCoordinacion().getRaw("dni").toString());
            }
        }

        return false;
    }

    /**
     * Gives null until a record has been passed in or created in onCreate.
     */
    private Entity getCoordinacion() {
        return (Entity)getIntent().getSerializableExtra("COORDINACION");
    }

    private void updateSignatureVisibility() {
        // The signature area stays hidden until the record has an IdCoordinacion, because
        // signature file names are built from it.
        signatureLayout.setVisibility(AppUtils.isNullOrEmpty(getCoordinacion().getRaw("IdCoordinacion")) ? View.INVISIBLE : View.VISIBLE);
        // A leader signature cannot be deleted here, so its delete button is removed from the
        // layout.
        deleteSignatureButton.setVisibility(isSignedByJefe() ? View.GONE : View.VISIBLE);
    }

    private void fillFields() {

        // Reads the capitalised keys Firmante, Dni, Empresa and Telefono, which saveFields writes
        // back.
        signerField.setText(getCoordinacion().getString("Firmante"));
        dniField.setText(getCoordinacion().getString("Dni"));
        companyField.setText(getCoordinacion().getString("Empresa"));
        phoneField.setText(getCoordinacion().getString("Telefono"));

        // Both sides are upper-cased, so a value matching the elecnor_sa string in any letter case
        // locks the company field.
        boolean isElecnor = getCoordinacion().getString("Empresa").toUpperCase().equals(getString(R.string.elecnor_sa).toUpperCase());
        companyField.setEnabled(!isElecnor);
    }

    private void setCoordinacion(Entity coordinacion) {
        getIntent().putExtra("COORDINACION", coordinacion);
    }

    /**
     * Builds one message from every missing item, in the order company, signer, phone and
     * signature, with no separator between them. Empty text fields are also marked with an error,
     * and the dialog appears only when at least one item is missing.
     */
    private void showValidationErrors() {

        StringBuilder sb = new StringBuilder();

        if (AppUtils.isNullOrEmpty(companyField.getText().toString())) {
            sb.append(getString(R.string.introduzca_nombre_empresa));
            companyField.setError(getString(R.string.campo_obligatorio));
        }

        if (AppUtils.isNullOrEmpty(signerField.getText().toString())) {
            sb.append(getString(R.string.introduzca_firmante));
            signerField.setError(getString(R.string.campo_obligatorio));
        }

        if (AppUtils.isNullOrEmpty(phoneField.getText().toString())) {
            sb.append(getString(R.string.introduzca_numero_telefono));
            phoneField.setError(getString(R.string.campo_obligatorio));
        }

        if (!getCoordinacion().isTrue("TieneFirma")) {
            sb.append(getString(R.string.firma_obligatoria));
        }


        if (sb.length() > 0) {
            AlertDialog dialog = new AlertDialog.Builder(activityContext)
                    .setTitle(R.string.faltan_datos)
                    .setMessage(sb.toString())
                    .setPositiveButton(R.string.aceptar, null)
                    .create();

            dialog.show();
        }
    }

    /**
     * Writes the four text fields back into the record; no signature key is touched.
     */
    private void saveFields() {

        getCoordinacion().put("Empresa", companyField.getText().toString());
        getCoordinacion().put("Firmante", signerField.getText().toString());
        getCoordinacion().put("Telefono", phoneField.getText().toString());
        getCoordinacion().put("Dni", dniField.getText().toString());
    }

    private void setupListeners() {

        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only these three fields decide whether the record is saved and returned with
                    // RESULT_OK; otherwise showValidationErrors explains what is missing and the
                    // screen stays open.
                    if (!AppUtils.isNullOrEmpty(companyField.getText().toString()) && !AppUtils.isNullOrEmpty(signerField.getText().toString()) && !AppUtils.isNullOrEmpty(phoneField.getText().toString())) {
                        saveFields();

                        getIntent().putExtra("COORDINACION", getCoordinacion());
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        showValidationErrors();
                    }
                }
            });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the employee picker with the DE and DG extras passed through, profile
                    // JT, and the current name and dni as a starting point; the choice comes back
                    // under EMPLEADO_PICKER.
                    Intent intent = new Intent(getApplicationContext(), Empleado_Picker.class);
                    intent.putExtra("DE", getIntent().getStringExtra("DE"));
                    intent.putExtra("DG", getIntent().getStringExtra("DG"));
                    intent.putExtra("PERFIL", "JT");
                    intent.putExtra("NOMBRE", signerField.getText().toString());
                    intent.putExtra("DNI", dniField.getText().toString());
                    startActivityForResult(intent, RequestCodes.EMPLEADO_PICKER);
                }
            });
        }

        if (signatureView != null) {

            signatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isSignedByJefe()) {
                        return;
                    }

                    // The same COO file name as in confirmDeleteSignature, so an existing
                    // signature must be deleted before the picker can open again.
                    String signatureId = "COO" + getCoordinacion().getRaw("IdCoordinacion").toString() + getCoordinacion().getRaw("IdDocumento").toString() + ".jpeg";

                    if (!AppUtils.fileExistsInternal(signatureId, activityContext)) {

                        // Lock the current orientation while the signature is captured
                        try {
                            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } catch (Exception e) {
                            AppUtils.logException(e, activityContext);
                        }

                        Intent intent = new Intent(activityContext.getApplicationContext(), FirmaPicker.class);
                        // The picker receives the target file name and, on success, returns it as
                        // NOMBRE_ARCHIVO.
                        intent.putExtra("NOMBRE_ARCHIVO", signatureId);

                        ((DrawerActivity) activityContext).startActivityForResult(intent, RequestCodes.FIRMA_PICKER);
                    }
                }
            });

            // A long press and the delete button both lead to the same confirmation.
            signatureView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirmDeleteSignature();
                    return false;
                }
            });

            if (deleteSignatureButton != null) {
                deleteSignatureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteSignature();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        super.onActivityResult(requestCode, resultCode, intent);

        // Releases the orientation lock taken before a capture that did not succeed.
        if (requestCode == RequestCodes.FIRMA_PICKER && resultCode != Activity.RESULT_OK) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } catch (Exception e) {
                AppUtils.logException(e, activityContext);
            }
        }

        // Other results from a cancelled picker change nothing.
        if(resultCode == Activity.RESULT_OK){

            if(requestCode == RequestCodes.EMPLEADO_PICKER){
                // The picked employee's nombre and dni replace Firmante and Dni; a result whose
                // nombre is null changes nothing.
                Entity obj_empleado = (Entity) intent.getSerializableExtra("EMPLEADO");

                if (obj_empleado.getRaw("nombre") != null ) {
                    // Keeps what was typed in the other fields, which fillFields repaints below.
                    saveFields();
                    getCoordinacion().put("Firmante", obj_empleado.getRaw("nombre").toString());
                    getCoordinacion().put("Dni", obj_empleado.getRaw("dni").toString());

                    fillFields();
                    // A new dni can change whether the leader is the signer, so the delete button
                    // is checked again.
                    updateSignatureVisibility();
                }

            }

            if (requestCode == RequestCodes.FIRMA_PICKER) {
                // A successful capture also restores sensor orientation here, since the block
                // above does so only for results that are not OK.
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception e) {
                    AppUtils.logException(e, activityContext);
                }

                if (resultCode == Activity.RESULT_OK) {

                    String fileName = intent.getStringExtra("NOMBRE_ARCHIVO");
                    getCoordinacion().put("Firma", fileName);
                    getCoordinacion().put("FechaUpdateFirma", AppUtils.getCurrentTimestamp());
                    // Setting TieneFirma to 1 is what lets showValidationErrors leave out the
                    // signature message.
                    getCoordinacion().put("TieneFirma", 1);

                    updateSignatureImage();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The record, including any signature deleted on this screen, still goes back to the
        // caller, with RESULT_CANCELED.
        getIntent().putExtra("COORDINACION", getCoordinacion());
        setResult(RESULT_CANCELED, getIntent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinacion_alta);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set before anything below, because every helper uses activityContext for dialogs, files
        // and queries.
        activityContext = this;

        if (getCoordinacion() == null){
            setCoordinacion((Entity)getIntent().getSerializableExtra("COORDINACION"));
        }

        okButton = (FloatingActionButton)findViewById(R.id.fabOk);
        searchButton = (FloatingActionButton)findViewById(R.id.fabBuscar);
        companyField = (EditText) findViewById(R.id.txtEmpresa);
        signerField = (EditText) findViewById(R.id.txtFirmante);
        phoneField = (EditText) findViewById(R.id.txtTelefono);
        dniField = (EditText) findViewById(R.id.txtDni);

        signatureView = (IpkImageView) findViewById(R.id.ivFirma);
        signatureLayout = (RelativeLayout)findViewById(R.id.lyFirma);
        deleteSignatureButton = (IpkImageButton)findViewById(R.id.btnDeleteFirma);

        // With no record passed in, a new one gets the next IdCoordinacion from the coordination
        // table and the IdDocumento extra.
        if (getCoordinacion() == null) {
            Entity coordinacion =  new Entity();
            coordinacion.put("IdCoordinacion", AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), "IdCoordinacion", activityContext));
            coordinacion.put("IdDocumento", getIntent().getStringExtra("IdDocumento"));

            setCoordinacion(coordinacion);
            fillFields();
        } else {
            fillFields();
        }

        // Runs only after the views are found and the record exists, because these calls use both.
        setupListeners();
        updateSignatureVisibility();
        updateSignatureImage();
        hideKeyboard();
    }
}
