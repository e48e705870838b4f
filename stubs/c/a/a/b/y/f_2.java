// Stand-in for c.a.a.b.y.f (obfuscated material TextAppearanceFontCallback): a = font retrieval
// failed, b = font retrieved.
package c.a.a.b.y;

import android.graphics.Typeface;

public abstract class f_2 {
    public abstract void a(int reason);

    public abstract void b(Typeface typeface, boolean synchronous);
}
