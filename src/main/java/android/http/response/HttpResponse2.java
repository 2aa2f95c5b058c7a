package android.http.response;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpResponse2<T> {
    private int code;

    private String url;

    /**
     * Map header-name to header-value
     */
    private Map<String, String> headers = new HashMap<>();

    protected String apiType;
    protected T data;
    protected Exception exception;

    /**
     * Only 200 and 201 count as success; any other 2xx, and the default code 0, count as failure.
     */
    public boolean isSuccess() {
        return code == 200 || code == 201;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the previous value for that name; a repeated header name keeps only the last value.
     */
    public String putHeader(String key, String value) {
        return headers.put(key, value);
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }


    @Override
    public String toString() {
        return "HttpResponse{" +
                "code=" + code +
                ", url='" + url + '\'' +
                ", headers=" + headers +
                ", data=" + data +
                ", exception=" + exception +
                ", apiType=" + apiType +
                '}';
    }
    /**
     * Called before the body is read; the stream receives the raw response bytes.
     */
    public abstract OutputStream openOutputStream();

    /**
     * Called after the body is written so subclasses can turn the collected bytes into data.
     */
    public abstract void finish();

}
