package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's content server, which can't be had; JDK only. Serves, on 127.0.0.1 and
 * the port of the app's settings (assets/array1.json): GET /images/NAME.png, an overlay or
 * thumbnail placeholder; GET /list, the image list; GET /config, the version and new-layout flag;
 * POST /app (form field app), the app info from data/apps/PACKAGE.json; GET /icons/NAME, a
 * promoted app's icon. The data lies in stubs/server/data. Run from the project's root with
 * java stubs/server/ContentServer.java, or call start() from a test.
 */
public class ContentServer {
    /** The items of each category, by file-name prefix. */
    static final Map<String, Integer> ITEMS = Map.ofEntries(
            Map.entry("threed", 19), Map.entry("b", 10), Map.entry("c", 5), Map.entry("m", 12),
            Map.entry("p", 25), Map.entry("shape", 15), Map.entry("flare", 62), Map.entry("effect", 20),
            Map.entry("thumb_threed", 19), Map.entry("thumb_b", 10), Map.entry("thumb_c", 5), Map.entry("thumb_m", 12),
            Map.entry("thumb_p", 25), Map.entry("thumb_shape", 15), Map.entry("flare_thumb_", 62));
    static final Pattern IMAGE = Pattern.compile("/images/([a-z_]+?)(\\d+)\\.png");
    static final String DATA = "stubs/server/data/";

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Content server on port " + port());
    }

    static int port() throws IOException {
        return URI.create(read("assets/array1.json").trim()).getPort();
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        int number = image.matches() ? Integer.parseInt(image.group(2)) : 0;
        if (image.matches() && number >= 1 && number <= ITEMS.getOrDefault(image.group(1), 0)) {
            reply(exchange, 200, "image/png", placeholder(image.group(1) + number));
        } else if (path.startsWith("/icons/") && path.length() > 7) {
            reply(exchange, 200, "image/png", placeholder(path));
        } else if (path.equals("/list")) {
            reply(exchange, 200, "application/json", read(DATA + "images.json").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/config")) {
            reply(exchange, 200, "application/json", read(DATA + "config.json").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app") && exchange.getRequestMethod().equals("POST")) {
            String app = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("app=")) {
                    app = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            Path info = Paths.get(DATA + "apps/" + app + ".json");
            String body = app.matches("[\\w.]+") && Files.exists(info) ? "{\"data\":" + read(info.toString()) + "}" : "{\"success\":false}";
            reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One solid disc toward the top left of a clear square. Its colour is taken from the name, a
     * thumbnail's from its item's name, so that different items differ and a thumbnail matches.
     */
    static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        double hue = name.replace("_thumb_", "").replace("thumb_", "").hashCode() * 0.6180339887;
        graphics.setColor(Color.getHSBColor((float) (hue - Math.floor(hue)), 0.8f, 0.9f));
        graphics.fillOval(20, 20, 110, 110);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
