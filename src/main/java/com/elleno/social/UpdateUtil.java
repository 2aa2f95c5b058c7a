package com.elleno.social;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/**
 * 版本更新查询：自定义渠道查 "app.info"，应用商店方式查 "app.reviseAS"。
 * 返回的 JSON 含 code、url（有新版本时）、name、msg、forced 等，由 MainUpdateTask 转成 UpdateInfo。
 */
public class UpdateUtil {
    public static final String REQ_INFO = "app.info";
    public static final String REQ_REVISE = "app.reviseAS";

    /**
     * url 为 null 时查询命名接口 "app.info"。
     */
    public static JsonModal update(CoreActivity main, String url, Integer verCode, String verType) {
        String[] params = verType != null ?
                new String[]{"code", String.valueOf(verCode), "type", verType} :
                new String[]{"code", String.valueOf(verCode)};
        return main.getMainHttp().reqModal(url != null ? url : REQ_INFO, null, params);
    }

    /**
     * 页面给出查询参数（如 code、type）时的版本查询，返回服务器的 JSON。
     */
    public static Object update(CoreActivity main, JsonModal data) {
        return main.getMainHttp().reqObject(REQ_INFO, null, LangUtil.toParams(data.toGeneric()));
    }

    public static JsonModal updateAS(CoreActivity main, String appId, Integer verCode, String verName) {
        return main.getMainHttp().reqModal(REQ_REVISE, new Object[]{appId},
                new String[]{"code", String.valueOf(verCode), "name", verName});
    }
}
