/*
 * Stand-in for YouTube's oEmbed server, which can't be reached here. An HTTP server on 127.0.0.1
 * answers GET /oembed?url=...watch?v=<id>&format=json with the title, author and thumbnail of the
 * videos listed in videos.tsv beside this file (404 for any other id), and serves each video's
 * thumbnail at the thumbnail_url it gives. start() also routes every https URL of the JVM to it,
 * so the app's own https://www.youtube.com/oembed request reaches it as written.
 */
package oembed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class OembedServer {

    private static final Path DIR = Paths.get("stubs", "oembed");
    // A JVM takes one URL handler factory, and Robolectric loads this class anew per sandbox.
    public static final String PORT_PROPERTY = "oembed.stub.port";
    private static final Pattern VIDEO_ID = Pattern.compile("v=([^&]+)");

    private OembedServer() {
    }

    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        Map<String, String[]> videos = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("videos.tsv"))) {
            String[] video = line.split("\t");
            videos.put(video[0], video);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/oembed", exchange -> {
            Matcher id = VIDEO_ID.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            String[] video = id.find() ? videos.get(id.group(1)) : null;
            if (video == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String json = "{\"title\":" + JSONObject.quote(video[1])
                    + ",\"author_name\":" + JSONObject.quote(video[2])
                    + ",\"thumbnail_url\":\"http://127.0.0.1:" + port + "/vi/" + video[0] + "\"}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/vi/", exchange -> {
            String[] video = videos.get(exchange.getRequestURI().getPath().substring("/vi/".length()));
            if (video == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(DIR.resolve(video[3])));
            }
        });
        server.start();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
