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

    /** There is no store to run the update flow, so none is started. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }
}
