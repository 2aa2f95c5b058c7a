/*
 * Turns Retrofit's callback for a raw ResponseBody into KztCallback calls carrying a ResultBean.
 * Transport failures and unreadable bodies go to onFail with code "-1". Every HTTP reply that can
 * be read goes to onSuccess, and its code tells success from failure.
 */
package valdavel;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.callback.KztCallback;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCallbackAdapter implements Callback<ResponseBody> {

    public final KztCallback callback;

    // 将 Retrofit 的回调转换为 KztCallback（封装 ResultBean）
    public ApiCallbackAdapter(KztCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.printStackTrace();
        callback.onFail("-1", t.getMessage());
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // 构造 ResultBean
        ResultBean result = new ResultBean<>();

        try {
            if (response.isSuccessful()) { // 2xx 成功
                result.setCode("0");
                result.setResultObj(response.body() != null ? response.body().string() : "");
            } else { // 非 2xx 失败
                // The HTTP status becomes the code: 404 with body "not found" gives code "404" and
                // error "not found", still delivered through onSuccess.
                result.setCode(response.code() + "");
                result.setError(response.errorBody() != null ? response.errorBody().string() : "");
            }

            callback.onSuccess(result);

        } catch (IOException e) {
            e.printStackTrace();
            callback.onFail("-1", e.getMessage());
        }
    }
}
