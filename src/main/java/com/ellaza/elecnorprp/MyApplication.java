package com.ellaza.elecnorprp;

import b.l.b_2;

/**
 * Adds no behaviour of its own; onCreate only calls the superclass.
 */
public class MyApplication extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
