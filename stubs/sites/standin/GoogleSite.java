/*
 * Stand-in for Google's reCAPTCHA service, version 1 (not part of the app), on www.google.com: the
 * widget script (/recaptcha/api/js/recaptcha_ajax.js, which the app fetches by a fixed URL), a new
 * challenge for a site key (/recaptcha/api/challenge?k=), the picture of a challenge's word
 * (/recaptcha/api/image?c=) and, for the sites that use it, the check of an answer. Every
 * challenge has a word of its own and can be answered once.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class GoogleSite extends Site {

    private static final String LETTERS = "abcdefghkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Open challenges and their words. */
    private static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>();

    @Override
    protected void handle(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/recaptcha/api/js/recaptcha_ajax.js")) {
            ex.send(200, "text/javascript; charset=UTF-8", ("var Recaptcha = {\n"
                    + "  create: function(key, element) {\n"
                    + "    var s = document.createElement('script');\n"
                    + "    s.src = 'http://www.google.com/recaptcha/api/challenge?k=' + key;\n"
                    + "    document.getElementById(element).appendChild(s);\n"
                    + "  }\n};\n").getBytes("UTF-8"));
        } else if (path.equals("/recaptcha/api/challenge")) {
            challenge(ex, ex.param("k"));
        } else if (path.equals("/recaptcha/api/image")) {
            String word = ex.param("c") == null ? null : CHALLENGES.get(ex.param("c"));
            if (word == null) {
                ex.notFound();
            } else {
                ex.send(200, "image/jpeg", picture(word));
            }
        } else {
            ex.notFound();
        }
    }

    /** A new challenge for the site key, as the script that sets up the widget. */
    private static void challenge(Exchange ex, String key) throws IOException {
        if (key == null || !key.matches("[A-Za-z0-9_-]{20,}")) {
            ex.send(200, "text/javascript; charset=UTF-8",
                    "document.write('Input error: k: Format of site key was invalid\\n');\n".getBytes("UTF-8"));
            return;
        }
        String challenge = random("0123456789abcdefghijklmnopqrstuvwxyz", 40);
        CHALLENGES.put(challenge, random(LETTERS, 6));
        ex.send(200, "text/javascript; charset=UTF-8", ("var RecaptchaState = {\n"
                + "    site : '" + key + "',\n"
                + "    challenge : '" + challenge + "',\n"
                + "    is_incorrect : false,\n"
                + "    programming_error : '',\n"
                + "    error_message : '',\n"
                + "    server : 'http://www.google.com/recaptcha/api/',\n"
                + "    timeout : 1800\n"
                + "};\n"
                + "document.write('<scr'+'ipt type=\"text/javascript\" s'+'rc=\"' + RecaptchaState.server + 'js/recaptcha.js\"></scr'+'ipt>');\n")
                .getBytes("UTF-8"));
    }

    /**
     * Whether the answer is the challenge's word (case and blanks around it aside). A challenge
     * counts once, answered right or wrong.
     */
    public static boolean verify(String challenge, String answer) {
        String word = challenge == null ? null : CHALLENGES.remove(challenge);
        return word != null && answer != null && word.equalsIgnoreCase(answer.trim());
    }

    /** The word on the challenge's picture, as a person reads it (for tests); null when unknown. */
    public static String word(String challenge) {
        return CHALLENGES.get(challenge);
    }

    private static String random(String letters, int length) {
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < length; i++) {
            word.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return word.toString();
    }

    /** The word in black on a light picture crossed by a few lines. */
    private static byte[] picture(String word) throws IOException {
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf2f2f2));
        g.fillRect(0, 0, 150, 50);
        g.setColor(Color.GRAY);
        for (int i = 0; i < 4; i++) {
            g.drawLine(0, RANDOM.nextInt(50), 150, RANDOM.nextInt(50));
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 30));
        g.drawString(word, 12, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
