package okhttp3;

import android.utils.e;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

public class RealCallInterceptor implements okhttp3.Interceptor {
    private final String TAG = "RealCallInterceptor";

    private final Logger logger = Logger.getLogger(TAG);

    private InetAddress address;

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request is sent before the connection lookup, so the connection fields are only read
        // once the response has come back.
        Response response = chain.proceed(chain.request());
        Call call = chain.call();
        Connection connection = null;
        // Call fields are probed in a fixed order: "connection", then "transmitter", then
        // "retryAndFollowUpInterceptor". The first non-null one wins.
        if (e.a(call, "connection") != null) {
            logger.info("read local address from connection");
            connection = (Connection) e.a(call, "connection");
        } else if (e.a(call, "transmitter") != null) {
            logger.info("read local address from transmitter");
            Object transmitter = e.a(call, "transmitter");
            connection = (Connection) e.a(transmitter, "connection");
        } else if (e.a(call, "retryAndFollowUpInterceptor") != null) {
            logger.info("read local address from retryAndFollowUpInterceptor");
            Object retryAndFollowUpInterceptor = e.a(call, "retryAndFollowUpInterceptor");
            // When streamAllocation is null, connection stays null and the stored address keeps
            // its previous value.
            Object streamAllocation = e.a(retryAndFollowUpInterceptor, "streamAllocation");
            if (streamAllocation != null) {
                connection = (Connection) e.a(streamAllocation, "connection");
            }
        } else {
            logger.info("don't handle read local address");
        }
        // If no connection is found, address keeps the value from the last call that had one, or
        // stays null.
        if (connection != null) {
            address = connection.socket().getLocalAddress();
        }
        return response;
    }
}
