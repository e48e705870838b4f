// Stand-in backend (see Server.java): a tiny JSON reader/writer so the server runs on a plain JVM
// without org.json. Objects are case-insensitive maps (key lookup like the app's Entity).
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    public static Object parse(String text) {
        Json p = new Json(text);
        p.ws();
        // Empty or blank text gives null here rather than a parse error.
        return p.i < p.s.length() ? p.value() : null;
    }

    public static Map<String, Object> map() { return new TreeMap<>(String.CASE_INSENSITIVE_ORDER); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = map();
            i++; ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                String k = (String) value();
                // Whatever single character follows the key is skipped, where JSON requires a
                // colon.
                ws(); i++; // ':'
                m.put(k, value());
                ws();
                if (s.charAt(i++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++; ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(value());
                ws();
                // Any character after an element other than ']' is taken as the comma, where JSON
                // requires one.
                if (s.charAt(i++) == ']') return l;
            }
        }
        // Single-quoted strings are accepted as well, which JSON does not allow.
        if (c == '"' || c == '\'') {
            StringBuilder b = new StringBuilder();
            i++;
            while (s.charAt(i) != c) {
                char ch = s.charAt(i++);
                if (ch == '\\') {
                    ch = s.charAt(i++);
                    if (ch == 'n') ch = '\n'; else if (ch == 't') ch = '\t'; else if (ch == 'r') ch = '\r';
                    else if (ch == 'b') ch = '\b'; else if (ch == 'f') ch = '\f';
                    else if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                }
                b.append(ch);
            }
            i++;
            return b.toString();
        }
        int st = i;
        while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(st, i);
        if (w.equals("null")) return null;
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        // Whole numbers become Long and all others Double, so 3 gives 3L and 2.5 gives 2.5d.
        return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    public static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object o, StringBuilder b) {
        if (o == null) b.append("null");
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                write(e.getKey(), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (int k = 0; k < ((List<Object>) o).size(); k++) {
                if (k > 0) b.append(',');
                write(((List<Object>) o).get(k), b);
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
