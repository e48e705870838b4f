// Stand-in for okhttp3.MultipartBody under its obfuscated name d.v; hands on to OkHttp 3.14.9.
package d;

public class v extends a0 {
    /** MultipartBody.FORM */
    public static final u e_4 = new u(okhttp3.MultipartBody.FORM);

    v(okhttp3.MultipartBody body) { super(body); }

    /** MultipartBody.Builder */
    public static class a_2 {
        final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();

        /** setType(MediaType) */
        public a_2 d(u type) { builder.setType(type.type); return this; }
        /** addFormDataPart(name, filename, body) */
        public a_2 a(String name, String filename, a0 body) { builder.addFormDataPart(name, filename, body.body); return this; }
        /** build() */
        public v c() { return new v(builder.build()); }
    }
}
