/*
 * Forwards cloud-storage requests to storage.* routes on the main HTTP client, mostly by turning
 * the caller's JsonModal into query parameters and returning a modal or a code. create uploads a
 * file in two rounds: it first sends only the file's digest, and sends the file itself only when
 * the server asks for it. listEntry builds the cloud home list from several storage.list calls
 * plus the org contacts, one request per org. Methods that take an entryId remove it from data
 * before converting the rest.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CloudEntryInfo;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class StorageAjwx {
    /**
     * Type 1 is a local file at "path". It is announced first as type 2 with its uppercase SHA-1
     * digest and no body. When the server answers 20, it is sent again as type 1 with the file as
     * the body. Other types are posted once as plain parameters.
     */
    public Object create(CoreActivity core, JsonModal data, AjwxTask task){
        int type = data.getInt("etype");
        JsonModal json = new JsonModal(false);
        int code;
        if (type == 1) {
            File file = new File((String) data.remove("path"));
            String digest = AssistUtil.toSHA1(file);
            if (digest == null) {
                // Returns -1 when no digest could be computed for the file, and no request is
                // made.
                return -1;//file exception
            }
            JsonModal clone = data.clone(true);
            clone.put("digest", digest.toUpperCase());
            clone.put("etype", 2);
            code = core.getMainHttp().reqData("storage.create",
                    LangUtil.toParams(clone.toGeneric()),
                    new NetReqParam("POST"), json);
            if (code == 20) {//返回修订指令, upload the file itself
                clone.put("etype", 1);
                // The MIME type comes from the file name's extension, so "a.png" gives
                // "image/png"; an unknown extension falls back to a generic binary type.
                String mime = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                code = core.getMainHttp().reqData("storage.create",
                        LangUtil.toParams(clone.toGeneric()),
                        new NetReqBody("POST", file, mime), json);
            }
        } else {
            code = core.getMainHttp().reqData("storage.create",
                    LangUtil.toParams(data.toGeneric()),
                    new NetReqParam("POST"), json);
        }
        // Code 0 returns the filled json, and any other code, such as a second 20, is returned as
        // it is.
        return code != 0 ? code : json;
    }

    public Object list(CoreActivity core, JsonModal data, AjwxTask task){
        return core.getMainHttp().reqModal("storage.list", LangUtil.toParams(data.toGeneric()), null);
    }

    public Object search(CoreActivity core, JsonModal data, AjwxTask task){
        return core.getMainHttp().reqModal("storage.search", LangUtil.toParams(data.toGeneric()), null);
    }
    /**
     * Returns a list of EntrySection objects, not a modal. When filterCorp is set, only the org
     * rows are built, without the personal rows or the department header.
     */
    public Object listEntry(CoreActivity core, JsonModal data, AjwxTask task){
        CoreInfo cInfo = (CoreInfo) core.getSetting();
        List<EntrySection> items = new ArrayList<>();
        JsonModal list, cells;
        long modified = 0;
        boolean filterCorp = false;
        if (data != null) {//仅仅企业云朵
            filterCorp = data.optBoolean("filterCorp");
        }
        if (!filterCorp) {//Plain My Files & Plain Shares
            list = core.getMainHttp().reqModal("storage.list",
                    new String[]{ "driverType", "0", "sort", "lastModified", "desc", "true", "count", "0" }, null);
            // The cursor steps into "entry" and then into its first item to read "modified", and
            // the two pops return it to the top. When there is no entry, modified stays 0, and
            // both personal rows share this time.
            if(list != null && list.asModal("entry") != null && list.length() > 0) {
                list.ofModal(0);
                modified = list.optLong("modified");
                list.pop();
                list.pop();
            }
            // The last CloudEntryInfo argument is a fixed row kind: 0 and 1 for the personal rows,
            // 3 to 7 for the type filters, and 2 for org rows.
            items.add(new EntrySection(new CloudEntryInfo("我的文件", modified, 0, null, 0)));
            items.add(new EntrySection(new CloudEntryInfo("文件分享", modified, -1, null, 1)));
            items.add(new EntrySection(true, "文件分类"));
            items.add(new EntrySection(new CloudEntryInfo(core.getString(R.string.cloud_filter_doc), 0, 0, "doc", 3)));
            items.add(new EntrySection(new CloudEntryInfo(core.getString(R.string.cloud_filter_image), 0, 0, "image", 4)));
            items.add(new EntrySection(new CloudEntryInfo(core.getString(R.string.cloud_filter_video), 0, 0, "video", 5)));
            items.add(new EntrySection(new CloudEntryInfo(core.getString(R.string.cloud_filter_audio), 0, 0, "audio", 6)));
            items.add(new EntrySection(new CloudEntryInfo(core.getString(R.string.cloud_filter_other), 0, 0, "other", 7)));
        }
        //By Org Files / Contacts
        cells = OrgUtil.getContacts(core, cInfo, null, false);
        if (cells != null && cells.asModal("org") != null && cells.length() > 0){
            int count = cells.length();
            if (!filterCorp) {
                items.add(new EntrySection(true, "部门文件"));
            }
            for(int i = 0; i < count; i++){
                cells.ofModal(i);
                // Reset for each org, so a failed lookup shows 0 and not the previous org's time.
                modified = 0;
                // Asks for at most one entry, sorted newest first, from this org's drive.
                list = core.getMainHttp().reqModal("storage.list",
                        new String[]{
                            "driverId", cells.optString("org_id"),
                            "driverType", "1",
                            "sort", "lastModified", "desc", "true", "count", "1"
                        }, null);
                if(list != null && list.asModal("entry") != null && list.length() > 0) {
                    list.ofModal(0);
                    modified = list.optLong("modified");
                    list.pop();
                    list.pop();
                }
                items.add(new EntrySection(new CloudEntryInfo(
                    cells.optString("org_title"), modified, 1,
                    cells.optString("org_id"), 2)
                ));
                // The pops undo ofModal(i) here and asModal("org") after the loop, so the contacts
                // cursor ends where it started.
                cells.pop();
            }
            cells.pop();
        }
        return items;
    }

    public Object copy(CoreActivity core, JsonModal data, AjwxTask task){
        return core.getMainHttp().reqCode("storage.copy", LangUtil.toParams(data.toGeneric()),new NetReqParam("POST"), NetClient.AUXI_TEXT);
    }

    public Object move(CoreActivity core, JsonModal data, AjwxTask task){
        return core.getMainHttp().reqCode("storage.move", LangUtil.toParams(data.toGeneric()),
                new NetReqParam("PUT"), NetClient.AUXI_TEXT);
    }

    public Object delete(CoreActivity core, JsonModal data, AjwxTask task){
        return core.getMainHttp().reqCode("storage.delete", LangUtil.toParams(data.toGeneric()),
                new NetReqParam("DELETE"), NetClient.AUXI_TEXT);
    }

    public Object update(CoreActivity core, JsonModal data, AjwxTask task){
        // The entryId goes into the path, and the remaining fields form the PUT body.
        String entryId = (String) data.remove("entryId");
        return core.getMainHttp().reqCode("storage.update", new String[]{ entryId },
                new NetReqBody("PUT", data), NetClient.AUXI_TEXT);
    }

    public Object listShares(CoreActivity core, JsonModal data, AjwxTask task){
        // 获取分享列表
        return core.getMainHttp().reqModal("storage.listShares", null, null);
    }

    public Object createShare(CoreActivity core, JsonModal data, AjwxTask task){
        String entryId = (String) data.remove("entryId");
        // The path argument is entryId followed by "?" and the remaining fields as a query string.
        String params = NetA2Mapper.formatUrl(entryId + "?", LangUtil.toParams(data.toGeneric()));
        // 新建分享资源
        return core.getMainHttp().reqModal("storage.share", new String[]{ params }, new NetReqParam("POST"));
    }

    public Object deleteShare(CoreActivity core, JsonModal data, AjwxTask task){
        // 删除分享资源
        return core.getMainHttp().reqCode("storage.share",
                new String[]{ data.getString("entryId") }, new NetReqParam("DELETE"), NetClient.AUXI_TEXT);
    }

    public Object getShare(CoreActivity core, JsonModal data, AjwxTask task){
        // 获取分享资源
        return core.getMainHttp().reqModal("storage.share",
                new String[]{ data.getString("entryId") }, null);
    }

    /**
     * Passes null as the request parameter, unlike the other code-only methods, which give an
     * explicit method.
     */
    public Object extract(CoreActivity core, JsonModal data, AjwxTask task){
        //code only
        return core.getMainHttp().reqCode("storage.extract", LangUtil.toParams(data.toGeneric()), null, NetClient.AUXI_TEXT);
    }
}
