/*
 * Stand-in for the markt.de web server (not part of the app): the search the app's MarktParser
 * sends (GET /suche.htm with the settings' MARKT_URL_SEARCH2 parameters), answered from the data
 * with one page of results, and a simple page for each ad under /anzeige/<id>.htm. Like the site,
 * it shows results only to a browser that keeps its cookie: a request without the cookie gets the
 * cookie and a notice page. A search without hits gets the no-results notice followed by a few
 * other ads as suggestions.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class MarktSite extends Site {

    private static final String HOST = "http://www.markt.de";
    private static final String COOKIE = "mde_consent";
    /** "1.250,00 € VB", "420,00 €" (see Site.price). */
    private static final String PRICE = "%,d,00 \u20ac %s";

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/suche.htm")) {
            search(ex);
        } else if (path.matches("/anzeige/\\d+\\.htm")) {
            simpleAdPage(ex, Data.MARKT, HOST, "markt.de", PRICE);
        } else {
            ex.notFound();
        }
    }

    /**
     * Parameters: keywords, plz, radius (km; 2147483647 = any), adMode (G wanted, P offer),
     * minPrice (1 = no bound), maxPrice (9999999 = no bound), resultsPerPage.
     */
    private void search(Exchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Suche - markt.de</title></head><body>\n");
        if (ex.cookie(COOKIE) == null) {
            ex.setCookie(COOKIE, "1");
            ex.html(page.append("<p class=\"consent\">Bitte erlauben Sie Cookies, um die Suche zu nutzen.</p>\n</body></html>").toString());
            return;
        }
        String zip = ex.param("plz") == null || ex.param("plz").trim().isEmpty() ? null : ex.param("plz").trim();
        int min = ex.intParam("minPrice", 1);
        int max = ex.intParam("maxPrice", 9999999);
        List<Data.Ad> ads = data.search(Data.MARKT, ex.param("keywords"), min <= 1 ? -1 : min, max >= 9999999 ? -1 : max,
                "G".equals(ex.param("adMode")) ? "WANTED" : "OFFER", zip, ex.intParam("radius", Integer.MAX_VALUE), false);
        if (ads.isEmpty()) {
            page.append("<div class=\"noresults\">Leider wurden keine Anzeigen gefunden.</div>\n<h2>Diese Anzeigen k\u00f6nnten Sie interessieren</h2>\n");
            ads = data.search(Data.MARKT, null, -1, -1, null, null, Integer.MAX_VALUE, false);
            ads = ads.subList(0, Math.min(3, ads.size()));
        } else {
            page.append("<h2>").append(ads.size()).append(" Anzeigen</h2>\n");
            ads = ads.subList(0, Math.min(Math.max(1, ex.intParam("resultsPerPage", 50)), ads.size()));
        }
        for (Data.Ad ad : ads) {
            int distance = Data.distance(zip, ad.zip);
            page.append("<article class=\"ad\">\n<h3><a class=\"u\" href=\"/anzeige/").append(ad.id).append(".htm\">")
                    .append(esc(ad.title)).append("</a></h3>\n")
                    .append("<img class=\"i\" src=\"").append(HOST).append("/img/")
                    .append(ad.image == null ? "dummy-keinbild.jpg" : ad.image).append("\">\n")
                    .append("<p class=\"p\">").append(price(ad, PRICE)).append("</p>\n")
                    .append("<p class=\"o\"><span class=\"z\">").append(ad.zip).append("</span> <span class=\"c\">")
                    .append(esc(ad.city())).append("</span>")
                    .append(distance < 0 ? "" : " <span class=\"d\">" + distance + " km</span>").append("</p>\n")
                    .append("<p class=\"t\">").append(date(ad.created)).append("</p>\n</article>\n");
        }
        ex.html(page.append("</body></html>").toString());
    }

    /** "Heute, 09:15", "Gestern, 17:40" or "03.05.2024", by the server's clock. */
    private static String date(long created) {
        Calendar day = midnight(System.currentTimeMillis());
        Date time = new Date(created);
        if (created >= day.getTimeInMillis()) {
            return new SimpleDateFormat("'Heute', HH:mm").format(time);
        }
        day.add(Calendar.DATE, -1);
        if (created >= day.getTimeInMillis()) {
            return new SimpleDateFormat("'Gestern', HH:mm").format(time);
        }
        return new SimpleDateFormat("dd.MM.yyyy").format(time);
    }
}
