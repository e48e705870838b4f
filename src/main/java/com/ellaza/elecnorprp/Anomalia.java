/*
 * Edits one anomaly attached to a document: a form of text fields, a corrected toggle, three date
 * pickers, a search for the anomaly type, a grid of corrector profiles and a grid of photos. Every
 * method works on one anomaly entity kept in the intent extra "ANOMALIA", reached through
 * getAnomaly and setAnomaly. onCreate builds that entity, binds the views, fills them and only
 * then wires the listeners. Pickers, the camera and the gallery report back through
 * onActivityResult, keyed by RequestCodes. Profile links and photos are written to the database as
 * soon as they change, while the form fields return to the caller in the "ENTIDAD" extra on save.
 */
package com.ellaza.elecnorprp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.ellaza.elecnorprp.adapters.FotosListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.framework.date_picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.io.File;
import java.io.IOException;

/**
 * Expects an "ENTIDAD" extra holding at least IdDocumento, and reads an optional "ENABLED" boolean
 * that defaults to editable.
 */
public class Anomalia extends DrawerActivity {

    /**
     * Corrector profile rows, each with a SELEC flag of 0 or 1; loadResponsibles replaces the
     * contents in place so the adapter keeps the same list object.
     */
    EntityList responsibleList = new EntityList();
    /**
     * Photo rows for the current document and anomaly; loadPhotos refills this same instance, and
     * both the delete handler and onBackPressed index into it.
     */
    EntityList photoList = new EntityList();

    /**
     * Created once on the first loadResponsibles call; later calls only refresh the list and
     * notify it.
     */
    private SelectableListAdapter responsibleAdapter;
    private FotosListAdapter photoAdapter;

    /**
     * Assigned to this activity in onCreate and null before that, so no helper here may run before
     * onCreate.
     */
    Context context;

    GridView responsibleGrid;
    GridView photoGrid;
    LinearLayout attachedPhotosLayout;
    TextView photoCounterView;
    FloatingActionButton addPhotoButton;
    FloatingActionButton saveButton;
    IpkImageButton correctionDateButton;
    IpkImageButton proposalDateButton;
    IpkImageButton detectionDateButton;
    IpkImageButton searchAnomalyButton;
    TextInputEditText descriptionInput;
    IpkTextView descriptionView;
    TextInputEditText deficiencyInput;
    TextInputEditText correctiveMeasuresInput;
    CheckedTextView correctedCheck;
    EditText correctionDateInput;
    EditText proposalDateInput;
    EditText detectionDateInput;

