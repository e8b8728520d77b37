// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quamelor.backend.BackendServer.Request;
import quamelor.backend.Users.User;

import static quamelor.backend.BackendServer.obj;

/**
 * Search of people, bands and hashtags; the country dial codes list (the CountryCodes.json the
 * app fetches), the current country, and a Foursquare-style venue search over a small venue list.
 */
public class Misc {

    public static class Venue {
        public final String id;
        public final String name;
        public final String address;
        public final String country;
        public final String state;
        public final double lat;
        public final double lng;

        Venue(String id, String name, String address, String country, String state, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.country = country;
            this.state = state;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** name, dial code, ISO code; the app adds Cyprus (+357, CY) itself. */
    static final String[][] COUNTRIES = {
            {"Argentina", "+54", "AR"}, {"Armenia", "+374", "AM"}, {"Australia", "+61", "AU"},
            {"Austria", "+43", "AT"}, {"Azerbaijan", "+994", "AZ"}, {"Anguilla", "+1 264", "AI"},
            {"Belarus", "+375", "BY"}, {"Belgium", "+32", "BE"}, {"Brazil", "+55", "BR"},
            {"Bulgaria", "+359", "BG"}, {"Canada", "+1", "CA"}, {"China", "+86", "CN"},
            {"Czech Republic", "+420", "CZ"}, {"Denmark", "+45", "DK"}, {"Egypt", "+20", "EG"},
            {"Estonia", "+372", "EE"}, {"Finland", "+358", "FI"}, {"France", "+33", "FR"},
            {"Georgia", "+995", "GE"}, {"Germany", "+49", "DE"}, {"Greece", "+30", "GR"},
            {"India", "+91", "IN"}, {"Israel", "+972", "IL"}, {"Italy", "+39", "IT"},
            {"Japan", "+81", "JP"}, {"Kazakhstan", "+7 7", "KZ"}, {"Kyrgyzstan", "+996", "KG"},
            {"Latvia", "+371", "LV"}, {"Lithuania", "+370", "LT"}, {"Moldova", "+373", "MD"},
            {"Netherlands", "+31", "NL"}, {"Norway", "+47", "NO"}, {"Poland", "+48", "PL"},
            {"Portugal", "+351", "PT"}, {"Romania", "+40", "RO"}, {"Russia", "+7", "RU"},
            {"Serbia", "+381", "RS"}, {"Spain", "+34", "ES"}, {"Sweden", "+46", "SE"},
            {"Switzerland", "+41", "CH"}, {"Tajikistan", "+992", "TJ"}, {"Turkey", "+90", "TR"},
            {"Ukraine", "+380", "UA"}, {"United Arab Emirates", "+971", "AE"},
            {"United Kingdom", "+44", "GB"}, {"United States", "+1", "US"}, {"Uzbekistan", "+998", "UZ"},
    };

    private final BackendServer s;
    /** The country users/geo/code.json answers (no address lookup on a local server). */
    public volatile String countryCode = "RU";
    /** The venues the venue search looks through; tests may add their own. */
    public final Map<String, Venue> venues = new LinkedHashMap<>();

    Misc(BackendServer s) {
        this.s = s;
        addVenue("Tsvetnoy Central Market", "Tsvetnoy Blvd, 15, bld. 1", "Russia", "Moscow", 55.7714, 37.6206);
        addVenue("Gorky Park", "Krymsky Val, 9", "Russia", "Moscow", 55.7298, 37.6011);
        addVenue("Red Square", "Krasnaya Ploshchad", "Russia", "Moscow", 55.7539, 37.6208);
        addVenue("Savyolovsky Station", "Ploshchad Savyolovskogo Vokzala, 2", "Russia", "Moscow", 55.7940, 37.5885);
        addVenue("Timiryazevsky Park", "Timiryazevskaya St", "Russia", "Moscow", 55.8157, 37.5514);
        addVenue("Dinamo Stadium", "Leningradsky Prospekt, 36", "Russia", "Moscow", 55.7917, 37.5596);
        addVenue("Dmitrovskaya Coffee", "Butyrskaya St, 86", "Russia", "Moscow", 55.8073, 37.5819);
        addVenue("Ostankino Tower", "Akademika Koroleva St, 15", "Russia", "Moscow", 55.8197, 37.6117);
        addVenue("VDNKh", "Prospekt Mira, 119", "Russia", "Moscow", 55.8263, 37.6377);
        addVenue("Aptekarsky Garden", "Prospekt Mira, 26, bld. 1", "Russia", "Moscow", 55.7768, 37.6343);
        addVenue("Hermitage Garden", "Karetny Ryad, 3", "Russia", "Moscow", 55.7706, 37.6089);
        addVenue("Palace Square", "Dvortsovaya Ploshchad", "Russia", "Saint Petersburg", 59.9390, 30.3158);
        addVenue("Trafalgar Square", "Trafalgar Sq", "United Kingdom", "England", 51.5080, -0.1281);
        addVenue("Union Square", "Union Sq W", "United States", "NY", 40.7359, -73.9911);
        addVenue("Mountain View Caltrain", "600 W Evelyn Ave", "United States", "CA", 37.3946, -122.0763);
    }

    void routes() {
        s.route("/api/search/tags_and_users", this::search);
        s.route("/CountryCodes.json", r -> countryCodes());
        s.route("/api/users/geo/code.json", r -> obj("code", countryCode));
        s.route("/v2/venues/search", this::venueSearch);
    }

    /** Adds a venue to the search list and returns it. */
    public Venue addVenue(String name, String address, String country, String state, double lat, double lng) {
        synchronized (s) {
            Venue v = new Venue("4b" + s.newId() + "f964a5200000", name, address, country, state, lat, lng);
            venues.put(v.id, v);
            return v;
        }
    }

    /** tags_and_users: [{user}|{band}|{hashtag:{hashtag, posts_count}}]; "#x" only tags, "@x" no tags. */
    private Object search(Request r) {
        User me = r.me();
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        boolean tagsOnly = q.startsWith("#");
        boolean peopleOnly = q.startsWith("@");
        String term = q.replaceFirst("^[#@]", "");
        JsonArray out = new JsonArray();
        if (!tagsOnly) {
            for (User u : s.users.byId.values()) {
                if (u.nick != null && (u.nick.toLowerCase(Locale.ROOT).contains(term)
                        || (u.fullName != null && u.fullName.toLowerCase(Locale.ROOT).contains(term)))) {
                    out.add(obj("user", s.users.json(u, me)));
                }
            }
            for (Bands.Band b : s.bands.byId.values()) {
                if (b.nick != null && (b.nick.toLowerCase(Locale.ROOT).contains(term)
                        || (b.fullName != null && b.fullName.toLowerCase(Locale.ROOT).contains(term)))) {
                    out.add(obj("band", s.bands.json(b, me)));
                }
            }
        }
        if (!peopleOnly) {
            Map<String, Integer> tags = new LinkedHashMap<>();
            for (Posts.Post p : s.posts.byId.values()) {
                if (!p.moment) {
                    for (String tag : p.hashtags) {
                        if (tag.contains(term)) {
                            tags.put(tag, tags.containsKey(tag) ? tags.get(tag) + 1 : 1);
                        }
                    }
                }
            }
            for (Map.Entry<String, Integer> e : tags.entrySet()) {
                out.add(obj("hashtag", obj("hashtag", e.getKey(), "posts_count", e.getValue())));
            }
        }
        int limit = (int) r.num("limit", 30);
        while (out.size() > limit) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private Object countryCodes() {
        JsonArray out = new JsonArray();
        for (String[] c : COUNTRIES) {
            out.add(obj("name", c[0], "dial_code", c[1], "code", c[2]));
        }
        return out;
    }

    /** Meters between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * v2/venues/search?ll=LAT,LNG[&query=][&radius=M][&limit=N]: the venues within the radius
     * (default 10 km) whose name contains the query, nearest first, as
     * {meta:{code}, response:{venues:[{id, name, location:{address, country, state, lat, lng, distance}}]}}.
     */
    private Object venueSearch(Request r) {
        // Unlike the Foursquare v2 venue search, which refuses a request that carries neither
        // client credentials nor an OAuth token, this stub reads no credentials at all and answers
        // from ll, radius, limit and query alone.
        String ll = r.param("ll");
        String[] parts = ll == null ? new String[0] : ll.split(",");
        if (parts.length != 2) {
            JsonObject error = obj("meta", obj("code", 400, "errorType", "param_error",
                    "errorDetail", "Must provide parameter ll"), "response", new JsonObject());
            throw new BackendServer.ApiError(400, 400) {
                @Override
                JsonObject body() {
                    return error;
                }
            };
        }
        double lat = Double.parseDouble(parts[0].trim());
        double lng = Double.parseDouble(parts[1].trim());
        double radius = r.num("radius", 10000);
        int limit = (int) r.num("limit", 30);
        String query = r.param("query") == null ? "" : r.param("query").trim().toLowerCase(Locale.ROOT);
        List<Venue> found = new ArrayList<>();
        final Map<String, Double> dist = new LinkedHashMap<>();
        for (Venue v : venues.values()) {
            double d = distance(lat, lng, v.lat, v.lng);
            if (d <= radius && v.name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(v);
                dist.put(v.id, d);
            }
        }
        found.sort((a, b) -> Double.compare(dist.get(a.id), dist.get(b.id)));
        JsonArray list = new JsonArray();
        for (Venue v : found.subList(0, Math.min(limit, found.size()))) {
            list.add(obj("id", v.id, "name", v.name, "location", obj("address", v.address, "country", v.country,
                    "state", v.state, "lat", v.lat, "lng", v.lng, "distance", Math.round(dist.get(v.id)))));
        }
        return obj("meta", obj("code", 200), "response", obj("venues", list));
    }
}
