/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): placeholder, filled in
 * by the issue that needs it.
 */
package standin;

import java.io.IOException;

public final class VendorSite extends Site {

    @Override
    protected void handle(Exchange ex) throws IOException {
        ex.notFound();
    }
}
