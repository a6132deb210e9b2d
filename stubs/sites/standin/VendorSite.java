/*
 * Stand-in for the app vendor's web server (not part of the app): the message of the day
 * (/android/kleinanzeigen/motd.txt, a properties text in UTF-8 with date, id, message,
 * latest.version and the parser.version it announces) and the remote parser file
 * (/android/kleinanzeigen/parser.properties, ISO-8859-1), and two plain pages: the manual
 * (hilfe.html) and the privacy and terms page (datenschutz.html). What it serves is held here; tests change
 * it, and reset() restores the vendor's quiet state: message 0, no parser file announced or served.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorSite extends Site {

    public static volatile int motdId;
    public static volatile String motdText;
    private static volatile String motdDate;
    /** The latest app version (versionCode) the message announces. */
    public static volatile int latestVersion;
    /** The parser.version the message announces. */
    public static volatile int parserVersion;
    /** The parser file served, or null when there is none (404). */
    public static volatile String parserFile;

    static {
        reset();
    }

    public static void reset() {
        setMessage(0, "");
        latestVersion = 1;
        parserVersion = 0;
        parserFile = null;
    }

    /** A new message of the day, dated now. */
    public static void setMessage(int id, String text) {
        motdId = id;
        motdText = text;
        motdDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date());
    }

    /**
     * The app's bundled parser file with file.version set to the version and the key's value
     * replaced by the value (written as in the file).
     */
    public static String parserFile(int version, String key, String value) throws IOException {
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/parser.properties")), StandardCharsets.ISO_8859_1);
        return bundled.replaceFirst("(?m)^file\\.version=.*$", "file.version=" + version)
                .replaceFirst("(?m)^" + Pattern.quote(key) + "=.*$", Matcher.quoteReplacement(key + "=" + value));
    }

    @Override
    protected void handle(Exchange ex) throws IOException {
        String file = parserFile;
        if (ex.path().equals("/android/kleinanzeigen/motd.txt")) {
            ex.text(200, "date=" + motdDate + "\nid=" + motdId + "\nmessage=" + escape(motdText)
                    + "\nlatest.version=" + latestVersion + "\nparser.version=" + parserVersion + "\n");
        } else if (ex.path().equals("/android/kleinanzeigen/parser.properties") && file != null) {
            ex.latin1("text/plain", file);
        } else if (ex.path().equals("/android/kleinanzeigen/hilfe.html")) {
            ex.html("<html><head><title>Hilfe</title></head><body><h1>Hilfe</h1>\n<p>Suchen: Suchbegriff eingeben, Seiten"
                    + " wählen und suchen. Treffer lassen sich merken, Suchen speichern und im Hintergrund wiederholen.</p>\n"
                    + "<p>Anzeigen: unter \"Anzeige aufgeben\" mit Fotos und Vorlagen anlegen und an die Seiten senden.</p></body></html>");
        } else if (ex.path().equals("/android/kleinanzeigen/datenschutz.html")) {
            ex.html("<html><head><title>Datenschutz &amp; Nutzungsbedingungen</title></head><body><h1>Datenschutz &amp;"
                    + " Nutzungsbedingungen</h1>\n<p>Die App sendet Suchen und Anzeigen nur an die Seiten, die Sie wählen.</p>\n"
                    + "<p>Die kostenlose Version zeigt Werbung; dafür können Cookies gesetzt werden.</p></body></html>");
        } else {
            ex.notFound();
        }
    }

    /** A value for a properties text: backslash and line breaks escaped, beyond Latin-1 as \\uXXXX. */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c > 0xff) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
