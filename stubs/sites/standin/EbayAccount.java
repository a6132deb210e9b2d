/*
 * Stand-in for the eBay Kleinanzeigen web site (not part of the app): the member's pages, on
 * www.ebay-kleinanzeigen.de and m.ebay-kleinanzeigen.de alike. A session lives in the cookie
 * EBAYSID; its CSRF token is issued with the first page and kept across the login. The login form
 * (/m-einloggen.html) and its post (/login.html), the user's own ads (/m-meine-anzeigen.html) and
 * the actions on one of them: activate, deactivate (form posts) and delete (an XHR post), each
 * checking the session's user, the token and the ad's state. Its markup is designed together with
 * the EbayWebClient keys of parser.properties (EBAY_URL_*, EBAY_PATTERN_*, EBAY_POST_KEY_LOGIN_*).
 * EbaySite hands it every path it does not serve itself; it hands the rest on to EbayPosting.
 */
package standin;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

final class EbayAccount extends Site {

    static final String HOST = "http://www.ebay-kleinanzeigen.de";
    static final String COOKIE = "EBAYSID";
    static final String LOGIN_PAGE = "/m-einloggen.html";
    static final String MY_ADS_PAGE = "/m-meine-anzeigen.html";

    private final EbayPosting posting = new EbayPosting();

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals(LOGIN_PAGE)) {
            loginPage(ex, session(ex), null);
        } else if (path.equals("/login.html") && ex.method().equals("POST")) {
            login(ex);
        } else if (path.equals(MY_ADS_PAGE)) {
            myAds(ex);
        } else if (path.equals("/m-anzeigen-aktivieren.json") || path.equals("/m-anzeigen-deaktivieren.json")) {
            setActive(ex, path.equals("/m-anzeigen-aktivieren.json"));
        } else if (path.equals("/m-anzeigen-loeschen.json")) {
            delete(ex);
        } else {
            posting.handle(ex);
        }
    }

    /** The site's session of the request (set as a cookie when new). */
    Data.Session session(Exchange ex) {
        return session(ex, Data.EBAY, COOKIE);
    }

    /** The login form with the session's token, the page to go to afterwards and an error, if any. */
    private void loginPage(Exchange ex, Data.Session session, String error) throws IOException {
        String target = ex.param("targetUrl");
        ex.html(page("Einloggen", session, (error == null ? "" : "<div class=\"login-error\">" + esc(error) + "</div>\n")
                + "<form id=\"login-form\" action=\"/login.html\" method=\"post\">\n"
                + "<input type=\"hidden\" name=\"_csrf\" value=\"" + session.csrf + "\">\n"
                + "<input type=\"hidden\" name=\"targetUrl\" value=\"" + esc(target == null ? MY_ADS_PAGE : target) + "\">\n"
                + "<label>E-Mail <input type=\"email\" name=\"loginMail\"></label>\n"
                + "<label>Passwort <input type=\"password\" name=\"password\"></label>\n"
                + "<button type=\"submit\">Einloggen</button>\n</form>\n"));
    }

    /**
     * The login: the session's token, then e-mail and password. Success binds the user to the
     * session (same cookie, same token) and redirects to the target page; a failure shows the form
     * again with the reason.
     */
    private void login(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        Data.User user = data.user(Data.EBAY, ex.param("loginMail"));
        if (!session.csrf.equals(ex.param("_csrf"))) {
            loginPage(ex, session, "Ihre Sitzung ist abgelaufen. Bitte versuchen Sie es erneut.");
        } else if (user == null || !user.password.equals(ex.param("password"))) {
            loginPage(ex, session, "Ung\u00fcltige E-Mail-Adresse oder falsches Passwort.");
        } else {
            session.user = user.email;
            user.logins++;
            String target = ex.param("targetUrl");
            ex.redirect(target != null && target.startsWith("/") ? target : MY_ADS_PAGE);
        }
    }

    /** The user's own ads, newest first, each with picture, title, category, price, visits and state. */
    private void myAds(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        if (session.user == null) {
            ex.redirect(LOGIN_PAGE + "?targetUrl=" + MY_ADS_PAGE);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>Meine Anzeigen</h1>\n<ul id=\"my-manageads-adlist\">\n");
        for (Data.Ad ad : data.ownedBy(Data.EBAY, session.user)) {
            body.append("<li class=\"cardbox\" data-adid=\"").append(ad.id).append("\">\n");
            if (ad.image != null) {
                body.append("  <img class=\"manageaditem-image\" src=\"").append(HOST).append("/img/").append(esc(ad.image)).append("\" alt=\"\">\n");
            }
            body.append("  <h2 class=\"manageaditem-title\"><a data-adid=\"").append(ad.id).append("\" href=\"/s-anzeige/")
                    .append(ad.id).append("\">").append(esc(ad.title)).append("</a></h2>\n");
            if (ad.category != null) {
                body.append("  <p class=\"manageaditem-category\">").append(esc(ad.category)).append("</p>\n");
            }
            body.append("  <p class=\"manageaditem-price\">").append(price(ad)).append("</p>\n")
                    .append("  <p>Besucher: <span class=\"manageaditem-visits\">").append(ad.views).append("</span></p>\n")
                    .append(state(ad.state)).append("</li>\n");
        }
        ex.html(page("Meine Anzeigen", session, body.append("</ul>\n").toString()));
    }

    /** "1.250 €", "40 € VB", "VB" (no price) or "Zu verschenken". */
    static String price(Data.Ad ad) {
        if ("FREE".equals(ad.priceKind)) {
            return "Zu verschenken";
        }
        String amount = ad.price < 0 ? "" : NumberFormat.getIntegerInstance(Locale.GERMANY).format(ad.price) + " \u20ac";
        return "VB".equals(ad.priceKind) ? (amount + " VB").trim() : amount;
    }

    /** The state line: none for an active ad; an expired ad counts as deactivated (it can be activated again). */
    private static String state(String state) {
        switch (state) {
            case "PAUSED":
                return "  <p class=\"manageaditem-status status-paused\">Deaktiviert</p>\n";
            case "OUTDATED":
                return "  <p class=\"manageaditem-status status-expired\">Abgelaufen</p>\n";
            case "REVIEW":
                return "  <p class=\"manageaditem-status status-review\">In Pr\u00fcfung</p>\n";
            default:
                return "";
        }
    }

    /**
     * The ad named by adId when the session's user owns it and the request carries the session's
     * token (header x-csrf-token); otherwise the error is answered and null returned.
     */
    private Data.Ad ownAd(Exchange ex, Data.Session session, String idParam) throws IOException {
        if (session.user == null) {
            ex.send(401, "application/json; charset=UTF-8", json("ERROR", "Bitte melden Sie sich an."));
            return null;
        }
        if (!session.csrf.equals(ex.header("x-csrf-token"))) {
            ex.send(403, "application/json; charset=UTF-8", json("ERROR", "Ung\u00fcltiges Sicherheitstoken."));
            return null;
        }
        Data.Ad ad = null;
        try {
            ad = data.find(Data.EBAY, Integer.parseInt(ex.param(idParam)));
        } catch (RuntimeException e) {
            // no such ad
        }
        if (ad == null || !session.user.equalsIgnoreCase(ad.owner)) {
            ex.send(404, "application/json; charset=UTF-8", json("ERROR", "Die Anzeige wurde nicht gefunden."));
            return null;
        }
        return ad;
    }

    /**
     * Activates a deactivated or expired ad, or deactivates an active one; an ad under review
     * cannot be changed.
     */
    private void setActive(Exchange ex, boolean activate) throws IOException {
        Data.Ad ad = ownAd(ex, session(ex), "adId");
        if (ad == null) {
            return;
        }
        boolean allowed = activate ? ad.state.equals("PAUSED") || ad.state.equals("OUTDATED") : ad.state.equals("ACTIVE");
        if (!allowed) {
            ex.send(409, "application/json; charset=UTF-8", json("ERROR", "Der Status der Anzeige kann nicht ge\u00e4ndert werden."));
            return;
        }
        ad.state = activate ? "ACTIVE" : "PAUSED";
        ex.send(200, "application/json; charset=UTF-8", json("OK", activate ? "Die Anzeige ist wieder aktiv." : "Die Anzeige wurde deaktiviert."));
    }

    /** Deletes the ad and names it in the answer. */
    private void delete(Exchange ex) throws IOException {
        Data.Ad ad = ownAd(ex, session(ex), "ids");
        if (ad != null) {
            data.remove(ad);
            ex.send(200, "application/json; charset=UTF-8",
                    json("OK", "Die Anzeige \u201e" + ad.title + "\u201c wurde gel\u00f6scht."));
        }
    }

    private static byte[] json(String status, String message) {
        return ("{\"status\":\"" + status + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A whole page around the body; a logged-in user is named at its top. */
    static String page(String title, Data.Session session, String body) {
        return "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + " | eBay Kleinanzeigen</title></head>\n<body>\n"
                + (session.user == null ? "<div id=\"user-badge\"><a href=\"" + LOGIN_PAGE + "\">Einloggen</a></div>\n"
                        : "<div id=\"user-badge\">Angemeldet als <span id=\"user-email\">" + esc(session.user) + "</span></div>\n")
                + body + "</body></html>\n";
    }
}
