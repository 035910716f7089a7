// Replacement for the free-zone content server (http://localhost:18080 on this machine), which
// cannot be had. It serves the catalogue in content/catalogue.json beside this file: browse by
// directory, the radio stations feed, search in video titles and play metadata per item and
// quality, plus the thumbnail, media, stream and toolbox files under content/files.
package au.net.jalrimex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class ContentServer {

    public static final int PORT = 18080;
    static final File CONTENT = new File("stubs/servers/au/net/jalrimex/stubs/content");

    private final HttpServer server;
    private final JsonObject catalogue;
    private final String base;

    public ContentServer(int port) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                new File(CONTENT, "catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(PORT).start();
        System.out.println("Content server on http://localhost:" + PORT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        JsonElement answer = null;
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith("/async/content/browse/")) {
            JsonObject dir = catalogue.getAsJsonObject("directories").getAsJsonObject(path.substring(21));
            if (dir != null) {
                JsonObject browse = new JsonObject();
                browse.add("sub_items", dir);
                answer = browse;
            }
        } else if (path.equals("/async/content/feed/freezone-radio-stations")) {
            answer = catalogue.get("radio");
        } else if (path.equals("/async/content/search/freezone")) {
            answer = search(param(query, "fld-search"));
        } else if (path.startsWith("/async/content/play/")) {
            answer = play(path.substring(20).split("/"));
        } else {
            File file = new File(new File(CONTENT, "files"), path);
            if (!path.contains("..") && file.isFile()) {
                send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Every video of every directory whose title holds the term, ignoring case, each once.
     */
    private JsonArray search(String term) {
        JsonArray hits = new JsonArray();
        if (term == null) {
            return hits;
        }
        String wanted = term.toLowerCase(Locale.ROOT);
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (String dir : catalogue.getAsJsonObject("directories").keySet()) {
            JsonArray videos = catalogue.getAsJsonObject("directories").getAsJsonObject(dir).getAsJsonArray("videos");
            for (int i = 0; videos != null && i < videos.size(); i++) {
                JsonObject video = videos.get(i).getAsJsonObject();
                String title = video.get("vid_title").getAsString();
                if (title.toLowerCase(Locale.ROOT).contains(wanted) && seen.add(video.get("vid_id").getAsString())) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("id", video.get("vid_id").getAsString());
                    hit.addProperty("title", title);
                    hit.addProperty("description", video.get("vid_description").getAsString());
                    hit.addProperty("thumb", video.get("vid_thumb").getAsString());
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    /**
     * The play metadata of /{audio|video}/{high|low}/{id}: title, type, thumbnail and the media
     * file of that quality, as an address on this server.
     */
    private JsonObject play(String[] parts) {
        if (parts.length != 3) {
            return null;
        }
        JsonObject item = catalogue.getAsJsonObject("media").getAsJsonObject(parts[0] + "/" + parts[2]);
        if (item == null || !item.has(parts[1])) {
            return null;
        }
        String prefix = parts[0].equals("audio") ? "aud_" : "vid_";
        JsonObject play = new JsonObject();
        play.addProperty(prefix + "title", item.get("title").getAsString());
        play.addProperty(prefix + "type", item.get("type").getAsString());
        if (item.has("thumb")) {
            play.addProperty("aud_thumb", item.get("thumb").getAsString());
        }
        JsonObject media = new JsonObject();
        media.addProperty("med_url", base + item.get(parts[1]).getAsString());
        media.addProperty("med_id", parts[2]);
        media.addProperty("med_quality", parts[1]);
        media.addProperty("med_duration", item.get("duration").getAsString());
        media.addProperty("med_ref", item.get("ref").getAsString());
        play.add("media", media);
        return play;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (path.endsWith(".aac")) {
            return "audio/aac";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
