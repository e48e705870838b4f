// Stand-in for b.l.b (obfuscated androidx.multidex.MultiDexApplication): a plain Application.
package b.l;

import android.app.Application;

public class b_2 extends Application {
}
