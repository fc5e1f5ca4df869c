// Stand-in for the weather and geocoding web service (the two hosts AccuWeatherUrlManager builds URLs for).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP server answering "/v1/search" (geocoding) and "/v1/forecast" (weather) from its own
 * place list, a tab-separated file named by the system property "standin.places" (default
 * "stubs/standin/places.tsv" under the working directory). Any other path gets 404. The app reaches
 * it through the JVM proxy setting, so requests come as absolute URIs
 * ("GET http://api.open-meteo.com/v1/forecast?..."); host-less requests work the same, as only the
 * path and query are read. A forecast is computed from the nearest place's data and the date, so
 * it changes from day to day but is the same for one place and day.
 */
public class WeatherStandIn {

    /**
     * One row of the place list: name, admin1, country, country_code, latitude, longitude, UTC
     * offset in minutes, mean temperature in Celsius, wet (the share of days with cloud or rain,
     * 0..1) and swing (half the gap between the warmest and the coldest month, in Celsius).
     */
    static final class Place {
        String name, admin1, country, countryCode, lat, lon;
        int offsetMin;
        double meanC, wet, swingC;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("WeatherStandIn port " + server.getAddress().getPort());
    }

    /**
     * Starts the server on the loopback address; port 0 takes any free port, which the caller reads
     * from getAddress().getPort(). The caller stops it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        final List<Place> places = load(System.getProperty("standin.places", "stubs/standin/places.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                int code = 200;
                String body;
                try {
                    Map<String, String> query = query(uri.getRawQuery());
                    if ("/v1/search".equals(uri.getPath())) {
                        body = search(places, query);
                    } else if ("/v1/forecast".equals(uri.getPath())) {
                        body = forecast(places, query);
                    } else {
                        code = 404;
                        body = "{\"error\":true,\"reason\":\"Not Found\"}";
                    }
                } catch (RuntimeException e) {
                    code = 400;
                    body = "{\"error\":true,\"reason\":" + str(String.valueOf(e.getMessage())) + "}";
                }
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static List<Place> load(String file) throws IOException {
        List<Place> places = new ArrayList<Place>();
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        // The first line holds the column names.
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split("\t", -1);
            Place p = new Place();
            p.name = f[0];
            p.admin1 = f[1];
            p.country = f[2];
            p.countryCode = f[3];
            p.lat = f[4];
            p.lon = f[5];
            p.offsetMin = Integer.parseInt(f[6]);
            p.meanC = Double.parseDouble(f[7]);
            p.wet = Double.parseDouble(f[8]);
            p.swingC = Double.parseDouble(f[9]);
            places.add(p);
        }
        return places;
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /**
     * Case-insensitive name match: exact names first, then names starting with the text, then names
     * containing it, each group in list order, at most "count" (default 10). No match gives "{}".
     */
    static String search(List<Place> places, Map<String, String> q) {
        String name = q.containsKey("name") ? q.get("name").trim().toLowerCase(Locale.ROOT) : "";
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count").trim()) : 10;
        List<Place> found = new ArrayList<Place>();
        for (int pass = 0; pass < 3 && name.length() > 0; pass++) {
            for (Place p : places) {
                String n = p.name.toLowerCase(Locale.ROOT);
                boolean hit = pass == 0 ? n.equals(name)
                        : pass == 1 ? n.startsWith(name) && !n.equals(name)
                        : n.contains(name) && !n.startsWith(name);
                if (hit && found.size() < count) {
                    found.add(p);
                }
            }
        }
        if (found.isEmpty()) {
            return "{}";
        }
        StringBuilder b = new StringBuilder("{\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            b.append(i > 0 ? "," : "").append("{\"name\":").append(str(p.name))
                    .append(",\"admin1\":").append(str(p.admin1))
                    .append(",\"country\":").append(str(p.country))
                    .append(",\"country_code\":").append(str(p.countryCode))
                    .append(",\"latitude\":").append(p.lat).append(",\"longitude\":").append(p.lon).append('}');
        }
        return b.append("]}").toString();
    }

