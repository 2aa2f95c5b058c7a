package android.http.request;

import com.valvirex.sdk.model.GateWayParams;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class HttpRequest<T> implements HttpRequestApi<T> {

    /**
     * Affects only requests constructed afterwards, since the constructor copies the map at that
     * moment.
     */
    public static void putDefaultHeader(final String key, String value) {
        defaultHeaders.put(key, value);
    }

    private URI uri;
    private Map<String, String> headers;
    private String method;
    private String encoding;
    private int connectTimeout;
    private int readTimeout;

    private boolean verbose;

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    private GateWayParams gateWayParams;



    public String getEncoding() {
        return encoding;
    }

    public HttpRequest() {
        // Each request gets its own copy of the defaults, so header changes on one request do not
        // reach other requests or the shared map.
        headers = new HashMap<>(defaultHeaders);
        // Both timeouts default to 30000 and can be overridden per request.
        connectTimeout = 30000;
        readTimeout = 30000;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Default headers copied into every new request.
     */
    private static final Map<String, String> defaultHeaders = new HashMap<>();
    static {
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("Accept-Charset", "UTF-8");
        defaultHeaders.put("Accept-Encoding", "gzip");
        // Turns the Java locale form into a hyphenated tag, e.g. "en_US" becomes "en-US"; read
        // once when the class loads, so later locale changes are not picked up.
        defaultHeaders.put("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
        // Sent by default even on requests without a body.
        defaultHeaders.put("Content-Type", "application/json;charset=UTF-8");
    }



    public GateWayParams getGateWayParams() {
        return gateWayParams;
    }

    public void setGateWayParams(GateWayParams gateWayParams) {
        this.gateWayParams = gateWayParams;
    }

}
