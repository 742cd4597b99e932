/*
 * Stand-in for the subtitle REST API, which can't be had here: a small HTTP server on localhost that
 * answers GET /search/query-<query>[/sublanguageid-<ids>] from a data file (stubs/subtitles.json)
 * and GET /download/<IDSubtitleFile> with that entry's subtitle text.
 */
package subtitleapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JSON array once at start and shares it with both handlers. A search hit is an entry
 * whose MovieName contains the query, ignoring case, and whose SubLanguageID is in the given list,
 * if there is one. An empty query gives an empty array. Each hit is a copy with SubText removed
 * and a SubDownloadLink built from the request's Host header. A download returns the SubText of
 * the first entry whose IDSubtitleFile matches, or 404 if none does.
 */
public final class SubtitleApiServer {

    private static final Pattern SEARCH = Pattern.compile("/search/query-([^/]*)(?:/sublanguageid-([^/]+))?/?");

    private SubtitleApiServer() {
    }

    // Starts the server on a free port of the loopback address; its base URL is http://127.0.0.1:<port>/
    public static HttpServer start(Path data) throws IOException, JSONException {
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search/", exchange -> {
            Matcher search = SEARCH.matcher(exchange.getRequestURI().getPath());
            if (!search.matches()) {
                send(exchange, 404, "");
                return;
            }
            String query = search.group(1).toLowerCase(Locale.ROOT);
            List<String> languages = search.group(2) == null ? null : Arrays.asList(search.group(2).split(","));
            JSONArray found = new JSONArray();
            try {
                for (int i = 0; i < entries.length() && !query.isEmpty(); i++) {
                    JSONObject entry = new JSONObject(entries.getJSONObject(i).toString());
                    if (entry.getString("MovieName").toLowerCase(Locale.ROOT).contains(query)
                            && (languages == null || languages.contains(entry.getString("SubLanguageID")))) {
                        entry.remove("SubText");
                        entry.put("SubDownloadLink", "http://" + exchange.getRequestHeaders().getFirst("Host")
                                + "/download/" + entry.getString("IDSubtitleFile"));
                        found.put(entry);
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(exchange, 200, found.toString());
        });
        server.createContext("/download/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/download/".length());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (id.equals(entry.optString("IDSubtitleFile"))) {
                    send(exchange, 200, entry.optString("SubText"));
                    return;
                }
            }
            send(exchange, 404, "");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
