/*
 * Lets the user draw a signature and hands its file name back to the screen that opened it.
 * onCreate reads the title, legend and target file name from the launching intent and sets up the
 * drawing view. The accept button saves the drawing as a JPEG in app-private storage and returns
 * the launching intent with the file name and RESULT_OK. The clear button only wipes the drawing.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkFirma;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity que permite al usuario dibujar una Firma en pantalla.
 */
public class FirmaPicker extends DrawerActivity {

    private String fileName = "";
    private Context context;
    private FloatingActionButton okButton;
    private IpkFirma signatureView;
    private TextView legendView;
    private FloatingActionButton clearButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_picker);

        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        signatureView = findViewById(R.id.firma);
        okButton = findViewById(R.id.fab_ok);
        legendView = findViewById(R.id.tvLeyenda);
        clearButton = findViewById(R.id.fab_borrar);

        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("TITULO"))) {
            setTitle(getIntent().getStringExtra("TITULO"));
        }

        if (!AppUtils.isNullOrEmpty(getIntent().getStringExtra("LEYENDA"))) {
            legendView.setText(getIntent().getStringExtra("LEYENDA") + "");
        }
        // This runs whether or not a legend was passed, so the signature label always comes after
        // the view's current text on a new line.
        legendView.setText(legendView.getText() + "\n" + getString(R.string.fdo) + ":");

        // The same name is used to write the file and is returned to the caller unchanged.
        fileName = getIntent().getStringExtra("NOMBRE_ARCHIVO");
        signatureView.setStrokeWidth(10);
        setupListeners();
    }

    private void setupListeners() {
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    String attachment = saveSignature();
                    // The launching intent is reused as the result, so the caller gets back its
                    // own extras plus the saved file name.
                    getIntent().putExtra("NOMBRE_ARCHIVO", attachment);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            });
        }

        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    signatureView.clear();
                }
            });
        }
    }

    private String saveSignature() {
        Bitmap bitmap = signatureView.getBitmap();
        // Borrar la firma anterior
        String destFile = fileName;
        // Any earlier signature saved under the same name is removed before the new one is
        // written.
        context.deleteFile(destFile);
        // Guardar la nueva firma
        try (FileOutputStream fos = context.openFileOutput(destFile, MODE_PRIVATE)) {
            // The image is written at quality 100.
            fos.write(ImageUtils.compressToJpeg(bitmap, 100));
        } catch (IOException e) {
            // A write failure is only logged, and the name is still returned to the caller.
            AppUtils.logException(e, context);
        }

        // Try-with-resources has already closed the stream at this point, so compressFile works on
        // the finished file.
        AppUtils.compressFile(destFile, 1, this);
        return destFile;
    }
}
