// Stand-in for androidx.core.content.a (obfuscated ContextCompat): a = checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
