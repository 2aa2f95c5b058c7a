/*
 * Builds Retrofit clients on OkHttp for a set of authentication back-end services and adds nonce,
 * timestamp and app-key headers to requests sent through them, optionally with a signature. Each
 * init method calls createRetrofit with a base path and a signed flag. The client it builds
 * carries an interceptor that sends each request through buildSignedHeaders or buildPlainHeaders,
 * and signing runs through signRequest, readBody and toSignString. Key, secret, timeout, proxy and
 * logging settings are shared instance state read when a client is built or a request is sent, so
 * they must be set before the init calls. parseResponse and executeStream run calls synchronously
 * and turn the responses into ResultBean values or raw streams.
 */
package quadavio;

import android.text.TextUtils;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.ErrorUtils;
import com.zentafen.common.utils.RandomUtils;
import com.zentafen.common.utils.TokenUtils;
import com.zentafen.kzt.ssologin.api.retrofit.IAppService;
import com.zentafen.kzt.ssologin.api.retrofit.ICertService;
import com.zentafen.kzt.ssologin.api.retrofit.IFidoService;
import com.zentafen.kzt.ssologin.api.retrofit.IGatewayPolicyService;
import com.zentafen.kzt.ssologin.api.retrofit.IIdentityService;
import com.zentafen.kzt.ssologin.api.retrofit.IKuangshiFaceService;
import com.zentafen.kzt.ssologin.api.retrofit.IOtpService;
import com.zentafen.kzt.ssologin.api.retrofit.IPlatformService;
import com.zentafen.kzt.ssologin.api.retrofit.IRiskService;
import com.zentafen.kzt.ssologin.api.retrofit.ISsoService;
import com.zentafen.kzt.ssologin.api.retrofit.IStrategyService;
import com.zentafen.kzt.ssologin.util.okhttp.ssl.SSLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import valdavel.SsoLogger;
import dalvara.RetryInterceptor;
import cydatec.AuthCache;

import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds and holds the Retrofit service clients and adds the signed request headers.
 */
public class RetrofitManager {

    /**
     * Each service proxy stays null until its init method runs, so its getter returns null before
     * then.
     */
    public IGatewayPolicyService gatewayPolicyService;
    public ISsoService ssoService;
    public ISsoService legacySsoService;
    public IFidoService fidoService;
    public IOtpService otpService;
    public IKuangshiFaceService faceService;
    public IIdentityService identityService;
    public IStrategyService strategyService;
    public IRiskService riskService;
    public IPlatformService platformService;
    public ICertService certService;
    public IAppService appService;

    /**
     * Both values are replaced by non-empty AuthCache values whenever createRetrofit or
     * getOrCreateRetrofit runs. The headers read them on every request, so a later replacement
     * also affects clients built earlier.
     */
    public String appKey = "YOUR_APP_KEY";
    public String secretKey = "YOUR_APP_SECRET";
    public OkHttpClient.Builder clientBuilder;
    /**
     * Static, so every instance shares it. It picks "appId" or "appKey" as the key name in both
     * the headers and the signature parameters.
     */
    public static boolean useAppId = false;
    public boolean breakFlag = false;
    public boolean useProxy = false;
    public boolean logBody = false;
    /**
     * Applied to the connect, read and write timeouts only when a client is built.
     */
    public int timeoutSeconds = 30;
    /**
     * Only applyClientConfig reads this; zero or a negative value adds no retry interceptor.
     */
    public int retryCount = 0;
    /**
     * Maps a base URL string to its Retrofit instance. Only getOrCreateRetrofit fills it.
     */
    public final Map retrofitCache = new HashMap();

    /**
     * Holder idiom: INSTANCE is created when this nested class is first initialised, and the JVM
     * runs that initialisation once. The class is abstract, so it can't be instantiated.
     */
    public abstract static class SingletonHolder {
        public static final RetrofitManager INSTANCE = new RetrofitManager();

        public static RetrofitManager getInstance() {
            return INSTANCE;
        }
    }

    public static RetrofitManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public boolean isLogBody() {
        return logBody;
    }

    public void initIdentityService(String serverUrl) {
        // A signed client, because the flag passed is true; the platform, gateway-policy and cert
        // clients pass false and get plain headers.
        this.identityService = createRetrofit(serverUrl + "/api/id-base/", true).create(IIdentityService.class);
    }

