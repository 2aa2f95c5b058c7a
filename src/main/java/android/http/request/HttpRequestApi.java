/*
 * Declares how a request exposes its body (as an array, copied into a caller's buffer, or
 * streamed) and creates the typed response that answers it.
 */
package android.http.request;

import android.http.response.HttpResponse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body side of a request of the conferencing module's HTTP client.
 */
public interface HttpRequestApi<T> {

    byte[] getBody();

    int copyTo(byte[] buff);

    void writeTo(OutputStream outputStream) throws IOException;

    boolean hasBody();

    HttpResponse2<T> createResponse();
}
