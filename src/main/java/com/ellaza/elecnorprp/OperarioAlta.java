/*
 * Edits one worker record for a document and returns it to the caller. The record is an Entity
 * kept in the intent extra "OPERARIO", and each getOperario call reads that extra again. onCreate
 * builds a new record when the extra is absent, and fillForm shows the record in the form. On
 * confirm, saveFormToOperario copies the form back into the record and the record is returned with
 * RESULT_OK. Results from the employee picker and the signature picker arrive in onActivityResult
 * and are written into the same record. When the worker's dni equals the document's IdJefeTrabajo,
 * the signature shown is the work chief's and cannot be added or deleted here.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

public class OperarioAlta extends DrawerActivity {

    FloatingActionButton confirmButton;
    FloatingActionButton pickerButton;
    EditText nameInput;
    EditText dniInput;
    EditText subcontrataNameInput;
    CheckBox subcontrataAuthCheckBox;
    CheckBox resourcePreventiveCheckBox;
    CheckBox subcontrataCheckBox;
    TextInputLayout subcontrataNameLayout;
    Context context;
    IpkImageView signatureView;
    RelativeLayout signatureLayout;
    IpkImageButton deleteSignatureButton;

    /**
     * Asks for confirmation, then deletes the signature file and its "tmb_" prefixed companion
     * from internal storage, clears the signature columns and saves the row. It returns without
     * asking when the signature is the chief's or when no signature file exists.
     */
    private void deleteSignature() {

        // The chief's signature is read-only on this screen, so neither the tap nor the long press
        // can remove it.
        if(isDniSupervisor())
        {
            return;
        }

        //Si no hay firma salimos
        if (!AppUtils.fileExistsInternal("OP"+getOperario().getRaw("IdOperario").toString()+getOperario().getRaw("IdDocumento").toString()+".jpeg", context))
            return;

        //Preguntar
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_firmar)
                .setTitle(R.string.firma)
                .setMessage(R.string.preg_eliminar_firma)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Borrar archivo
                        context.deleteFile("OP"+getOperario().getRaw("IdOperario").toString()+getOperario().getRaw("IdDocumento").toString()+".jpeg");
                        // The companion file uses the same name with a "tmb_" prefix, so it has to
                        // be deleted as well.
                        context.deleteFile("tmb_OP"+getOperario().getRaw("IdOperario").toString()+getOperario().getRaw("IdDocumento").toString()+".jpeg");

                        //Marcar fila para ser actualizada
                        getOperario().put("Firma", "");
                        // The change time is stamped, and both flags return to 0 along with the
                        // emptied Firma column.
                        getOperario().put("FechaUpdateFirma", AppUtils.getCurrentTimestamp());
                        getOperario().put("TieneFirma", 0);
                        getOperario().put("ImagenSubida", 0);

                        //Borrar imagen
                        signatureView.setImageBitmap(null);

                        // The row is written back to the workers-per-document table by its keys.
                        AppUtils.saveRowByKeys(context, getOperario(), context.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), false);
                    }
                })
                .show();
    }

    /**
     * Looks up the document row for the worker's IdDocumento. It returns true only when that row's
     * IdJefeTrabajo equals the worker's "dni" value as a string. It returns false when the id, the
     * row or either value is missing.
     */
    private boolean isDniSupervisor(){

        if(!AppUtils.isNullOrEmpty(getOperario().getRaw("IdDocumento"))) {
            // Single quotes are doubled so the id stays inside the SQL literal: an id of a'b
            // becomes 'a''b'.
            Entity documento = DbUtils.queryFirstRow(context, "Select * from " + getString(R.string.TABLA_DOCUMENTOS) + " Where IdDocumento = '" + getOperario().getRaw("IdDocumento").toString().replace("'", "''") + "'");
            if(documento != null) {
                if (!AppUtils.isNullOrEmpty(documento.getRaw("IdJefeTrabajo")) && !AppUtils.isNullOrEmpty(getOperario().getRaw("dni"))) {
                    return documento.getRaw("IdJefeTrabajo").toString().equals(getOperario().getRaw("dni").toString());
                }
            }
        }

        return false;
    }

    /**
     * Returns null until onCreate stores a record under "OPERARIO".
     */
    private Entity getOperario() {
        return (Entity) getIntent().getSerializableExtra("OPERARIO");
    }

    private void updateSignatureVisibility() {

        // INVISIBLE keeps the panel's space in the layout while a record has no IdOperario yet.
        signatureLayout.setVisibility(
                AppUtils.isNullOrEmpty(getOperario().getRaw("IdOperario")) ?
                        View.INVISIBLE : View.VISIBLE);
        deleteSignatureButton.setVisibility(isDniSupervisor()?View.GONE:View.VISIBLE);
    }

    /**
     * Copies the record into the widgets. A non-empty CodEmpleado means the worker came from the
     * employee picker. In that case the name, the dni and both subcontract checkboxes are locked,
     * while RecursoPreventivo stays editable.
     */
    private void fillForm() {
        nameInput.setText(getOperario().getString("Nombre"));
        dniInput.setText(getOperario().getString("Dni"));
        subcontrataNameInput.setText(getOperario().getString("NombreSubcontrata"));
        resourcePreventiveCheckBox.setChecked(getOperario().isTrue("RecursoPreventivo"));
        subcontrataAuthCheckBox.setChecked(getOperario().isTrue("SubcontrataAutorizada"));
        subcontrataCheckBox.setChecked(getOperario().isTrue("Subcontrata"));
        // TextUtils.isEmpty treats both null and "" as empty, so only a real code locks the
        // fields.
        boolean represaRegistrado = !TextUtils.isEmpty(getOperario().getString("CodEmpleado"));
        nameInput.setEnabled(!represaRegistrado);
        dniInput.setEnabled(!represaRegistrado);
        subcontrataAuthCheckBox.setEnabled(!represaRegistrado);
        subcontrataCheckBox.setEnabled(!represaRegistrado);
        // The subcontract name field is visible only while Subcontrata is checked; the listener in
        // setupListeners keeps it in sync afterwards.
        subcontrataNameLayout.setVisibility(subcontrataCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void setOperario(Entity operario) {
        getIntent().putExtra("OPERARIO", operario);
    }

    /**
     * Booleans are stored as 1 or 0. NombreSubcontrata is written as "" when Subcontrata is
     * unchecked, so a name typed earlier is not kept.
     */
    private void saveFormToOperario() {

        getOperario().put("Nombre", nameInput.getText().toString());
        getOperario().put("Dni", dniInput.getText().toString());
        getOperario().put("SubcontrataAutorizada", subcontrataAuthCheckBox.isChecked() ? 1 : 0);
        getOperario().put("RecursoPreventivo", resourcePreventiveCheckBox.isChecked() ? 1 : 0);
        getOperario().put("Subcontrata", subcontrataCheckBox.isChecked() ? 1 : 0);
        getOperario().put("NombreSubcontrata", subcontrataCheckBox.isChecked() ? subcontrataNameInput.getText().toString() : "");

    }

    private void setupListeners() {

        //Botón de OK del formulario
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With an empty name nothing is saved and no result is set, so the caller gets
                    // Android's default RESULT_CANCELED when finish runs.
                    if (!TextUtils.isEmpty(nameInput.getText().toString())) {

                        saveFormToOperario();

                        // The record is put back into this activity's own intent, which is then
                        // returned as the result data.
                        getIntent().putExtra("OPERARIO", getOperario());
                        setResult(Activity.RESULT_OK, getIntent());
                    }

                    finish();
                }
            });
        }

        //CheckBox Subcontrata
        if (subcontrataCheckBox != null) {
            subcontrataCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    subcontrataNameLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        //Botón de abrir el Picker de Empleados
        if (pickerButton != null) {
            pickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picker receives the DE and DG extras unchanged, the country code of the
                    // intent's IdDocumento, the profile "JT", and the name and dni typed so far.
                    Intent i = new Intent(getApplicationContext(), Empleado_Picker.class);
                    i.putExtra("DE", getIntent().getStringExtra("DE"));
                    i.putExtra("DG", getIntent().getStringExtra("DG"));
                    i.putExtra("CodPais", AppUtils.getDocumentCodPais(getIntent().getStringExtra("IdDocumento"), context));
                    i.putExtra("PERFIL", "JT");
                    i.putExtra("NOMBRE", nameInput.getText().toString());
                    i.putExtra("DNI", dniInput.getText().toString());
                    startActivityForResult(i, RequestCodes.EMPLOYEE_PICKER);
                }
            });
        }

        //Botón de firma
        if (signatureView != null) {

            signatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(isDniSupervisor())
                    {
                        return;
                    }

                    //Obtener nombre de la firma
                    String nombreArchivo = "OP"+getOperario().getRaw("IdOperario").toString()+getOperario().getRaw("IdDocumento").toString()+".jpeg";

                    //Si no hay firma, abrir activity picker de firmas
                    if (!AppUtils.fileExistsInternal(nombreArchivo, context)) {

                        try {
                            // Locks the current orientation while the signature picker is open;
                            // onActivityResult sets it back to sensor-driven after a successful
                            // signature.
                            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } catch (Exception ex) {
                            AppUtils.logException(ex, context);
                        }

                        Intent i = new Intent(context.getApplicationContext(), FirmaPicker.class);
                        i.putExtra("NOMBRE_ARCHIVO", nombreArchivo);
                        i.putExtra("LEYENDA", getString(R.string.he_recibido_informacion_de_riesgos));
                        ((DrawerActivity)context).startActivityForResult(i, RequestCodes.SIGNATURE_PICKER);
                    }
                }
            });

            signatureView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteSignature();
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            if (deleteSignatureButton != null) {
                deleteSignatureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSignature();
                    }
                });
            }
        }
    }

    /**
     * Runs only once the record has an IdOperario. For the chief it loads "JT"+dni+IdDocumento
     * from the FirmaJT column of the documents table, keyed by IdDocumento. For any other worker
     * it loads the "OP" file from the Firma column of the workers-per-document table, keyed by
     * IdDocumento-IdOperario; for example "D12" and 7 give the key "D12-7". In both cases the file
     * name is stored in Firma.
     */
    private void loadSignature() {

        if(!AppUtils.isNullOrEmpty(getOperario().getRaw("IdOperario")))
        {
            if(isDniSupervisor())
            {
                if(!AppUtils.isNullOrEmpty(getOperario().getRaw("dni")))
                {
                    //La firma es la del jefe de trabajo
                    //Obtener nombre de la firma
                    String nombreArchivo = "JT"+getOperario().getRaw("dni").toString()+getOperario().getRaw("IdDocumento").toString()+".jpeg";

                    //Asignar a la fila
                    getOperario().put("Firma", nombreArchivo);
                    signatureView.loadImage(nombreArchivo, getOperario().getRaw("IdDocumento").toString(), context, 0, "FirmaJT", context.getString(R.string.TABLA_DOCUMENTOS));
                }
            }
            else {
                //Obtener nombre de la firma
                String nombreArchivo = "OP" + getOperario().getRaw("IdOperario").toString() + getOperario().getRaw("IdDocumento").toString() + ".jpeg";

                //Asignar a la fila
                getOperario().put("Firma", nombreArchivo);
                signatureView.loadImage(nombreArchivo, getOperario().getRaw("IdDocumento").toString() + "-" + getOperario().getRaw("IdOperario").toString(), context, 0, "Firma", context.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS));
            }
        }

    }

    //region Activity

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and each one is matched by its request code.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            //Empleado seleccionado del picker
            if (requestCode == RequestCodes.EMPLOYEE_PICKER) {

                // The picker returns an "EMPLOYEE" entity, and it is ignored when the entity is
                // missing or has no "nombre".
                Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");

                if (empleado != null && empleado.getRaw("nombre") != null) {
                    getOperario().put("Nombre", empleado.getString("nombre"));
                    getOperario().put("Dni", empleado.getString("dni"));
                    getOperario().put("CodEmpleado", empleado.getString("codEmpleado"));
                    getOperario().put("RecursoPreventivo", empleado.getRaw("esRecursoPreventivo"));
                    // Picking an employee resets SubcontrataAutorizada to 0. Subcontrata becomes
                    // the inverse of the flag checked here, so true gives 0 and otherwise 1.
                    getOperario().put("SubcontrataAutorizada",0);
                    getOperario().put("Subcontrata", empleado.isTrue("esElecnor") ? 0 : 1);

                    // CodEmpleado is now set, so fillForm also locks the name, dni and subcontract
                    // fields.
                    fillForm();
                    updateSignatureVisibility();
                }

            }

            //Firma
            if (requestCode == RequestCodes.SIGNATURE_PICKER) {

                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception ex) {
                    AppUtils.logException(ex, context);
                }

                if (resultCode == RESULT_OK) {

                    //Nombre del fichero donde se ha guardado la firma
                    String nombreArchivo = data.getStringExtra("NOMBRE_ARCHIVO");

                    //Asignar a la fila
                    getOperario().put("Firma", nombreArchivo);
                    // The returned file name, the change time and TieneFirma 1 are stored, and
                    // then loadSignature recomputes Firma from the ids and shows the image.
                    getOperario().put("FechaUpdateFirma", AppUtils.getCurrentTimestamp());
                    getOperario().put("TieneFirma", 1);

                    //Cargar imagen
                    loadSignature();
                }

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operario_alta);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // context must be set before anything that queries the database or starts activities
        // through it.
        context = this;

        //Recuperar entidad operario
        if (getOperario() == null)
            setOperario((Entity) getIntent().getSerializableExtra("OPERARIO"));

        //Objetos
        confirmButton = (FloatingActionButton) findViewById(R.id.fabOk);
        pickerButton = (FloatingActionButton) findViewById(R.id.fabBuscar);
        nameInput = (EditText) findViewById(R.id.txtNombre);
        subcontrataNameInput = (EditText) findViewById(R.id.txtNombreSubcontrata);
        subcontrataNameLayout = (TextInputLayout) findViewById(R.id.lyNombreSubcontrata);
        dniInput = (EditText) findViewById(R.id.txtDni);
        resourcePreventiveCheckBox = (CheckBox) findViewById(R.id.chkRecursoPreventivo);
        subcontrataAuthCheckBox = (CheckBox) findViewById(R.id.chkSubcontrataAutorizada);
        subcontrataCheckBox = (CheckBox) findViewById(R.id.chkSubcontrata);
        signatureView = (IpkImageView) findViewById(R.id.ivFirma);
        signatureLayout = (RelativeLayout) findViewById(R.id.lyFirma);
        deleteSignatureButton = (IpkImageButton) findViewById(R.id.btnDeleteFirma);

        //Operario
        if (getOperario() == null) {

            //Nuevo Operario
            Entity operario = new Entity();
            // A new worker takes the next IdOperario from the workers-per-document table and the
            // IdDocumento from the intent. This lets the signature panel and file name work at
            // once.
            operario.put("IdOperario", AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), "IdOperario", context));
            operario.put("IdDocumento", getIntent().getStringExtra("IdDocumento"));

            setOperario(operario);
            fillForm();
        }
        else {
            fillForm();
        }

        //Listeners
        setupListeners();

        //Visibilidad del panel de la firma
        updateSignatureVisibility();

        //Firma
        loadSignature();

        hideKeyboard();

    }

    //endregion

}
