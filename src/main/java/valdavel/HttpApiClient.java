/*
 * Sends GET requests through Retrofit's IExtService to one base URL, either synchronously or with
 * a callback. The constructor gets the shared RetrofitManager, lets it configure the OkHttp
 * builder with logging and cookies, and fills the default headers. addSignedInterceptor adds a
 * header-rewriting interceptor to that builder. request merges the headers and hands the builder
 * to the manager for a Retrofit instance.
 */
package valdavel;

import android.os.Build;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.retrofit.IExtService;
import com.zentafen.kzt.ssologin.callback.KztCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quadavio.RetrofitManager;

import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;

public class HttpApiClient {
    public java.util.Map headers;

    /**
     * 请求的基础地址
     */
    public String baseUrl;
    public final RetrofitManager clientFactory;
    public OkHttpClient.Builder clientBuilder;

    public HttpApiClient(String baseUrl, OkHttpClient.Builder clientBuilder, boolean needSign, CookieJar cookieJar) {
        this.headers = new HashMap<>();
        this.baseUrl = baseUrl;
        this.clientFactory = RetrofitManager.getInstance();

        /**
         通过client ，先添加配置初始化 builder
         再通过builder。创建retrofit
         */
        this.clientBuilder = clientFactory.applyClientConfig(clientBuilder, needSign, clientFactory.isLogBody() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC, cookieJar);

        // 初始化Headers Map
        this.headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        this.headers.put("Accept", "application/json;text/plain");
        this.headers.put("User-Agent", getUserAgent());
    }

    public final String getUserAgent() {
        // Built from the device values, so release 11 with SDK 30 gives "(android_os11_api30)
        // okhttp/4.9.0" at the end.
        return "NSAG_Client/1.0 (android_os" + Build.VERSION.RELEASE + "_api" + Build.VERSION.SDK_INT + ")" + " okhttp/4.9.0";
    }

    // 添加为每个请求设置 Header 的拦截器
    public HttpApiClient addSignedInterceptor(final boolean needSign) {
        // Each call adds one more interceptor to the shared builder, so call it before requests
        // for the builder to carry it.
        clientBuilder.addInterceptor(chain -> {
            return applyHeaders(needSign, chain);
        });
        return this;
    }

    private Response applyHeaders(boolean needSign, Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // 强制设置有body的请求类型
        Request.Builder requestBuilder = original.newBuilder().method(original.method(), original.body());

        Headers headers = needSign ? clientFactory.buildSignedHeaders(original) : clientFactory.buildPlainHeaders(original);
        // Replaces every header of the original request with the signed or plain set the manager
        // builds from it, then adds X-Host on top.
        requestBuilder.headers(headers);
        requestBuilder.addHeader("X-Host", "XXX");
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    public ResultBean get(String path, KztCallback kztCallback) {
        return request(clientBuilder, path, headers, new HashMap(), kztCallback);
    }

    public ResultBean request(OkHttpClient.Builder builder, String path, java.util.Map headers, java.util.Map args, KztCallback kztCallback) {
        //这里是一个动态代理，通过指定的baseUrl 创建 IExtService接口的实例对象，放回动态代理对象
        IExtService api = clientFactory.getOrCreateRetrofit(baseUrl, builder).create(IExtService.class);

        Map newHeaders = new HashMap();
        // 合并请求参数 --- 私有成员的 headers 参数
        if (this.headers != null && !this.headers.isEmpty()) {
            newHeaders.putAll(this.headers);
        }
        // 合并请求参数 --- 传入的 headers 参数
        if (headers != null && !headers.isEmpty()) {
            newHeaders.putAll(headers);
        }

        Call call = api.executeGet(path, newHeaders, args);

        // Without a callback the call runs at once and its parsed result is returned. With a
        // callback it is enqueued and null is returned immediately.
        if (kztCallback == null) {
            // 同步请求
            return execute(call);
        } else {
            // 异步请求
            call.enqueue(new ApiCallbackAdapter(kztCallback));
        }

        return null;
    }

    public final ResultBean execute(Call call) {
        return clientFactory.parseResponse("HttpUtils", call);
    }
}