    public void initStrategyService(String serverUrl) {
        this.strategyService = createRetrofit(serverUrl + "/api/idaas-pc-pap/", true).create(IStrategyService.class);
    }

    public void initPlatformService(String serverUrl) {
        this.platformService = createRetrofit(serverUrl + "/api/platform/", false).create(IPlatformService.class);
    }

    public void initAppService(String appServerUrl) {
        this.appService = createRetrofit(appServerUrl + "/", true).create(IAppService.class);
    }

    public void initLegacySsoService(String serverUrl) {
        // AuthCache.enabled is read at call time, so a later change to it takes effect only after
        // this init runs again.
        this.legacySsoService = createRetrofit(serverUrl + "/authn-api/", AuthCache.enabled).create(ISsoService.class);
    }

    public void initSsoServices(String serverUrl) {
        // One Retrofit is shared by the four interfaces, so they share the base URL, the OkHttp
        // client and the signing flag.
        Retrofit retrofit = createRetrofit(serverUrl + "/authn-api/", AuthCache.enabled);
        this.ssoService = retrofit.create(ISsoService.class);
        this.fidoService = retrofit.create(IFidoService.class);
        this.otpService = retrofit.create(IOtpService.class);
        this.faceService = retrofit.create(IKuangshiFaceService.class);
    }

    public void initGatewayPolicyService(String serverUrl) {
        // The URL is used as given, and Retrofit rejects a base URL whose path does not end in
        // "/".
        this.gatewayPolicyService = createRetrofit(serverUrl, false).create(IGatewayPolicyService.class);
    }

    public void initRiskService(String riskServerUrl) {
        this.riskService = createRetrofit(riskServerUrl + "/api/id-risk/v5/id-risk/", true).create(IRiskService.class);
    }

    public void initCertService(String appServerUrl) {
        // This method and initSslProxyCertService both write certService, so whichever runs last
        // wins.
        this.certService = createRetrofit(appServerUrl + "/api/pimp/", false).create(ICertService.class);
    }

    /**
     * The SSL proxy hands out the certificates of the same cert service.
     */
    public void initSslProxyCertService(String proxyServerUrl) {
        this.certService = createRetrofit(proxyServerUrl + "/api/pimp/", false).create(ICertService.class);
    }

    public void setClientBuilder(OkHttpClient.Builder builder) {
        // The builder is kept by reference and modified by each later createRetrofit call
        // (logging, proxy, timeouts), though it never receives the signing interceptor.
        this.clientBuilder = builder;
    }

    /**
     * For example, setTimeoutAndRetry(0, 3) keeps the 30-second timeout and sets 3 retries. Only
     * clients built afterwards pick up either value.
     */
    public void setTimeoutAndRetry(int timeout, int retries) {
        if (timeout > 0) {
            this.timeoutSeconds = timeout;
        }
        this.retryCount = retries;
    }

    public void setLogBody(boolean logBody) {
        this.logBody = logBody;
    }

    public ISsoService getLegacySsoService() {
        return this.legacySsoService;
    }

    public IGatewayPolicyService getGatewayPolicyService() {
        return this.gatewayPolicyService;
    }

    public ISsoService getSsoService() {
        return this.ssoService;
    }

    public IFidoService getFidoService() {
        return this.fidoService;
    }

