/*
 * Hidden activity that removes the download notification and passes the intent's "version" and
 * "url" extras to the inherited downloadApkFromUrl, which carries out the download.
 */
package com.ellaza.elecnorprp.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.ellaza.elecnorprp.framework.DrawerActivity;

public class ApkDownloader extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs before the download starts, so the notification posted under
        // DOWNLOAD_NOTIFICATION_ID is gone by then.
        mNotificationManager.cancel(AppConstants.DOWNLOAD_NOTIFICATION_ID);

        //Obtain the url from the intent, and the version to which we are updating
        downloadApkFromUrl(getIntent().getStringExtra("version"),getIntent().getStringExtra("url"));
    }
}
