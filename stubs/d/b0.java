// Stand-in for okhttp3.Response under its obfuscated name d.b0; hands on to OkHttp 3.14.9.
package d;

public class b0 implements java.io.Closeable {
    final okhttp3.Response response;

    b0(okhttp3.Response response) { this.response = response; }

    /** code() */
    public int I() { return response.code(); }
    /** header(name) */
    public String K(String name) { return response.header(name); }
    /** message() */
    public String N() { return response.message(); }
    /** body() */
    public c0 w() { return response.body() == null ? null : new c0(response.body()); }
    /** close() */
    public void close() { response.close(); }
}
