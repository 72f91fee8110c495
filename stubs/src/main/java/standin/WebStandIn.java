// Web stand-in for ip-api's /line/ look-up and Aladhan's /v1/timingsByCity, which these machines cannot
// reach: one small HTTP server on 127.0.0.1, answering from the places table below. Offsets are the zone's
// now; prayer times are computed for today in the place's zone with the adhan library.
// An unknown IP answers a "fail" line; an unknown city or method answers HTTP 400 with no "data".
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WebStandIn {

    /** A place: the /24 range its players come from (documentation ranges), and where it lies. */
    private record Place(String range, String city, String country, double latitude, double longitude, String zone) {
    }

    private static final List<Place> PLACES = List.of(
            new Place("203.0.113.", "Makkah", "Saudi Arabia", 21.4225, 39.8262, "Asia/Riyadh"),
            new Place("198.51.100.", "London", "United Kingdom", 51.5074, -0.1278, "Europe/London"),
            new Place("192.0.2.", "Jakarta", "Indonesia", -6.2088, 106.8456, "Asia/Jakarta"));

    /** Aladhan's method ids of the methods the adhan library has. */
    private static final Map<Integer, CalculationMethod> METHODS = Map.of(
            1, CalculationMethod.KARACHI, 2, CalculationMethod.NORTH_AMERICA, 3, CalculationMethod.MUSLIM_WORLD_LEAGUE,
            4, CalculationMethod.UMM_AL_QURA, 5, CalculationMethod.EGYPTIAN, 9, CalculationMethod.KUWAIT,
            10, CalculationMethod.QATAR, 11, CalculationMethod.SINGAPORE, 15, CalculationMethod.MOON_SIGHTING_COMMITTEE,
            16, CalculationMethod.DUBAI);

    private WebStandIn() {
    }

    /** Arguments: the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Web stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 and the given port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/line/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/line/".length());
            Place place = PLACES.stream().filter(p -> ip.startsWith(p.range())).findFirst().orElse(null);
            // Any fields parameter is ignored: the lines are always status, country, city and
            // offset, whereas ip-api sends the fields a request asks for, and a longer default set
            // without offset when none are asked for.
            send(exchange, 200, place == null ? "fail\n" : "success\n" + place.country() + "\n" + place.city() + "\n"
                    + ZoneId.of(place.zone()).getRules().getOffset(Instant.now()).getTotalSeconds() + "\n");
        });
        server.createContext("/v1/timingsByCity", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            Place place = PLACES.stream().filter(p -> p.city().equalsIgnoreCase(query.get("city"))
                    && p.country().equalsIgnoreCase(query.get("country"))).findFirst().orElse(null);
            String methodId = query.getOrDefault("method", "");
            CalculationMethod method = methodId.matches("\\d{1,9}") ? METHODS.get(Integer.parseInt(methodId)) : null;
            if (place == null || method == null) {
                send(exchange, 400, "{\"code\":400,\"status\":\"BAD_REQUEST\"}");
                return;
            }
            ZoneId zone = ZoneId.of(place.zone());
            LocalDate today = LocalDate.now(zone);
            PrayerTimes times = new PrayerTimes(new Coordinates(place.latitude(), place.longitude()),
                    new DateComponents(today.getYear(), today.getMonthValue(), today.getDayOfMonth()), method.getParameters());
            JsonObject timings = new JsonObject();
            // Only the prayers the adhan library names are listed, so fields Aladhan also returns,
            // such as Imsak, Sunset and Midnight, are absent.
            for (Prayer prayer : Prayer.values()) {
                if (prayer != Prayer.NONE) {
                    String name = prayer.name().charAt(0) + prayer.name().substring(1).toLowerCase();
                    timings.addProperty(name, LocalTime.ofInstant(times.timeForPrayer(prayer).toInstant(), zone).toString().substring(0, 5));
                }
            }
            JsonObject data = new JsonObject();
            data.add("timings", timings);
            JsonObject body = new JsonObject();
            body.addProperty("code", 200);
            body.addProperty("status", "OK");
            // The data holds only the timings, without the date and meta objects Aladhan sends
            // beside them.
            body.add("data", data);
            send(exchange, 200, body.toString());
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
