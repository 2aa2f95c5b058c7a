package android.http.request;

import android.http.response.ByteArrayResponse;
import android.http.response.HttpResponse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Request whose body is a raw byte array; the response is collected into a ByteBuffer.
 */
public class ByteArrayRequest extends HttpRequest<ByteBuffer> {
    private byte[] body;

    public ByteArrayRequest() {
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public int copyTo(byte[] buff) {
        int readLength = 0;
        if (this.body != null) {
            // Copies at most buff.length bytes, so a body longer than the buffer is cut short; a
            // null body copies nothing and returns 0.
            readLength = Math.min(body.length, buff.length);
            System.arraycopy(body, 0, buff, 0, readLength);
        }
        return readLength;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A null body writes nothing and skips the flush.
        if (body != null) {
            outputStream.write(body);
            outputStream.flush();
        }
    }

    @Override
    public boolean hasBody() {
        // An empty array counts as no body, same as null.
        return body != null && body.length > 0;
    }

    @Override
    public HttpResponse2<ByteBuffer> createResponse() {
        return new ByteArrayResponse();
    }
}