    /**
     * Seven days from the place's local today. A day's mean is the place's mean plus its seasonal
     * swing, warmest in late July north of the equator and in late January south of it, plus up to
     * 3 degrees of day-to-day variation; the daily range is wider where the place is dry. The current temperature follows the day's curve, lowest at 04:00 and
     * highest at 16:00 local time, and it is day from 06:00 to 18:00.
     */
    static String forecast(List<Place> places, Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude").trim());
        double lon = Double.parseDouble(q.get("longitude").trim());
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        Place p = null;
        double best = Double.MAX_VALUE;
        for (Place c : places) {
            double dLat = Double.parseDouble(c.lat) - lat;
            double dLon = Math.abs(Double.parseDouble(c.lon) - lon);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                p = c;
            }
        }
        OffsetDateTime local = OffsetDateTime.now(ZoneOffset.ofTotalSeconds(p.offsetMin * 60));
        double placeLat = Double.parseDouble(p.lat);
        StringBuilder time = new StringBuilder(), max = new StringBuilder(), min = new StringBuilder(), codes = new StringBuilder();
        double curHi = 0, curLo = 0;
        int curCode = 0;
        for (int d = 0; d < 7; d++) {
            LocalDate date = local.toLocalDate().plusDays(d);
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25);
            double mean = p.meanC + (placeLat >= 0 ? 1 : -1) * p.swingC * season
                    + (random(p, date, 1) - 0.5) * 6;
            double half = 2.5 + 3 * (1 - p.wet);
            int code = weatherCode(p, date, mean);
            // Rain and snow days stay cooler in the afternoon.
            double hi = mean + half - (code >= 51 ? 2 : 0);
            double lo = mean - half;
            if (d == 0) {
                curHi = hi;
                curLo = lo;
                curCode = code;
            }
            String sep = d > 0 ? "," : "";
            time.append(sep).append(str(date.toString()));
            max.append(sep).append(temp(hi, fahrenheit));
            min.append(sep).append(temp(lo, fahrenheit));
            codes.append(sep).append(code);
        }
        double hour = local.getHour() + local.getMinute() / 60.0;
        double current = curLo + (curHi - curLo) * (1 - Math.cos(2 * Math.PI * (hour - 4) / 24)) / 2;
        int isDay = hour >= 6 && hour < 18 ? 1 : 0;
        return "{\"latitude\":" + p.lat + ",\"longitude\":" + p.lon + ",\"utc_offset_seconds\":" + p.offsetMin * 60
                + ",\"current\":{\"temperature_2m\":" + temp(current, fahrenheit) + ",\"is_day\":" + isDay
                + ",\"weather_code\":" + curCode + "},\"daily\":{\"time\":[" + time + "],\"temperature_2m_max\":[" + max
                + "],\"temperature_2m_min\":[" + min + "],\"weather_code\":[" + codes + "]}}";
    }

    /**
     * WMO code for a day: about half of the place's wet days bring drizzle, rain or thunder (snow
     * when the day's mean is at or below 0), the other wet days fog or overcast; dry days are
     * clear, mainly clear or partly cloudy.
     */
    static int weatherCode(Place p, LocalDate date, double mean) {
        double r = random(p, date, 2);
        double kind = random(p, date, 3);
        if (r < p.wet / 2) {
            if (mean <= 0) {
                return kind < 0.5 ? 71 : 73;
            }
            return kind < 0.25 ? 51 : kind < 0.6 ? 61 : kind < 0.85 || mean < 20 ? 63 : 95;
        }
        if (r < p.wet) {
            return kind < 0.15 ? 45 : 3;
        }
        return kind < 0.4 ? 0 : kind < 0.75 ? 1 : 2;
    }

    /** A number in [0, 1) fixed by the place, the date and the salt (SplitMix64 finalizer). */
    static double random(Place p, LocalDate date, int salt) {
        long z = (p.name.hashCode() * 1000003L + date.toEpochDay()) * 31 + salt;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z = z ^ (z >>> 31);
        return (z >>> 11) / (double) (1L << 53);
    }

    /** Celsius to one decimal, or Fahrenheit when asked; adding 0.0 turns -0.0 into 0.0. */
    static String temp(double celsius, boolean fahrenheit) {
        double v = fahrenheit ? celsius * 9 / 5 + 32 : celsius;
        return String.valueOf(Math.round(v * 10) / 10.0 + 0.0);
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
