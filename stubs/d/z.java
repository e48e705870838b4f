// Stand-in for okhttp3.Request under its obfuscated name d.z; hands on to OkHttp 3.14.9.
package d;

public class z {
    final okhttp3.Request request;

    z(okhttp3.Request request) { this.request = request; }

    /** Request.Builder */
    public static class a_2 {
        final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        /** url(String) */
        public a_2 j(String url) { builder.url(url); return this; }
        /** get() */
        public a_2 c() { builder.get(); return this; }
        /** header(name, value) */
        public a_2 d(String name, String value) { builder.header(name, value); return this; }
        /** addHeader(name, value) */
        public a_2 a(String name, String value) { builder.addHeader(name, value); return this; }
        /** post(RequestBody) */
        public a_2 g(a0 body) { builder.post(body.body); return this; }
        /** put(RequestBody) */
        public a_2 h(a0 body) { builder.put(body.body); return this; }
        /** build() */
        public z b() { return new z(builder.build()); }
    }
}
