/*
 * Stand-in for the three outside services that the widget calls (stubs/): the current weather and
 * the daily forecast of api.openweathermap.org (http, port 80) and the time zone service of
 * maps.googleapis.com (https, port 443, with the key that the build makes by keytool). stubs/hosts
 * points both names at this machine. Every answer is computed from the request: the place name from
 * the nearest city of a short table, temperature and icon from latitude, season and date, the time
 * zone from the longitude.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServer {
    private static final Object[][] PLACES = {
            {"Paris", 48.86, 2.35}, {"London", 51.51, -0.13}, {"New York", 40.71, -74.01},
            {"Cairo", 30.04, 31.24}, {"Moscow", 55.76, 37.62}, {"Tokyo", 35.68, 139.69},
            {"Sydney", -33.87, 151.21}, {"Rio de Janeiro", -22.91, -43.17},
            {"Cape Town", -33.92, 18.42}, {"Longyearbyen", 78.22, 15.65}};
    private static final String[] SKIES = {"01", "02", "03", "04", "09", "10", "11", "50"};

    /** The path of each request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final HttpsServer https;

    private WeatherServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/data/2.5/weather", handler(this::weather));
        http.createContext("/data/2.5/forecast/daily", handler(this::forecast));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.createContext("/maps/api/timezone/json", handler(this::timezone));
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    }

    public static WeatherServer start() throws Exception {
        WeatherServer server = new WeatherServer();
        server.http.start();
        server.https.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private record Reply(int status, String body) {
    }

    private interface Answer {
        Reply reply(Map<String, String> query);
    }

    private HttpHandler handler(Answer answer) {
        return exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            Reply reply = answer.reply(query(exchange));
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    /** The value in degrees, or null when it is missing, not a number or beyond the limit. */
    private static Double degrees(String value, double limit) {
        try {
            double degrees = Double.parseDouble(value);
            return Math.abs(degrees) <= limit ? degrees : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    private static Reply json(String format, Object... args) {
        return new Reply(200, String.format(Locale.ROOT, format, args));
    }

    private static Reply badCoordinates() {
        return new Reply(400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
    }

    /**
     * Only lat and lon are read here, so appid and units have no effect; the public service
     * answers 401 for a missing or invalid appid and gives Kelvin unless units=metric is asked.
     */
    private Reply weather(Map<String, String> query) {
        Double lat = degrees(query.get("lat"), 90);
        Double lon = degrees(query.get("lon"), 180);
        if (lat == null || lon == null) {
            return badCoordinates();
        }
        Instant now = Instant.now();
        LocalDate today = LocalDate.ofInstant(now, zone(lon));
        int day = today.getDayOfYear();
        double hour = (now.getEpochSecond() % 86400 / 3600.0 + lon / 15 + 24) % 24;
        double temp = temperature(lat, lon, today) + 4 * Math.sin(((int) hour - 9) * Math.PI / 12);
        return json("{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"wind\":{\"speed\":%.1f,\"deg\":%d},\"dt\":%d,\"name\":\"%s\",\"cod\":200}",
                lon, lat, sky(temp, lat, lon, today) + (hour >= 6 && hour < 18 ? "d" : "n"), temp,
                1.5 + Math.floorMod(day + (int) Math.abs(lat), 9), Math.floorMod(day * 37 + lon.intValue(), 360),
                now.getEpochSecond(), nearestPlace(lat, lon));
    }

    private Reply forecast(Map<String, String> query) {
        Double lat = degrees(query.get("lat"), 90);
        Double lon = degrees(query.get("lon"), 180);
        if (lat == null || lon == null) {
            return badCoordinates();
        }
        Double cnt = degrees(query.get("cnt"), 16);
        int days = cnt == null || cnt < 1 ? 7 : cnt.intValue();
        LocalDate today = LocalDate.now(zone(lon));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < days; i++) {
            LocalDate date = today.plusDays(i);
            double temp = temperature(lat, lon, date);
            double spread = 3 + Math.floorMod(date.getDayOfYear(), 5);
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "{\"dt\":%d,\"temp\":{\"min\":%.2f,\"max\":%.2f},\"weather\":[{\"icon\":\"%sd\"}]}",
                    date.atTime(12, 0).toEpochSecond(zone(lon)), temp - spread, temp + spread, sky(temp, lat, lon, date)));
        }
        return json("{\"cod\":\"200\",\"city\":{\"name\":\"%s\"},\"cnt\":%d,\"list\":[%s]}",
                nearestPlace(lat, lon), days, list);
    }

    /** No zone is given beyond 85 degrees of latitude, in the polar seas. */
    private Reply timezone(Map<String, String> query) {
        // The key and timestamp parameters are ignored here, and the id is always an Etc/GMT zone
        // from the longitude with dstOffset 0, whereas the public service checks the key and gives
        // region ids such as Australia/Sydney with the daylight offset for the timestamp.
        String[] location = query.getOrDefault("location", "").split(",");
        Double lat = location.length == 2 ? degrees(location[0], 85) : null;
        Double lon = location.length == 2 ? degrees(location[1], 180) : null;
        if (lat == null || lon == null) {
            return json("{\"status\":\"ZERO_RESULTS\"}");
        }
        int hours = (int) Math.round(lon / 15);
        String id = hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        return json("{\"status\":\"OK\",\"timeZoneId\":\"%s\",\"rawOffset\":%d,\"dstOffset\":0}", id, hours * 3600);
    }

    private static ZoneOffset zone(double lon) {
        return ZoneOffset.ofHours((int) Math.round(lon / 15));
    }

    /** Degrees C: colder towards the poles, summer in July north of the equator and in January south of it. */
    private static double temperature(double lat, double lon, LocalDate date) {
        double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25) * Math.signum(lat);
        return 27 * Math.pow(Math.cos(Math.toRadians(lat)), 1.5) - 3 + 0.16 * Math.abs(lat) * season
                + 3 * Math.sin(date.getDayOfYear() * 1.7 + lon);
    }

    /** The icon code without its day or night letter: snow below freezing, else a sky of that date and place. */
    private static String sky(double temp, double lat, double lon, LocalDate date) {
        return temp < 0 ? "13" : SKIES[Math.floorMod(date.getDayOfYear() * 7 + (int) (lat + lon), SKIES.length)];
    }

    private static String nearestPlace(double lat, double lon) {
        Object[] nearest = PLACES[0];
        double best = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = lat - (Double) place[1];
            double dLon = Math.abs(lon - (Double) place[2]);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return (String) nearest[0];
    }
}
