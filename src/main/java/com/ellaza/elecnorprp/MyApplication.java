/*
 * Application class based on MultiDexApplication that adds nothing to startup.
 */
package com.ellaza.elecnorprp;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
