/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): one in-memory HTTP
 * server on port 80 of 127.0.0.1 that answers for every host the app talks to, dispatching on the
 * Host header. A hosts file (stubs/hosts, given to the JVM as -Djdk.net.hosts.file) maps those
 * host names to 127.0.0.1. Start it on its own with
 *   mvn -q test-compile && java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes standin.SiteServer
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SiteServer {

    private static SiteServer running;

    private final HttpServer server;
    private final Map<String, Site> sites = new LinkedHashMap<>();

    private SiteServer() throws IOException {
        Site ebay = new EbaySite();
        Site quoka = new QuokaSite();
        Site vendor = new VendorSite();
        sites.put("www.ebay-kleinanzeigen.de", ebay);
        sites.put("m.ebay-kleinanzeigen.de", ebay);
        sites.put("www.quoka.de", quoka);
        sites.put("m.quoka.de", quoka);
        sites.put("www.markt.de", new MarktSite());
        sites.put("www.dhd24.com", new Dhd24Site());
        for (String host : new String[] {"www.app-vendor.example", "www.app-news.example", "www.motd-host.example",
                "www.adsearch.example", "www.ads-app.example", "www.apps.example"}) {
            sites.put(host, vendor);
        }
        sites.put("www.google.com", new GoogleSite());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", http -> {
            try {
                Exchange ex = new Exchange(http);
                Site site = sites.get(ex.host());
                if (site == null) {
                    ex.text(404, "Unbekannter Host: " + ex.host());
                } else {
                    site.serve(ex);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                byte[] msg = ("Fehler im Stand-in: " + e).getBytes("UTF-8");
                http.sendResponseHeaders(500, msg.length);
                http.getResponseBody().write(msg);
                http.close();
            }
        });
        server.start();
    }

    /** Starts the stand-in once per JVM; later calls return the running one. */
    public static synchronized SiteServer start() throws IOException {
        if (running == null) {
            running = new SiteServer();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in sites listening on 127.0.0.1:80; stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}
