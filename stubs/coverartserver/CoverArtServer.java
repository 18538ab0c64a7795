package coverartserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two web services the cover-art lookup names (the recording search and the
 * cover archive): a small local HTTP server that answers from a catalogue file. Point the lookup
 * at it by setting CoverArtLookup.SEARCH_HOST_KEY and ARCHIVE_HOST_KEY to getBaseUrl().
 *
 * The catalogue is a text file; each line holds a request path with its query, as the lookup
 * builds it, then whitespace and the name of the file (beside the catalogue) that is the reply,
 * e.g.
 *
 *   /ws/2/recording/?query=artist:someartist+recording:sometitle  search.xml
 *   /release/a1b2/  covers.json
 *   /images/front.png  front.png
 *
 * Blank lines and lines starting with '#' are skipped. In .xml, .json and .txt replies the token
 * $SERVER is replaced with getBaseUrl(), so the cover list can point its images at this server.
 * Other replies are sent as they are. A path not in the catalogue gets 404.
 */
public class CoverArtServer {

    public static final String SERVER_TOKEN = "$SERVER";

    private final Map<String, File> replies = new HashMap<String, File>();
    private HttpServer server;

    public CoverArtServer(File catalogue) throws IOException {
        List<String> lines = Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\s+", 2);
            if (parts.length == 2)
                replies.put(parts[0], new File(catalogue.getAbsoluteFile().getParentFile(), parts[1].trim()));
        }
    }

    /** Starts answering on a free port of the loopback address. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new CatalogueHandler());
        server.start();
    }

    /** Scheme, host and port of the running server, with no trailing slash. */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private class CatalogueHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestURI().getRawQuery() != null)
                path = path + "?" + exchange.getRequestURI().getRawQuery();

            File reply = replies.get(path);
            if (reply == null || !reply.isFile()) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                exchange.close();
                return;
            }

            String name = reply.getName().toLowerCase();
            byte[] body = Files.readAllBytes(reply.toPath());
            String type = "application/octet-stream";
            if (name.endsWith(".xml") || name.endsWith(".json") || name.endsWith(".txt")) {
                body = new String(body, StandardCharsets.UTF_8).replace(SERVER_TOKEN, getBaseUrl())
                        .getBytes(StandardCharsets.UTF_8);
                type = (name.endsWith(".xml") ? "application/xml" : name.endsWith(".json") ? "application/json"
                        : "text/plain") + "; charset=UTF-8";
            } else if (name.endsWith(".png")) {
                type = "image/png";
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                type = "image/jpeg";
            }

            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
