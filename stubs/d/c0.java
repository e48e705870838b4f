// Stand-in for okhttp3.ResponseBody (the type b0.w() returns); hands on to OkHttp 3.14.9.
package d;

import java.io.IOException;
import java.io.InputStream;

public class c0 {
    final okhttp3.ResponseBody body;

    c0(okhttp3.ResponseBody body) { this.body = body; }

    /** byteStream() */
    public InputStream w() { return body.byteStream(); }
    /** bytes() */
    public byte[] H() throws IOException { return body.bytes(); }
    /** close() */
    public void close() { body.close(); }
}
