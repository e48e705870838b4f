// Stand-in for Play Core's appupdate.AppUpdateInfo (in-app update).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int availability;

    AppUpdateInfo(int availability) { this.availability = availability; }

    /** 1 = UPDATE_NOT_AVAILABLE, 2 = UPDATE_AVAILABLE */
    public int updateAvailability() { return availability; }

    public boolean isUpdateTypeAllowed(int appUpdateType) { return availability == 2; }
}
