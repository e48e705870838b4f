package com.ellaza.elecnorprp.utils;

import android.content.Context;

import com.ellaza.elecnorprp.model.Entity;

/**
 * The app parameters are the Config row.
 */
public class AppParameters {

    public static Entity get(Context context) {
        return ConfigHelper.getConfig(context);
    }
}
