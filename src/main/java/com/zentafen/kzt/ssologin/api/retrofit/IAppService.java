/*
 * Declares a deprecated Retrofit GET for a tenant's password policy. The tenant id is URL-encoded
 * into the {tenantId} path segment, and Retrofit throws if it is null.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface IAppService {

    String url_secert_policy_tenant_id = "v5/platform/secret/policy/{tenantId}";

    @Deprecated
    @GET(url_secert_policy_tenant_id)
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    Call<ResponseBody> getPwdExpirePolicy(@Path("tenantId") String tenantId);
}
