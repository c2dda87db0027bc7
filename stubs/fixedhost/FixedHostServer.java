/*
 * Stand-in for the hosts the app names by a fixed https address (api.tvmaze.com for episode
 * stills; the update manifest host). One local TLS server answers for all of them: the request's
 * Host header picks the folder <data-dir>/<host>/. For api.tvmaze.com the answers are computed from
 * that folder's shows.json (id lookups, scored searches, single search with embedded episodes,
 * episode lists); a host whose folder holds generated-images.txt (static.tvmaze.com, where the
 * stills of shows.json lie) answers every path with a small solid-colour PNG, its colour made from
 * the path; for any other host the file <data-dir>/<host><path> is served as it is, and a missing
 * file or unknown host is a 404.
 *
 * Run:  java stubs/fixedhost/FixedHostServer.java <address> <port> <data-dir> <keystore.p12> <password>
 * The app is pointed at it only from outside: the JDK hosts file (-Djdk.net.hosts.file) maps the
 * names to <address>, and a trust store with the server's certificate (-Djavax.net.ssl.trustStore)
 * lets the TLS handshake pass. Tests set both in surefire's argLine (see pom.xml), where the
 * certificate and trust store are generated with keytool at build time.
 */
package fixedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FixedHostServer {
    private static final Pattern EPISODES_PATH = Pattern.compile("^/shows/(\\d+)/episodes/?$");

    private FixedHostServer() {}

    public static HttpsServer start(String address, int port, Path dataDir, Path keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataDir);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: FixedHostServer <address> <port> <data-dir> <keystore.p12> <password>");
            System.exit(2);
        }
        start(args[0], Integer.parseInt(args[1]), Path.of(args[2]), Path.of(args[3]), args[4].toCharArray());
        System.out.println("fixed-host stand-in on https://" + args[0] + ":" + args[1]);
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
            .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Path hostDir = dataDir.resolve(host).normalize();
        String path = exchange.getRequestURI().getPath();
        if (!hostDir.startsWith(dataDir) || !Files.isDirectory(hostDir)) {
            send(exchange, 404, "text/plain", "unknown host");
        } else if (Files.isRegularFile(hostDir.resolve("shows.json"))) {
            tvMaze(exchange, hostDir, path, query(exchange.getRequestURI().getRawQuery()));
        } else if (Files.isRegularFile(hostDir.resolve("generated-images.txt"))) {
            BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 32 * 18; i++) image.setRGB(i % 32, i / 32, path.hashCode() & 0xffffff);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            Path file = hostDir.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(hostDir) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
                send(exchange, 200, type, Files.readAllBytes(file));
            }
        }
    }

    /** The TVMaze calls the app makes, answered from the show list of shows.json. */
    private static void tvMaze(HttpExchange exchange, Path hostDir, String path, Map<String, String> query) throws Exception {
        JSONArray shows = new JSONArray(Files.readString(hostDir.resolve("shows.json")));
        Matcher episodes = EPISODES_PATH.matcher(path);
        if (path.equals("/lookup/shows")) {
            for (int i = 0; i < shows.length(); i++) {
                JSONObject show = shows.getJSONObject(i);
                JSONObject externals = show.optJSONObject("externals");
                if (externals == null) continue;
                for (String id : new String[] {"imdb", "thetvdb"}) {
                    String wanted = query.get(id);
                    if (wanted != null && wanted.equalsIgnoreCase(externals.optString(id))) {
                        json(exchange, 200, showWithoutEpisodes(show).toString());
                        return;
                    }
                }
            }
            json(exchange, 404, "null");
        } else if (path.equals("/search/shows")) {
            JSONArray results = new JSONArray();
            for (JSONObject[] match : ranked(shows, query.getOrDefault("q", ""))) {
                results.put(new JSONObject().put("score", match[1].getDouble("score")).put("show", showWithoutEpisodes(match[0])));
            }
            json(exchange, 200, results.toString());
        } else if (path.equals("/singlesearch/shows")) {
            List<JSONObject[]> matches = ranked(shows, query.getOrDefault("q", ""));
            if (matches.isEmpty()) {
                json(exchange, 404, "null");
                return;
            }
            JSONObject show = showWithoutEpisodes(matches.get(0)[0]);
            if ("episodes".equals(query.get("embed"))) {
                show.put("_embedded", new JSONObject().put("episodes", matches.get(0)[0].optJSONArray("episodes")));
            }
            json(exchange, 200, show.toString());
        } else if (episodes.matches()) {
            int id = Integer.parseInt(episodes.group(1));
            for (int i = 0; i < shows.length(); i++) {
                if (shows.getJSONObject(i).optInt("id") == id) {
                    json(exchange, 200, shows.getJSONObject(i).optJSONArray("episodes").toString());
                    return;
                }
            }
            json(exchange, 404, "null");
        } else {
            json(exchange, 404, "null");
        }
    }

    /** Shows sharing words with the query, best first; score is the share of words in common. */
    private static List<JSONObject[]> ranked(JSONArray shows, String q) throws Exception {
        Set<String> wanted = words(q);
        List<JSONObject[]> matches = new ArrayList<>();
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            Set<String> name = words(show.optString("name"));
            Set<String> common = new LinkedHashSet<>(name);
            common.retainAll(wanted);
            if (common.isEmpty()) continue;
            double score = (double) common.size() / Math.max(name.size(), wanted.size());
            matches.add(new JSONObject[] {show, new JSONObject().put("score", score)});
        }
        matches.sort((a, b) -> Double.compare(b[1].optDouble("score"), a[1].optDouble("score")));
        return matches;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    private static JSONObject showWithoutEpisodes(JSONObject show) throws Exception {
        JSONObject copy = new JSONObject(show.toString());
        copy.remove("episodes");
        return copy;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
