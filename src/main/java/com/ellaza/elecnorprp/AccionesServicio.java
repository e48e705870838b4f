/*
 * Stops ServicioSubidaDatos when launched with the intent action CERRAR, then closes itself
 * without showing any layout.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AccionesServicio extends Activity {
    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getIntent().getStringExtra("ACCION");
        Log.e("FieldApp", getIntent().getAction());
        if (getIntent().getAction().equals("CERRAR")) {
            stopService(new Intent(this, ServicioSubidaDatos.class));
        }
        // The activity finishes for every action, so it never stays on screen.
        finish();
    }
}
