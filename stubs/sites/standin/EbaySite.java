/*
 * Stand-in for the eBay Kleinanzeigen web site (not part of the app), on www.ebay-kleinanzeigen.de
 * and m.ebay-kleinanzeigen.de alike: the search (/s-suche, with its location choice and further
 * pages) and one page per ad (/s-anzeige/<id>). Its markup is designed together with the EBAY_S_*
 * keys of parser.properties. The member's pages (login, own ads, ...) are in EbayAccount, which
 * handle() hands every other path.
 */
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class EbaySite extends Site {

    /** Ads per result page: the real site shows 25; the stand-in's few ads need fewer to show paging. */
    public static final int PAGE_SIZE = 2;

    /** The search parameters, in the order the links of a result page carry them. */
    private static final String[] SEARCH_PARAMS = {"keywords", "categoryId", "pageNum", "locationStr", "locationId",
            "radius", "minPrice", "maxPrice", "adType"};

    private final EbayAccount account = new EbayAccount();

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/s-suche")) {
            search(ex);
        } else if (path.startsWith("/s-anzeige/")) {
            adPage(ex, path.substring("/s-anzeige/".length()));
        } else {
            account.handle(ex);
        }
    }

    /**
     * A search. A place (locationStr) not yet chosen (no locationId) gets a page that only links the
     * place found for it; the results page follows that link. Results: PAGE_SIZE per page (pageNum),
     * an end marker, on the first page of a search within a radius the nearest ads beyond it, and
     * links to the other pages.
     */
    private void search(Exchange ex) throws IOException {
        String place = ex.param("locationStr");
        String zip = ex.param("locationId");
        if (place != null && !place.isEmpty() && zip == null) {
            Data.Zip found = Data.zip(place);
            ex.html(page("Suche", found == null
                    ? "<div class=\"outcome\">Der Ort \u201e" + esc(place) + "\u201c wurde nicht gefunden.</div>\n"
                    : "<div class=\"location-choice\">Meinten Sie: <a class=\"refine-location\" href=\""
                            + esc(link(ex, "locationId", found.code)) + "\">" + esc(found.code + " " + found.city) + "</a></div>\n"));
            return;
        }
        int radius = ex.intParam("radius", Integer.MAX_VALUE);
        String adType = ex.param("adType");
        adType = "OFFER".equals(adType) || "WANTED".equals(adType) ? adType : null;
        int minPrice = ex.intParam("minPrice", -1);
        int maxPrice = ex.intParam("maxPrice", -1);
        List<Data.Ad> ads = data.search(Data.EBAY, ex.param("keywords"), minPrice, maxPrice, adType, zip, radius, false);
        int pageNum = Math.max(1, ex.intParam("pageNum", 1));
        int pages = (ads.size() + PAGE_SIZE - 1) / PAGE_SIZE;

        StringBuilder body = new StringBuilder("<h1>" + ads.size() + " Ergebnisse</h1>\n<ul id=\"srchrslt-adtable\">\n");
        for (int i = (pageNum - 1) * PAGE_SIZE; i < Math.min(ads.size(), pageNum * PAGE_SIZE); i++) {
            item(body, ads.get(i), zip);
        }
        body.append("</ul>\n<div class=\"srchrslt-end\"></div>\n");
        if (pageNum == 1 && zip != null && radius != Integer.MAX_VALUE) {
            List<Data.Ad> beyond = data.search(Data.EBAY, ex.param("keywords"), minPrice, maxPrice, adType, zip, Integer.MAX_VALUE, false);
            beyond.removeAll(ads);
            beyond.sort((a, b) -> Data.distance(zip, a.zip) - Data.distance(zip, b.zip));
            body.append("<h2>Anzeigen in der weiteren Umgebung</h2>\n<ul class=\"srchrslt-alternatives\">\n");
            for (Data.Ad ad : beyond.subList(0, Math.min(PAGE_SIZE, beyond.size()))) {
                item(body, ad, zip);
            }
            body.append("</ul>\n");
        }
        body.append("<div class=\"pagination\">");
        for (int n = 1; n <= pages; n++) {
            // Page links are not HTML-escaped: the app takes them as they stand.
            body.append(n == pageNum ? "<span class=\"pagination-current\">" + n + "</span>"
                    : "<a class=\"pagination-page\" data-page=\"" + n + "\" href=\"" + link(ex, "pageNum", n + "") + "\">" + n + "</a>");
        }
        body.append("</div>\n");
        ex.html(page("Suche", body.toString()));
    }

    /** One result in the list: picture, title with link, price, zip, place, distance, date. */
    private static void item(StringBuilder out, Data.Ad ad, String zip) {
        int distance = Data.distance(zip, ad.zip);
        out.append("<li class=\"ad-listitem\"><article class=\"aditem\" data-adid=\"").append(ad.id).append("\">\n")
                .append("  <div class=\"aditem-image\">")
                .append(ad.image == null ? "" : "<img src=\"/img/" + esc(ad.image) + "\" alt=\"\">").append("</div>\n")
                .append("  <h2 class=\"text-module-begin\"><a class=\"ellipsis\" href=\"/s-anzeige/").append(ad.id).append("\">")
                .append(esc(ad.title)).append("</a></h2>\n")
                .append("  <p class=\"aditem-price\">").append(priceText(ad)).append("</p>\n")
                .append("  <div class=\"aditem-location\"><span class=\"plz\">").append(esc(ad.zip))
                .append("</span> <span class=\"city\">").append(esc(ad.city())).append("</span>")
                .append(distance < 0 ? "" : " <span class=\"distance\">" + distance + " km</span>").append("</div>\n")
                .append("  <div class=\"aditem-date\">").append(dateText(ad.created)).append("</div>\n")
                .append("</article></li>\n");
    }

    /** "1.200 €", "120 € VB", "VB" (no price), "Zu verschenken", or nothing for a fixed ad without price. */
    private static String priceText(Data.Ad ad) {
        if ("FREE".equals(ad.priceKind)) {
            return "Zu verschenken";
        }
        String vb = "VB".equals(ad.priceKind) ? "VB" : "";
        if (ad.price < 0) {
            return vb;
        }
        return NumberFormat.getIntegerInstance(Locale.GERMANY).format(ad.price) + " \u20ac" + (vb.isEmpty() ? "" : " " + vb);
    }

    /** "Heute, 09:15", "Gestern, 18:02" or "24.04.2024". */
    private static String dateText(long created) {
        Calendar day = Calendar.getInstance();
        Calendar ad = Calendar.getInstance();
        ad.setTimeInMillis(created);
        String time = new SimpleDateFormat("HH:mm").format(new Date(created));
        for (String name : new String[] {"Heute", "Gestern"}) {
            if (day.get(Calendar.YEAR) == ad.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == ad.get(Calendar.DAY_OF_YEAR)) {
                return name + ", " + time;
            }
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(created));
    }

    /** A relative link to this search with one parameter set to a new value. */
    private static String link(Exchange ex, String name, String value) {
        StringBuilder link = new StringBuilder("/s-suche");
        for (String param : SEARCH_PARAMS) {
            String v = param.equals(name) ? value : ex.param(param);
            if (v != null) {
                link.append(link.length() == 8 ? '?' : '&').append(param).append('=')
                        .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        }
        return link.toString();
    }

    /** The page of one ad, on either host; ads of any state can be viewed. */
    private void adPage(Exchange ex, String id) throws IOException {
        Data.Ad ad = find(Data.EBAY, id);
        if (ad == null) {
            ex.text(404, "Die Anzeige wurde nicht gefunden.");
            return;
        }
        String price = priceText(ad);
        ex.html(page(ad.title, "<article class=\"vip\" data-adid=\"" + ad.id + "\">\n"
                + "<h1 id=\"viewad-title\">" + esc(ad.title) + "</h1>\n"
                + (price.isEmpty() ? "" : "<p id=\"viewad-price\">" + price + "</p>\n")
                + (ad.image == null ? "" : "<img id=\"viewad-image\" src=\"/img/" + esc(ad.image) + "\" alt=\"\" style=\"max-width:100%\">\n")
                + "<p id=\"viewad-locality\">" + esc(ad.zip) + " " + esc(ad.city()) + "</p>\n"
                + "<p id=\"viewad-date\">" + new SimpleDateFormat("dd.MM.yyyy").format(new Date(ad.created)) + "</p>\n"
                + "<p id=\"viewad-type\">" + ("WANTED".equals(ad.adType) ? "Gesuch" : "Angebot") + "</p>\n"
                + "<p id=\"viewad-description\">" + esc(ad.description).replace("\n", "<br>") + "</p>\n"
                + "</article>\n"));
    }

    /** A whole page around the body. */
    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + " | eBay Kleinanzeigen</title></head>\n<body>\n" + body + "</body></html>\n";
    }
}
