/*
 * Stand-in for the classified-ads sites' web servers (not part of the app): one request to the
 * in-memory stand-in, with its parameters, cookies and the answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Exchange {

    /** One part of a multipart form: a field or a file. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final HttpExchange http;
    private final byte[] body;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final List<Part> parts = new ArrayList<>();

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.body = readAll(http.getRequestBody());
        String query = http.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, StandardCharsets.UTF_8);
        }
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            Charset charset = type.toLowerCase().contains("charset=iso-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
            parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
        } else if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    public String method() {
        return http.getRequestMethod();
    }

    /** The host name the client asked for, without port, in lower case. */
    public String host() {
        String host = header("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase();
    }

    public String path() {
        return http.getRequestURI().getPath();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** A query or form parameter (the first value), or null. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    /** A query or form parameter parsed as a number, or the fallback. */
    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public Part part(String name) {
        for (Part part : parts) {
            if (part.name.equals(name)) {
                return part;
            }
        }
        return null;
    }

    /** The value of a request cookie, or null. */
    public String cookie(String name) {
        for (String header : http.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** Sets a host-only cookie for the whole site. */
    public void setCookie(String name, String value) {
        http.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(data);
            } catch (IOException e) {
                // The client may close early (it aborts some requests unread).
            }
        }
        http.close();
    }

    public void html(String page) throws IOException {
        send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A page in ISO-8859-1, for the clients that read it so. */
    public void latin1(String contentType, String page) throws IOException {
        send(200, contentType + "; charset=ISO-8859-1", page.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void json(String json) throws IOException {
        send(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void notFound() throws IOException {
        text(404, "Nicht gefunden: " + path());
    }

    /** 302 to the location; the client follows it with a GET. */
    public void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        text(302, "");
    }

    private void parseForm(String encoded, Charset charset) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String name = URLDecoder.decode(kv[0], charset);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "";
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private void parseMultipart(String boundary) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = section.substring(0, split);
            String content = section.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            if (name == null) {
                continue;
            }
            Part part = new Part(name, attribute(head, "filename"), content.getBytes(StandardCharsets.ISO_8859_1));
            parts.add(part);
            if (part.filename == null) {
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(part.text());
            }
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
