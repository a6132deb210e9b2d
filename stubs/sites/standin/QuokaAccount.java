/*
 * Stand-in for Quoka's web server (not part of the app): the account and posting pages of
 * www.quoka.de, which QuokaSite hands on to this class. Login with a session cookie, the user's ads
 * over two pages with their states and prices, their view counts (JSON), activate, deactivate and
 * delete; the category tree (two levels as HTML, the third as JSON); the zip code lookup (JSON);
 * the ad form with its token ("nsrtd") and chosen category, the image upload, the ad's check and
 * the page of extra options that confirms it. The pages the app reads as ISO-8859-1 (login, delete,
 * upload) are plain ASCII. Its markup is designed together with the QUOKA_ keys of
 * parser.properties that QuokaPortal and QuokaParser read.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class QuokaAccount {

    static final String COOKIE = "QSID";
    static final String LOGIN = "/bo_entry.cfm";
    static final String MY_ITEMS = "/mein-konto/online-anzeigen.html";
    static final String VIEWS = "/yaqco/countad_json.php";
    static final String MANAGE = "/bo_myquoka.cfm";
    static final String CATEGORIES = "/inserieren/rubriken.html";
    static final String CATEGORIES_JSON = "/inserieren/rubriken.json";
    static final String CREATE = "/inserieren/anzeige-aufgeben.html";
    static final String UPLOAD = "/qngmu/upload_image_basic_v2.php";
    static final String ZIP = "/services/qai/qac/get_city_info.php";
    static final String SUBMIT = "/inserieren/anzeige-pruefen.html";
    static final String CONFIRM = "/inserieren/zusatzoptionen.html";

    /** The user's ads per page of "Meine Anzeigen". */
    static final int MY_PAGE_SIZE = 5;
    /** Picture slots of the ad form (adpicture, adpicture2, ...). */
    static final int PICTURE_SLOTS = 10;
    /** A category with sub-categories has this type; a category ads can be posted in, LEAF. */
    static final String GROUP = "gruppe";
    static final String LEAF = "rubrik";

    /** The category tree: id, parent id (null at the top), name. */
    private static final String[][] CATEGORY_TREE = {
        {"20", null, "Haus & Garten"},
        {"2010", "20", "M\u00f6bel"},
        {"201010", "2010", "Schr\u00e4nke & Regale"},
        {"201020", "2010", "Tische & St\u00fchle"},
        {"201030", "2010", "Sofas & Sessel"},
        {"2020", "20", "Garten & Pflanzen"},
        {"2030", "20", "Haushaltsger\u00e4te"},
        {"30", null, "Fahrzeuge"},
        {"3010", "30", "Fahrr\u00e4der"},
        {"301010", "3010", "Damenr\u00e4der"},
        {"301020", "3010", "Herrenr\u00e4der"},
        {"301030", "3010", "Kinderr\u00e4der"},
        {"3020", "30", "Autozubeh\u00f6r"},
        {"40", null, "Elektronik"},
        {"4010", "40", "Computer"},
        {"401010", "4010", "Notebooks"},
        {"401020", "4010", "Zubeh\u00f6r"},
        {"4020", "40", "Foto & Kamera"},
    };

    private final Data data = Data.get();

    /** Answers the request when the path is one of these pages; false otherwise. */
    boolean handle(Exchange ex) throws IOException {
        switch (ex.path()) {
            case LOGIN: login(ex); return true;
            case MY_ITEMS: myItems(ex); return true;
            case VIEWS: views(ex); return true;
            case MANAGE: manage(ex); return true;
            case CATEGORIES: categories(ex); return true;
            case CATEGORIES_JSON: categoriesJson(ex); return true;
            case CREATE: create(ex); return true;
            case UPLOAD: upload(ex); return true;
            case ZIP: zip(ex); return true;
            case SUBMIT: submit(ex); return true;
            case CONFIRM: confirm(ex); return true;
            default: return false;
        }
    }

    private Data.Session session(Exchange ex) {
        String cookie = ex.cookie(COOKIE);
        Data.Session session = data.session(Data.QUOKA, cookie);
        if (!session.id.equals(cookie)) {
            ex.setCookie(COOKIE, session.id);
        }
        return session;
    }

    /** GET: the login form, or the account's start for a session logged in. POST: the login. */
    private void login(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        String error = "";
        if ("POST".equals(ex.method()) && "login".equals(ex.param("mode"))) {
            Data.User user = data.user(Data.QUOKA, ex.param("nickname"));
            boolean ok = user != null && user.password.equals(ex.param("password"));
            session.user = ok ? user.email : null;
            error = ok ? "" : "<p class=\"q-login-error\">E-Mail-Adresse oder Passwort ist falsch.</p>\n";
        }
        if (session.user != null) {
            ex.latin1("text/html", page("Mein Quoka", "<p class=\"q-welcome\">Willkommen, " + Site.esc(session.user) + "</p>\n"
                    + "<a class=\"q-account\" href=\"" + MY_ITEMS + "\">Meine Anzeigen</a>\n"));
            return;
        }
        ex.latin1("text/html", page("Einloggen", error
                + "<form name=\"frmLogin\" method=\"post\" action=\"" + LOGIN + "\">\n"
                + "<input type=\"text\" name=\"nickname\"> <input type=\"password\" name=\"password\">\n"
                + "<input type=\"hidden\" name=\"mode\" value=\"login\"> <input type=\"image\" name=\"Einloggen\" src=\"/img/einloggen.gif\">\n"
                + "</form>\n"));
    }

    /** The user's ads, newest first, MY_PAGE_SIZE per page (?page=n); without login the login page. */
    private void myItems(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        if (session.user == null) {
            ex.redirect(LOGIN);
            return;
        }
        List<Data.Ad> ads = data.ownedBy(Data.QUOKA, session.user);
        int pages = Math.max(1, (ads.size() + MY_PAGE_SIZE - 1) / MY_PAGE_SIZE);
        int page = Math.max(1, ex.intParam("page", 1));
        StringBuilder body = new StringBuilder("<h1>Meine Anzeigen</h1>\n<p class=\"q-my-count\">" + ads.size()
                + " Anzeigen, Seite " + page + " von " + pages + "</p>\n");
        for (int i = (page - 1) * MY_PAGE_SIZE; i < Math.min(ads.size(), page * MY_PAGE_SIZE); i++) {
            myItem(body, ex.host(), ads.get(i));
        }
        body.append("<div class=\"q-my-pager\">");
        for (int n = 1; n <= pages; n++) {
            body.append(n == page ? " <span>" + n + "</span>" : " <a href=\"" + MY_ITEMS + "?page=" + n + "\">" + n + "</a>");
        }
        body.append("</div>\n");
        ex.html(page("Meine Anzeigen", body.toString()));
    }

    /**
     * One ad of the user: picture, title, category, price, state and the actions its state allows
     * (none while under review).
     */
    private static void myItem(StringBuilder out, String host, Data.Ad ad) {
        out.append("<div class=\"q-my\" data-adno=\"").append(ad.id).append("\">\n<a name=\"a").append(ad.id).append("\"></a>\n");
        if (ad.image != null) {
            out.append("<img class=\"q-my-thumb\" src=\"http://").append(host).append("/img/").append(ad.image).append("\" alt=\"\">\n");
        }
        out.append("<h3 class=\"q-my-title\">").append(Site.esc(ad.title)).append("</h3>\n");
        String category = categoryName(ad.category);
        if (category != null) {
            out.append("<p class=\"q-my-cat\">Rubrik: ").append(Site.esc(category)).append("</p>\n");
        }
        out.append("<p class=\"q-my-price\">Angebotspreis: ").append(price(ad)).append("</p>\n");
        String state = "ACTIVE".equals(ad.state) ? "aktiv" : "PAUSED".equals(ad.state) ? "inaktiv"
                : "OUTDATED".equals(ad.state) ? "abgelaufen" : "in Pr\u00fcfung";
        out.append("<p class=\"q-my-state\">Status: <strong>").append(state).append("</strong></p>\n");
        if ("ACTIVE".equals(ad.state)) {
            action(out, "deactivate", ad.id, "Deaktivieren");
        } else if ("PAUSED".equals(ad.state)) {
            action(out, "activate", ad.id, "Aktivieren");
        }
        if (!"REVIEW".equals(ad.state)) {
            action(out, "delete", ad.id, "L\u00f6schen");
        }
        out.append("</div><!--/q-my-->\n");
    }

    private static void action(StringBuilder out, String action, int id, String label) {
        out.append("<a class=\"q-my-action\" data-myqlink=\"").append(action).append(',').append(id)
                .append("\" href=\"#\">").append(label).append("</a>\n");
    }

    /** "VHB 1.200,- \u20ac", "FP 70,- \u20ac", "VHS" (negotiable without a price) or "zu verschenken". */
    private static String price(Data.Ad ad) {
        if ("FREE".equals(ad.priceKind)) {
            return "zu verschenken";
        }
        if (ad.price < 0) {
            return "VHS";
        }
        return ("VB".equals(ad.priceKind) ? "VHB " : "FP ") + String.format(Locale.GERMANY, "%,d", ad.price) + ",- \u20ac";
    }

    /** The view counts of the ads named in adno (comma-separated), as JSON strings. */
    private void views(Exchange ex) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String id : (ex.param("adno") == null ? "" : ex.param("adno")).split(",")) {
            Data.Ad ad;
            try {
                ad = data.find(Data.QUOKA, Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                ad = null;
            }
            if (ad != null) {
                json.append(json.length() > 1 ? "," : "").append("{\"adno\":\"").append(ad.id).append("\",\"count\":\"")
                        .append(ad.views).append("\"}");
            }
        }
        ex.json(json.append(']').toString());
    }

    /**
     * POST myad=<id> to ?myqlink=<action>,<id>: activate (a deactivated ad), deactivate (an active
     * one) or delete an ad of the user. Activate and deactivate answer JSON, delete an ASCII page.
     */
    private void manage(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        String[] link = (ex.param("myqlink") == null ? "" : ex.param("myqlink")).split(",", 2);
        String action = link[0];
        Data.Ad ad = null;
        if (link.length == 2 && link[1].equals(ex.param("myad")) && session.user != null) {
            try {
                ad = data.find(Data.QUOKA, Integer.parseInt(link[1]));
            } catch (NumberFormatException e) {
                ad = null;
            }
            if (ad != null && !session.user.equalsIgnoreCase(ad.owner)) {
                ad = null;
            }
        }
        if ("delete".equals(action)) {
            boolean done = ad != null && !"REVIEW".equals(ad.state) && data.remove(ad);
            ex.latin1("text/html", page("Meine Anzeigen", done
                    ? "<div class=\"MessageSuccess\"><p>Ihre Anzeige <strong>" + ad.id + "</strong> wurde gel&ouml;scht.</p></div>\n"
                    : "<div class=\"MessageError\"><p>Die Anzeige konnte nicht gel&ouml;scht werden.</p></div>\n"));
            return;
        }
        String from = "activate".equals(action) ? "PAUSED" : "deactivate".equals(action) ? "ACTIVE" : null;
        if (ad == null || from == null || !from.equals(ad.state)) {
            ex.send(403, "application/json; charset=UTF-8", "{\"status\":\"error\"}".getBytes("UTF-8"));
            return;
        }
        ad.state = "ACTIVE".equals(from) ? "PAUSED" : "ACTIVE";
        ex.json("{\"status\":\"ok\",\"adno\":\"" + ad.id + "\"}");
    }

    /** The top categories, or with ?parent=<id> the sub-categories of one, as links. */
    private void categories(Exchange ex) throws IOException {
        String parent = ex.param("parent");
        StringBuilder body = new StringBuilder("<ul class=\"q-cats\">\n");
        for (String[] row : CATEGORY_TREE) {
            if (parent == null ? row[1] == null : parent.equals(row[1])) {
                body.append(parent == null ? "<li class=\"q-cat\"" : "<li class=\"q-subcat\" data-type=\"" + type(row[0]) + "\"")
                        .append(" data-catid=\"").append(row[0]).append("\"><a href=\"").append(CATEGORIES).append("?parent=")
                        .append(row[0]).append("\">").append(Site.esc(row[2])).append("</a></li>\n");
            }
        }
        ex.html(page("Rubrik w\u00e4hlen", body.append("</ul>\n").toString()));
    }

    /** The sub-categories of ?parent=<id> as a JSON array of {id, name, type}. */
    private void categoriesJson(Exchange ex) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : CATEGORY_TREE) {
            if (row[1] != null && row[1].equals(ex.param("parent"))) {
                json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(row[0]).append("\",\"name\":\"")
                        .append(row[2]).append("\",\"type\":\"").append(type(row[0])).append("\"}");
            }
        }
        ex.json(json.append(']').toString());
    }

    private static String type(String id) {
        for (String[] row : CATEGORY_TREE) {
            if (id.equals(row[1])) {
                return GROUP;
            }
        }
        return LEAF;
    }

    /** The name of a category, or null. */
    static String categoryName(String id) {
        for (String[] row : CATEGORY_TREE) {
            if (row[0].equals(id)) {
                return row[2];
            }
        }
        return null;
    }

    /** The zip code lookup: ?act=<zip>; an unknown zip code gives an empty result set. */
    private void zip(Exchange ex) throws IOException {
        Data.Zip zip = Data.zip(ex.param("act"));
        if (zip == null) {
            ex.json("{\"result_set\":[]}");
            return;
        }
        int zipId = 0;
        int cityId = 0;
        int n = 0;
        for (Data.Zip z : Data.zips()) {
            n++;
            if (cityId == 0 && z.city.equals(zip.city)) {
                cityId = n;
            }
            if (z == zip) {
                zipId = n;
            }
        }
        ex.json("{\"result_set\":[{\"display_text\":\"" + zip.code + " " + zip.city + "\",\"city_id\":\"" + cityId
                + "\",\"zip_code_id\":\"" + zipId + "\",\"zip_code\":\"" + zip.code + "\",\"city_name\":\"" + zip.city
                + "\",\"country_id\":\"D\",\"suburb_name\":\"\",\"suburb_id\":\"0\"}]}");
    }

    /**
     * The ad form. GET opens it (a session keeps its token until an ad is posted with it, and its
     * uploaded pictures for every form); POST with the token chooses its category (catid, may be empty).
     */
    private void create(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        if (session.values.get("nsrtd") == null) {
            session.values.put("nsrtd", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            session.values.put("catid", "");
        }
        session.values.putIfAbsent("uploads", new LinkedHashMap<String, String>());
        if ("POST".equals(ex.method()) && session.values.get("nsrtd").equals(ex.param("nsrtd")) && ex.param("catid") != null) {
            session.values.put("catid", ex.param("catid"));
        }
        String catId = (String) session.values.get("catid");
        String name = categoryName(catId);
        ex.html(page("Anzeige aufgeben", "<h1>Anzeige aufgeben</h1>\n"
                + (name == null ? "" : "<p class=\"q-form-cat\">Rubrik: " + Site.esc(name) + "</p>\n")
                + "<form name=\"frmAdInsert\" method=\"post\" action=\"" + SUBMIT + "\"></form>\n"
                + "<script type=\"text/javascript\">var quokaForm = {\"nsrtd\":\"" + session.values.get("nsrtd")
                + "\",\"catid\":\"" + catId + "\"};</script>\n"));
    }

    /**
     * A picture for the open ad form (multipart, file part filename[]): at least 320 x 107 pixels.
     * Answers its id and hash in the form's script call.
     */
    @SuppressWarnings("unchecked")
    private void upload(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        Exchange.Part file = ex.part("filename[]");
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
        String error = null;
        if (session.values.get("nsrtd") == null) {
            error = "Bitte rufen Sie das Anzeigenformular neu auf.";
        } else if (image == null || image.getWidth() < 320 || image.getHeight() < 107) {
            error = "Das Bild muss mindestens 320 x 107 Pixel gross sein.";
        }
        if (error != null) {
            ex.latin1("text/html", page("Bilder", "<div class=\"MessageError\"><span>" + error + "</span></div>\n"));
            return;
        }
        Map<String, String> uploads = (Map<String, String>) session.values.get("uploads");
        String id = String.valueOf(5001 + uploads.size());
        String hash = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        uploads.put(id, hash);
        ex.latin1("text/html", page("Bilder", "<form name=\"frmAdImages\" method=\"post\" action=\"" + UPLOAD + "\">\n"
                + "<script type=\"text/javascript\">initAIForm(\"" + id + "\", \"" + hash + "\");</script>\n</form>\n"));
    }

    /**
     * The ad form sent: checks it and posts the ad, then shows the extra options (the app counts that
     * page as done). A mistake shows the site's message, and the session keeps it for the options
     * page.
     */
    @SuppressWarnings("unchecked")
    private void submit(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        String nsrtd = (String) session.values.get("nsrtd");
        Map<String, String> uploads = (Map<String, String>) session.values.get("uploads");
        Data.Zip zip = Data.zip(ex.param("ax_zipcode"));
        String priceType = ex.param("adpricetype");
        List<String> pictures = new ArrayList<>();
        String error = null;
        if (session.user == null) {
            error = "Bitte melden Sie sich an.";
        } else if (nsrtd == null || !nsrtd.equals(ex.param("nsrtd"))) {
            error = "Das Formular ist abgelaufen. Bitte rufen Sie es neu auf.";
        } else if (categoryName(ex.param("catid")) == null || !LEAF.equals(type(ex.param("catid")))
                || !ex.param("catid").equals(session.values.get("catid"))) {
            error = "Bitte w\u00e4hlen Sie eine Rubrik.";
        } else if (blank(ex.param("headline")) || blank(ex.param("text"))) {
            error = "Bitte geben Sie einen Titel und einen Text ein.";
        } else if (!session.user.equalsIgnoreCase(ex.param("email")) || !session.user.equalsIgnoreCase(ex.param("emailproof"))) {
            error = "Die E-Mail-Adresse passt nicht zu Ihrem Konto.";
        } else if (!"1".equals(ex.param("agreedagb"))) {
            error = "Bitte akzeptieren Sie die AGB.";
        } else if (zip == null || !zip.code.equals(ex.param("ax_zipcode"))) {
            error = "Bitte geben Sie einen g\u00fcltigen Ort an.";
        } else if (!"VHB".equals(priceType) && !"FP".equals(priceType) && !"zu verschenken".equals(priceType)) {
            error = "Bitte w\u00e4hlen Sie eine Preisart.";
        } else if (!"zu verschenken".equals(priceType) && ex.intParam("adprice", -1) < 0) {
            error = "Bitte geben Sie einen Preis ein.";
        } else if (!"80".equals(ex.param("dealtype")) && !"81".equals(ex.param("dealtype"))) {
            error = "Bitte w\u00e4hlen Sie Angebot oder Gesuch.";
        } else {
            for (int i = 1; i <= PICTURE_SLOTS && error == null; i++) {
                String id = ex.param("adpicture" + (i == 1 ? "" : i));
                if (id != null && !"0".equals(id)) {
                    if (uploads.get(id) == null || !uploads.get(id).equals(ex.param("adpicturehash" + (i == 1 ? "" : i)))) {
                        error = "Ein Bild wurde nicht gefunden. Bitte laden Sie es erneut hoch.";
                    }
                    pictures.add("q" + nsrtd + "-" + id + ".jpg");
                }
            }
        }
        if (error != null) {
            session.values.put("error", error);
            ex.html(page("Anzeige pr\u00fcfen", "<div class=\"MessageError\"><span class=\"q-msg\">" + Site.esc(error) + "</span></div>\n"));
            return;
        }
        Data.Ad ad = data.add(Data.QUOKA, session.user);
        ad.title = ex.param("headline");
        ad.description = ex.param("text").replace("\r\n", "\n");
        ad.priceKind = "VHB".equals(priceType) ? "VB" : "FP".equals(priceType) ? "FIXED" : "FREE";
        ad.price = "FREE".equals(ad.priceKind) ? 0 : ex.intParam("adprice", -1);
        ad.adType = "81".equals(ex.param("dealtype")) ? "WANTED" : "OFFER";
        ad.zip = zip.code;
        ad.category = ex.param("catid");
        ad.image = pictures.isEmpty() ? null : pictures.remove(0);
        ad.images.addAll(pictures);
        ad.fields.put("phone", ex.param("dphone1"));
        ad.fields.put("poster", ex.param("adpricom"));
        Map<String, Integer> posted = (Map<String, Integer>) session.values.computeIfAbsent("posted", k -> new LinkedHashMap<String, Integer>());
        posted.put(nsrtd, ad.id);
        session.values.remove("nsrtd");
        session.values.remove("error");
        ex.html(options(ad));
    }

    /** The options page of the ad posted with ?nsrtd=, or the session's last mistake. */
    @SuppressWarnings("unchecked")
    private void confirm(Exchange ex) throws IOException {
        Data.Session session = session(ex);
        Map<String, Integer> posted = (Map<String, Integer>) session.values.get("posted");
        Integer id = posted == null ? null : posted.get(ex.param("nsrtd"));
        Data.Ad ad = id == null ? null : data.find(Data.QUOKA, id);
        if (ad != null) {
            ex.html(options(ad));
            return;
        }
        String error = (String) session.values.get("error");
        ex.html(page("Zusatzoptionen", "<div class=\"MessageError\"><span class=\"q-msg\">"
                + Site.esc(error == null ? "Diese Anzeige wurde nicht gefunden." : error) + "</span></div>\n"));
    }

    private static String options(Data.Ad ad) {
        return page("Zusatzoptionen", "<p class=\"q-done\">Vielen Dank, Ihre kostenlose Anzeige ist in K\u00fcrze online.</p>\n"
                + "<p>Anzeigennummer: " + ad.id + "</p>\n"
                + "<form name=\"frmUpsell\" method=\"post\" action=\"/inserieren/zusatzoptionen-pruefen.html\">\n"
                + "<input type=\"checkbox\" name=\"topad\" value=\"1\"> Top-Anzeige\n</form>\n");
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + " - Quoka</title></head><body>\n"
                + body + "</body></html>\n";
    }
}
