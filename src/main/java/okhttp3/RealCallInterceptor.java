/*
 * Runs the rest of the chain first, then finds the call's connection by reading private fields
 * through reflection and stores the local address of its socket, which getAddress returns
 * afterwards.
 */
package okhttp3;

import android.utils.ReflectUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

public class RealCallInterceptor implements okhttp3.Interceptor {
    private final String TAG = "RealCallInterceptor";

    private final Logger logger = Logger.getLogger(TAG);

    /**
     * Set only when a connection was found, so a call without one leaves the previous value,
     * initially null, in place.
     */
    private InetAddress address;

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The lookup runs after proceed, so the fields are read once the request has gone through
        // the chain.
        Response response = chain.proceed(chain.request());
        Call call = chain.call();
        Connection connection = null;
        // Three field layouts are tried in order: a connection on the call, one held by its
        // transmitter, then one reached through retryAndFollowUpInterceptor and its
        // streamAllocation; the first holder that is non-null decides.
        if (ReflectUtil.readField(call, "connection") != null) {
            logger.info("read local address from connection");
            connection = (Connection) ReflectUtil.readField(call, "connection");
        } else if (ReflectUtil.readField(call, "transmitter") != null) {
            logger.info("read local address from transmitter");
            Object transmitter = ReflectUtil.readField(call, "transmitter");
            connection = (Connection) ReflectUtil.readField(transmitter, "connection");
        } else if (ReflectUtil.readField(call, "retryAndFollowUpInterceptor") != null) {
            logger.info("read local address from retryAndFollowUpInterceptor");
            Object retryAndFollowUpInterceptor = ReflectUtil.readField(call, "retryAndFollowUpInterceptor");
            Object streamAllocation = ReflectUtil.readField(retryAndFollowUpInterceptor, "streamAllocation");
            if (streamAllocation != null) {
                connection = (Connection) ReflectUtil.readField(streamAllocation, "connection");
            }
        } else {
            logger.info("don't handle read local address");
        }
        if (connection != null) {
            address = connection.socket().getLocalAddress();
        }
        return response;
    }
}
