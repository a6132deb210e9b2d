/*
 * Stand-in for the eBay Kleinanzeigen web site (not part of the app): posting an ad, on
 * www.ebay-kleinanzeigen.de. The category page (/p-anzeige-aufgeben.html: the first level as links
 * and the whole tree, four levels deep, as JSON), the extra fields of a category
 * (/p-kategorie-attribute.html), the ad form (/p-anzeige-aufgeben-schritt2.html), the picture
 * upload (/p-bild-hochladen.json) and the post of the form (/p-anzeige-abschicken.html, or
 * /p-anzeige-bestaetigen.html with the password again). The post checks the session's token and
 * user, title, zip code, category, the category's mandatory fields and that the pictures were
 * uploaded in this session; a user who posted within the last ten minutes must answer a reCAPTCHA
 * (GoogleSite) first, and a user whose e-mail address is not confirmed is asked to confirm it. A
 * posted ad is active: it shows under the user's ads and in searches. The markup is designed
 * together with the EbayWebClient and CategoryLoader keys of parser.properties (EBAY_POST_KEY_*,
 * EBAY_JSON_*, EBAY_C_*). EbayAccount hands it every path it does not serve itself.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class EbayPosting extends Site {

    /** The site's public reCAPTCHA key. */
    static final String RECAPTCHA_KEY = "6LcStandinKleinanzeigenPostAd0001";
    /** A user who posted within this time must answer a captcha before the next ad. */
    static final long CAPTCHA_INTERVAL = 10 * 60_000L;

    /** An extra field of a category: a text field, or a dropdown when it has options (value to label). */
    static final class Field {
        final String name;
        final String label;
        final boolean mandatory;
        final Map<String, String> options;

        Field(String name, String label, boolean mandatory, String... options) {
            this.name = name;
            this.label = label;
            this.mandatory = mandatory;
            this.options = new LinkedHashMap<>();
            for (int i = 0; i < options.length; i += 2) {
                this.options.put(options[i], options[i + 1]);
            }
        }
    }

    /** A category; its children share one form parameter, and a leaf has extra fields. */
    static final class Node {
        final String id;
        final String name;
        final String param;
        final String headline;
        final List<Node> children = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();

        Node(String id, String name, String param, String headline) {
            this.id = id;
            this.name = name;
            this.param = param;
            this.headline = headline;
        }

        Node child(Node node) {
            children.add(node);
            return node;
        }

        Node fields(Field... list) {
            fields.addAll(Arrays.asList(list));
            return this;
        }

        Node find(String childId) {
            for (Node node : children) {
                if (node.id.equalsIgnoreCase(childId)) {
                    return node;
                }
            }
            return null;
        }
    }

    /** The category tree: level 1 under the root, levels 2 to 4 below. */
    static final Node TREE = new Node("0", "Alle Kategorien", null, null);

    static {
        String phone = "attributeMap[handy_telefon.";
        Field[] phoneFields = {
                new Field(phone + "zustand_s]", "Zustand", true, "neu", "Neu", "wie_neu", "Wie neu", "gebraucht", "Gebraucht",
                        "defekt", "Defekt"),
                new Field(phone + "speicher_s]", "Speicher", false, "64", "64 GB", "128", "128 GB", "256", "256 GB"),
                new Field(phone + "farbe_s]", "Farbe", false)};
        Node electronics = TREE.child(new Node("161", "Elektronik", null, "Unterkategorie w&auml;hlen"));
        Node phones = electronics.child(new Node("173", "Handy & Telefon", "categoryId", "Marke"));
        Node apple = phones.child(new Node("apple", "Apple", phone + "marke_s]", "Modell"));
        apple.child(new Node("iphone_12", "iPhone 12", phone + "modell_s]", null)).fields(phoneFields);
        apple.child(new Node("iphone_se", "iPhone SE", phone + "modell_s]", null)).fields(phoneFields);
        phones.child(new Node("samsung", "Samsung", phone + "marke_s]", null)).fields(phoneFields);
        electronics.child(new Node("245", "Foto", "categoryId", null)).fields(
                new Field("attributeMap[foto.art_s]", "Art", true, "kamera", "Kamera", "objektiv", "Objektiv",
                        "zubehoer", "Zubeh\u00f6r"),
                new Field("attributeMap[foto.marke_s]", "Marke", false));
        Node house = TREE.child(new Node("80", "Haus & Garten", null, "Unterkategorie w&auml;hlen"));
        Node living = house.child(new Node("88", "Wohnzimmer", "categoryId", "Art"));
        for (String[] kind : new String[][] {{"regale", "Regale & Schr\u00e4nke"}, {"sofas", "Sofas & Sessel"}, {"tische", "Tische"}}) {
            living.child(new Node(kind[0], kind[1], "attributeMap[wohnzimmer.art_s]", null))
                    .fields(new Field("attributeMap[wohnzimmer.material_s]", "Material", false));
        }
        house.child(new Node("89", "Garten & Pflanzen", "categoryId", null));
    }

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        Data.Session session = session(ex, Data.EBAY, EbayAccount.COOKIE);
        if (session.user == null && !path.equals("/p-anzeige-abschicken.html") && !path.equals("/p-anzeige-bestaetigen.html")
                && !path.equals("/p-bild-hochladen.json")) {
            ex.redirect(EbayAccount.LOGIN_PAGE + "?targetUrl=" + path);
        } else if (path.equals("/p-anzeige-aufgeben.html")) {
            categories(ex, session);
        } else if (path.equals("/p-kategorie-attribute.html")) {
            fields(ex, session);
        } else if (path.equals("/p-anzeige-aufgeben-schritt2.html")) {
            ex.html(EbayAccount.page("Anzeige aufgeben", session, form(session, "")));
        } else if (path.equals("/p-bild-hochladen.json") && ex.method().equals("POST")) {
            upload(ex, session);
        } else if ((path.equals("/p-anzeige-abschicken.html") || path.equals("/p-anzeige-bestaetigen.html")) && ex.method().equals("POST")) {
            post(ex, session, path.equals("/p-anzeige-bestaetigen.html"));
        } else {
            ex.notFound();
        }
    }

    /** The first step: the session's token, the first level as links and the whole tree as JSON. */
    private void categories(Exchange ex, Data.Session session) throws IOException {
        StringBuilder body = new StringBuilder("<h1>Anzeige aufgeben</h1>\n")
                .append("<input type=\"hidden\" name=\"_csrf\" value=\"").append(session.csrf).append("\">\n")
                .append("<ul id=\"postad-category-select-box\">\n");
        for (Node node : TREE.children) {
            body.append("<li><a class=\"category-l1\" data-id=\"").append(node.id).append("\" href=\"#").append(node.id)
                    .append("\">").append(esc(node.name)).append("</a></li>\n");
        }
        body.append("</ul>\n<script id=\"category-tree\" type=\"application/json\">{\"categoryTree\":")
                .append(json(TREE)).append("}</script>\n");
        ex.html(EbayAccount.page("Anzeige aufgeben", session, body.toString()));
    }

    private static String json(Node node) {
        StringBuilder out = new StringBuilder("{\"id\":\"").append(node.id).append("\",\"name\":\"").append(node.name).append('"');
        if (node.param != null) {
            out.append(",\"paramName\":\"").append(node.param).append('"');
        }
        if (!node.children.isEmpty()) {
            out.append(",\"childrenHeadline\":\"").append(node.headline == null ? "Kategorie w&auml;hlen" : node.headline)
                    .append("\",\"children\":[");
            for (int i = 0; i < node.children.size(); i++) {
                out.append(i == 0 ? "" : ",").append(json(node.children.get(i)));
            }
            out.append(']');
        }
        return out.append('}').toString();
    }

    /**
     * The category chosen by a form: levels 1 and 2 by their ids (the level-1 id is optional),
     * levels 3 and 4 by the parameter their parents' children share. Returns the path from level
     * 1 down as far as the form goes, or null for an unknown id.
     */
    private static List<Node> path(Exchange ex, String level1Param) {
        List<Node> path = new ArrayList<>();
        for (Node top : TREE.children) {
            Node second = top.find(ex.param("categoryId") == null ? "" : ex.param("categoryId"));
            if (second != null && (level1Param == null || top.id.equals(ex.param(level1Param)))) {
                path.add(top);
                path.add(second);
            }
        }
        if (path.isEmpty()) {
            return null;
        }
        for (Node node = path.get(1); !node.children.isEmpty(); ) {
            String value = ex.param(node.children.get(0).param);
            if (value == null) {
                break;
            }
            node = node.find(value);
            if (node == null) {
                return null;
            }
            path.add(node);
        }
        return path;
    }

    /**
     * The form fields of a category: the choice of levels 3 and 4 as they were chosen, then the
     * extra fields of the leaf, mandatory ones marked; and the session's token.
     */
    private void fields(Exchange ex, Data.Session session) throws IOException {
        List<Node> path = path(ex, "parentCategoryId");
        StringBuilder body = new StringBuilder("<input type=\"hidden\" name=\"_csrf\" value=\"" + session.csrf + "\">\n");
        if (path == null) {
            body.append("<div class=\"form-errors\">Bitte w\u00e4hlen Sie eine Kategorie.</div>\n");
        } else {
            for (int i = 2; i < path.size(); i++) {
                Node node = path.get(i);
                Field choice = new Field(node.param, path.get(i - 1).headline, true);
                for (Node sibling : path.get(i - 1).children) {
                    choice.options.put(sibling.id, sibling.name);
                }
                field(body, choice, node.id);
            }
            Node last = path.get(path.size() - 1);
            if (last.children.isEmpty()) {
                for (Field field : last.fields) {
                    field(body, field, null);
                }
            }
        }
        ex.html(EbayAccount.page("Angaben zur Kategorie", session, body.toString()));
    }

    private static void field(StringBuilder out, Field field, String selected) {
        String id = "attr-" + Math.abs(field.name.hashCode());
        out.append("<div class=\"formgroup").append(field.mandatory ? " mandatory" : "").append("\">\n")
                .append("  <label for=\"").append(id).append("\">").append(esc(field.label)).append("</label>\n");
        if (field.options.isEmpty()) {
            out.append("  <input type=\"text\" id=\"").append(id).append("\" name=\"").append(field.name).append("\" value=\"\">\n");
        } else {
            out.append("  <select id=\"").append(id).append("\" name=\"").append(field.name).append("\">\n")
                    .append("    <option value=\"\">Bitte w\u00e4hlen</option>\n");
            for (Map.Entry<String, String> option : field.options.entrySet()) {
                out.append("    <option value=\"").append(option.getKey()).append('"')
                        .append(option.getKey().equals(selected) ? " selected" : "").append('>').append(esc(option.getValue()))
                        .append("</option>\n");
            }
            out.append("  </select>\n");
        }
        out.append("</div>\n");
    }

    /** The ad form as a browser sees it, with errors and the captcha when asked for. */
    private static String form(Data.Session session, String extra) {
        return extra + "<form id=\"postad-form\" action=\"/p-anzeige-abschicken.html\" method=\"post\">\n"
                + "<input type=\"hidden\" name=\"_csrf\" value=\"" + session.csrf + "\">\n"
                + "<input type=\"text\" name=\"title\"> <textarea name=\"description\"></textarea>\n"
                + "<button type=\"submit\">Anzeige aufgeben</button>\n</form>\n";
    }

    /**
     * A picture for the ad being written (header x-csrf-token of the session): kept for the session
     * under a name of its own, answered with its addresses as JSON.
     */
    private void upload(Exchange ex, Data.Session session) throws IOException {
        String error = null;
        Exchange.Part file = ex.part("file");
        BufferedImage image = null;
        if (session.user == null) {
            error = "Bitte melden Sie sich an.";
        } else if (!session.csrf.equals(ex.header("x-csrf-token"))) {
            error = "Ihre Sitzung ist abgelaufen. Bitte laden Sie die Seite neu.";
        } else if (file == null || (image = ImageIO.read(new ByteArrayInputStream(file.data))) == null) {
            error = "Die Datei ist kein Bild (erlaubt sind JPG und PNG).";
        } else if (uploads(session).size() >= 20) {
            error = "Sie k\u00f6nnen h\u00f6chstens 20 Bilder hochladen.";
        }
        if (error != null) {
            ex.json("{\"status\":\"ERROR\",\"message\":\"" + error + "\"}");
            return;
        }
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + ".jpg";
        uploads(session).add(name);
        ex.json("{\"status\":\"OK\",\"fileName\":\"" + name + "\",\"width\":\"" + image.getWidth() + "\",\"height\":\""
                + image.getHeight() + "\",\"url\":\"" + EbayAccount.HOST + "/img/" + name + "\",\"largeUrl\":\""
                + EbayAccount.HOST + "/img/" + name + "?rule=XXL\"}");
    }

    /** The names of the pictures uploaded in the session. */
    @SuppressWarnings("unchecked")
    static List<String> uploads(Data.Session session) {
        return (List<String>) session.values.computeIfAbsent("uploads", k -> new ArrayList<String>());
    }

    /**
     * The ad form posted: checked in full, then the captcha when due, then the e-mail address
     * confirmed; a good form becomes an active ad and the answer links it.
     */
    private void post(Exchange ex, Data.Session session, boolean confirm) throws IOException {
        Data.User user = session.user == null ? null : data.user(Data.EBAY, session.user);
        List<String> errors = new ArrayList<>();
        if (user == null) {
            errors.add("Bitte melden Sie sich an.");
        } else if (!session.csrf.equals(ex.param("_csrf"))) {
            errors.add("Ihre Sitzung ist abgelaufen. Bitte laden Sie die Seite neu.");
        } else if (!user.email.equalsIgnoreCase(ex.param("contactEmail"))) {
            errors.add("Die E-Mail-Adresse geh\u00f6rt nicht zu Ihrem Konto.");
        } else if (confirm && !user.password.equals(ex.param("password"))) {
            errors.add("Das Passwort ist falsch.");
        }
        String title = ex.param("title") == null ? "" : ex.param("title").trim();
        List<Node> path = path(ex, null);
        Node leaf = path == null ? null : path.get(path.size() - 1);
        List<String> images = new ArrayList<>();
        if (errors.isEmpty()) {
            if (title.length() < 10 || title.length() > 65) {
                errors.add("Der Titel muss zwischen 10 und 65 Zeichen lang sein.");
            }
            if (ex.param("description") == null || ex.param("description").trim().isEmpty()) {
                errors.add("Bitte geben Sie eine Beschreibung ein.");
            }
            if (Data.zip(ex.param("zipCode")) == null) {
                errors.add("Bitte geben Sie eine g\u00fcltige PLZ ein.");
            }
            if (leaf == null || !leaf.children.isEmpty()) {
                errors.add("Bitte w\u00e4hlen Sie eine Kategorie bis zur letzten Ebene.");
            } else {
                for (Field field : leaf.fields) {
                    String value = ex.param(field.name);
                    if (field.mandatory && (value == null || value.trim().isEmpty())) {
                        errors.add("Bitte f\u00fcllen Sie das Feld \u201e" + field.label + "\u201c aus.");
                    } else if (value != null && !field.options.isEmpty() && !field.options.containsKey(value)) {
                        errors.add("Ung\u00fcltiger Wert im Feld \u201e" + field.label + "\u201c.");
                    }
                }
            }
            String price = ex.param("priceAmount") == null ? "" : ex.param("priceAmount").trim();
            if (!Arrays.asList("OFFER", "WANTED").contains(ex.param("adType"))
                    || !Arrays.asList("PRIVATE", "COMMERCIAL").contains(ex.param("posterType"))
                    || !Arrays.asList("FIXED", "NEGOTIABLE", "GIVE_AWAY").contains(ex.param("priceType"))) {
                errors.add("Ung\u00fcltige Angaben zu Art, Anbieter oder Preis.");
            } else if ("FIXED".equals(ex.param("priceType")) ? !price.matches("[1-9]\\d{0,8}")
                    : "NEGOTIABLE".equals(ex.param("priceType")) && !price.matches("\\d{0,9}")) {
                errors.add("Bitte geben Sie einen g\u00fcltigen Preis ein.");
            }
            if ("COMMERCIAL".equals(ex.param("posterType")) && (ex.param("imprint") == null || ex.param("imprint").trim().isEmpty())) {
                errors.add("Gewerbliche Anbieter m\u00fcssen ein Impressum angeben.");
            }
            for (String url : ex.params("images")) {
                String name = url.substring(url.lastIndexOf('/') + 1);
                if (!url.equals(EbayAccount.HOST + "/img/" + name) || !uploads(session).contains(name)) {
                    errors.add("Ein Bild wurde nicht gefunden. Bitte laden Sie es erneut hoch.");
                    break;
                }
                images.add(name);
            }
        }
        if (!errors.isEmpty()) {
            ex.html(EbayAccount.page("Anzeige aufgeben", session,
                    form(session, "<div class=\"form-errors\">" + esc(String.join("\n", errors)) + "</div>\n")));
            return;
        }
        if (captchaDue(user) && !GoogleSite.verify(ex.param("recaptcha_challenge_field"), ex.param("recaptcha_response_field"))) {
            ex.html(EbayAccount.page("Anzeige aufgeben", session, form(session, "<div class=\"form-errors\">"
                    + (ex.param("recaptcha_challenge_field") == null ? "Bitte best\u00e4tigen Sie, dass Sie kein Roboter sind."
                            : "Die Zeichen stimmten nicht \u00fcberein. Bitte versuchen Sie es erneut.")
                    + "</div>\n<div id=\"recaptcha_widget\" data-sitekey=\"" + RECAPTCHA_KEY + "\"></div>\n"
                    + "<script src=\"http://www.google.com/recaptcha/api/js/recaptcha_ajax.js\"></script>\n")));
            return;
        }
        if (!user.verified) {
            ex.html(EbayAccount.page("Anzeige aufgeben", session, "<div id=\"email-verification\">Bitte best\u00e4tigen Sie zuerst "
                    + "Ihre E-Mail-Adresse " + esc(user.email) + " \u00fcber den Link in unserer E-Mail.</div>\n"));
            return;
        }
        Data.Ad ad = create(ex, user, title, path, images);
        ex.html(EbayAccount.page("Anzeige aufgegeben", session, "<div id=\"postad-success\">\n"
                + "<h1>Ihre Anzeige wurde erfolgreich aufgegeben.</h1>\n"
                + "<a id=\"postad-link\" data-adid=\"" + ad.id + "\" href=\"/s-anzeige/" + ad.id + "\">" + esc(ad.title) + "</a>\n"
                + "</div>\n"));
    }

    /** Whether the user posted an ad within the last ten minutes. */
    private boolean captchaDue(Data.User user) {
        for (Data.Ad ad : data.ownedBy(Data.EBAY, user.email)) {
            if (System.currentTimeMillis() - ad.created < CAPTCHA_INTERVAL) {
                return true;
            }
        }
        return false;
    }

    /** The new ad from the form: the main picture first, the category path, the extra fields and contact data. */
    private Data.Ad create(Exchange ex, Data.User user, String title, List<Node> path, List<String> images) {
        Data.Ad ad = data.add(Data.EBAY, user.email);
        ad.title = title;
        ad.description = ex.param("description");
        ad.adType = ex.param("adType");
        ad.zip = ex.param("zipCode").trim();
        String priceType = ex.param("priceType");
        ad.priceKind = priceType.equals("GIVE_AWAY") ? "FREE" : priceType.equals("FIXED") ? "FIXED" : "VB";
        String price = ex.param("priceAmount") == null ? "" : ex.param("priceAmount").trim();
        ad.price = priceType.equals("GIVE_AWAY") ? 0 : price.isEmpty() ? -1 : Integer.parseInt(price);
        int main = Math.max(0, Math.min(images.size() - 1, ex.intParam("galleryImageIndex", 0)));
        if (!images.isEmpty()) {
            ad.image = images.remove(main);
            ad.images.addAll(images);
        }
        List<String> names = new ArrayList<>();
        for (Node node : path) {
            names.add(node.name);
        }
        ad.category = String.join(" > ", names);
        Node leaf = path.get(path.size() - 1);
        for (Node node : path.subList(2, path.size())) {
            ad.fields.put(node.param, node.id);
        }
        for (Field field : leaf.fields) {
            if (ex.param(field.name) != null && !ex.param(field.name).trim().isEmpty()) {
                ad.fields.put(field.name, ex.param(field.name).trim());
            }
        }
        for (String key : new String[] {"posterType", "imprint", "contactName", "phoneNumber", "streetName", "houseNumber",
                "showMap"}) {
            if (ex.param(key) != null && !ex.param(key).isEmpty()) {
                ad.fields.put(key, ex.param(key));
            }
        }
        return ad;
    }
}
