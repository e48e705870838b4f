// Stand-in for android-maps-utils' ClusterManager under its obfuscated name c.a.b.a.h.c_2: keeps the items it is given.
package c.a.b.a.h;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    public final List<b_2> items = new ArrayList<>();

    /** addItem(ClusterItem) */
    public void f(b_2 item) { items.add(item); }
}
