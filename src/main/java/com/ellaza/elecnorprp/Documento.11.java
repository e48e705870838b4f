package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.google.android.gms.maps.e_2;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.io.File;
import java.io.IOException;

public class Documento extends DrawerActivity implements e_2{

    private Context context;
    private ListView listView;

    private void saveDocument(boolean finishScreen){
        // A new key is assigned on every save, so each call inserts a fresh row rather than
        // updating an earlier one.
        getDocumento().put("IdDocumento", AppUtils.buildUserKey(context));

        String SQL_TABLE_DOCUMENTOS = context.getString(R.string.TABLA_DOCUMENTOS);
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        long numinsertedrows = DbUtils.insertRow(SQL_TABLE_DOCUMENTOS, getDocumento(), db, context);

        if (numinsertedrows<=0){
            AppUtils.logAndToastError(new Exception("0 registros insertados"), context);
        }else{
            // The original snapshot and RESULT_OK are set only when at least one row was inserted.
            saveOriginalDocument(getDocumento().clone());
            setResult(Activity.RESULT_OK, getIntent());
        }

        // Finishing happens even after a failed insert, so the caller then gets no RESULT_OK.
        if (finishScreen){finish();}

    }

    private void launchImagePicker(boolean fromCamera){

        Intent intent;
        if (fromCamera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        }else{
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }

        // Below Lollipop no output file or URI is set. If the temp file cannot be created, the
        // picker still launches without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            try {
                File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!externalFilesDir.exists()) externalFilesDir.mkdirs();
                File photoFile = File.createTempFile("Foto", ".jpeg", externalFilesDir);
                // The authority must be the package name plus ".provider".
                Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext()
                        .getPackageName() + ".provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                setFotoUri(uriForFile);
            } catch (IOException e) {
                AppUtils.logAndToastError(e, context);
            }
        }

        // Bloquea la orientación actual de la pantalla
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }

        // The result comes back under PICK_IMAGE.
        startActivityForResult(intent, RequestCodes.PICK_IMAGE);
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);

    }
}
