/*
 * Serves as the base for site clients. It builds one Apache HttpClient with a single pooled
 * connection, no connection reuse, 20-second timeouts, a cookie store, gzip negotiation and wider
 * redirect handling. It offers text, binary and message-of-the-day fetches. Subclasses supply the
 * log tag, the MOTD address and a fallback response length. A volatile abort flag, set by abort(),
 * is checked through checkAborted while readText streams a body and by ProgressRequestEntity
 * during uploads; when set, it raises GeneralException. fetchBinary keeps failure counts per host
 * and refuses a host after three failures.
 */
package de.jaldanex.kleinanzeigen.category;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import de.jaldanex.kleinanzeigen.exception.GeneralException;
import de.jaldanex.kleinanzeigen.exception.LoadException;
import de.jaldanex.kleinanzeigen.model.SearchPage;
import de.jaldanex.kleinanzeigen.util.IndexCallback;
import lombok.SneakyThrows;

public abstract class WebClient {
  /**
   * Shared by all instances; parses the "date" value of the MOTD properties.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
  /**
   * Hosts are matched after fetchBinary has dropped their first label. Hosts listed here never get
   * a failure count.
   */
  private static final ArrayList<String> blacklistExempt = new ArrayList<>(Arrays.asList("qimage.de"));

  protected DefaultHttpClient httpClient;
  protected ThreadSafeClientConnManager connManager;
  protected BasicHttpContext httpContext;
  /**
   * Volatile, so an abort() from another thread is seen by the thread that is reading a response.
   */
  private volatile boolean aborted = false;
  /**
   * Keyed by the shortened host. A value of 3 or more makes fetchBinary refuse that host. Only
   * fetchBinary writes it, and nothing here ever lowers a count.
   */
  protected Map<String, Integer> failedHostCounts;

  /**
   * Reused by every readText call; each read fills at most 1024 chars.
   */
  private final char[] charBuffer = new char[1024];

  public WebClient() {
    SchemeRegistry supportedSchemes = new SchemeRegistry();
    supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

    supportedSchemes.register(new Scheme("https", new TlsSocketFactory(), 443));

    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setSoTimeout(httpParams, 20000);
    HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
    // With one connection in total and one per route, requests through this client can hold only
    // one connection at a time.
    httpParams.setParameter("http.conn-manager.max-total", 1);
    httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
    // Request bodies are sent straight away, without waiting for a 100-continue reply.
    httpParams.setParameter("http.protocol.expect-continue", Boolean.FALSE);

    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(httpParams, "utf8");

    BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
    // These credentials are offered only to the one host named in the AuthScope, on any port.
    credsProvider.setCredentials(new AuthScope("ebay.de", AuthScope.ANY_PORT),
        new UsernamePasswordCredentials("UserNameHere", "UserPasswordHere"));

    connManager = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
    httpContext = new BasicHttpContext();
    httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

    httpClient = new DefaultHttpClient(connManager, httpParams);
    httpClient.setCookieStore(new BasicCookieStore());
    // Each request opens a fresh connection instead of keeping one alive.
    httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

    // also follows plain 301/302 responses
    httpClient.setRedirectHandler(new RedirectHandler());
    // Responses that come back gzip-encoded are unpacked by isGzipped checks in fetchBinary and
    // readText.
    httpClient.addRequestInterceptor(new AcceptEncodingInterceptor());
    HttpProtocolParams.setUserAgent(httpClient.getParams(), "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/80.0.3987.132 Safari/537.36");
    // Lets a redirect chain visit the same address more than once.
    httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);

