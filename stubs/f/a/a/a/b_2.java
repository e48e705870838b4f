// Stand-in for org.apache.commons.io.FileUtils under its obfuscated name f.a.a.a.b_2; hands on to commons-io.
package f.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import org.apache.commons.io.FileUtils;

public class b_2 {
    /** cleanDirectory(File) */
    public static void a(File directory) throws IOException { FileUtils.cleanDirectory(directory); }
    /** openInputStream(File) */
    public static InputStream g(File file) throws IOException { return FileUtils.openInputStream(file); }
    /** isFileOlder(File, Date) */
    public static boolean e(File file, Date date) { return FileUtils.isFileOlder(file, date); }
    /** readFileToByteArray(File) */
    public static byte[] h(File file) throws IOException { return FileUtils.readFileToByteArray(file); }
}
