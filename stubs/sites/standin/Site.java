/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): the part every site
 * shares. Pictures are served under /img/ on every host; the lookup of an ad by its id, the simple
 * ad page and the price text of markt.de and dhd24, and the start of a day for the dates.
 */
package standin;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public abstract class Site {

    protected final Data data = Data.get();

    final void serve(Exchange ex) throws IOException {
        if (ex.path().startsWith("/img/")) {
            ex.send(200, "image/jpeg", Data.image(ex.path().substring(5)));
        } else {
            handle(ex);
        }
    }

    /** Answers one request to this site's hosts. */
    protected abstract void handle(Exchange ex) throws IOException;

    /** The session of the request under the cookie name, created and set when new. */
    protected Data.Session session(Exchange ex, String site, String cookieName) {
        String cookie = ex.cookie(cookieName);
        Data.Session session = data.session(site, cookie);
        if (!session.id.equals(cookie)) {
            ex.setCookie(cookieName, session.id);
        }
        return session;
    }

    /** The site's ad with the id, or null when there is none or the id is no number. */
    protected Data.Ad find(String site, String id) {
        try {
            return data.find(site, Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A simple page for the ad whose id is the digits of the path (title, picture, price, place,
     * description), titled "<title> - <name>"; 404 for an unknown ad. The price as price() gives it.
     */
    protected void simpleAdPage(Exchange ex, String site, String host, String name, String priceFormat) throws IOException {
        Data.Ad ad = find(site, ex.path().replaceAll("\\D", ""));
        if (ad == null) {
            ex.notFound();
        } else {
            ex.html("<html><head><meta charset=\"utf-8\"><title>" + esc(ad.title) + " - " + name + "</title></head><body>"
                    + "<h1>" + esc(ad.title) + "</h1>"
                    + (ad.image == null ? "" : "<img src=\"" + host + "/img/" + ad.image + "\">")
                    + "<p>" + price(ad, priceFormat) + "</p><p>" + ad.zip + " " + esc(ad.city()) + "</p>"
                    + "<p>" + esc(ad.description) + "</p></body></html>");
        }
    }

    /**
     * "zu verschenken", "VB" without a price, else the format with the euros (%,d, German
     * grouping) and "VB" or nothing (%s), trimmed.
     */
    protected static String price(Data.Ad ad, String format) {
        if ("FREE".equals(ad.priceKind)) {
            return "zu verschenken";
        }
        String vb = "VB".equals(ad.priceKind) ? "VB" : "";
        return ad.price < 0 ? vb : String.format(Locale.GERMAN, format, ad.price, vb).trim();
    }

    /** The start of the day of the time, by the server's clock. */
    protected static Calendar midnight(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Text for HTML: &, <, > and " escaped. */
    protected static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
