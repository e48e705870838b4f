// Stand-in for the app's REST backend (the server at Config "Url"), plus small replacements for
// the two outside hosts the app calls (AEMET alerts index + tar of CAP XML, Google Drive file
// download). Plain JVM, JDK com.sun.net.httpserver, rows kept in memory. Tables and keys come
// from the app's schema script (src/main/res/raw/bdscript), rows from stubs/server/seed.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    static final List<String> LOCAL_ONLY = Arrays.asList("Local", "CabeceraActualizada", "ActualizandoCabecera",
            "ImagenSubida", "CargaInicial", "ErrorCargaInicial", "Subido", "Descargado", "Exportado");
    static final String DOCS = "DocumentosPRPs";

    static class Table {
        String name;
        List<String> key = new ArrayList<>();
        Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> deleted = new ArrayList<>();
        boolean master;
    }

    public final int port;
    private final HttpServer http;
    private final Map<String, Table> tables = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, byte[]> audios = new LinkedHashMap<>();
    private final Map<String, Long> audiosDeleted = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, String> readNotices = new HashMap<>();
    public final Map<String, Object> seed;

    public static void main(String[] args) throws Exception {
        Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "src/main/res/raw/bdscript", args.length > 2 ? args[2] : "stubs/server/seed.json");
        System.out.println("server listening on http://localhost:" + s.port + "/");
    }

    /** Starts in-process (port 0 = a free port); read {@link #port}, end with {@link #stop()}. */
    public static Server start(int port) throws Exception {
        return new Server(port, "src/main/res/raw/bdscript", "stubs/server/seed.json");
    }

    public void stop() { http.stop(0); }

    /** For tests: a table's rows as the stand-in keeps them, and the notices marked read ("dni/IdAviso" -> date). */
    public synchronized List<Map<String, Object>> rowsOf(String table) { return new ArrayList<>(table(table).rows); }

    public synchronized Map<String, String> readNotices() { return new HashMap<>(readNotices); }

    /** For tests: the audio notes it keeps (file name -> bytes), as uploaded by any device. */
    public synchronized Map<String, byte[]> audios() { return audios; }

    /** For tests: the ApkVersion row CHECK_VERSION answers ({Version, Url}; Url a "drive" file id). */
    public synchronized void setApkVersion(String version, String url) {
        Map<String, Object> v = Json.map();
        v.put("Version", version);
        v.put("Url", url);
        seed.put("ApkVersion", v);
    }

    /** For tests: a row changed on the backend (insert-or-update by key), as another device or user pushed it. */
    public synchronized void upsertRow(String table, Map<String, Object> row) { upsert(table(table), row); }

    @SuppressWarnings("unchecked")
    public Server(int port, String bdscript, String seedFile) throws Exception {
        String script = String.join("", Files.readAllLines(Paths.get(bdscript), StandardCharsets.UTF_8));
        Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS \\[(\\w+)\\] \\((.*?)\\);").matcher(script);
        while (m.find()) {
            Table t = table(m.group(1));
            Matcher c = Pattern.compile("\\[([^\\]]+)\\] (TEXT|INTEGER)").matcher(m.group(2));
            while (c.find()) t.cols.add(c.group(1));
            Matcher k = Pattern.compile("PRIMARY KEY \\(([^)]*)\\)").matcher(m.group(2));
            if (k.find())
                for (String s : k.group(1).split(",")) t.key.add(s.trim().replace("[", "").replace("]", ""));
        }
        seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("tables")).entrySet()) {
            Table t = table(e.getKey());
            t.master = !t.name.equalsIgnoreCase("Paises") && !t.name.startsWith(DOCS);
            for (Object r : (List<Object>) e.getValue()) upsert(t, (Map<String, Object>) r);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    Table table(String name) {
        String k = name.toLowerCase().replace("_", "");
        Table t = tables.get(k);
        if (t == null) {
            t = new Table();
            t.name = name;
            tables.put(k, t);
        }
        return t;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String country(Map<String, Object> r) {
        String c = str(r, "CodPais");
        return c.isEmpty() ? "ES" : c;
    }

    String keyOf(Table t, Map<String, Object> r) {
        StringBuilder b = new StringBuilder();
        for (String k : t.key) b.append(b.length() > 0 ? "-" : "").append(str(r, k));
        return b.toString();
    }

    Map<String, Object> find(Table t, Map<String, Object> r) {
        if (t.key.isEmpty()) return null;
        for (Map<String, Object> x : t.rows) if (keyOf(t, x).equals(keyOf(t, r))) return x;
        return null;
    }

    /** Insert-or-update by key; drops the app's local-only fields and keeps image/PDF fields as blobs. */
    /** A row the app sends: in a table keyed only by Id, that Id is the app's own numbering, so the stand-in gives its own. */
    Map<String, Object> upsertSent(Table t, Map<String, Object> in) {
        if (t.key.equals(Collections.singletonList("Id"))) in.remove("Id");
        return upsert(t, in);
    }

    Map<String, Object> upsert(Table t, Map<String, Object> in) {
        Map<String, Object> r = Json.map();
        Map<String, String> files = new HashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey(), l = k.toLowerCase();
            if (LOCAL_ONLY.stream().anyMatch(k::equalsIgnoreCase) || l.startsWith("local_") || l.startsWith("_")) continue;
            if (l.startsWith("foto") || l.startsWith("pdf") || (l.startsWith("firma") && !l.equals("firmante"))) {
                if (str(in, k).length() > 64) files.put(k, str(in, k));
                continue;
            }
            if (t.cols.isEmpty() || t.cols.contains(k)) r.put(k, e.getValue());
        }
        if (t.key.size() == 1 && str(r, t.key.get(0)).isEmpty()) {
            long max = 0;
            for (Map<String, Object> x : t.rows) try { max = Math.max(max, Long.parseLong(str(x, t.key.get(0)))); } catch (Exception ignored) { }
            r.put(t.key.get(0), max + 1);
        }
        Map<String, Object> row = find(t, r);
        if (row == null) t.rows.add(row = r); else row.putAll(r);
        row.put("_t", System.currentTimeMillis());
        for (Map.Entry<String, String> f : files.entrySet()) {
            blobs.put(t.name.toLowerCase() + "/" + keyOf(t, row) + "/" + f.getKey().toLowerCase(), Base64.getMimeDecoder().decode(f.getValue()));
            fields.put(f.getKey().toLowerCase(), f.getKey());
        }
        return row;
    }

    boolean has(String table, String id) {
        for (Map<String, Object> r : table(table).rows) if (str(r, "IdDocumento").equals(id)) return true;
        return false;
    }

    /** Copy of a row as sent to the app: no internal fields, derived "Tiene*" flags filled in. */
    Map<String, Object> out(Table t, Map<String, Object> r) {
        Map<String, Object> o = Json.map();
        for (Map.Entry<String, Object> e : r.entrySet()) if (!e.getKey().startsWith("_")) o.put(e.getKey(), e.getValue());
        String prefix = t.name.toLowerCase() + "/" + keyOf(t, r) + "/";
        for (String b : blobs.keySet()) if (b.startsWith(prefix)) o.put("Tiene" + fields.get(b.substring(prefix.length())), 1);
        if (t.name.equalsIgnoreCase(DOCS)) {
            String id = str(r, "IdDocumento");
            String[][] flags = {{"TieneEPIs", "DocumentosPRPsEPIsEPCs"}, {"TienePreguntas", "DocumentosPRPsPreguntas"},
                    {"TieneOperarios", "DocumentosPRPsOperarios"}, {"TieneCoordEmpresa", "DocumentosPRPsCoordinacionEmpresarial"},
                    {"TieneObservaciones", "DocumentosPRPsAnomalias"}, {"TieneObservacionesFotos", "DocumentosPRPsAnomaliasFotos"},
                    {"TieneProcedimientos", "DocumentosPRPsProcedimientos"}, {"TieneDocumentacion", "DocumentosPRPsDocumentacion"}};
            for (String[] f : flags) o.put(f[0], has(f[1], id) ? 1 : 0);
        }
        return o;
    }

    boolean since(Map<String, Object> r, Map<String, Object> body) {
        long ts = Long.parseLong(str(body, "unixTimeStamp").isEmpty() ? "-9999999999" : str(body, "unixTimeStamp"));
        String pais = str(body, "CodPais");
        return (Long) r.get("_t") / 1000 >= ts - 300 && (pais.isEmpty() || !r.containsKey("CodPais") || country(r).equalsIgnoreCase(pais));
    }

    List<Object> rows(Table t, Map<String, Object> body) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> r : t.rows) if (since(r, body)) l.add(out(t, r));
        return l;
    }

    @SuppressWarnings("unchecked")
    boolean visible(Map<String, Object> user, Map<String, Object> doc) {
        String dni = str(user, "dni"), perfil = str(user, "idPerfil").toUpperCase();
        if (dni.equalsIgnoreCase(str(doc, "IdJefeTrabajo")) || dni.equalsIgnoreCase(str(doc, "IdEncargado")) || dni.equalsIgnoreCase(str(doc, "IdJefeObra")))
            return true;
        if (perfil.startsWith("ADM")) return ((List<Object>) user.get("Paises")).contains(country(doc));
        for (Object o : (List<Object>) user.get("PermisosEstructura")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (!country(doc).equalsIgnoreCase(str(p, "CodPais"))) continue;
            if (str(p, "VerTodoPais").equals("1")) return true;
            for (String[] f : new String[][]{{"CP", "IdCP"}, {"DEL", "IdDEL"}, {"DN", "IdDN"}})
                if (Arrays.asList(str(p, f[0]).split(",")).contains(str(doc, f[1]))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    Set<String> documents(Map<String, Object> user, Map<String, Object> body) {
        Set<String> ids = new HashSet<>();
        for (Object o : (List<Object>) body.get("idsDocumentos")) ids.add(String.valueOf(o));
        String from = str(body, "FechaDesde"), to = str(body, "FechaHasta");
        for (Map<String, Object> d : table(DOCS).rows) {
            String ini = str(d, "FechaInicio");
            if (visible(user, d) && (from.isEmpty() || ini.compareTo(from) >= 0) && (to.isEmpty() || ini.substring(0, Math.min(10, ini.length())).compareTo(to) <= 0))
                ids.add(str(d, "IdDocumento"));
        }
        return ids;
    }

    /** For tests: while true every request gets 503, as from a backend that is down. */
    public volatile boolean down;

    synchronized void handle(HttpExchange x) {
        try {
            if (down) { send(x, 503, new byte[0], "text/plain"); return; }
            byte[] in = x.getRequestBody().readAllBytes();
            List<String> p = new ArrayList<>();
            for (String s : x.getRequestURI().toString().split("\\?")[0].split("/")) if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
            route(x, x.getRequestMethod(), p, in);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(x, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain"); } catch (Exception ignored) { }
        }
    }

    void send(HttpExchange x, int code, byte[] body, String type) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    void json(HttpExchange x, Object o) throws Exception {
        send(x, 200, Json.write(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static boolean is(String a, String b) { return a.equalsIgnoreCase(b); }

    @SuppressWarnings("unchecked")
    void route(HttpExchange x, String method, List<String> p, byte[] in) throws Exception {
        String path = String.join("/", p);
        String text = new String(in, StandardCharsets.UTF_8);
        Object body = text.trim().startsWith("{") || text.trim().startsWith("[") ? Json.parse(text.trim()) : null;
        Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : Json.map();
        int n = p.size();
        // The query string, such as AEMET's api_key, is dropped when the path is split, so any key
        // or none is accepted; AEMET OpenData rejects calls without a valid key.
        if (n > 0 && is(p.get(0), "aemet")) { aemet(x, n > 1 && is(p.get(1), "datos")); return; }
        if (n == 4 && is(p.get(0), "drive")) {
            Object f = ((Map<String, Object>) seed.get("drive")).get(p.get(3));
            if (f == null) send(x, 404, new byte[0], "text/plain");
            else send(x, 200, Base64.getMimeDecoder().decode(f.toString()), "application/octet-stream");
            return;
        }
        if (is(path, "usuarios/login")) { login(x, b); return; }
        if (is(path, "Paises/pull")) { json(x, rows(table("Paises"), Json.map())); return; }
        if (is(path, "ApkVersion/getUltimaVerion")) { json(x, seed.get("ApkVersion")); return; }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // The value after "Basic " is looked up as the login token itself, not decoded as base64
        // user:password as the Basic scheme defines.
        Map<String, Object> user = auth == null ? null : tokens.get(auth.replaceFirst("^Basic ", ""));
        if (user == null) { send(x, 401, new byte[0], "text/plain"); return; }
        String dni = str(user, "dni");
        if (is(path, "usuarios/logout")) {
            tokens.remove(auth.replaceFirst("^Basic ", ""));
            json(x, state("0", ""));
        } else if (is(path, "Paises/PaisesUsuario")) {
            List<Object> l = new ArrayList<>();
            for (Object c : (List<Object>) user.get("Paises")) l.add(Collections.singletonMap("CodPais", c));
            json(x, l);
        } else if (is(path, "Usuarios/updateFirma")) {
            blobs.put("usuarios/" + dni + "/firma", Base64.getMimeDecoder().decode(str(b, "firma")));
            user.put("TieneFirma", 1);
            json(x, state("0", ""));
        } else if (n == 2 && is(p.get(0), "MaestrosActualizados")) {
            List<Object> l = new ArrayList<>();
            for (Table t : tables.values()) {
                if (!t.master) continue;
                boolean changed = false;
                for (Map<String, Object> r : is(p.get(1), "Pull") ? t.rows : t.deleted) changed |= since(r, b);
                if (changed) l.add(Collections.singletonMap("Tabla", t.name));
            }
            json(x, l);
        } else if (is(path, "Avisos/PullParcialIdioma")) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) seed.get("Avisos")) {
                Map<String, Object> a = Json.map();
                a.putAll((Map<String, Object>) o);
                if (!str(a, "CodPais").isEmpty() && !is(str(a, "CodPais"), str(b, "CodPais"))) continue;
                if (!str(a, "IdIdioma").isEmpty() && !is(str(a, "IdIdioma"), str(b, "IdIdioma"))) continue;
                String read = readNotices.get(dni + "/" + str(a, "IdAviso"));
                a.put("FechaLeido", read == null ? "" : read);
                l.add(a);
            }
            json(x, l);
        } else if (is(path, "Avisos/leidos")) {
            for (Object o : (List<Object>) body) readNotices.put(dni + "/" + str((Map<String, Object>) o, "IdAviso"), str((Map<String, Object>) o, "FechaUpdate"));
            json(x, new ArrayList<>());
        } else if (n == 1) {
            json(x, out(table(p.get(0)), upsertSent(table(p.get(0)), b)));
        } else if (n == 2) {
            tableCall(x, method, table(p.get(0)), p.get(1), body, b, user, in);
        } else if (n == 3) {
            Table t = table(p.get(0));
            String a = p.get(1), c = p.get(2);
            if (is(a, "pullDeletes")) {
                List<Object> l = new ArrayList<>();
                Map<String, Object> q = Json.map();
                q.put("unixTimeStamp", c);
                for (Map<String, Object> r : t.deleted) if (since(r, q)) l.add(out(t, r));
                json(x, l);
            } else if (is(a, "pullCargaInicial")) {
                Map<String, Object> q = Json.map();
                q.put("CodPais", c);
                json(x, rows(t, q));
            } else if (is(a, "pullParcial")) {
                Set<String> held = new HashSet<>();
                if (body instanceof List) for (Object o : (List<Object>) body) held.add(String.valueOf(o));
                List<Object> l = new ArrayList<>();
                String other = t.key.size() > 1 ? t.key.get(t.key.size() - 1) : "";
                for (Map<String, Object> r : t.rows)
                    if (str(r, "IdDocumento").equals(c) && !held.contains(str(r, other))) l.add(out(t, r));
                json(x, l);
            } else if (is(c, "Validar") || is(c, "Rechazar")) {
                vb(x, t, a, is(c, "Validar"), b, dni);
            } else if (is(c, "Audio")) {
                byte[] f = audios.get(a);
                if (f == null) send(x, 404, new byte[0], "text/plain"); else send(x, 200, f, "audio/mpeg");
            } else {
                byte[] f = blobs.get(t.name.toLowerCase() + "/" + a + "/" + c.toLowerCase());
                String type = x.getRequestHeaders().getFirst("Content-Type");
                if (f == null) send(x, 404, new byte[0], "text/plain");
                else if (type != null && type.startsWith("application/json")) send(x, 200, Base64.getEncoder().encode(f), "text/plain");
                else send(x, 200, f, c.toLowerCase().startsWith("pdf") ? "application/pdf" : "image/jpeg");
            }
        } else send(x, 404, new byte[0], "text/plain");
    }

    @SuppressWarnings("unchecked")
    void tableCall(HttpExchange x, String method, Table t, String a, Object body, Map<String, Object> b, Map<String, Object> user, byte[] in) throws Exception {
        List<Object> l = new ArrayList<>();
        if (is(a, "push")) {
            for (Object o : (List<Object>) body) upsertSent(t, (Map<String, Object>) o);
        } else if (is(a, "pushDeletes")) {
            for (Object o : (List<Object>) body) {
                if (!(o instanceof Map)) {
                    audios.remove(o.toString());
                    audiosDeleted.put(o.toString(), System.currentTimeMillis());
                    continue;
                }
                Map<String, Object> k = (Map<String, Object>) o;
                for (Iterator<Map<String, Object>> it = t.rows.iterator(); it.hasNext(); ) {
                    Map<String, Object> r = it.next();
                    boolean match = true;
                    for (String c : k.keySet()) match &= str(r, c).equals(str(k, c));
                    if (!match) continue;
                    it.remove();
                    String prefix = t.name.toLowerCase() + "/" + keyOf(t, r) + "/";
                    blobs.keySet().removeIf(s -> s.startsWith(prefix));
                    Map<String, Object> tomb = Json.map();
                    for (String c : t.key.isEmpty() ? k.keySet() : t.key) tomb.put(c, r.get(c));
                    if (r.containsKey("CodPais")) tomb.put("CodPais", r.get("CodPais"));
                    tomb.put("_t", System.currentTimeMillis());
                    t.deleted.add(tomb);
                }
            }
        } else if (is(a, "pull") && body instanceof List) {
            for (String f : audios.keySet()) if (f.startsWith(((List<Object>) body).get(0) + "_")) l.add(Collections.singletonMap("Nombre", f));
        } else if (is(a, "pullDeletes") && body instanceof List) {
            for (String f : audiosDeleted.keySet()) if (f.startsWith(((List<Object>) body).get(0) + "_")) l.add(Collections.singletonMap("Nombre", f));
        } else if (is(a, "pull") && b.containsKey("idsDocumentos")) {
            Set<String> ids = documents(user, b);
            for (Map<String, Object> r : t.rows) if (ids.contains(str(r, "IdDocumento"))) l.add(out(t, r));
        } else if (is(a, "pull")) {
            l = rows(t, b);
        } else if (is(a, "pullDeletes")) {
            for (Map<String, Object> r : t.deleted) if (since(r, b)) l.add(Collections.singletonMap("IdDocumento", str(r, "IdDocumento")));
        } else if (is(a, "pullByIds")) {
            Set<String> ids = new HashSet<>();
            for (Object o : (List<Object>) body) for (String s : o.toString().split(",")) ids.add(s.replace("\"", "").trim());
            for (Map<String, Object> r : t.rows) if (ids.contains(str(r, "IdDocumento"))) l.add(out(t, r));
        } else if (is(a, "UploadAudio")) {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String raw = new String(in, StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(raw);
            if (m.find()) {
                int start = raw.indexOf("\r\n\r\n", m.end()) + 4;
                audios.put(m.group(1), raw.substring(start, raw.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                audiosDeleted.remove(m.group(1));
            }
        } else if (method.equals("GET")) {
            for (Map<String, Object> r : t.rows) if (keyOf(t, r).equals(a)) { json(x, out(t, r)); return; }
            send(x, 404, new byte[0], "text/plain");
            return;
        } else {
            send(x, 404, new byte[0], "text/plain");
            return;
        }
        json(x, l);
    }

    Map<String, Object> state(String state, String message) {
        Map<String, Object> m = Json.map();
        m.put("state", state);
        m.put("message", message);
        return m;
    }

    @SuppressWarnings("unchecked")
    void login(HttpExchange x, Map<String, Object> b) throws Exception {
        Map<String, Object> user = null;
        for (Object o : (List<Object>) seed.get("users"))
            if (is(str((Map<String, Object>) o, "dni"), str(b, "dni"))) user = (Map<String, Object>) o;
        String pais = str(b, "CodPais").toUpperCase(), device = str(b, "UltimoDispositivo"), force = str(b, "ForzarLogin");
        if (user == null || !str(user, "password").equals(str(b, "Contraseña"))) { json(x, state("2", "Usuario o contraseña incorrectos")); return; }
        if (!pais.isEmpty() && !((List<Object>) user.get("Paises")).contains(pais)) { json(x, state("6", "País no autorizado para el usuario")); return; }
        if (!str(user, "UltimoDispositivo").isEmpty() && !str(user, "UltimoDispositivo").equals(device) && !force.equals("1") && !force.equals("3")) {
            json(x, state("3", "El usuario tiene una sesión abierta en otro dispositivo"));
            return;
        }
        String last = str(user, "FechaUltimaConexionDispositivo"), month = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 30L * 86400000));
        if (!last.isEmpty() && last.compareTo(month) < 0) { user.put("FechaUltimaConexionDispositivo", now()); json(x, state("4", "Sesión caducada")); return; }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        user.put("UltimoDispositivo", device);
        user.put("FechaUltimaConexionDispositivo", now());
        Map<String, Object> info = Json.map();
        for (String k : new String[]{"dg", "de", "ct", "idPerfil", "dni", "codEmpleado", "UltimoDispositivo", "TieneFirma", "FechaUltimaConexionDispositivo"})
            info.put(k, user.get(k));
        info.put("token", token);
        info.put("PasswordExpirationDate", user.containsKey("PasswordExpirationDate") ? user.get("PasswordExpirationDate") : new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 90L * 86400000)));
        Map<String, Object> r = state("0", "");
        r.put("userInfo", info);
        r.put("PermisosEstructura", user.get("PermisosEstructura"));
        json(x, r);
    }

    void vb(HttpExchange x, Table t, String id, boolean ok, Map<String, Object> b, String dni) throws Exception {
        Map<String, Object> doc = null;
        for (Map<String, Object> r : t.rows) if (str(r, "IdDocumento").equals(id)) doc = r;
        if (doc == null) { send(x, 404, new byte[0], "text/plain"); return; }
        String actor = str(b, "Login").isEmpty() ? dni : str(b, "Login"), when = str(b, "Fecha").isEmpty() ? now() : str(b, "Fecha");
        for (String[] s : new String[][]{{"JefeTrabajo", "IdJefeTrabajo", "JT"}, {"Encargado", "IdEncargado", "EN"}, {"JefeObra", "IdJefeObra", "JO"}}) {
            if (!str(doc, "VB_" + s[0]).isEmpty() || !is(actor, str(doc, s[1])) || (s[2].equals("EN") && str(doc, "SinEncargado").equals("1")))
                continue;
            doc.put("VB_" + s[0], when);
            doc.put("VB_" + s[0] + "_Estado", ok ? 1 : 0);
            doc.put("Estado", (ok ? "Aprobado " : "Rechazado ") + s[2]);
            if (!ok) doc.put("Comentario", str(b, "Comentario"));
            doc.put("_t", System.currentTimeMillis());
            break;
        }
        json(x, out(t, doc));
    }

    /** AEMET stand-in: the JSON index names the tar; the tar holds the seed's CAP XML files. */
    @SuppressWarnings("unchecked")
    void aemet(HttpExchange x, boolean data) throws Exception {
        if (!data) {
            Map<String, Object> m = Json.map();
            m.put("estado", 200);
            // The datos link points back at this server through the request's Host header, where
            // AEMET's answer links to a file on its own servers.
            m.put("datos", "http://" + x.getRequestHeaders().getFirst("Host") + "/aemet/datos");
            json(x, m);
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        long t = System.currentTimeMillis();
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("aemet")).entrySet()) {
            byte[] c = e.getValue().toString().replace("{ONSET}", f.format(new Date(t - 3600000)))
                    .replace("{EXPIRES}", f.format(new Date(t + 2 * 86400000L))).getBytes(StandardCharsets.UTF_8);
            byte[] h = new byte[512];
            String[][] fields = {{"0", e.getKey()}, {"100", "0000644"}, {"108", "0000000"}, {"116", "0000000"},
                    {"124", String.format("%011o", c.length)}, {"136", String.format("%011o", t / 1000)}, {"148", "        "}, {"156", "0"}, {"257", "ustar"}, {"263", "00"}};
            for (String[] v : fields) { byte[] s = v[1].getBytes(StandardCharsets.UTF_8); System.arraycopy(s, 0, h, Integer.parseInt(v[0]), s.length); }
            int sum = 0;
            for (byte y : h) sum += y & 0xff;
            byte[] s = String.format("%06o\0 ", sum).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(s, 0, h, 148, 8);
            tar.write(h);
            tar.write(c);
            tar.write(new byte[(512 - c.length % 512) % 512]);
        }
        tar.write(new byte[1024]);
        send(x, 200, tar.toByteArray(), "application/x-tar");
    }
}
