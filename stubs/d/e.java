// Stand-in for okhttp3.Call (the type w.p() returns); hands on to OkHttp 3.14.9.
package d;

import java.io.IOException;

public class e {
    final okhttp3.Call call;

    e(okhttp3.Call call) { this.call = call; }

    /** execute() */
    public b0 w() throws IOException { return new b0(call.execute()); }
}
