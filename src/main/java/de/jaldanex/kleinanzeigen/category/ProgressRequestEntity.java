/*
 * Wraps another multipart content body so that writing it reports upload progress to an
 * IndexCallback and stops once the owning WebClient is aborted. Metadata getters forward to the
 * wrapped body. writeTo hands the wrapped body a ProgressOutputStream around the real stream. That
 * stream counts bytes and turns them into a percentage of the wrapped body's length. Bulk writes
 * are cut into 1024-byte pieces, and the abort flag is checked before each piece.
 */
package de.jaldanex.kleinanzeigen.category;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.jaldanex.kleinanzeigen.exception.NetworkException;
import de.jaldanex.kleinanzeigen.util.IndexCallback;

public class ProgressRequestEntity extends org.apache.http.entity.mime.content.AbstractContentBody {

  private org.apache.http.entity.mime.content.ContentBody delegate;
  private IndexCallback listener;

  private final WebClient client;

  public ProgressRequestEntity(String contentType, org.apache.http.entity.mime.content.ContentBody entity, IndexCallback listener, WebClient client) {
    super(contentType);
    this.delegate = entity;
    this.listener = listener;
    this.client = client;
  }

  @Override
  public String getFilename() {
    return delegate.getFilename();
  }

  @Override
  public String getCharset() {
    return delegate.getCharset();
  }

  @Override
  public String getTransferEncoding() {
    return delegate.getTransferEncoding();
  }

  @Override
  public long getContentLength() {
    return delegate.getContentLength();
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    // A new counting stream is made on every call, so the byte count starts again at zero for each
    // write of the body.
    delegate.writeTo(new ProgressOutputStream(out, listener));
  }

  public class ProgressOutputStream extends FilterOutputStream {

    private final IndexCallback listener;
    private long bytesWritten;

    public ProgressOutputStream(OutputStream sink, IndexCallback inListener) {
      super(sink);
      listener = inListener;
      bytesWritten = 0;
    }

    @Override
    public void write(int oneByte) throws IOException {
      out.write(oneByte);

      bytesWritten++;
      if (listener != null) {
        // Percent is bytesWritten divided by the content length, times 100, clamped to 0..100. For
        // example, 512 of 2048 bytes gives 25. A zero length gives Infinity, so the result is 100.
        // A negative length gives 0.
        int percent = (int) Math.min(Math.max((float) bytesWritten / getContentLength() * 100, 0), 100);
        listener.onProgress(percent);
      }
    }

    @Override
    public void write(byte[] buffer, int offset, int total) throws IOException {
      int chunkSize = 1024;

      // write in chunks so an abort is noticed during large uploads
      while (total > chunkSize) {
        if (client.isAborted())
          throw new NetworkException();

        out.write(buffer, offset, chunkSize);
        bytesWritten += chunkSize;
        total -= chunkSize;
        offset += chunkSize;

        if (listener != null) {
          int percent = (int) Math.min(Math.max((float) bytesWritten / getContentLength() * 100, 0), 100);
          listener.onProgress(percent);
        }
      }

      if (total > 0) {
        if (client.isAborted())
          throw new NetworkException();

        out.write(buffer, offset, total);
        bytesWritten += total;
      }

      // This final report covers the tail piece, which the loop does not report.
      if (listener != null) {
        listener.onProgress((int) Math.min(Math.max((float) bytesWritten / getContentLength() * 100, 0), 100));
      }
    }

  }

}
