/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): Quoka (www.quoka.de and
 * m.quoka.de). Served so far: the search (a POST form, 50 results per page, a further page by a POST
 * of the pager form, the page of one city for a search "in the city", a message for an unknown
 * zip code) and the page of each ad. The account pages (login, my ads, posting) are in QuokaAccount,
 * under paths of their own.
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
import java.util.Locale;

public final class QuokaSite extends Site {

    /** Search form (POST): zipcode (left out for any distance), search, radius (km or "city"), adtype. */
    static final String SEARCH = "/kleinanzeigen/suche";
    /** Results of one city: /kleinanzeigen/ort/<zip>?search=..&adtype=.. (GET, further pages by POST). */
    static final String CITY = "/kleinanzeigen/ort/";
    /** The page of one ad: /anzeige/<id>. */
    static final String AD = "/anzeige/";

    static final int PAGE_SIZE = 50;
    static final String OFFER = "angebot";
    static final String WANTED = "gesuch";

    private static final long DAY = 24 * 3600_000L;

    private final QuokaAccount account = new QuokaAccount();

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals(SEARCH)) {
            search(ex);
        } else if (path.startsWith(CITY)) {
            city(ex, path.substring(CITY.length()));
        } else if (path.startsWith(AD)) {
            adPage(ex, path.substring(AD.length()));
        } else if (!account.handle(ex)) {
            ex.notFound();
        }
    }

    /**
     * The search form. With a zip code the ads within the radius are listed with their distance;
     * without one, every distance. "city" answers with a link to the page of the zip code's city
     * (a plain "&" in it: the app takes the link as written).
     */
    private void search(Exchange ex) throws IOException {
        String query = ex.param("search");
        String adType = adType(ex.param("adtype"));
        String zipCode = ex.param("zipcode");
        String radius = ex.param("radius");
        Data.Zip zip = Data.zip(zipCode);
        if (zipCode != null && zip == null) {
            ex.html(page("<p class=\"q-zip-error\">Die Postleitzahl " + esc(zipCode.trim())
                    + " ist uns leider nicht bekannt.</p>"));
            return;
        }
        if ("city".equals(radius) && zip != null) {
            String link = CITY + zip.code + "?search=" + enc(query) + "&adtype=" + enc(ex.param("adtype"));
            ex.html(page("<p class=\"q-city-choice\">Anzeigen in <a class=\"q-city-link\" href=\"" + link + "\">"
                    + esc(zip.city) + "</a></p>"));
            return;
        }
        int km = zip == null ? Integer.MAX_VALUE : ex.intParam("radius", Integer.MAX_VALUE);
        List<Data.Ad> ads = data.search(Data.QUOKA, query, -1, -1, adType, zip == null ? null : zip.code, km, false);
        List<String[]> hidden = new ArrayList<>();
        hidden.add(new String[] {"search", query});
        if (zip != null) {
            hidden.add(new String[] {"zipcode", zip.code});
        }
        hidden.add(new String[] {"radius", radius});
        hidden.add(new String[] {"adtype", ex.param("adtype")});
        ex.html(results(ex, ads, zip, SEARCH, hidden));
    }

    /**
     * The ads of one city, without distances: the app drops every ad farther than its radius, which
     * is 0 for a search in the city.
     */
    private void city(Exchange ex, String zipCode) throws IOException {
        Data.Zip zip = Data.zip(zipCode);
        if (zip == null) {
            ex.notFound();
            return;
        }
        List<Data.Ad> ads = new ArrayList<>();
        for (Data.Ad ad : data.search(Data.QUOKA, ex.param("search"), -1, -1, adType(ex.param("adtype")), null,
                Integer.MAX_VALUE, false)) {
            if (ad.city().equals(zip.city)) {
                ads.add(ad);
            }
        }
        List<String[]> hidden = new ArrayList<>();
        hidden.add(new String[] {"search", ex.param("search")});
        hidden.add(new String[] {"adtype", ex.param("adtype")});
        ex.html(results(ex, ads, null, CITY + zip.code, hidden));
    }

    private static String adType(String value) {
        return OFFER.equals(value) ? "OFFER" : WANTED.equals(value) ? "WANTED" : null;
    }

    /**
     * One page of results (pageno, 1 when absent) and, when more follow, the pager form: its hidden
     * fields repeat the search, and its link is POSTed with pageno for the next page.
     */
    private String results(Exchange ex, List<Data.Ad> ads, Data.Zip from, String action, List<String[]> hidden) {
        int page = Math.max(1, ex.intParam("pageno", 1));
        StringBuilder html = new StringBuilder();
        html.append("<h1 class=\"q-count\">").append(ads.size()).append(" Anzeigen</h1>\n");
        if (ads.isEmpty()) {
            html.append("<p class=\"q-none\">Leider wurden keine Anzeigen gefunden.</p>\n");
        }
        html.append("<ul class=\"q-results\">\n");
        long now = System.currentTimeMillis();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ads.size(), page * PAGE_SIZE); i++) {
            item(html, ex.host(), ads.get(i), from, now);
        }
        html.append("</ul>\n");
        if (ads.size() > page * PAGE_SIZE) {
            html.append("<form class=\"q-pager\" method=\"post\" action=\"").append(action).append("\">\n");
            for (String[] field : hidden) {
                if (field[1] != null) {
                    html.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"")
                            .append(esc(field[1])).append("\">\n");
                }
            }
            html.append("<a class=\"q-next\" data-page=\"").append(page + 1).append("\" href=\"").append(action)
                    .append("\">Seite ").append(page + 1).append("</a>\n</form>\n");
        }
        return page(html.toString());
    }

    /** One result; the distance only when searched from a zip code. */
    private static void item(StringBuilder html, String host, Data.Ad ad, Data.Zip from, long now) {
        html.append("<li class=\"q-ad\" data-id=\"").append(ad.id).append("\">\n");
        html.append("<a class=\"q-title\" href=\"").append(AD).append(ad.id).append("\"><h3 class=\"q-headline\">")
                .append(esc(ad.title)).append("</h3></a>\n");
        html.append("<img class=\"q-thumb\" src=\"http://").append(host).append("/img/")
                .append(ad.image == null ? "kein-bild-vorhanden.jpg" : ad.image).append("\" alt=\"\">\n");
        html.append("<div class=\"q-price\">").append(price(ad)).append("</div>\n");
        html.append("<div class=\"q-place\"><span class=\"q-zip\">").append(esc(ad.zip)).append("</span> <span class=\"q-city\">")
                .append(esc(ad.city())).append("</span>");
        if (from != null) {
            html.append(" <span class=\"q-dist\">").append(Data.distance(from.code, ad.zip)).append(" km</span>");
        }
        html.append("</div>\n");
        html.append("<div class=\"q-date\">").append(date(ad.created, now)).append("</div>\n");
        html.append("</li><!--/q-ad-->\n");
    }

    /** "1.250,00 €", "80,00 € VB", "VB" (no price) or "zu verschenken". */
    private static String price(Data.Ad ad) {
        if ("FREE".equals(ad.priceKind)) {
            return "zu verschenken";
        }
        String vb = "VB".equals(ad.priceKind) ? "<span class=\"q-vb\">VB</span>" : "";
        if (ad.price < 0) {
            return vb;
        }
        return String.format(Locale.GERMANY, "%,d,00 \u20ac", ad.price) + (vb.isEmpty() ? "" : " " + vb);
    }

    /**
     * Exact times for the last 24 hours ("Heute, 09:15 Uhr", "Gestern, 18:40 Uhr"), "Gestern" for
     * the rest of yesterday, then the day ("03.05.2024"), and "vor mehr als 6 Monaten" for older ads.
     */
    static String date(long created, long now) {
        Calendar midnight = midnight(now);
        Calendar yesterday = (Calendar) midnight.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar halfYear = Calendar.getInstance();
        halfYear.setTimeInMillis(now);
        halfYear.add(Calendar.MONTH, -6);
        String time = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(created));
        if (created >= midnight.getTimeInMillis()) {
            return "Heute, " + time + " Uhr";
        } else if (created >= yesterday.getTimeInMillis()) {
            return now - created < DAY ? "Gestern, " + time + " Uhr" : "Gestern";
        } else if (created < halfYear.getTimeInMillis()) {
            return "vor mehr als 6 Monaten";
        }
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(created));
    }

    /** The page of one ad, opened by the app's web view. */
    private void adPage(Exchange ex, String id) throws IOException {
        Data.Ad ad = find(Data.QUOKA, id);
        if (ad == null) {
            ex.notFound();
            return;
        }
        StringBuilder html = new StringBuilder();
        html.append("<h1>").append(esc(ad.title)).append("</h1>\n");
        if (ad.image != null) {
            html.append("<img src=\"/img/").append(ad.image).append("\" alt=\"\">\n");
        }
        html.append("<p class=\"q-price\">").append(price(ad)).append("</p>\n");
        html.append("<p>").append("WANTED".equals(ad.adType) ? "Gesuch" : "Angebot").append(" aus ").append(ad.zip)
                .append(' ').append(esc(ad.city())).append(", ").append(date(ad.created, System.currentTimeMillis()))
                .append("</p>\n");
        html.append("<p>").append(esc(ad.description)).append("</p>\n");
        ex.html(page(html.toString()));
    }

    private static String page(String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Kleinanzeigen bei Quoka</title></head><body>\n"
                + body + "</body></html>\n";
    }

    private static String enc(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
