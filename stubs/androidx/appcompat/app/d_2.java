// Stand-in for the obfuscated androidx.appcompat.app.AlertDialog (d) and its Builder (a).
package androidx.appcompat.app;

import android.content.Context;

public class d_2 extends AlertDialog {

    protected d_2(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }
    }
}
