/*
 * Supplies TLS sockets to Apache HttpClient's connection layer, both as a plain socket factory and
 * as a layered one that wraps an existing connection. Sockets come from one SSLContext per factory
 * instance, created on first use. Both connecting paths end in verifyHostname, which performs the
 * handshake and checks the server certificate against the host name before the socket is handed
 * out.
 */
package de.jaldanex.kleinanzeigen.category;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
    /**
     * Created lazily by getSslContext and then reused for every socket from this factory.
     */
    private SSLContext sslContext = null;

    private static SSLContext createTlsContext() throws IOException {
        SSLContext context = null;

        try {
            context = SSLContext.getInstance("TLS");
            // Null managers and random source make the context use the platform's default key
            // managers, trust managers and SecureRandom.
            context.init(null, null, null);
        } catch (Exception e) {
            // Any setup failure surfaces as IOException, keeping only the message.
            throw new IOException(e.getMessage());
        }

        return context;
    }

    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            sslContext = createTlsContext();
        }

        return sslContext;
    }

    /**
     * Completes the handshake and checks the server's certificate against the host name with the
     * platform's verifier; a mismatch closes the socket.
     */
    private static SSLSocket verifyHostname(SSLSocket sslSocket, String host) throws IOException {
        sslSocket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
        }
        return sslSocket;
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        // Both values come from the client's HttpParams; 0 means no limit.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in is assumed to come from createSocket() and is cast to SSLSocket.
        SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }

            // Binding has to happen before connect, since a connected socket can no longer be
            // bound.
            sslSocket.bind(new InetSocketAddress(localAddress, localPort));
        }

        sslSocket.connect(remoteAddress, connTimeout);
        // Set before verifyHostname, so reads during the handshake are bounded by the same
        // timeout.
        sslSocket.setSoTimeout(soTimeout);

        return verifyHostname(sslSocket, host);
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocketFactory factory = getSslContext().getSocketFactory();
        return verifyHostname((SSLSocket) factory.createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, matching hashCode, which hashes the class alone.
        return (o != null) && o.getClass().equals(TlsSocketFactory.class);
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Reports every socket as secure, whatever is passed in.
        return true;
    }
}
