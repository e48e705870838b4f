/*
 * Invisible activity that checks the app version and either closes or finishes an update download.
 * onCreate stores itself in context and calls the inherited checkVersion, and results come back
 * through onResult, keyed by action. A CHECK_VERSION result with a different version goes to
 * downloadUpdateFromConfig. A DRIVE_DOWNLOAD result writes the bytes to a file in Downloads and
 * posts a notification whose tap opens ApkUpdater with that file's content URI.
 */
package com.ellaza.elecnorprp.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;

import java.io.File;

public class ApkVersionChecker extends DrawerActivity implements ResultListener {


    /**
     * This is set in onCreate before checkVersion runs, because onResult needs it to write the
     * file, build the FileProvider URI and build the notification.
     */
    Context context=null;



    @Override
    public void onResult(TaskParams params) {
        // A result with errors is ignored entirely, and the activity is not finished on that path.
        if (!params.hasErrors()) {
            if (params.getAction().equals(getString(R.string.CHECK_VERSION))) {
                // With no entities there is no version to compare, so the activity closes without
                // setting a result.
                if (params.getEntities() == null) {
                    finish();
                    return;
                }
                Entity entity = params.getEntities().get(0);
                // Both sides are upper-cased, so the match ignores case; on a match the caller
                // gets RESULT_OK and no download starts.
                if ("202100722".toUpperCase().equals(entity.getString("Version").toUpperCase())){
                    setResult(Activity.RESULT_OK);
                    finish();
                    return;
                }

                downloadUpdateFromConfig(entity);
            }
            if (params.getAction().equals(getString(R.string.DRIVE_DOWNLOAD))) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(AppConstants.DOWNLOAD_NOTIFICATION_ID);
                File mFile = AppUtils.writeBytesToFile(params.getBytes(), params.getTag(), Environment.DIRECTORY_DOWNLOADS, context);
                // The authority is the package name plus ".provider". It must match a declared
                // FileProvider, otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",  mFile);
                Intent newintent = new Intent(getApplicationContext(),ApkUpdater.class);
                newintent.putExtra("uri",uri.toString());
                // The fixed PENDING_INSTALL request code with FLAG_UPDATE_CURRENT makes a later
                // download replace the uri extra of the existing pending intent.
                PendingIntent installpendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        RequestCodes.PENDING_INSTALL,
                        newintent,PendingIntent.FLAG_UPDATE_CURRENT);
                String chanelid = "ElecnorPRPDownloader";
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder
                                (context, chanelid)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_install))
                                .setContentTitle(getString(R.string.instalar_actualizacion))
                                .setContentText(getString(R.string.aplicacion_lista_para_actualizarse))
                                .addAction(R.drawable.ic_install,getString(R.string.instalar), installpendingIntent)
                                .setContentIntent(installpendingIntent)
                                .setAutoCancel(true);


                Notification notification = notificationBuilder.build();
                // Channels exist only from API 26. Creating a channel whose id already exists does
                // not duplicate it, so this runs on every notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(chanelid, "ElecnorPRP", NotificationManager.IMPORTANCE_HIGH) ;
                    mNotificationManager. createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(AppConstants.INSTALL_NOTIFICATION_ID, notification);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        context = this;
        checkVersion();
    }
}
