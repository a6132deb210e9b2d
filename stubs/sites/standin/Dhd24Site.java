/*
 * Stand-in for the dhd24 web server (not part of the app): the search the app's SearchParser sends
 * (GET /suche/ with the settings' DHD24_URL_SEARCH parameters), answered from the data with one
 * page of results; a place name instead of a zip code first gets a page that asks to choose one of
 * the place's zip codes (the app follows the first link); the category tree as JSON under
 * /ajax/rubriken?id= (the app's CategoryParser); a simple page for each ad under
 * /anzeige/<id>.html.
 */
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public final class Dhd24Site extends Site {

    private static final String HOST = "http://www.dhd24.com";
    /** "1.250 € VB", "110 €" (see Site.price). */
    private static final String PRICE = "%,d \u20ac %s";

    /** The category tree: id, parent id, name; "90" is a premium category the app hides. */
    private static final String[][] CATEGORIES = {
        {"1", "0", "Fahrzeuge"}, {"2", "0", "Haus & Garten"}, {"3", "0", "Freizeit & Sport"}, {"90", "0", "Bekanntschaften"},
        {"11", "1", "Autos"}, {"12", "1", "Fahrr\u00e4der"}, {"13", "1", "Motorr\u00e4der"},
        {"121", "12", "Kinderfahrr\u00e4der"}, {"122", "12", "Rennr\u00e4der"},
        {"21", "2", "M\u00f6bel"}, {"22", "2", "Haushaltsger\u00e4te"}, {"31", "3", "Sport"}, {"32", "3", "Spielzeug"},
    };

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/suche/")) {
            search(ex);
        } else if (path.equals("/ajax/rubriken")) {
            categories(ex, ex.param("id") == null ? "0" : ex.param("id"));
        } else if (path.matches("/anzeige/\\d+\\.html")) {
            simpleAdPage(ex, Data.DHD24, HOST, "dhd24", PRICE);
        } else {
            ex.notFound();
        }
    }

    /**
     * Parameters: q, cat (0 = all), anzahl (page size), plz and umkreis (both empty: any
     * distance), preis_von (1 = no bound), preis_bis (empty = no bound), art (angebot|gesuch).
     */
    private void search(Exchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Suche - dhd24</title></head><body>\n");
        String place = ex.param("plz") == null ? "" : ex.param("plz").trim();
        if (!place.isEmpty() && Data.zip(place) == null) {
            List<String> zips = new ArrayList<>();
            for (Data.Zip z : Data.zips()) {
                if (z.city.equalsIgnoreCase(place)) {
                    zips.add(z.code);
                }
            }
            page.append(zips.isEmpty() ? "<p class=\"hinweis\">Der Ort " + esc(place) + " wurde nicht gefunden.</p>\n"
                    : "<div class=\"ortswahl\">Bitte w\u00e4hlen Sie den Ort:\n");
            for (String code : zips) {
                StringBuilder query = new StringBuilder();
                for (String name : new String[] {"q", "cat", "anzahl", "plz", "umkreis", "preis_von", "preis_bis", "art"}) {
                    String value = name.equals("plz") ? code : ex.param(name);
                    if (value != null) {
                        query.append(query.length() == 0 ? "?" : "&amp;").append(name).append('=')
                                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                    }
                }
                page.append("<a class=\"ort\" href=\"").append(query).append("\">").append(code)
                        .append(' ').append(esc(Data.zip(code).city)).append("</a>\n");
            }
            ex.html(page.append(zips.isEmpty() ? "" : "</div>\n").append("</body></html>").toString());
            return;
        }
        String zip = place.isEmpty() ? null : place;
        int radius = ex.intParam("umkreis", Integer.MAX_VALUE);
        int min = ex.intParam("preis_von", 1);
        List<Data.Ad> ads = data.search(Data.DHD24, ex.param("q"), min == 1 ? -1 : min, ex.intParam("preis_bis", -1),
                "gesuch".equals(ex.param("art")) ? "WANTED" : "OFFER", zip, radius, false);
        page.append(ads.isEmpty() ? "<p class=\"hinweis\">Keine Anzeigen gefunden.</p>\n" : "<h2>" + ads.size() + " Treffer</h2>\n");
        for (Data.Ad ad : ads.subList(0, Math.min(Math.max(1, ex.intParam("anzahl", 20)), ads.size()))) {
            int distance = Data.distance(zip, ad.zip);
            page.append("<div class=\"anzeige\" data-ort=\"").append(esc(ad.city())).append("\">\n")
                    .append("<a class=\"link\" href=\"/anzeige/").append(ad.id).append(".html\"><h3 class=\"titel\">")
                    .append(highlight(esc(ad.title), ex.param("q"))).append("</h3></a>\n")
                    .append("<img class=\"bild\" src=\"").append(HOST).append("/img/")
                    .append(ad.image == null ? "keinbild.jpg" : ad.image).append("\">\n")
                    .append("<span class=\"preis\">").append(price(ad, PRICE)).append("</span>\n")
                    .append("<span class=\"plz\">").append(ad.zip).append("</span> <span class=\"ort\">").append(esc(ad.city())).append("</span>")
                    .append(distance < 0 ? "" : " <span class=\"entf\">" + distance + " km</span>").append('\n')
                    .append("<span class=\"datum\">").append(date(ad.created)).append("</span>\n</div><!--/anzeige-->\n");
        }
        ex.html(page.append("</body></html>").toString());
    }

    /** {"siblings":[...]} for the root, else {"current":{...},"children":[...]}; 404 for an unknown id. */
    private void categories(Exchange ex, String id) throws IOException {
        String current = null;
        for (String[] c : CATEGORIES) {
            if (c[0].equals(id)) {
                current = "{\"class_id\":\"" + c[0] + "\",\"class_name\":\"" + c[2] + "\"}";
            }
        }
        if (current == null && !"0".equals(id)) {
            ex.send(404, "application/json; charset=UTF-8", "{\"error\":\"Rubrik nicht gefunden\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String[] c : CATEGORIES) {
            if (c[1].equals(id)) {
                boolean children = false;
                for (String[] d : CATEGORIES) {
                    children |= d[1].equals(c[0]);
                }
                list.append(list.length() == 0 ? "" : ",").append("{\"class_id\":\"").append(c[0]).append("\",\"class_name\":\"")
                        .append(c[2]).append("\",\"has_children\":").append(children).append('}');
            }
        }
        ex.json("0".equals(id) ? "{\"siblings\":[" + list + "]}" : "{\"current\":" + current + ",\"children\":[" + list + "]}");
    }

    /** The query's words in bold, as the site marks them. */
    private static String highlight(String title, String query) {
        for (String word : query == null ? new String[0] : query.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                title = Pattern.compile("(" + Pattern.quote(esc(word)) + ")", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        .matcher(title).replaceAll("<b>$1</b>");
            }
        }
        return title;
    }

    /** "Heute", "Gestern" or "03.05.", by the server's clock. */
    private static String date(long created) {
        Calendar day = midnight(System.currentTimeMillis());
        if (created >= day.getTimeInMillis()) {
            return "Heute";
        }
        day.add(Calendar.DATE, -1);
        return created >= day.getTimeInMillis() ? "Gestern" : new SimpleDateFormat("dd.MM.").format(new Date(created));
    }
}
