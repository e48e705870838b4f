// Stand-in for org.kamranzafar.jtar.TarEntry under its obfuscated name f.b.a.b_2; hands on to jtar 2.3.
package f.b.a;

import org.kamranzafar.jtar.TarEntry;

public class b_2 {
    final TarEntry entry;

    b_2(TarEntry entry) { this.entry = entry; }

    /** getName() */
    public String a() { return entry.getName(); }
}
