// Stand-in for okhttp3.MediaType under its obfuscated name d.u; hands on to OkHttp 3.14.9.
package d;

public class u {
    final okhttp3.MediaType type;

    u(okhttp3.MediaType type) { this.type = type; }

    /** parse(String) */
    public static u c(String type) { return new u(okhttp3.MediaType.parse(type)); }

    static okhttp3.MediaType of(u type) { return type == null ? null : type.type; }
}