    failedHostCounts = new HashMap<>();
  }

  public WebClient(Context context) {
    this();
  }

  protected abstract String getLogTag();

  protected abstract String getMotdUrl();

  /**
   * readText uses this only when the response reports no Content-Length, that is, a negative
   * length.
   */
  protected abstract long getExpectedLength();

  /**
   * Only the exact value "gzip" counts; any other encoding is read as raw bytes.
   */
  private boolean isGzipped(HttpResponse response) {
    Header contentEncoding = response.getEntity().getContentEncoding();
    return contentEncoding != null && "gzip".equals(contentEncoding.getValue());
  }

  public boolean isAborted() {
    return aborted;
  }

  public void abort() {
    aborted = true;
  }

  public void clearAbort() {
    aborted = false;
  }

  public SearchPage fetchMotd(String language) {
    // The flag is cleared first, so an earlier abort cannot stop this fetch.
    clearAbort();
    Properties properties = new Properties();

    try {
      HttpGet request = new HttpGet(getMotdUrl());
      HttpResponse response = httpClient.execute(request);
      String responseText = readText(request, response, null, "UTF-8");

      // Properties.load(InputStream) decodes bytes as ISO-8859-1, so the decoded text is turned
      // back into bytes in that charset.
      properties.load(new ByteArrayInputStream(responseText.getBytes("ISO-8859-1")));
      // The language is appended to the key; "de" looks up "messagede". latest.version is not
      // checked here. If it is missing, parseInt throws, and the inner catch logs it and returns
      // null.
      if (properties.containsKey("date") && properties.containsKey("id") && properties.containsKey("message" + language)) {
        try {
          String message = properties.getProperty("message" + language);
          int id = Integer.parseInt(properties.getProperty("id"));
          Date date = dateFormat.parse(properties.getProperty("date"));
          int latestVersion = Integer.parseInt(properties.getProperty("latest.version"));

          SearchPage searchPage = new SearchPage(message, date, id, latestVersion);
          searchPage.setProperties(properties);
          return searchPage;
        } catch (Exception e) {
          Log.e(getLogTag(), "Error parsing MOTD from properties! ", e);
          return null;
        }
      }
    } catch (Exception e) {
      Log.e(getLogTag(), "Error loading MOTD! ", e);
    }
    // This is reached when a key is missing or the request or load failed.
    return null;
  }

  @SneakyThrows
  public byte[] fetchBinary(String url) {
    if (url == null) return null;

    InputStream in = null;
    try {
      String host = new URL(url).getHost();
      if (host.indexOf(".") != host.lastIndexOf("."))   // drop the first label, e.g. www
        host = host.substring(host.indexOf(".") + 1);

      // The third recorded failure is the last one tried; after that, requests are refused before
      // any network call.
      if (failedHostCounts.get(host) != null && failedHostCounts.get(host) >= 3)
        throw new LoadException("Loading '" + url + "' failed before! Domain is blacklisted now!");

      HttpGet request = new HttpGet(url);
      HttpResponse response = httpClient.execute(request);

      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

        in = response.getEntity().getContent();
        if (isGzipped(response)) {
          in = new GZIPInputStream(in);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int length;
        while ((length = in.read(buffer)) >= 0)
          out.write(buffer, 0, length);

        out.flush();
        return out.toByteArray();
      } else {
        // The connection is released without reading the error body; the listed hosts never
        // count towards the blacklist.
        request.abort();
        if (!blacklistExempt.contains(host)) {
          // A missing count starts at 1; otherwise it goes up by one.
          failedHostCounts.put(host, failedHostCounts.get(host) != null ? (failedHostCounts.get(host) + 1) : 1);
          Log.d(getLogTag(), "Blacklist count for '" + host + "' - " + failedHostCounts.get(host));
        }

        throw new LoadException("Network error while fetching binary! HTTP Status: " + response.getStatusLine().getStatusCode());
      }
    } catch (Exception e) {
      // This also catches the LoadExceptions thrown above, so callers get a LoadException that
      // wraps the one raised in the try block.
      throw new LoadException("Network error while fetching binary!", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Log.e(getLogTag(), "Error closing IS!", e);
        }
      }
    }
  }

  @SneakyThrows
  public String fetchText(String url, String encoding) {
    try {
      HttpGet request = new HttpGet(url);
      HttpResponse response = httpClient.execute(request);

      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        return readText(request, response, null, encoding);
      } else {
        request.abort();
        throw new LoadException("Network error while fetching binary! HTTP Status: " + response.getStatusLine().getStatusCode());
      }
    } catch (ClientProtocolException e) {
      throw new LoadException("ClientProtocolException while fetching text-file!", e);
    } catch (IOException e) {
      throw new LoadException("IOException while fetching text-file!", e);
    }
  }

  protected String readUtf8Text(HttpRequestBase request, HttpResponse response, IndexCallback listener) throws GeneralException {
    return readText(request, response, listener, "UTF-8");
  }

  @SneakyThrows
  protected String readText(HttpRequestBase request, HttpResponse response, IndexCallback listener, String encoding) throws GeneralException {
    InputStream in = response.getEntity().getContent();
    StringBuilder builder = new StringBuilder();

    checkAborted(request);

    Reader reader = null;
    try {
      // This length is in response bytes, while the loop below counts decoded chars.
      long expectedLength = response.getEntity().getContentLength();
      if (expectedLength < 0) {
        expectedLength = getExpectedLength();
      }

      if (isGzipped(response)) {
        in = new GZIPInputStream(in);
      }

      reader = new InputStreamReader(in, encoding);

      long readBytes = 0;
      int r;
      do {
        checkAborted(request);
        r = reader.read(charBuffer, 0, charBuffer.length);
        if (r > 0) {
          builder.append(charBuffer, 0, r);
        }

        // For a 10000-byte length, 5000 chars read gives 4999.5, reported as 4999; a reading of 0
        // is raised to 100. On the last pass r is -1, which lowers the count by one.
        readBytes += r;
        if (listener != null) {
          // progress is reported in the range 100..9999
          listener.onProgress(
              (int) Math.min(Math.max((((float) readBytes) / (expectedLength) * 9999), 100), 9999));
        }
      } while (r >= 0);
    } finally {
      if (reader != null) {
        reader.close();
      }

      in.close();
    }
    return builder.toString();
  }


  protected void checkAborted() {
    checkAborted(null);
  }

  @SneakyThrows
  protected void checkAborted(HttpRequestBase request) {
    if (aborted) {
      if (request != null && !request.isAborted()) request.abort();
      throw new GeneralException("Action aborted by user");
    }
  }

  /**
   * Where the default handler declines to redirect, the status code alone decides: 301 or 302
   * still counts as a redirect.
   */
  public final class RedirectHandler extends DefaultRedirectHandler {
    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
      boolean isRedirect = super.isRedirectRequested(response, context);
      if (!isRedirect) {
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY || responseCode == HttpStatus.SC_MOVED_TEMPORARILY) return true;
      }
      return isRedirect;
    }

  }

  public final class AcceptEncodingInterceptor implements HttpRequestInterceptor {
    public void process(final HttpRequest request, final HttpContext context)
    {
      // A request that sets its own Accept-Encoding keeps it; gzip is only a default.
      if (!request.containsHeader("Accept-Encoding"))
      {
        request.addHeader("Accept-Encoding", "gzip");
      }
    }

  }

}