    public final Retrofit createRetrofit(String baseUrl, boolean signed) {
        // Copying the cached values here changes the key and secret that every existing client
        // signs with as well.
        if (!TextUtils.isEmpty(AuthCache.lastAuthTypeName)) {
            this.appKey = AuthCache.lastAuthTypeName;
        }
        if (!TextUtils.isEmpty(AuthCache.lastAuthTypeLabel)) {
            this.secretKey = AuthCache.lastAuthTypeLabel;
        }
        OkHttpClient.Builder builder = this.clientBuilder;
        if (builder == null) {
            builder = SSLHelper.getInstance().genOkHttpBuilder();
        }
        // The logging interceptor is added only to a builder with no network interceptors. With a
        // shared clientBuilder, the level chosen on the first call stays, and a later setLogBody
        // does not change it.
        if (builder.networkInterceptors().size() == 0) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> SsoLogger.logDebug("RetrofitManager", message));
            loggingInterceptor.setLevel(this.logBody ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
            builder.addNetworkInterceptor(loggingInterceptor);
        }
        if (!this.useProxy) {
            // NO_PROXY makes the client connect directly and ignore any system proxy.
            builder.proxy(Proxy.NO_PROXY);
        }
        builder.connectTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        builder.readTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        builder.writeTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        // With redirects off, a 3xx response reaches the caller unchanged, and parseResponse
        // treats it as unsuccessful because isSuccessful covers only 2xx.
        builder.followRedirects(false);
        // The signing interceptor is added to a copy of the builder, so each client carries its
        // own signed flag and a shared builder is left without it.
        OkHttpClient.Builder signingBuilder = builder.build().newBuilder();
        signingBuilder.addInterceptor(chain -> intercept(signed, chain));
        // Retrofit tries converter factories in the order they were added.
        return new Retrofit.Builder().baseUrl(baseUrl).client(signingBuilder.build()).addConverterFactory(GsonConverterFactory.create()).addConverterFactory(ScalarsConverterFactory.create()).build();
    }

    /**
     * The builder is used only when the cache misses; a later call with the same URL returns the
     * cached Retrofit and ignores the builder. No interceptor is added here, so these requests
     * carry no once, ts or key headers.
     */
    public Retrofit getOrCreateRetrofit(String baseUrl, OkHttpClient.Builder builder) {
        if (!TextUtils.isEmpty(AuthCache.lastAuthTypeName)) {
            this.appKey = AuthCache.lastAuthTypeName;
        }
        if (!TextUtils.isEmpty(AuthCache.lastAuthTypeLabel)) {
            this.secretKey = AuthCache.lastAuthTypeLabel;
        }
        Retrofit retrofit = (Retrofit) this.retrofitCache.get(baseUrl);
        if (retrofit == null) {
            OkHttpClient client = builder.build();
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create()).build();
            this.retrofitCache.put(baseUrl, retrofit);
        }
        return retrofit;
    }

    private okhttp3.Response intercept(boolean signed, Interceptor.Chain chain) throws IOException {
        new StringBuilder().append("setRetrofit: ").append(chain);
        Request request = chain.request();
        Request.Builder newBuilder = chain.request().newBuilder();
        String method = request.method();
        // Rebuilding with the original method and body leaves the payload untouched, so only the
        // headers change.
        Request.Builder builder = newBuilder.method(method, request.body());
        // headers() replaces every header on the request. In signed mode only the signing set
        // remains, while plain mode merges the defaults with the request's own headers.
        builder.headers(signed ? buildSignedHeaders(request) : buildPlainHeaders(request));
        // Added after the replacement, so it is present in both modes.
        builder.addHeader("X-Host", "XXX");
        return chain.proceed(builder.build());
    }

    public Headers buildSignedHeaders(Request request) {
        // A fresh 32-character nonce and a millisecond timestamp are generated for each request.
        String randomString = RandomUtils.getRandomString(32);
        String timestamp = new StringBuilder().append(System.currentTimeMillis()).toString();
        LinkedHashMap headerMap = new LinkedHashMap();
        headerMap.put("once", randomString);
        headerMap.put("ts", timestamp);
        headerMap.put(useAppId ? "appId" : "appKey", this.appKey);
        headerMap.put("tenantId", "1");
        headerMap.put("traceId", "1");
        headerMap.put("signMethod", "SHA-256");
        headerMap.put("Accept-Language", "zh-CN");
        headerMap.put("userId", "1");
        // signData goes in last because signRequest reads once, signMethod and ts from this map.
        // Its own value is computed before the put, so it is not part of the signature.
        headerMap.put("signData", signRequest(this.secretKey, headerMap, request));
        // The resulting headers follow the map's insertion order.
        return Headers.of(headerMap);
    }

    public Headers buildPlainHeaders(Request request) {
        String randomString = RandomUtils.getRandomString(32);
        String timestamp = new StringBuilder().append(System.currentTimeMillis()).toString();
        // The builder starts as a copy of the request, so the request's headers are already
        // present and addHeader appends further values beside them.
        Request.Builder newBuilder = request.newBuilder();
        newBuilder.addHeader("once", randomString);
        newBuilder.addHeader("ts", timestamp);
        if (useAppId) {
            newBuilder.addHeader("appId", this.appKey);
        } else {
            newBuilder.addHeader("appKey", this.appKey);
        }
        newBuilder.addHeader("tenantId", "1");
        newBuilder.addHeader("userId", "0");
        newBuilder.addHeader("Accept-Language", "zh-CN");
        // header() replaces every value of a name. A request header such as userId therefore
        // overrides the default "0" added above, and a multi-valued header collapses to a single
        // value.
        for (String header : request.headers().names()) {
            newBuilder.header(header, request.headers().get(header));
        }
        return newBuilder.build().headers();
    }

    /**
     * Signs the app key, POST body, query parameters and the nonce, sign method and timestamp headers.
     */
    public final String signRequest(String secret, Map headers, Request request) {
        // Insertion order sets the order of the signed string: key, bodyData, query parameters,
        // then once, signMethod, ts.
        LinkedHashMap signParams = new LinkedHashMap();
        if (useAppId) {
            signParams.put("appId", this.appKey);
        } else {
            signParams.put("appKey", this.appKey);
        }
        String readBody = readBody(request.body());
        // The body is signed only for POST with non-empty readable text. Other methods are signed
        // by key, query and headers alone.
        if ("POST".equals(request.method()) && !TextUtils.isEmpty(readBody)) {
            signParams.put("bodyData", readBody);
        }
        // query() returns the decoded query. For "page=2&flag&a=" this gives page=2, flag="" and
        // a="", since split drops the trailing empty part. "x=b=c" has three parts and is skipped.
        // A repeated key keeps its first position but takes the last value.
        String query = request.url().query();
        if (!TextUtils.isEmpty(query)) {
            for (String param : query.split("&")) {
                String[] split = param.split("=");
                if (split.length == 2) {
                    signParams.put(split[0], split[1]);
                } else if (split.length == 1) {
                    signParams.put(split[0], "");
                }
            }
        }
        signParams.put("once", headers.get("once"));
        signParams.put("signMethod", headers.get("signMethod"));
        signParams.put("ts", headers.get("ts"));
        // Here secret is used only as the signing key; toSignString does not read it.
        return TokenUtils.getSignature(secret, toSignString(secret, signParams));
    }

    public final String toSignString(String secret, Map map) {
        // A null map yields "", but a non-null map must hold at least one entry, since the
        // trailing "&" removal below would otherwise call delete(-1, 0) on an empty buffer.
        if (map == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // The "getParam" key contributes its bare value without "key=". For {appKey=k,
            // getParam=q, ts=5} the result is "appKey=k&q&ts=5".
            if ("getParam".equals(entry.getKey())) {
                stringBuffer.append((String) entry.getValue());
            } else {
                stringBuffer.append((String) entry.getKey()).append("=").append((String) entry.getValue());
            }
            stringBuffer.append("&");
        }
        // This removes the single trailing "&" that the loop leaves after the last entry.
        int length = stringBuffer.length();
        return stringBuffer.delete(length - 1, length).toString();
    }

    public final String readBody(RequestBody requestBody) {
        if (requestBody == null) {
            return "";
        }
        Buffer buffer = new Buffer();
        try {
            // The body is written into an in-memory buffer so its bytes can be read as text
            // without sending the request. A write failure yields "", and the body is then left
            // out of the signature.
            requestBody.writeTo(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        MediaType contentType = requestBody.contentType();
        if (contentType != null) {
            // UTF-8 is used when the content type has no charset parameter. A body without any
            // content type returns "" and is not signed.
            Charset charset = contentType.charset(StandardCharsets.UTF_8);
            if (charset != null) {
                return buffer.readString(charset);
            }
        }
        return "";
    }

    public ResultBean parseResponse(String requestName, Call call) {
        new StringBuilder().append("parseResponse: ").append(requestName);
        ResultBean resultBean = new ResultBean();
        try {
            // execute() blocks the calling thread until the response arrives or fails.
            retrofit2.Response response = call.execute();
            if (response.isSuccessful()) {
                String content = "";
                ResponseBody responseBody = (ResponseBody) response.body();
                if (responseBody != null) {
                    // If reading fails, the body is closed before the error is rethrown, and a
                    // failure while closing is attached as a suppressed exception.
                    try {
                        content = responseBody.string();
                    } catch (Throwable e) {
                        if (responseBody != null) {
                            try {
                                responseBody.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        }
                        throw e;
                    }
                }
                if (responseBody != null) {
                    responseBody.close();
                }
                try {
                    JSONObject json = new JSONObject(content);
                    // If the JSON has neither "code" nor "resultCode", the code stays "-1" and the
                    // reply counts as a failure. For {"resultCode":1001,"resultMsg":"x"} the code
                    // is "1001" and the error is "x".
                    String code = "-1";
                    if (json.has("code")) {
                        code = json.optString("code");
                    } else if (json.has("resultCode")) {
                        code = json.optString("resultCode");
                    }
                    resultBean.setCode(code);
                    // Only code "0" counts as success; optString turns a numeric 0 into "0". The
                    // result is stored both as the parsed value and as its string form.
                    if ("0".equals(code)) {
                        resultBean.setResult(json.opt("result"));
                        resultBean.setResultObj(json.optString("result"));
                    } else if (json.has("error")) {
                        resultBean.setError(json.optString("error"));
                    } else if (json.has("resultMsg")) {
                        resultBean.setError(json.optString("resultMsg"));
                    } else {
                        resultBean.setError(json.toString());
                    }
                } catch (JSONException e) {
                    SsoLogger.logError("RetrofitManager", "parseResponse json parse error=" + ErrorUtils.getStringFromThrow(e));
                    e.printStackTrace();
                    resultBean.setCode("-1");
                    resultBean.setError("返回结果解析错误");
                }
            } else {
                // On a non-2xx status the error body is parsed for "code", falling back to
                // "status", and for "error". A field that is missing leaves an empty string.
                String errorContent = response.errorBody() != null ? response.errorBody().string() : "";
                try {
                    JSONObject json = new JSONObject(errorContent);
                    String code = json.optString("code");
                    if (TextUtils.isEmpty(code)) {
                        code = json.optString("status");
                    }
                    String error = json.optString("error");
                    resultBean.setCode(code);
                    resultBean.setError(error);
                } catch (JSONException e) {
                    // When the error body is not JSON, the HTTP status becomes the code and also
                    // appears in the message, for example "503".
                    SsoLogger.logError("RetrofitManager", "parseResponse " + response.code() + ", json parse error=" + ErrorUtils.getStringFromThrow(e));
                    resultBean.setCode(response.code() + "");
                    resultBean.setError("服务异常或升级中(" + response.code() + ")");
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            SsoLogger.logError("RetrofitManager", "parseResponse exception=" + ErrorUtils.getStringFromThrow(e));
            // Every I/O failure is reported as code "404", whatever its actual cause.
            resultBean.setCode("404");
            resultBean.setError("服务器连接失败");
        }
        return resultBean;
    }

    /**
     * Returns the raw body stream of a successful call, which the caller must close. It returns
     * null for a non-2xx status, an empty body or an I/O failure.
     */
    public InputStream executeStream(String requestName, Call call) {
        try {
            retrofit2.Response response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                return ((ResponseBody) response.body()).byteStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public OkHttpClient.Builder applyClientConfig(OkHttpClient.Builder builder, boolean allowProxy, HttpLoggingInterceptor.Level level, CookieJar cookieJar) {
        // Each call adds another logging interceptor and, when retryCount > 0, another
        // RetryInterceptor, so applying it twice to one builder doubles them.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> SsoLogger.logDebug("RetrofitManager", message));
        loggingInterceptor.setLevel(level);
        if (builder == null) {
            builder = SSLHelper.getInstance().genOkHttpBuilder();
        }
        builder.addNetworkInterceptor(loggingInterceptor);
        int retries = this.retryCount;
        if (retries > 0) {
            builder.addInterceptor(new RetryInterceptor(retries));
        }
        builder.connectTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        builder.readTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        builder.writeTimeout((long) this.timeoutSeconds, TimeUnit.SECONDS);
        // OkHttp's own silent retry is turned off, so any retries come only from the
        // RetryInterceptor added above.
        builder.retryOnConnectionFailure(false);
        if (!allowProxy) {
            builder.proxy(Proxy.NO_PROXY);
        }
        if (cookieJar != null) {
            // A null cookie jar leaves the builder's existing jar in place.
            builder.cookieJar(cookieJar);
        }
        builder.followRedirects(false);
        return builder;
    }

    public ICertService getCertService() {
        return this.certService;
    }

    public IAppService getAppService() {
        return this.appService;
    }

    public IRiskService getRiskService() {
        return this.riskService;
    }

    public IOtpService getOtpService() {
        return this.otpService;
    }

    public IKuangshiFaceService getFaceService() {
        return this.faceService;
    }

    public IPlatformService getPlatformService() {
        return this.platformService;
    }

    public IStrategyService getStrategyService() {
        return this.strategyService;
    }

    public IIdentityService getIdentityService() {
        return this.identityService;
    }
}
