/*
 * Retries an OkHttp request each time proceeding throws an IOException, up to a set number of
 * extra attempts, and logs each retry.
 */
package dalvara;

import java.io.IOException;
import java.util.Locale;

import valdavel.SsoLogger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
请求重试拦截器
 */
public class RetryInterceptor implements Interceptor {

    /** 最大重试次数 */
    public int maxRetries;
    /** 已经重试次数 */
    public int retryCount = 0;

    /**
     * 构造函数
     *
     * @param maxRetry 最大重试次数
     */
    public RetryInterceptor(int maxRetry) {
        SsoLogger.logDebugCaller("最大重试次数 = " + maxRetry);
        this.maxRetries = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return proceedWithRetry(chain);
    }


    public Response proceedWithRetry(Chain chain) throws IOException {
        //原始request
        Request original = chain.request();
        // The counter is local, so every request gets its own budget. With maxRetries 2, a request
        // that keeps failing is sent three times and the third exception is rethrown. 0 or less
        // means no retry.
        int attempt = 0;
        while (true) {
            try {
                return chain.proceed(original);
            } catch (IOException ioe) {
                //连接异常时重连
                if (attempt >= maxRetries) {
                    throw ioe;
                }
                attempt++;
                SsoLogger.logDebugCaller(String.format(Locale.CHINA, "第%d次重试，e = %s", attempt, ioe.getMessage()));
            }
        }
    }
}