    /**
     * Turns any value into a quoted SQL literal through DatabaseUtils.sqlEscapeString, which
     * doubles embedded single quotes; for example O'Neil becomes 'O''Neil'. String.valueOf turns a
     * null into the text null, which is then quoted like any other string.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Copies the form fields into the anomaly entity, then stores Corregido as 1 or 0 from the
     * check. An exception is logged and shown as a toast without being rethrown, so the save
     * handler goes on to validate whatever was copied before the failure.
     */
    private void persistAnomaly() {
        try {
            AppUtils.readFormFields(context, getAnomaly());
            if (correctedCheck != null) {
                getAnomaly().put("Corregido", correctedCheck.isChecked() ? 1 : 0);
            }
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
    }

    /**
     * Photos are stored under IdAnomalia, so the add button stays hidden until an anomaly type has
     * been chosen, and always in read-only mode.
     */
    @SuppressLint("RestrictedApi")
    private void updatePhotoButtonVisibility() {
        if (isReadOnly()) {
            addPhotoButton.setVisibility(View.GONE);
            return;
        }
        addPhotoButton.setVisibility(AppUtils.isNullOrEmpty(getAnomaly().getString("IdAnomalia")) ? View.GONE : View.VISIBLE);
    }

    /**
     * Text, background and check mark are switched together, so the check never shows a mixed
     * state; the same call serves both loading and user toggles.
     */
    private void setCorrectedState(boolean isCorrected) {
        correctedCheck.setChecked(isCorrected);
        correctedCheck.setText(isCorrected ? R.string.corregido : R.string.pendiente);
        correctedCheck.setBackgroundResource(isCorrected ? R.drawable.fondo_vb_ok : R.drawable.fondo_vb_ko);
        correctedCheck.setCheckMarkDrawable(isCorrected ? R.drawable.ic_ok : R.drawable.fondo_titulo);
    }

    /**
     * Called once from onCreate after the loads; the adapter may still be null when no anomaly
     * existed at start, in which case its clickability is not set here.
     */
    private void updateEditableState() {
        deficiencyInput.setEnabled(!isReadOnly());
        correctiveMeasuresInput.setEnabled(!isReadOnly());
        if (responsibleAdapter != null) {
            responsibleAdapter.setClickable(!isReadOnly());
        }
        updatePhotoButtonVisibility();
    }

    /**
     * Each view is null-checked, so a layout without one of them simply loses that behaviour
     * instead of failing.
     */
    private void setupListeners() {
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In read-only mode the save button acts as a cancel and returns
                    // RESULT_CANCELED without reading the form.
                    if (!isReadOnly()) {
                        persistAnomaly();
                        // validateInput returns true when it found errors, so only an error-free
                        // form finishes with RESULT_OK; otherwise the activity stays open showing
                        // the field errors.
                        if (!validateInput()) {
                            // The caller receives the edited entity under ENTIDAD, the same key it
                            // used to pass the entity in.
                            getIntent().putExtra("ENTIDAD", getAnomaly());
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    } else {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }
            });
        }

