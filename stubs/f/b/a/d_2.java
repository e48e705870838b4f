// Stand-in for org.kamranzafar.jtar.TarInputStream under its obfuscated name f.b.a.d_2; hands on to jtar 2.3.
package f.b.a;

import java.io.IOException;
import java.io.InputStream;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class d_2 extends TarInputStream {
    public d_2(InputStream in) { super(in); }

    /** getNextEntry() */
    public b_2 H() throws IOException {
        TarEntry entry = getNextEntry();
        return entry == null ? null : new b_2(entry);
    }
}
