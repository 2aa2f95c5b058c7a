/*
 * Lists, checks, creates and deletes favorites through the activity's main HTTP client. Activity
 * overloads return the raw status code, while the WebCoreView overloads for create and delete call
 * them and wrap that code as "[code]" text.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreView;

public class FavoriteAjwx {

    public Object list(WebCoreView view, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        return view.main.getMainHttp().reqModal("favorite.list", null, params);
    }

    public Object create(final CoreActivity activity, JsonModal param, AjwxTask ajwxTask) {
        // The parameter object itself is passed as the request argument, where other calls pass a
        // NetReqParam.
        return activity.getMainHttp().reqCode("favorite.create", null, param, NetClient.AUXI_TEXT);
    }
    public Object delete(final CoreActivity activity, JsonModal param, AjwxTask ajwxTask) {
        // ctype and cid form two path segments, and check below uses the same pair.
        Object[] uri = new Object[]{param.get("ctype"), param.get("cid")};
        return activity.getMainHttp().reqCode("favorite.delete", uri, new NetReqParam("DELETE"), NetClient.AUXI_TEXT);
    }

    public Object create(final WebCoreView view, JsonModal param, AjwxTask ajwxTask) {
        Object code = create(view.main, param, ajwxTask);
        return "[" + code + "]";
    }

    public Object delete(final WebCoreView view, JsonModal param, AjwxTask ajwxTask) {
        Object code = delete(view.main, param, ajwxTask);
        return "[" + code + "]";
    }

    public Object check(final WebCoreView view, JsonModal param, AjwxTask ajwxTask) {
        Object[] uri = new Object[]{param.get("ctype"), param.get("cid")};
        return view.main.getMainHttp().reqObject("favorite.check", uri, null);
    }
}
