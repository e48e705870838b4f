// Stand-in for okhttp3.OkHttpClient under its obfuscated name d.w; hands on to OkHttp 3.14.9.
package d;

import java.util.concurrent.TimeUnit;

public class w {
    final okhttp3.OkHttpClient client;

    w(okhttp3.OkHttpClient client) { this.client = client; }

    /** newCall(Request) */
    public e p(z request) { return new e(client.newCall(request.request)); }

    /** OkHttpClient.Builder */
    public static class b_2 {
        final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        /** connectTimeout */
        public b_2 b(long timeout, TimeUnit unit) { builder.connectTimeout(timeout, unit); return this; }
        /** readTimeout */
        public b_2 c(long timeout, TimeUnit unit) { builder.readTimeout(timeout, unit); return this; }
        /** writeTimeout */
        public b_2 d(long timeout, TimeUnit unit) { builder.writeTimeout(timeout, unit); return this; }
        /** build() */
        public w a() { return new w(builder.build()); }
    }
}
