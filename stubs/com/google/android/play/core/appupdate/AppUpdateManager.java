// Stand-in for Play Core's appupdate.AppUpdateManager (in-app update): no app store here, so it
// reports no update unless a test has called AppUpdateManagerFactory.setUpdateAvailability.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateManagerFactory.updateAvailability));
    }

    /** Request code of the last update flow asked for (-1: none); tests read and reset it. */
    public static int flowRequestCode = -1;

    /** There is no store to run the update flow, so none is started; the request is kept. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        flowRequestCode = requestCode;
        return false;
    }
}