        if (addPhotoButton != null) {
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positive button opens the device gallery, negative opens the camera, and the
                    // neutral button only closes the dialog.
                    AlertDialog.Builder chooseDialog = new AlertDialog.Builder(context);
                    chooseDialog.setTitle(R.string.literal_añadir_imagen)
                            .setMessage(R.string.literal_seleccione_imagen)
                            .setPositiveButton(R.string.literal_dispositivo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchImagePicker(false);
                                }
                            })
                            .setNegativeButton(R.string.literal_nueva_captura, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchImagePicker(true);
                                }
                            })
                            .setNeutralButton(R.string.cancelar, null)
                            .show();
                }
            });
        }

        if (correctedCheck != null) {
            correctedCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReadOnly()) {
                        return;
                    }

                    // A CheckedTextView does not toggle itself on click, so the new state is
                    // computed from the current one.
                    boolean isChecked = !correctedCheck.isChecked();
                    setCorrectedState(isChecked);

                    // Unchecking clears the correction date; checking fills in today's date in
                    // yyyy-MM-dd, which satisfies the rule in validateInput that a corrected
                    // anomaly needs a correction date.
                    if (!isChecked) {
                        correctionDateInput.setText("");
                    } else {
                        correctionDateInput.setText(AppUtils.formatCurrentDate("yyyy-MM-dd"));
                    }
                    // The entity is updated at once, not only on save, so validateInput and a
                    // later persistAnomaly see the same value.
                    getAnomaly().put("Corregido", isChecked ? 1 : 0);
                }
            });
        }

        if (correctionDateButton != null) {
            correctionDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isReadOnly()) {
                        return;
                    }
                    // The picker receives the current field text and its format; the chosen date
                    // comes back in onActivityResult under PICK_CORRECTION_DATE and is written
                    // into the field.
                    Intent intent = new Intent(getApplicationContext(), date_picker.class);
                    String text = correctionDateInput != null ? correctionDateInput.getText().toString() : "";
                    intent.putExtra("FECHA", text);
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    startActivityForResult(intent, RequestCodes.PICK_CORRECTION_DATE);
                }
            });
        }

        if (detectionDateButton != null) {
            detectionDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isReadOnly()) {
                        return;
                    }
                    // Same pattern as the correction date, returning under PICK_DETECTION_DATE.
                    Intent intent = new Intent(getApplicationContext(), date_picker.class);
                    String text = detectionDateInput != null ? detectionDateInput.getText().toString() : "";
                    intent.putExtra("FECHA", text);
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    startActivityForResult(intent, RequestCodes.PICK_DETECTION_DATE);
                }
            });
        }

        if (proposalDateButton != null) {
            proposalDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isReadOnly()) {
                        return;
                    }
                    // Same pattern again, returning under PICK_PROPOSAL_DATE.
                    Intent intent = new Intent(getApplicationContext(), date_picker.class);
                    String text = proposalDateInput != null ? proposalDateInput.getText().toString() : "";
                    intent.putExtra("FECHA", text);
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    startActivityForResult(intent, RequestCodes.PICK_PROPOSAL_DATE);
                }
            });
        }

        if (searchAnomalyButton != null) {
            searchAnomalyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReadOnly()) {
                        return;
                    }
                    // Picker runs the given SELECT and displays it with picker_anomalia; the row
                    // chosen comes back as ENTIDAD under PICK_ANOMALY.
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // Lists each catalogue anomaly once, using the localized description when it
                    // is non-empty and the base one otherwise. It drops anomalies already attached
                    // to this document, and keeps only those whose country matches the document's,
                    // counting a blank CodPais as ES.
                    String sql = "Select DISTINCT a.IdAnomalia, " +
                            " CASE IFNULL(ai.Descripcion,'') WHEN '' THEN a.Descripcion " +
                            "ELSE ai.Descripcion END as Descripcion " +
                            " FROM " + getString(R.string.TABLA_ANOMALIAS) + " a " +
                            "LEFT JOIN " + getString(R.string.TABLA_ANOMALIAS_IDIOMAS) + " ai ON ai.IdAnomalia = a.IdAnomalia and ai.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                            " WHERE a.IdAnomalia not in (Select IdAnomalia from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " " +
                            " Where IdDocumento = " + sqlLiteral(getAnomaly().getString("IdDocumento")) + ") " +
                            " AND CASE IfNull(a.CodPais,'') WHEN '' THEN 'ES' ELSE a.CodPais END = '" + AppUtils.getDocumentCodPais(getAnomaly().getString("IdDocumento"), context) + "'";
                    intent.putExtra("SELECT", sql);
                    intent.putExtra("LAYOUT_ID", R.layout.picker_anomalia);
                    startActivityForResult(intent, RequestCodes.PICK_ANOMALY);
                }
            });
        }
        if (photoGrid != null) {
            photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    // Returning true even in read-only mode consumes the long click, so no
                    // ordinary click (photo preview) follows it.
                    if (isReadOnly()) {
                        return true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getTitle())
                            .setMessage(R.string.preg_eliminar_imagen_seleccionada)
                            .setIcon(R.drawable.ic_delete_accent)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // position was captured when the dialog opened, so it points
                                    // into photoList as it was then.
                                    Entity photo = photoList.get(position);

                                    // Removes the stored image and its tmb_ thumbnail from app
                                    // storage before touching the database.
                                    context.deleteFile(photo.getString("Foto"));
                                    context.deleteFile("tmb_" + photo.getString("Foto"));

                                    // The deletion is recorded by document and photo id in the
                                    // delete table before the photo row itself is removed.
                                    DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS_DELETE) + " " +
                                            "(IdDocumento, IdFoto) " +
                                            "VALUES (" + sqlLiteral(photo.getString("IdDocumento")) + ", " + sqlLiteral(photo.getString("IdFoto")) + ")");
                                    DbUtils.executeScript(context, "DELETE FROM " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " " +
                                            " WHERE IdFoto = " + sqlLiteral(photo.getString("IdFoto")) + " " +
                                            " AND IdDocumento = " + sqlLiteral(photo.getString("IdDocumento")) + " " +
                                            " AND IdAnomalia = " + sqlLiteral(photo.getString("IdAnomalia")));

                                    // Reloads from the database, which refreshes the grid and the
                                    // photo counter.
                                    loadPhotos();
                                }
                            })
                            .setNegativeButton(R.string.cancelar, null).show();

                    return true;
                }
            });

            photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    final Entity photo = photoList.get(position);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The stored image is copied into the app's external Downloads directory under
                    // the fixed name FotoPreview.jpeg, and a viewer app opens that copy.
                    File picFile = AppUtils.copyStoredFile(photo.getString("Foto"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);

                    // From API 21 the copy is shared as a content URI from the FileProvider whose
                    // authority is the package name plus .provider, with a read grant; older
                    // versions pass a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // For API 21+ use the FileProvider
                        Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", picFile);

                        intent.setDataAndType(photoURI, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // For API < 21, use the file URI directly
                        Uri photoURI = Uri.fromFile(picFile);

                        intent.setDataAndType(photoURI, "image/*");
                    }
                    // Start the intent
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
                }
            });
        }
    }

    /**
     * Builds either a camera capture intent or a gallery pick intent limited to images, and starts
     * it with the matching request code.
     */
    private void launchImagePicker(boolean useCamera) {
        Intent intent;
        if (useCamera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }

        // From API 21 an empty temp file named Foto....jpeg is created in the app's Pictures
        // directory and passed as EXTRA_OUTPUT for both sources. Its URI is kept with setFotoUri,
        // and the camera result reads it back from there. On IOException the error is shown and
        // the intent still starts, without an output URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                File photoFile = File.createTempFile("Foto", ".jpeg", storageDir);
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", photoFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                setFotoUri(photoURI);
            } catch (IOException ex) {
                AppUtils.logAndToastError(ex, context);
            }
        }

        // Orientation is locked while the external app runs; onActivityResult sets it back to
        // sensor for both cancelled and successful photo results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }

        startActivityForResult(intent, useCamera ? RequestCodes.CAPTURE_PHOTO : RequestCodes.PICK_PHOTO);
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
    }

    /**
     * Fills the views from the entity. Corregido equal to "1" shows the corrected state and any
     * other non-empty value shows pending; an empty value leaves the check as it is.
     */
    private void loadAnomaly() {
        try {
            AppUtils.fillViews(Anomalia.this, null, getAnomaly(), context);
            if (correctedCheck != null) {
                if (!AppUtils.isNullOrEmpty(getAnomaly().getRaw("Corregido"))) {
                    setCorrectedState(getAnomaly().getRaw("Corregido").toString().equals("1"));
                }
            }
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Without an IdAnomalia it uses the same getNextId call as the photo inserts in
     * onActivityResult, so photos added before an anomaly is chosen are still found. A present
     * IdAnomalia must be numeric, because it is parsed before the try block.
     */
    private void loadPhotos() {
        String idDocumento = getAnomaly().getString("IdDocumento");
        int idAnomalia = AppUtils.isNullOrEmpty(getAnomaly().getString("IdAnomalia")) ?
                AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), "IdAnomalia", context) :
                Integer.parseInt(getAnomaly().getString("IdAnomalia"));

        String photoQuery = "Select * from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) +
                " WHERE IdDocumento = " + sqlLiteral(idDocumento) + " and IdAnomalia = '" + idAnomalia + "'";
        try {
            if (photoList == null) {
                photoList = new EntityList();
            }
            // Replacing contents rather than the list keeps the adapter bound to the same object.
            AppUtils.replaceContents(photoList, DbUtils.queryRowList(context, photoQuery));

            if (photoAdapter == null) {
                photoAdapter = new FotosListAdapter(context, photoList);
            }

            // The adapter is attached only once; later calls rely on notifyDataSetChanged.
            if (photoGrid != null && photoGrid.getAdapter() == null) {
                photoGrid.setAdapter(photoAdapter);
            }

            photoAdapter.notifyDataSetChanged();

            // No photos hides the whole attached-photos block; otherwise the count is formatted
            // into literal_fotos_adjuntadas, so 3 rows pass the text 3.
            if (photoCounterView != null) {
                if (photoList.size() == 0) {
                    attachedPhotosLayout.setVisibility(View.GONE);
                } else {
                    attachedPhotosLayout.setVisibility(View.VISIBLE);
                    photoCounterView.setText(String.format(getString(R.string.literal_fotos_adjuntadas), "" + photoList.size()));
                }
            }
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Lists every corrector profile with its localized name when one exists, and sets SELEC to 1
     * when a link row exists for this document and anomaly. An empty IdAnomalia becomes the
     * literal '', so no profile comes back selected.
     */
    private void loadResponsibles() {
        String idAnomalia = !AppUtils.isNullOrEmpty(getAnomaly().getRaw("IdAnomalia")) ? getAnomaly().getRaw("IdAnomalia").toString() : "";
        String query = "Select pf.IdPerfil, " +
                " CASE IFNULL(pfi.Perfil,'') WHEN '' THEN  pf.Perfil ELSE pfi.Perfil END as Perfil, " +
                " CASE IfNull(dpf.IdPerfil,'') WHEN '' THEN 0 ELSE 1 END as SELEC " +
                " FROM PerfilesCorrectores pf  " +
                " LEFT JOIN PerfilesCorrectores_Idiomas pfi on pfi.IdPerfil = pf.IdPerfil and pfi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                " LEFT JOIN ( " +
                "  Select * from DocumentosPRPsAnomaliasPerfilesCorrectores  " +
                "      Where IdDocumento = " + sqlLiteral(getAnomaly().getRaw("IdDocumento").toString()) + " " +
                "           and IdAnomalia = " + sqlLiteral(idAnomalia) + " ) dpf  " +
                "  On dpf.IdPerfil = pf.IdPerfil ";
        try {
            if (responsibleList == null) {
                responsibleList = new EntityList();
            }
            AppUtils.replaceContents(responsibleList, DbUtils.queryRowList(context, query));
            if (responsibleAdapter == null) {
                responsibleAdapter = new SelectableListAdapter(context, responsibleList, R.layout.lista_responsables);
                // Each checkbox change writes to the database right away, looking up the row by
                // the position stored in the button's R.id.ID_TAG_POSICION tag.
                responsibleAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                        int position = (int) b.getTag(R.id.ID_TAG_POSICION);
                        Entity record = responsibleList.get(position);

                        if (isChecked) {
                            linkResponsible(record);
                        } else {
                            unlinkResponsible(record);
                        }
                    }
                });
            }
            if (responsibleGrid != null && responsibleGrid.getAdapter() == null) {
                responsibleGrid.setAdapter(responsibleAdapter);
            }
            responsibleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Fills the document and anomaly keys, calls updateRecord on the link table, and only when
     * that returns true saves the same row into the link delete table.
     */
    private void unlinkResponsible(Entity record) {
        record.put("IdDocumento", getAnomaly().getRaw("IdDocumento").toString());
        record.put("IdAnomalia", getAnomaly().getRaw("IdAnomalia").toString());

        if (AppUtils.updateRecord(record, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_PERFILES_CORRECTORES), context)) {
            AppUtils.saveRowByKeys(context, record, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_PERFILES_CORRECTORES_DELETE), false);
        }
    }

    /**
     * Single access point for the anomaly; every read and write in this class goes through the
     * intent extra.
     */
    private Entity getAnomaly() {
        return (Entity) getIntent().getSerializableExtra("ANOMALIA");
    }

    /**
     * Reads the entity rather than the views, so persistAnomaly must run first. It returns true
     * when at least one rule fails: no anomaly chosen; Corregido "1" without FechaCorreccion; a
     * detected deficiency without FechaDeteccion; corrective measures without FechaPropuesta.
     * Every failed rule marks its own field, so several errors show at once.
     */
    private boolean validateInput() {
        int errors = 0;

        if (AppUtils.isNullOrEmpty(getAnomaly().getRaw("IdAnomalia"))) {
            descriptionInput.setError(getString(R.string.seleccione_una_anomalia));
            errors++;
        }

        if (!AppUtils.isNullOrEmpty(getAnomaly().getRaw("Corregido")) && getAnomaly().getRaw("Corregido").toString().equals("1")
                && AppUtils.isNullOrEmpty(getAnomaly().getRaw("FechaCorreccion"))) {
            correctionDateInput.setError(getString(R.string.indique_una_fecha));
            errors++;
        }

        if (!AppUtils.isNullOrEmpty(getAnomaly().getRaw("DeficienciaDetectada"))
                && AppUtils.isNullOrEmpty(getAnomaly().getRaw("FechaDeteccion"))) {
            detectionDateInput.setError(getString(R.string.indique_una_fecha));
            errors++;
        }

        if (!AppUtils.isNullOrEmpty(getAnomaly().getRaw("MedidasCorrectoras"))
                && AppUtils.isNullOrEmpty(getAnomaly().getRaw("FechaPropuesta"))) {
            proposalDateInput.setError(getString(R.string.indique_una_fecha));
            errors++;
        }

        return errors > 0;
    }

    /**
     * Stamps the current time and location, fills the document and anomaly keys, and saves the row
     * by its keys into the link table.
     */
    private void linkResponsible(Entity record) {
        record.put("FechaUpdate", AppUtils.getCurrentTimestamp());
        record.put("LocationUpdate", AppUtils.getLocationString(context));
        record.put("IdDocumento", getAnomaly().getRaw("IdDocumento").toString());
        record.put("IdAnomalia", getAnomaly().getRaw("IdAnomalia").toString());

        AppUtils.saveRowByKeys(context, record, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_PERFILES_CORRECTORES), false);
    }

    /**
     * Missing ENABLED means editable; only an explicit false makes the screen read-only.
     */
    private boolean isReadOnly() {
        return !(getIntent().getBooleanExtra("ENABLED", true));
    }

    /**
     * Stores the entity in the same extra getAnomaly reads, so later calls see this entity.
     */
    private void setAnomaly(Entity entity) {
        getIntent().putExtra("ANOMALIA", entity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed photo request still has to unlock the orientation locked in
        // launchImagePicker.
        if (resultCode != RESULT_OK && (requestCode == RequestCodes.PICK_PHOTO || requestCode == RequestCodes.CAPTURE_PHOTO)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }

        if (resultCode == RESULT_OK) {
            // After choosing an anomaly type, the id and description go into the entity, the views
            // are refilled, the profiles and photos reload for the new id, and the photo button
            // becomes visible.
            if (requestCode == RequestCodes.PICK_ANOMALY) {
                Entity record = (Entity) data.getSerializableExtra("ENTIDAD");
                getAnomaly().put("IdAnomalia", record.getRaw("IdAnomalia"));
                getAnomaly().put("Descripcion", record.getRaw("Descripcion"));
                loadAnomaly();
                loadResponsibles();
                descriptionInput.setError(null);
                updatePhotoButtonVisibility();
                loadPhotos();
            }
            if (requestCode == RequestCodes.PICK_DETECTION_DATE) {
                detectionDateInput.setError(null);
                // The detection date is read under the key held in R.string.fecha, while the other
                // two date results use the literal FECHA.
                detectionDateInput.setText(data.getStringExtra(getString(R.string.fecha)));
            }
            if (requestCode == RequestCodes.PICK_CORRECTION_DATE) {
                correctionDateInput.setError(null);
                correctionDateInput.setText(data.getStringExtra("FECHA"));
            }
            if (requestCode == RequestCodes.PICK_PROPOSAL_DATE) {
                proposalDateInput.setError(null);
                proposalDateInput.setText(data.getStringExtra("FECHA"));
            }
            if (requestCode == RequestCodes.PICK_PHOTO) {
                // A new photo gets the next IdFoto and the file name IdDocumento-IdFoto.jpeg; for
                // example document D7 with IdFoto 12 gives D7-12.jpeg. The row is inserted before
                // the file is saved, and the file is saved only when the result carries a data
                // URI.
                int idFoto = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
                int idAnomalia;
                if (AppUtils.isNullOrEmpty(getAnomaly().getString("IdAnomalia"))) {
                    idAnomalia = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), "IdAnomalia", context);
                } else {
                    idAnomalia = Integer.parseInt(getAnomaly().getString("IdAnomalia"));
                }
                String photoFileName = getAnomaly().getString("IdDocumento") + "-" + idFoto + ".jpeg";

                DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " " +
                        "(IdDocumento, IdAnomalia, IdFoto, Foto, FechaUpdate, FechaUpdateFoto,LocationUpdate) " +
                        " VALUES " +
                        "(" + sqlLiteral(getAnomaly().getString("IdDocumento")) + ",'" + idAnomalia + "', '" + idFoto + "'," + sqlLiteral(photoFileName) + ", '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getLocationString(context) + "')");

                if (data.getData() != null) {
                    String file = AppUtils.saveImageFile(data.getData(), photoFileName, this);
                    // The saved file is compressed with the limit 500L, and the thumbnail is made
                    // from the compressed file.
                    AppUtils.compressFile(file, 500L, this);
                    ImageUtils.createThumbnail(file, this);
                }

                loadPhotos();
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception e) {
                    AppUtils.logException(e, context);
                }
            }
            if (requestCode == RequestCodes.CAPTURE_PHOTO) {
                // Ids and file name are derived as in the gallery branch above.
                int idFoto = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
                int idAnomalia;
                if (AppUtils.isNullOrEmpty(getAnomaly().getString("IdAnomalia"))) {
                    idAnomalia = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), "IdAnomalia", context);
                } else {
                    idAnomalia = Integer.parseInt(getAnomaly().getString("IdAnomalia"));
                }
                String photoFileName = getAnomaly().getString("IdDocumento") + "-" + idFoto + ".jpeg";

                // Below API 21 the image comes from the returned data. From API 21 the camera
                // writes to the EXTRA_OUTPUT URI kept at launch, so that URI is read instead;
                // without it nothing is inserted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null) {
                        DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " " +
                                "(IdDocumento, IdAnomalia, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate) " +
                                " VALUES " +
                                "(" + sqlLiteral(getAnomaly().getString("IdDocumento")) + ",'" + idAnomalia + "', '" + idFoto + "'," + sqlLiteral(photoFileName) + ", '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getLocationString(context) + "')");

                        if (data.getData() != null) {
                            String file = AppUtils.saveImageFile(data.getData(), photoFileName, this);
                            AppUtils.compressFile(file, 500L, this);
                            ImageUtils.createThumbnail(file, this);
                        }
                    }
                } else {
                    if (getFotoUri() != null){
                        DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " " +
                                "(IdDocumento, IdAnomalia, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate) " +
                                " VALUES " +
                                "(" + sqlLiteral(getAnomaly().getString("IdDocumento")) + ",'" + idAnomalia + "', '" + idFoto + "'," + sqlLiteral(photoFileName) + ", '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getLocationString(context) + "')");

                        String file = AppUtils.saveImageFile(getFotoUri(), photoFileName, this);
                        AppUtils.compressFile(file, 500L, this);
                        ImageUtils.createThumbnail(file, this);
                    }
                }

                loadPhotos();
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Exception e) {
                    AppUtils.logException(e, context);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with back while the anomaly still has no id removes every loaded photo: its
        // file, its thumbnail, its photo row and any delete-table entry. The save path does not
        // run this cleanup.
        if (photoList != null) {
            if (AppUtils.isNullOrEmpty(getAnomaly().getString("IdAnomalia"))) {
                for (Entity photo : photoList) {
                    context.deleteFile(photo.getString("Foto"));
                    context.deleteFile("tmb_" + photo.getString("Foto"));

                    DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS),
                            "IdAnomalia = " + sqlLiteral(photo.getString("IdAnomalia")) + " " +
                                    " AND IdDocumento = " + sqlLiteral(photo.getString("IdDocumento")) + " " +
                                    " AND IdFoto = " + sqlLiteral(photo.getString("IdFoto")) + " ",
                            context);
                    DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS_DELETE),
                            " IdDocumento = " + sqlLiteral(photo.getString("IdDocumento")) + " " +
                                    " AND IdFoto = " + sqlLiteral(photo.getString("IdFoto")) + " ",
                            context);
                }
            }
        }

        super.onBackPressed();
    }

    /**
     * The order matters: the anomaly must be in the intent before any view is filled, and the
     * listeners are set last, after the loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anomalia);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        Entity entidad = (Entity) getIntent().getSerializableExtra("ENTIDAD");
        // A new anomaly starts from an entity loaded by a query that matches no rows. It takes
        // IdDocumento from the incoming entity and today's date as detection date; an existing one
        // is used as passed.
        if (AppUtils.isNullOrEmpty(entidad.getRaw("IdAnomalia"))) {
            Entity anomaly = new Entity();
            anomaly.loadFromDatabase(context, "Select * from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " where 1 = 0");
            anomaly.put("IdDocumento", entidad.getRaw("IdDocumento"));
            anomaly.put("FechaDeteccion", AppUtils.formatCurrentDate("yyyy-MM-dd"));
            setAnomaly(anomaly);
        } else {
            setAnomaly(entidad);
        }

        responsibleGrid = (GridView) findViewById(R.id.gvResponsables);
        photoGrid = (GridView) findViewById(R.id.gvFotos);
        attachedPhotosLayout = (LinearLayout) findViewById(R.id.lyFotosAdjuntas);
        saveButton = (FloatingActionButton) findViewById(R.id.fab);
        addPhotoButton = (FloatingActionButton) findViewById(R.id.fab_foto);
        correctedCheck = (CheckedTextView) findViewById(R.id.chkCorregido);
        searchAnomalyButton = (IpkImageButton) findViewById(R.id.btnBuscarAnomalia);
        descriptionView = (IpkTextView) findViewById(R.id.tvDescripcion);
        descriptionInput = (TextInputEditText) findViewById(R.id.txtDescripcion);
        deficiencyInput = (TextInputEditText) findViewById(R.id.txtDeficienciaDetectada);
        correctiveMeasuresInput = (TextInputEditText) findViewById(R.id.txtMedidasCorrectoras);
        photoCounterView = (TextView) findViewById(R.id.tvContadorFotos);
        correctionDateInput = (EditText) findViewById(R.id.txtFechaCorreccion);
        detectionDateInput = (EditText) findViewById(R.id.txtFechaDeteccion);
        proposalDateInput = (EditText) findViewById(R.id.txtFechaPropuesta);
        proposalDateButton = (IpkImageButton) findViewById(R.id.btnFechaPropuesta);
        correctionDateButton = (IpkImageButton) findViewById(R.id.btnFechaCorreccion);
        detectionDateButton = (IpkImageButton) findViewById(R.id.btnFechaDeteccion);

        loadAnomaly();
        // With no anomaly yet, the profile and photo grids stay empty until PICK_ANOMALY loads
        // them.
        if (!AppUtils.isNullOrEmpty(getAnomaly().getRaw("IdAnomalia"))) {
            loadResponsibles();
            loadPhotos();
        }

        updateEditableState();
        setupListeners(); //Establecer los eventos onCLick para todos los componentes que se van a utilizar
    }
}
