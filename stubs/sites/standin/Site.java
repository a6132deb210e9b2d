/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): the part every site
 * shares. Pictures are served under /img/ on every host.
 */
package standin;

import java.io.IOException;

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

    /** Text for HTML: &, <, > and " escaped. */
    protected static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
