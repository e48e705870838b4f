// Stand-in for org.apache.commons.io.IOUtils under its obfuscated name f.a.a.a.d_2; hands on to commons-io.
package f.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;

public class d_2 {
    /** toByteArray(InputStream) */
    public static byte[] j(InputStream in) throws IOException { return IOUtils.toByteArray(in); }
    /** toInputStream(String) */
    @SuppressWarnings("deprecation")
    public static InputStream m(String text) { return IOUtils.toInputStream(text); }
    /** toString(InputStream) */
    @SuppressWarnings("deprecation")
    public static String o(InputStream in) throws IOException { return IOUtils.toString(in); }
    /** toString(InputStream, charsetName) */
    public static String p(InputStream in, String charsetName) throws IOException { return IOUtils.toString(in, charsetName); }
}
