/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): the data the stand-in
 * holds in memory (ads, users, sessions, zip codes with positions) and the search over it. Every
 * answer of the stand-in is computed from this data and the request.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class Data {

    public static final String EBAY = "ebay";
    public static final String QUOKA = "quoka";
    public static final String MARKT = "markt";
    public static final String DHD24 = "dhd24";

    /** A zip code with its place and its position on a km grid (x east, y north). */
    public static final class Zip {
        public final String code;
        public final String city;
        public final int x;
        public final int y;

        Zip(String code, String city, int x, int y) {
            this.code = code;
            this.city = city;
            this.x = x;
            this.y = y;
        }
    }

    /** One ad on one site. price is whole euros, -1 when none; priceKind FIXED, VB or FREE. */
    public static final class Ad {
        public final int id;
        public final String site;
        public String title;
        public String description;
        public int price;
        public String priceKind;
        public String adType;
        public String zip;
        public long created;
        public String image;
        public String owner;
        public String state = "ACTIVE";
        public int views;
        public String category;
        /** Further pictures of an ad posted through the stand-in, besides image. */
        public final List<String> images = new ArrayList<>();
        /** Fields a site keeps for an ad (extra category fields, contact data, ...). */
        public final Map<String, String> fields = new LinkedHashMap<>();

        Ad(int id, String site) {
            this.id = id;
            this.site = site;
        }

        public String city() {
            Zip z = ZIPS.get(zip);
            return z == null ? "" : z.city;
        }
    }

    /** An account on one site. */
    public static final class User {
        public final String site;
        public final String email;
        public final String password;
        /** Successful logins at the site, counted by the site. */
        public int logins;
        /** Whether the user has confirmed the e-mail address; sites ask for it before an ad is posted. */
        public boolean verified = true;

        User(String site, String email, String password) {
            this.site = site;
            this.email = email;
            this.password = password;
        }
    }

    /** A browser session on one site: the user once logged in, tokens, and what the site keeps. */
    public static final class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String site;
        public String user;
        public String csrf = UUID.randomUUID().toString().replace("-", "");
        public final Map<String, Object> values = new LinkedHashMap<>();

        Session(String site) {
            this.site = site;
        }
    }

    private static final Map<String, Zip> ZIPS = new LinkedHashMap<>();

    static {
        zip("10115", "Berlin", 800, 500);
        zip("10405", "Berlin", 802, 503);
        zip("12043", "Berlin", 803, 495);
        zip("14467", "Potsdam", 775, 490);
        zip("15230", "Frankfurt (Oder)", 880, 480);
        zip("20095", "Hamburg", 570, 640);
        zip("04109", "Leipzig", 720, 340);
        zip("01067", "Dresden", 820, 310);
        zip("50667", "K\u00f6ln", 180, 300);
        zip("60311", "Frankfurt am Main", 320, 200);
        zip("80331", "M\u00fcnchen", 580, -120);
    }

    private static final Data INSTANCE = new Data();

    private final List<Ad> ads = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int nextId;

    private Data() {
        reset();
    }

    public static Data get() {
        return INSTANCE;
    }

    private static void zip(String code, String city, int x, int y) {
        ZIPS.put(code, new Zip(code, city, x, y));
    }

    public static Zip zip(String code) {
        return code == null ? null : ZIPS.get(code.trim());
    }

    /** Every zip code the stand-in knows. */
    public static java.util.Collection<Zip> zips() {
        return ZIPS.values();
    }

    /** Rounded straight-line distance in km, or -1 when a zip code is unknown. */
    public static int distance(String from, String to) {
        Zip a = zip(from);
        Zip b = zip(to);
        if (a == null || b == null) {
            return -1;
        }
        return (int) Math.round(Math.hypot(a.x - b.x, a.y - b.y));
    }

    /** Back to the seed data: the same ads, users and no sessions. */
    public synchronized void reset() {
        ads.clear();
        users.clear();
        sessions.clear();
        nextId = 1000;
        long now = System.currentTimeMillis();
        long hour = 3600_000L;

        users.add(new User(EBAY, "anna@example.org", "geheim123"));
        users.add(new User(QUOKA, "anna@example.org", "geheim123"));
        // A new eBay account whose e-mail address is not confirmed yet.
        User ben = new User(EBAY, "ben@example.org", "geheim456");
        ben.verified = false;
        users.add(ben);

        ad(EBAY, "Damenfahrrad 28 Zoll", "Gut erhaltenes Damenrad mit 7 G\u00e4ngen.", 120, "VB", "OFFER", "10115", now - 2 * hour, true, null);
        ad(EBAY, "Kinderfahrrad 20 Zoll blau", "Mit St\u00fctzr\u00e4dern.", 45, "FIXED", "OFFER", "14467", now - 5 * hour, true, null);
        ad(EBAY, "Rennrad Alu", "Rahmenh\u00f6he 56.", 350, "VB", "OFFER", "20095", now - 26 * hour, true, null);
        ad(EBAY, "Suche Fahrrad f\u00fcr Kinder", "Bis 12 Jahre.", -1, "VB", "WANTED", "10405", now - 30 * hour, false, null);
        ad(EBAY, "Sofa grau 3-Sitzer", "Nur Abholung.", 0, "FREE", "OFFER", "12043", now - 50 * hour, true, null);
        ad(EBAY, "Waschmaschine 7 kg", "L\u00e4uft einwandfrei.", 90, "FIXED", "OFFER", "04109", now - 80 * hour, false, null);
        ad(EBAY, "Fahrradanh\u00e4nger", "F\u00fcr zwei Kinder.", 60, "VB", "OFFER", "10115", now - 100 * hour, true, null);
        Ad own = ad(EBAY, "B\u00fccherregal Eiche", "Massivholz, 80 x 200 cm.", 40, "VB", "OFFER", "10115", now - 3 * hour, true, "anna@example.org");
        own.views = 17;
        own = ad(EBAY, "Stehlampe Messing", "Mit Leuchtmittel.", 25, "FIXED", "OFFER", "10115", now - 60 * hour, true, "anna@example.org");
        own.state = "PAUSED";
        own.views = 4;
        own = ad(EBAY, "Kinderbett mit Matratze", "70 x 140 cm.", 0, "FREE", "OFFER", "10115", now - 400 * hour, false, "anna@example.org");
        own.state = "OUTDATED";
        own.views = 31;
        own = ad(EBAY, "Gartenstuhl 4 St\u00fcck", "Klappbar.", 30, "VB", "OFFER", "10115", now - 1 * hour, true, "anna@example.org");
        own.state = "REVIEW";

        ad(QUOKA, "Herrenfahrrad 26 Zoll", "Shimano-Schaltung.", 80, "VB", "OFFER", "10115", now - 1 * hour, true, null);
        ad(QUOKA, "Fahrrad Kindersitz", "Neuwertig.", 15, "FIXED", "OFFER", "15230", now - 20 * hour, true, null);
        ad(QUOKA, "Kleiderschrank wei\u00df", "Zwei T\u00fcren.", 0, "FREE", "OFFER", "14467", now - 40 * hour, false, null);
        ad(QUOKA, "Suche Fahrradtaschen", "Gern wasserdicht.", -1, "VB", "WANTED", "10115", now - 70 * hour, false, null);
        ad(QUOKA, "E-Bike Trekking", "Akku 500 Wh.", 900, "VB", "OFFER", "50667", now - 90 * hour, true, null);
        own = ad(QUOKA, "Schreibtisch Buche", "120 x 60 cm.", 50, "VB", "OFFER", "10115", now - 4 * hour, true, "anna@example.org");
        own.views = 12;
        own = ad(QUOKA, "Kaffeemaschine", "Mit Mahlwerk.", 70, "FIXED", "OFFER", "10115", now - 30 * hour, true, "anna@example.org");
        own.state = "PAUSED";
        own.views = 3;

        ad(MARKT, "Fahrrad Hollandrad", "Schwarz, 28 Zoll.", 150, "VB", "OFFER", "10405", now - 3 * hour, true, null);
        ad(MARKT, "Mountainbike 27,5 Zoll", "Scheibenbremsen.", 420, "FIXED", "OFFER", "01067", now - 10 * hour, true, null);
        ad(MARKT, "Esstisch mit St\u00fchlen", "Sechs St\u00fchle.", 200, "VB", "OFFER", "10115", now - 35 * hour, false, null);
        ad(MARKT, "Fahrradschloss", "Mit zwei Schl\u00fcsseln.", 0, "FREE", "OFFER", "12043", now - 60 * hour, true, null);
        ad(MARKT, "Suche Lastenfahrrad", "Auch reparaturbed\u00fcrftig.", -1, "VB", "WANTED", "14467", now - 75 * hour, false, null);

        ad(DHD24, "Fahrrad Tandem", "Selten gefahren.", 300, "VB", "OFFER", "10115", now - 6 * hour, true, null);
        ad(DHD24, "Kinderwagen Kombi", "Mit Babywanne.", 110, "FIXED", "OFFER", "60311", now - 12 * hour, true, null);
        ad(DHD24, "BMX Fahrrad", "20 Zoll.", 75, "VB", "OFFER", "10405", now - 48 * hour, false, null);
        ad(DHD24, "Couchtisch Glas", "Leichte Kratzer.", 0, "FREE", "OFFER", "80331", now - 96 * hour, true, null);
        ad(DHD24, "Suche Fahrrad Werkzeug", "Montagest\u00e4nder.", -1, "VB", "WANTED", "10115", now - 120 * hour, false, null);

        // More of Anna's Quoka ads (QuokaAccount): two pages of "Meine Anzeigen", each state and price kind.
        own = ad(QUOKA, "Ledersessel braun", "Echtleder, kaum benutzt.", 1200, "VB", "OFFER", "10405", now - 2 * hour, true, "anna@example.org");
        own.category = "201030";
        own.views = 25;
        own = ad(QUOKA, "Winterjacke Gr. 152", "Warm gef\u00fcttert.", -1, "VB", "OFFER", "10115", now - 10 * hour, false, "anna@example.org");
        own.views = 7;
        own = ad(QUOKA, "N\u00e4hmaschine", "Mit Zubeh\u00f6r.", 80, "FIXED", "OFFER", "10115", now - 1 * hour, true, "anna@example.org");
        own.category = "2030";
        own.state = "REVIEW";
        own = ad(QUOKA, "Gartenbank Holz", "Zum Selbstabholen.", 0, "FREE", "OFFER", "12043", now - 500 * hour, true, "anna@example.org");
        own.category = "2020";
        own.state = "OUTDATED";
        own.views = 40;
    }

    private Ad ad(String site, String title, String description, int price, String priceKind, String adType, String zip,
            long created, boolean picture, String owner) {
        Ad ad = new Ad(nextId++, site);
        ad.title = title;
        ad.description = description;
        ad.price = price;
        ad.priceKind = priceKind;
        ad.adType = adType;
        ad.zip = zip;
        ad.created = created;
        ad.image = picture ? ad.id + ".jpg" : null;
        ad.owner = owner;
        ads.add(ad);
        return ad;
    }

    /** A new ad posted through a site; it shows in searches and under the owner's ads. */
    public synchronized Ad add(String site, String owner) {
        Ad ad = new Ad(nextId++, site);
        ad.owner = owner;
        ad.created = System.currentTimeMillis();
        ad.price = -1;
        ad.priceKind = "VB";
        ad.adType = "OFFER";
        ads.add(ad);
        return ad;
    }

    public synchronized Ad find(String site, int id) {
        for (Ad ad : ads) {
            if (ad.id == id && ad.site.equals(site)) {
                return ad;
            }
        }
        return null;
    }

    public synchronized boolean remove(Ad ad) {
        return ads.remove(ad);
    }

    /** The owner's ads on a site, newest first. */
    public synchronized List<Ad> ownedBy(String site, String owner) {
        List<Ad> result = new ArrayList<>();
        for (Ad ad : ads) {
            if (ad.site.equals(site) && owner != null && owner.equalsIgnoreCase(ad.owner)) {
                result.add(ad);
            }
        }
        result.sort(Comparator.comparingLong((Ad a) -> a.created).reversed());
        return result;
    }

    /**
     * Active ads of a site with every query word in the title, within the price bounds (-1: none;
     * an ad without a price passes only when there are no bounds), of the ad type (null: any), not
     * farther than radius km from the zip code (null zip or a radius of Integer.MAX_VALUE: any
     * distance), with a picture when asked; newest first.
     */
    public synchronized List<Ad> search(String site, String query, int minPrice, int maxPrice, String adType,
            String zip, int radius, boolean picturesOnly) {
        List<Ad> result = new ArrayList<>();
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.GERMAN).trim().split("\\s+");
        for (Ad ad : ads) {
            if (!ad.site.equals(site) || !"ACTIVE".equals(ad.state)) {
                continue;
            }
            boolean match = true;
            for (String word : words) {
                match &= word.isEmpty() || ad.title.toLowerCase(Locale.GERMAN).contains(word);
            }
            int price = "FREE".equals(ad.priceKind) ? 0 : ad.price;
            if (minPrice > -1 && (price < 0 || price < minPrice)) {
                match = false;
            }
            if (maxPrice > -1 && (price < 0 || price > maxPrice)) {
                match = false;
            }
            if (adType != null && !adType.equals(ad.adType)) {
                match = false;
            }
            if (zip != null && radius != Integer.MAX_VALUE) {
                int distance = distance(zip, ad.zip);
                if (distance < 0 || distance > radius) {
                    match = false;
                }
            }
            if (picturesOnly && ad.image == null) {
                match = false;
            }
            if (match) {
                result.add(ad);
            }
        }
        result.sort(Comparator.comparingLong((Ad a) -> a.created).reversed());
        return result;
    }

    public synchronized User user(String site, String email) {
        for (User user : users) {
            if (user.site.equals(site) && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The session named by the cookie, or a new one (the caller sets its cookie). */
    public synchronized Session session(String site, String cookie) {
        Session session = cookie == null ? null : sessions.get(cookie);
        if (session == null || !session.site.equals(site)) {
            session = new Session(site);
            sessions.put(session.id, session);
        }
        return session;
    }

    /** A small JPEG in a colour of its own for each picture name. */
    public static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
