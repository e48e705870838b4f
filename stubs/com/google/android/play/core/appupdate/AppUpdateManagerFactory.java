// Stand-in for Play Core's appupdate.AppUpdateManagerFactory (in-app update).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    /** What every manager reports: 1 = UPDATE_NOT_AVAILABLE; only tests change it. */
    static int updateAvailability = 1;

    public static void setUpdateAvailability(int availability) { updateAvailability = availability; }

    public static AppUpdateManager create(Context context) { return new AppUpdateManager(); }
}
