/*
 * Stand-in for the LBS service that the SDK calls, for runs and tests on this machine; it is no
 * map renderer and no real geocoder. Run from the project root: java stubs/LbsServer.java [PORT]
 * (8765 unless given). It answers only requests that carry a key, as the SDK always sends one:
 *   /lbs/map/3/basic/1/Z/X/Y.png          a 256x256 tile that shows its Z/X/Y
 *   /lbs/map/3/traffic/s2/Z/X/Y.png       a transparent traffic tile with a red mark
 *   /lbs/traffic/3/tmi                    the current traffic model id: {"tmi":{"$":"id"}}
 *   /lbs/traffic/3/incidents/S,W,N,E      the incidents of stubs/traffic.tsv inside the box
 *   /lbs/geocode/3?query=...              the places of stubs/places.tsv whose address holds every
 *                                         word of the query, in any case
 *   /lbs/reverseGeocode/3/LAT,LON         the place of stubs/places.tsv nearest to the point
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers the LBS requests over HTTP on the loopback address only, with eight worker threads, from
 * two tab-separated tables read once at start, minus blank lines and lines starting with #. A
 * request without a non-empty key parameter gets 403 before its path is looked at; an unmatched
 * path gets 404, and a RuntimeException while answering, such as a coordinate Double.parseDouble
 * rejects, gets 400 with the exception's text. Reverse geocoding compares squared degree distances
 * with the longitude difference scaled by the cosine of the asked latitude, so at 60° north one
 * degree east weighs as half a degree north.
 */
public class LbsServer {

    private static final Pattern TILE = Pattern.compile("/lbs/map/3/(basic/1|traffic/s2)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern INCIDENTS = Pattern.compile("/lbs/traffic/3/incidents/([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)");
    private static final Pattern REVERSE = Pattern.compile("/lbs/reverseGeocode/3/([-\\d.]+),([-\\d.]+)");

    private static List<String[]> places;
    private static List<String[]> incidents;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        places = readTable("stubs/places.tsv");
        incidents = readTable("stubs/traffic.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LbsServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("LBS stub listening on port " + port);
    }

    private static List<String[]> readTable(String path) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (param(query, "key").isEmpty()) {
                send(exchange, 403, "text/plain", "a key is required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m;
            if ((m = TILE.matcher(path)).matches()) {
                send(exchange, 200, "image/png", tile(m.group(1).startsWith("traffic"),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
            } else if (path.equals("/lbs/traffic/3/tmi")) {
                // The model changes every two minutes, as live traffic would.
                json(exchange, "{\"tmi\":{\"$\":\"" + System.currentTimeMillis() / 120000 + "\"}}");
            } else if ((m = INCIDENTS.matcher(path)).matches()) {
                json(exchange, incidents(d(m.group(1)), d(m.group(2)), d(m.group(3)), d(m.group(4))));
            } else if (path.equals("/lbs/geocode/3")) {
                json(exchange, geocode(param(query, "query")));
            } else if ((m = REVERSE.matcher(path)).matches()) {
                json(exchange, reverseGeocode(d(m.group(1)), d(m.group(2))));
            } else {
                send(exchange, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static byte[] tile(boolean traffic, int z, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (traffic) {
            g.setColor(new Color(220, 30, 30, 200));
            g.fillRect(0, 200, 256, 8);
        } else {
            // Neighbouring tiles differ in colour, so a pan shows at once.
            g.setColor((x + y) % 2 == 0 ? new Color(226, 238, 214) : new Color(242, 236, 220));
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 255, 255);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            g.drawString(z + "/" + x + "/" + y, 16, 136);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String incidents(double south, double west, double north, double east) {
        StringBuilder out = new StringBuilder("[");
        for (String[] row : incidents) {
            double lat = d(row[0]);
            double lon = d(row[1]);
            if (lat >= south && lat <= north && lon >= west && lon <= east) {
                out.append(out.length() > 1 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"lat\":%s,\"lon\":%s,\"ic\":%s,\"ty\":%s,\"cs\":%s}", row[0], row[1], row[2], row[3], row[4]));
            }
        }
        return out.append("]").toString();
    }

    private static String geocode(String query) {
        List<String> words = List.of(query.toLowerCase(Locale.ROOT).split("[\\s,]+"));
        StringBuilder out = new StringBuilder("[");
        for (String[] place : places) {
            if (!query.isBlank() && List.of(place[0].toLowerCase(Locale.ROOT).split("[\\s,]+")).containsAll(words)) {
                out.append(out.length() > 1 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"formattedAddress\":\"%s\",\"countryISO3\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                        place[0], place[1], place[2], place[3]));
            }
        }
        return out.append("]").toString();
    }

    private static String reverseGeocode(double lat, double lon) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = d(place[2]) - lat;
            double dLon = (d(place[3]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        return String.format("[{\"formattedAddress\":\"%s\",\"countryISO3\":\"%s\"}]", nearest[0], nearest[1]);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
