// Stand-in for the app's remote servers, which can't be had here: the ranking API
// (https://api.example/api/xk-app/overt/...), the home-config and whitelist gists (https://gist.example/...,
// PATCH https://api.gist.example/gists/example-gist-id) and the version file (https://updates.example/raw/...).
// Answers only those routes, from the JSON files in stubs/server/data/, plus the PNG images that data names.
// Run from the repo root: java -Djavax.net.ssl.keyStore=... stubs/server/StubServer.java [port]  (see start.sh)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.zip.*;
import javax.net.ssl.SSLContext;

/**
 * Loads the data files once in main, then answers every request through handle, which picks a
 * Reply in route and writes it out; only gistFiles changes once the server is running.
 */
public class StubServer {
    /**
     * GIST is the path prefix of the gist files; whatever follows it in a request path is looked
     * up as a key of gistFiles.
     */
    static final String API = "/api/xk-app/overt/", GIST = "/example-user/example-gist-id/raw/";
    static final String JSON = "application/json;charset=UTF-8", TEXT = "text/plain; charset=utf-8";
    /**
     * An empty body is sent with no body at all (see handle).
     */
    record Reply(int status, String type, byte[] body) {}

    static List<Map<String, Object>> rankings, tags, movies, popups;
    static Map<String, Object> banner;
    static String homeConfig, versionUpdate;
    /**
     * Every read and write is inside synchronized (gistFiles), because a PATCH rewrites it while
     * GETs on other pool threads read it.
     */
    static final Map<String, String> gistFiles = new LinkedHashMap<>(); // in memory: a PATCH never touches data/
    /**
     * Filled by read() while main loads the data; only names in this set are served as PNGs.
     */
    static final Set<String> images = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // A non-numeric port argument stops the start with NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path dir = Path.of(System.getProperty("stub.data", "stubs/server/data"));
        // rankings.json must be one object holding rankings, tags and movies arrays; another shape
        // fails here with a cast error.
        Map<String, Object> catalog = obj(Json.parse(read(dir, "rankings.json")));
        rankings = list(catalog.get("rankings"));
        tags = list(catalog.get("tags"));
        movies = list(catalog.get("movies"));
        popups = list(Json.parse(read(dir, "popup.json")));
        banner = obj(Json.parse(read(dir, "banner.json")));
        homeConfig = read(dir, "HomeConfig.json");
        versionUpdate = read(dir, "VersionUpdate.json");
        gistFiles.put("whitelist.json", read(dir, "whitelist.json"));
        Set<String> tagNames = tags.stream().map(t -> (String) t.get("tagName")).collect(Collectors.toSet());
        // A movie tagged "x" when no tag has tagName "x" fails the start; num turns a missing
        // movieRankListId into 0, so such a row passes only if some ranking has id 0.
        for (Map<String, Object> m : movies) // the app's MovieItem declares these non-null
            if (m.get("title") == null || m.get("actors") == null || !tagNames.containsAll(list(m.get("tags")))
                    || rankingName(num(m.get("movieRankListId"))) == null || m.get("heatValue") == null || m.get("score") == null)
                throw new IllegalStateException("bad movie row: " + Json.write(m));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault())); // key store from javax.net.ssl.*
        server.createContext("/", StubServer::handle);
        // Up to eight requests run handle at once, which is why gistFiles is locked.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("StubServer listening on https://127.0.0.1:" + port);
    }

    /** Reads a data file without its leading "//" comment lines; it is parsed here so a broken file stops the start. */
    static String read(Path dir, String name) throws IOException {
        // \A anchors the removal to the start, so only a leading block of lines beginning with //
        // goes: "// note\n{...}" becomes "{...}", while later // text stays.
        String s = Files.readString(dir.resolve(name), StandardCharsets.UTF_8).replaceFirst("\\A(\\s*//[^\n]*\n)+", "");
        // Each image URL matched here adds the part between img/ and .png to images, so the data
        // files decide which PNGs route() serves.
        Matcher m = Pattern.compile("https://api\\.example/img/([\\w-]+)\\.png").matcher(s);
        while (m.find()) images.add(m.group(1));
        // The result is discarded; parsing only makes a malformed file throw during main.
        Json.parse(s);
        return s;
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        // A Host value such as "Host:8443" becomes "host"; a missing header gives "", which no
        // case matches, so the reply is 404.
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").replaceFirst(":\\d+$", "").toLowerCase();
        try {
            // Any exception from routing, including a cast error on malformed data, becomes a
            // plain-text 500.
            r = route(host, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, TEXT, "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " https://" + host + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        // A length of -1 tells HttpExchange no body follows; any other length is sent as a fixed
        // Content-Length.
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        ex.close();
    }

    /**
     * Arrow cases do not fall through: a case block that ends without returning, or leaves by
     * break, ends the switch and the request gets 404.
     */
    static Reply route(String host, String method, String path, HttpExchange ex) throws IOException {
        boolean get = method.equals("GET");
        switch (host) {
            case "api.example" -> {
                // substring(5, length - 4) strips "/img/" and ".png", so "/img/poster-1.png" looks
                // up "poster-1".
                if (path.startsWith("/img/") && path.endsWith(".png") && images.contains(path.substring(5, path.length() - 4)))
                    return get ? new Reply(200, "image/png", png(path.substring(5, path.length() - 4))) : status(405);
                if (!path.startsWith(API)) break;
                String p = path.substring(API.length());
                // Unknown paths under the prefix get 404 before the method is checked; a known
                // route with another method gets 405.
                if (!(p.startsWith("index-data/") || p.equals("index-search") || p.equals("popup") || p.equals("banner"))) break;
                if (!get) return status(405);
                if (p.startsWith("index-data/")) return indexData(p.substring("index-data/".length()));
                if (p.equals("index-search")) return search(query(ex.getRequestURI().getRawQuery()));
                if (p.equals("popup")) return envelope(200, 200, "success", activePopup());
                // The banner list is replaced by a copy sorted by ascending displayOrder (missing
                // counts as 0), leaving the loaded data unsorted.
                Map<String, Object> b = new LinkedHashMap<>(banner);
                b.put("banner", StubServer.<Map<String, Object>>list(banner.get("banner")).stream().sorted(Comparator.comparingLong(i -> num(i.get("displayOrder")))).toList());
                return envelope(200, 200, "success", b);
            }
            case "gist.example" -> {
                if (path.equals("/home-config/raw/HomeConfig.json")) return get ? text(homeConfig) : status(405);
                if (path.startsWith(GIST)) {
                    String content;
                    // A name not, or no longer, in gistFiles leaves content null and the request
                    // falls through to 404.
                    synchronized (gistFiles) { content = gistFiles.get(path.substring(GIST.length())); }
                    if (content != null) return get ? text(content) : status(405);
                }
            }
            case "api.gist.example" -> {
                if (path.equals("/gists/example-gist-id")) return method.equals("PATCH") ? patchGist(ex) : status(405);
            }
            case "updates.example" -> {
                if (path.equals("/raw/VersionUpdate.json")) return get ? text(versionUpdate) : status(405);
            }
            default -> { }
        }
        return status(404);
    }

    /** index-data/{rankingId}: the ranking list, that ranking's movies (0 = all rankings together) and their tags. */
    static Reply indexData(String idText) {
        long id;
        // A non-numeric id is answered like an unknown ranking: HTTP 404 with code 404 in the
        // envelope.
        try { id = Long.parseLong(idText); } catch (NumberFormatException e) { return envelope(404, 404, "排行榜不存在", null); }
        if (id != 0 && rankingName(id) == null) return envelope(404, 404, "排行榜不存在", null);
        List<Map<String, Object>> ranked = ranked(id);
        return envelope(200, 200, "success", map("ranking", rankings, "movies", ranked, "tags", tagsOf(ranked)));
    }

    /** index-search?rankingId=&size=[&tagsId=]: the ranking's movies carrying the tag (none or 0 = all), cut to size. */
    static Reply search(Map<String, String> q) {
        long id, size, tagId;
        try {
            // rankingId has no default: a missing value parses "" and fails, giving 400.
            id = Long.parseLong(q.getOrDefault("rankingId", ""));
            size = Long.parseLong(q.getOrDefault("size", "20"));
            String t = q.getOrDefault("tagsId", "");
            tagId = t.isEmpty() ? 0 : Long.parseLong(t);
            // The range check reuses the catch, so size 0 or 101 gives 400 just like "abc".
            if (size < 1 || size > 100) throw new NumberFormatException();
        } catch (NumberFormatException e) { return envelope(400, 400, "参数错误", null); }
        if (id != 0 && rankingName(id) == null) return envelope(404, 404, "排行榜不存在", null);
        List<Map<String, Object>> ranked = ranked(id);
        // Movie rows list tags by name, so the id is resolved to its name; an id no tag has leaves
        // tagName null and the filter keeps only rows whose tag list holds null.
        String tagName = tags.stream().filter(t -> num(t.get("tagId")) == tagId).map(t -> (String) t.get("tagName")).findFirst().orElse(null);
        List<Map<String, Object>> hits = tagId == 0 ? ranked : ranked.stream().filter(m -> list(m.get("tags")).contains(tagName)).toList();
        // current is fixed at 1, so only the first page exists: 25 hits with size 20 give 20
        // records and total 25.
        Map<String, Object> page = map("records", hits.stream().limit(size).toList(), "total", hits.size(), "size", size, "current", 1);
        // Tags come from the whole ranking, not the filtered hits, so every tag stays selectable
        // after filtering.
        return envelope(200, 200, "success", map("movies", page, "tags", tagsOf(ranked)));
    }

    /** Movies of one ranking (0 = all), hottest first, each with its place as "ranking". */
    static List<Map<String, Object>> ranked(long id) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Negating the heat gives descending order; the sort is stable, so equal heat keeps
        // data-file order.
        movies.stream().filter(m -> id == 0 || num(m.get("movieRankListId")) == id)
                .sorted(Comparator.comparingLong(m -> -num(m.get("heatValue"))))
                .forEach(m -> { Map<String, Object> c = new LinkedHashMap<>(m); c.put("ranking", out.size() + 1); out.add(c); });
        return out;
    }

    /** "全部" first (the app selects the first tag for the unfiltered list), then the tags these movies carry. */
    static List<Map<String, Object>> tagsOf(List<Map<String, Object>> ms) {
        Set<Object> used = ms.stream().flatMap(m -> list(m.get("tags")).stream()).collect(Collectors.toSet());
        List<Map<String, Object>> out = new ArrayList<>(List.of(map("tagId", 0, "tagName", "全部", "isSelect", false)));
        // Tags follow the order of the tags catalog, not the order the movies use them.
        tags.stream().filter(t -> used.contains(t.get("tagName"))).forEach(t -> out.add(map("tagId", t.get("tagId"), "tagName", t.get("tagName"), "isSelect", false)));
        return out;
    }

    /** The popup whose time window holds now, lowest displayOrder first; null when none is running. */
    static Map<String, Object> activePopup() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive, in epoch milliseconds; a missing endTime counts as 0, so that
        // popup never runs.
        return popups.stream().filter(p -> num(p.get("startTime")) <= now && now <= num(p.get("endTime")))
                .min(Comparator.comparingLong(p -> num(p.get("displayOrder")))).orElse(null);
    }

    /** GitHub-style gist PATCH: each named file's content replaces that file, a null file is deleted, other files stay. */
    static Reply patchGist(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the header's form is checked; the token value is never compared to anything.
        if (auth == null || !auth.matches("(?i)(token|bearer) \\S+")) return json(401, map("message", "Requires authentication"));
        Object files;
        // A malformed body, or one that is not a JSON object, throws a RuntimeException here and
        // is answered 400.
        try { files = obj(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).get("files"); }
        catch (RuntimeException e) { return json(400, map("message", "Problems parsing JSON")); }
        if (!(files instanceof Map<?, ?> fm)) return json(422, map("message", "Validation Failed"));
        synchronized (gistFiles) {
            // Every entry is checked before any is applied, so one bad entry leaves all files
            // unchanged.
            for (Map.Entry<?, ?> e : fm.entrySet())
                if (!(e.getValue() == null || e.getValue() instanceof Map<?, ?> f && f.get("content") instanceof String))
                    return json(422, map("message", "Validation Failed"));
            // Deleting a name that is absent does nothing; a new name adds a file.
            for (Map.Entry<?, ?> e : fm.entrySet())
                if (e.getValue() == null) gistFiles.remove((String) e.getKey());
                else gistFiles.put((String) e.getKey(), (String) ((Map<?, ?>) e.getValue()).get("content"));
            Map<String, Object> out = new LinkedHashMap<>();
            // The reply lists every file after the change, with size in UTF-8 bytes; update and
            // listing share one lock hold, so a GET sees the old or the new set.
            gistFiles.forEach((name, content) -> out.put(name, map("filename", name, "raw_url", "https://gist.example" + GIST + name,
                    "size", content.getBytes(StandardCharsets.UTF_8).length, "content", content)));
            return json(200, map("id", "example-gist-id", "files", out));
        }
    }

    // ---- replies and small helpers ----
    static Reply envelope(int http, int code, String msg, Object data) { return json(http, map("code", code, "msg", msg, "data", data)); }
    static Reply json(int http, Object o) { return new Reply(http, JSON, Json.write(o).getBytes(StandardCharsets.UTF_8)); }
    static Reply text(String s) { return new Reply(200, TEXT, s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Only 404 and 405 are passed here; any other code would carry the 405 text.
     */
    static Reply status(int code) { return new Reply(code, TEXT, (code == 404 ? "Not Found" : "Method Not Allowed").getBytes(StandardCharsets.UTF_8)); }
    /**
     * Null means no such ranking to indexData, search and the startup check.
     */
    static String rankingName(long id) { return rankings.stream().filter(r -> num(r.get("id")) == id).map(r -> (String) r.get("name")).findFirst().orElse(null); }
    /**
     * A non-numeric value throws ClassCastException, which handle turns into 500.
     */
    static long num(Object o) { return o == null ? 0 : ((Number) o).longValue(); }
    @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static <T> List<T> list(Object o) { return (List<T>) o; }
    /**
     * Takes alternating keys and values; LinkedHashMap keeps that order in the written JSON.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    /**
     * Pairs without "=" or with an empty name are dropped; a repeated name keeps its last value,
     * and URLDecoder turns "+" into a space.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A 96x128 PNG of one colour, picked from the image's name. */
    static byte[] png(String name) throws IOException {
        int w = 96, h = 128, rgb = colour(name);
        // Each scanline starts with a filter byte left at 0 (no filter), then R, G, B per pixel;
        // all rows match, so one array is written h times.
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format PNG image data requires; closing it finishes
        // the stream before the bytes are read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { for (int y = 0; y < h; y++) z.write(row); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width, height, bit depth 8, colour type 2 (RGB), then compression, filter and interlace
        // methods 0.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }
    /**
     * The low 16 bits of the name's hash pick the hue in [0, 1), so the same name always gets the
     * same colour.
     */
    static int colour(String name) { return java.awt.Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f); }
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // The CRC covers type and data but not the length, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double. */
    static final class Json {
        /**
         * i is the read position shared by every method; each call advances it past what it
         * consumed.
         */
        final String s; int i;
        Json(String s) { this.s = s; }
        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            // ws() returns the position after trailing whitespace, which must be the end, so "{}
            // x" fails.
            if (j.ws() != s.length()) throw new IllegalArgumentException("trailing data at " + j.i);
            return v;
        }
        int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i); }
        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            // An unterminated string runs off the end and throws StringIndexOutOfBoundsException.
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }
        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }
        static void write(StringBuilder b, Object o) {
            if (o instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray())
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                b.append('"');
            } else if (o instanceof Map<?, ?> m) {
                b.append('{');
                int n = 0;
                for (Map.Entry<?, ?> e : m.entrySet()) { if (n++ > 0) b.append(','); write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); }
                b.append('}');
            } else if (o instanceof List<?> l) {
                b.append('[');
                for (int n = 0; n < l.size(); n++) { if (n > 0) b.append(','); write(b, l.get(n)); }
                b.append(']');
            } else b.append(o); // Number, Boolean or null
        }
    }
}
