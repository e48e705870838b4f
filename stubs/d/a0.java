// Stand-in for okhttp3.RequestBody under its obfuscated name d.a0; hands on to OkHttp 3.14.9.
package d;

import java.io.File;

public class a0 {
    final okhttp3.RequestBody body;

    a0(okhttp3.RequestBody body) { this.body = body; }

    /** create(MediaType, String) */
    public static a0 d(u type, String content) { return new a0(okhttp3.RequestBody.create(u.of(type), content)); }

    /** create(MediaType, File) */
    public static a0 c(u type, File file) { return new a0(okhttp3.RequestBody.create(u.of(type), file)); }
}
