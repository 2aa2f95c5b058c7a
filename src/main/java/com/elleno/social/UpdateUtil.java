/*
 * Sends the version check through the activity's main HTTP client, filling the %s of
 * "app.reviseAS" with either the package name or a given app id. The three methods differ only in
 * the parameters sent and the shape of the result.
 */
package com.elleno.social;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

/**
 * 版本更新查询：命名接口 "app.reviseAS"（地址带应用标识 %s，与 setting.appRevise 相同）。
 * 返回的 JSON 含 code、url（有新版本时）、name、msg、forced 等，由 MainUpdateTask 转成 UpdateInfo。
 * 自定义渠道以包名作为应用标识。
 */
public class UpdateUtil {
    public static final String REQ_REVISE = "app.reviseAS";

    /**
     * 自定义渠道：按版本号和版本类型查询；url 为 null 时使用 "app.reviseAS"。
     */
    public static JsonModal update(CoreActivity main, String url, Integer verCode, String verType) {
        // Parameters go as flat name/value pairs. A null verCode is sent as the text "null".
        String[] params = verType != null ?
                new String[]{"code", String.valueOf(verCode), "type", verType} :
                new String[]{"code", String.valueOf(verCode)};
        return main.getMainHttp().reqModal(url != null ? url : REQ_REVISE,
                new Object[]{main.getPackageName()}, params);
    }

    /**
     * 页面给出查询参数（如 code、type）时的版本查询，返回服务器的 JSON。
     */
    public static Object update(CoreActivity main, JsonModal data) {
        // LangUtil.toParams turns the page's data into the parameter list.
        return main.getMainHttp().reqObject(REQ_REVISE, new Object[]{main.getPackageName()},
                LangUtil.toParams(data.toGeneric()));
    }

    public static JsonModal updateAS(CoreActivity main, String appId, Integer verCode, String verName) {
        return main.getMainHttp().reqModal(REQ_REVISE, new Object[]{appId},
                new String[]{"code", String.valueOf(verCode), "name", verName});
    }
}
