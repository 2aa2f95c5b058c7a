package android.http.response;

import com.valvirex.util.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteArrayResponse extends HttpResponse2<ByteBuffer> {

    private ByteArrayOutputStream buffer;

    @Override
    public OutputStream openOutputStream() {
        buffer = new ByteArrayOutputStream();
        return buffer;
    }

    @Override
    public void finish() {
        if (buffer != null) {
            IoUtil.closeQuietly(buffer);
            // Keeps the bytes written so far; if openOutputStream was never called, data stays
            // null.
            data = ByteBuffer.wrap(buffer.toByteArray());
        }
    }

    /**
     * Builds a response carrying only the exception, with code 0 and no data.
     */
    public static HttpResponse2 fromException(Exception e) {
        ByteArrayResponse resp = new ByteArrayResponse();
        resp.setException(e);
        return resp;
    }

}
