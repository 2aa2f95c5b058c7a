/*
 * Exposes contact, organisation and corporate-directory operations to a web page: each public
 * method takes the calling view or activity, a JSON parameter object and a task, and returns a
 * value for the page. Local lookups go through ContactUtil and OrgUtil using the CoreInfo setting
 * held by the activity, while server calls go through the activity's main HTTP client by endpoint
 * name. For path-based calls, selected keys are removed from the parameters first, so they become
 * URI segments and only the remaining entries become query or body data. Many results are JSON
 * array text such as "[0]"; phone picking and sync instead return the task, whose result arrives
 * later.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ContactChooser;
import com.elleno.onetalk.util.ContactPreload;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

import java.io.File;

public class ContactAjwx {

    /**
     * The check flag defaults to true and becomes false only when a parameter object is present
     * and its "check" reads false; when ContactUtil yields null, the contacts cached on CoreInfo
     * are returned instead.
     */
    public Object list(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        boolean check = true;
        if(param != null && !param.optBoolean("check")) {
            check = false;
        }
        JsonModal json = ContactUtil.getContacts(view.main, info, check);
        if(json == null) {
            json = info.getContacts();
        }
        return json;
    }

    /**
     * With join equal to 3 the organisation contact is returned and idt and detail are ignored. A
     * join of zero or less, or a missing contact, returns the plain contact object. Otherwise the
     * user's departments are attached under "depts", and the contact is wrapped as a two-element
     * array with an empty object second, e.g. "[{...,\"depts\":...},{}]".
     */
    public Object find(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        int idt = param.optInt("idt");
        String id = param.getString("id");

        int join = param.optInt("join");
        if(join == 3) {
            return OrgUtil.getContact(view.main, info, id);
        }

        boolean detail = param.optBoolean("detail");
        JsonModal json = ContactUtil.getContact(view.main, info, idt, id, detail);
        if(join <= 0 || json == null) {
            return json;
        }

        String uid = json.getString("uid");
        JsonModal orgs = OrgUtil.getUserDepts(view.main, uid);
        if(orgs != null) {
            json.put("depts", orgs);
        }
        return "[" + json + ",{}]";
    }

    public Object modify(WebCoreView view, JsonModal param, AjwxTask task) {
        // Removing uid first keeps it out of the query parameters built on the next line; it
        // becomes the path, with the remaining entries appended by formatUrl after "uid?".
        String uid = (String) param.remove("uid");
        String[] params = LangUtil.toParams(param.toGeneric());
        uid = NetA2Mapper.formatUrl(uid+"?",params);
        // The PUT goes to the same "contact.find" endpoint that delete calls with DELETE; only the
        // status code is returned, wrapped as "[code]".
        int code = view.main.getMainHttp().reqCode("contact.find", new String[]{uid}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object delete(WebCoreView view, JsonModal param, AjwxTask task) {
        String uid = param.getString("uid");
        int code = view.main.getMainHttp().reqCode("contact.find",new String[]{uid},new NetReqParam("DELETE", null),NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * Returns null when contacts permission is not granted. In pick mode the chooser is handed the
     * task, and the task itself is returned so the chosen contacts are delivered through it; "all"
     * allows multiple selection.
     */
    public Object phone(final CoreActivity main, final JsonModal param, AjwxTask task) {
        if(!GrantPermission.checkContacts(main)) {
            return null;
        }
        if(param != null && param.optBoolean("pick")) {
            boolean multiple = param.optBoolean("all");
            ContactChooser.launch(main, task, multiple);
            return task;
        }

        // Each row holds the name at index 0 and the number at index 1.
        String[][] contacts = ContactUtil.getContacts(main);
        JsonModal list = new JsonModal(true);
        for(int i = 0; i < contacts.length; i++) {
            // Writing between push(false) and pop places each name/number pair in its own element,
            // so a device with two contacts yields a two-element list.
            list.push(false);
            list.put("name", contacts[i][0]);
            list.put("number", contacts[i][1]);
            list.pop();
        }
        return list;
    }
    /**
     * Both view overloads delegate to the activity version through the view's main activity, so
     * the permission check and pick logic are shared.
     */
    public Object phone(final WebCoreView core, JsonModal param, AjwxTask message) {
        return phone(core.main, param, message);
    }
    public Object phone(final WebX5View core, JsonModal param, AjwxTask message) {
        return phone(core.main, param, message);
    }

    /**
     * Every parameter becomes request data for a POST to "contact.invite"; the reply is the status
     * code wrapped as "[code]".
     */
    public Object invite(WebCoreView view, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        int code = view.main.getMainHttp().reqCode("contact.invite", params, new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * Builds a CRLF text report: a timestamp line, the uid, optional user info, then either target
     * or phone, then description. Each optional section has a dashed header and a blank line after
     * it. The report is written to a work file and mailed, and the result is "[true]" or
     * "[false]".
     */
    public Object inform(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        // The timestamp has 14 digits, yyyyMMddHHmmss, and names the work file. The title variable
        // is then reused for each optional field and finally for the mail result.
        String title = String.format("%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
        File file = new File(AssistUtil.getWorkPath(view.main, String.format("fm_%s.txt", title)));

        StringBuilder builder = new StringBuilder();
        builder.append(title).append("\r\n");
        builder.append(info.getUid()).append("\r\n\r\n");

        if(info.getUserInfo() != null) {
            builder.append("------ user ------\r\n");
            builder.append(info.getUserInfo()).append("\r\n\r\n");
        }
        String subject = param != null ? param.optString("subject") : null;
        // The presence of a subject decides which section is written: a target section when a
        // subject is given, a phone section otherwise.
        if(subject != null) {
            title = param != null ? param.optString("target") : null;
            if(LangUtil.hasLength(title)) {
                builder.append("------ target ------\r\n");
                builder.append(title).append("\r\n\r\n");
            }
        }
        else {
            title = param != null ? param.optString("phone") : null;
            if(LangUtil.hasLength(title)) {
                builder.append("------ phone ------\r\n");
                builder.append(title).append("\r\n\r\n");
            }
        }
        title = param != null ? param.optString("description") : null;
        if(LangUtil.hasLength(title)) {
            builder.append("------ description ------\r\n");
            builder.append(title).append("\r\n\r\n");
        }

        // Mailing is attempted only after the file write succeeds. The mail subject is the app
        // name, " - ", and the subject, with a fixed default when none was given. A non-null
        // return from sendMail counts as success and is logged trimmed.
        boolean succ = DataUtil.copyTo(builder.toString(), file, true);
        if(succ) {
            if(subject == null) {
                subject = "邀请朋友";
            }
            title = AssistUtil.sendMail(view.main, view.main.getString(R.string.app_name) + " - " + subject, file);
            succ = title != null;
            if(succ) {
                title = title.trim();
            }
            view.log.d(file.getName() + " -> " + (succ ? title : succ));
        }
        return "[" + succ + "]";
    }

    public Object invites(WebCoreView view, JsonModal param, AjwxTask task) {
        String[] params = LangUtil.toParams(param.toGeneric());
        JsonModal json = view.main.getMainHttp().reqModal("contact.invites", null, params);
        // A null response, or one with no "invitation" modal, is returned untouched, so pop below
        // runs only when an invitation list exists.
        if(json == null || json.asModal("invitation") == null) {
            return json;
        }
        if(json.length() > 0) {
            AccountUtil.checkAvatar(view.main, json, null, -1);
        }
        json.pop();
        return json;
    }

    /**
     * Sends inviter and action as path segments. When the server returns 0 and action is "1", a
     * chat with the inviter is created and its id is added as a second element, e.g. "[0,\"c1\"]".
     * If chat creation returns null, the reply is just "[0]".
     */
    public Object confirm(WebCoreView view, JsonModal param, AjwxTask task) {
        String inviter = param.getString("inviter");
        String action = param.getString("action");
        int code = view.main.getMainHttp().reqCode("contact.confirm", new Object[]{inviter, action}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        if(code == 0 && action.equals("1")) {
            CoreInfo info = (CoreInfo) view.main.getSetting();
            JsonModal json = ChatListUtil.createChat(view.main, info, 0, inviter);
            if(json == null) {
                return "[" + code + "]";
            }
            return "[" + code + ",\"" + json.getString("chat_id") + "\"]";
        }
        return "[" + code + "]";
    }

    /**
     * A missing id means the root level: only there is "check" honoured and are the results
     * extended through joinNext. The "mgr" flag adds manager data for the same id, which is null
     * at the root.
     */
    public Object org(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        String id = param != null ? param.optString("id") : null;
        boolean root = id == null;
        boolean check = root && param != null && param.optBoolean("check");
        JsonModal json = OrgUtil.getContacts(view.main, info, id, check);
        if(root && json != null) {
            OrgUtil.joinNext(view.main, info, json);
        }
        if(json != null && param != null && param.optBoolean("mgr")) {
            json.putNotCast("mgr", OrgUtil.getMgr(view.main, info, id));
        }
        return json;
    }
    public Object org2(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        String id = param != null ? param.optString("id") : null;
        String[] request = null;
        boolean root = id == null;
        // For a child id the request is built as key/value pairs: slots 0-1 hold uri, 2-3 count
        // and 4-5 cursor. The slots for an absent count or cursor stay null.
        if(!root) {
            String uri = param.optString("uri");
            String count = param.optString("count");
            String cursor = param.optString("cursor");
            request = new String[6];
            request[0] = "uri";
            request[1] = uri;
            if(count != null) {
                request[2] = "count";
                request[3] = count;
            }
            if(cursor != null) {
                request[4] = "cursor";
                request[5] = cursor;
            }
        }
        JsonModal json = OrgUtil.getContacts2(view.main, id, request, false);
        if(json == null) {
            return json;
        }
        if(param != null && param.optBoolean("mgr")) {
            // The manager is looked up for "sub", which falls back to the requested id.
            String sub = param.optString("sub", id);
            json.putNotCast("mgr", OrgUtil.getMgr(view.main, info, sub));
        }
        return json;
    }

    /**
     * Returns "[0]" without starting work when CoreInfo has no per-list or when a shared
     * "org_modified" value is present. Otherwise ContactPreload runs on the dispatcher and the
     * task is returned to carry its result.
     */
    public Object sync(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo)view.main.getSetting();
        if(info.getPerList() == null) {
            return "[0]";
        }
        Object modified = view.main.getShared("org_modified", false);
        if(modified != null) {
            return "[0]";
        }
        TaskDispatcher.start(new ContactPreload(view.main, task));
        return task;
    }

    /**
     * The flags value defaults to 3 (contacts and organisation) when no parameters are given. Bit
     * 0x200 adds the flat organisation contact list. The reply is "[contacts,org]", where in dir
     * mode org expands to two elements. For example, flags 0x202 with dir gives "[[],tree,list]",
     * and flags 3 without dir gives "[contacts,[]]".
     */
    public Object join(WebCoreView view, JsonModal param, AjwxTask task) {
        CoreInfo info = (CoreInfo) view.main.getSetting();
        int flags = param != null ? param.optInt("flags") : 3;
        boolean dir = param != null && param.optBoolean("dir");
        String ch = "";
        if((flags & 1) != 0) { //联系人标志位
            ch = String.valueOf(ContactUtil.getContacts(view.main, info, false));
        }
        else {
            ch = "[]";
        }
        String org = "";
        if((flags & 2) != 0) { //组织通信簿标志位
            if(dir) { //返回整个树
                JsonModal json = OrgUtil.getContacts(view.main, info, null, false);
                if(json != null) {
                    OrgUtil.joinNext(view.main, info, json);
                    // Only the tree's "org" member is emitted, not the whole object that joinNext
                    // extended.
                    org = json.opt("org").toString();
                }
                else {
                    org = "[]";
                }
                if((flags & 0x200) != 0) {
                    json = OrgUtil.getContacts(view.main, info);
                    // An empty lookup result is written as an empty array.
                    org += "," + (json != null ? json.toString() : "[]");
                }
                else {
                    org += ",[]";
                }
            }
            else {
                org = "[]";
                if((flags & 0x200) != 0) {
                    org = String.valueOf(OrgUtil.getContacts(view.main, info));
                }
            }
        }
        else {
            org = "[]";
        }
        return "[" + ch + "," + org + "]";
    }

    public Object corpSearch(CoreActivity main, JsonModal param, AjwxTask task) {
        JsonModal json = new JsonModal(false);
        // reqData fills json with the response; any nonzero code is reported as null, not as the
        // code.
        int code = main.getMainHttp().reqData("corp.search", null, LangUtil.toParams(param.toGeneric()), json);
        if(code != 0) {
            return null;
        }
        return json;
    }
    public Object corpSearch2(CoreActivity main, JsonModal param, AjwxTask task) {
        JsonModal json = new JsonModal(false);
        int code = main.getMainHttp().reqData("corp.searchOrg", null, LangUtil.toParams(param.toGeneric()), json);
        if(code != 0) {
            return null;
        }
        return json;
    }
    public Object corpSearch3(CoreActivity main, JsonModal param, AjwxTask task) {
        // "org" is removed before the people search so it is not sent with it. Its value,
        // converted to parameters, drives a second "corp.searchOrg" request, made only when the
        // first search returned 0, and the result is stored under "org".
        Object org = param.remove("org"); //可同时查询组织
        JsonModal json = new JsonModal(false);
        int code = main.getMainHttp().reqData("corp.search", null, LangUtil.toParams(param.toGeneric()), json);
        if(code == 0) {
            org = main.getMainHttp().reqObject("corp.searchOrg", LangUtil.toParams(org), null);
            json.putNotCast("org", org);
        }
        else {
            json = null;
        }
        return json;
    }
    public Object corpCreateDep(CoreActivity main, JsonModal param, AjwxTask task) {
        JsonModal json = new JsonModal(false);
        // The converted parameters go in the second argument, where other calls pass path
        // segments. A nonzero code is returned as a number, otherwise the filled response.
        int code = main.getMainHttp().reqData("corp.create", LangUtil.toParams(param.toGeneric()), new NetReqParam("POST"), json);
        return code != 0 ? code : json;
    }
    public Object corpModifyDep(CoreActivity main, JsonModal param, AjwxTask task) {
        // deptId becomes the path, and the remaining entries are sent as the PUT body. The raw
        // code is returned unwrapped, unlike the view-based methods.
        String deptId = (String) param.remove("deptId");
        return main.getMainHttp().reqCode("corp.modify", new String[]{deptId}, new NetReqBody("PUT", param), NetClient.AUXI_TEXT);
    }
    public Object corpDeleteDep(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("deptId");
        return main.getMainHttp().reqCode("corp.modify", new String[]{deptId}, new NetReqParam("DELETE"), NetClient.AUXI_TEXT);
    }
    public Object corpDepOrder(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("deptId");
        // The path becomes deptId + "/order?" followed by the remaining entries, sent with PUT to
        // the same endpoint used for modify and delete.
        String uri = NetA2Mapper.formatUrl(deptId + "/order?", LangUtil.toParams(param.toGeneric()));
        return main.getMainHttp().reqCode("corp.modify", new String[]{uri}, new NetReqParam("PUT"), NetClient.AUXI_TEXT);
    }
    public Object corpAddMember(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("orgOrDeptId");
        String uid = (String) param.remove("memberUid");
        // memberUid may list several ids separated by commas. One POST is sent per id, in order,
        // and the loop stops at the first nonzero code. For "a,b,c" failing at b, a and b are
        // posted and b's code is returned.
        String[] uis = uid.split(",");
        int code = 0;
        for(String ui : uis) {
            code = main.getMainHttp().reqCode("corp.member", new String[]{deptId, ui}, new NetReqParam("POST"), NetClient.AUXI_TEXT);
            if(code != 0) {
                break;
            }
        }
        return code;
    }
    public Object corpCreateMember(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("orgOrDeptId");
        String uid = (String) param.remove("mobile");
        // The mobile number becomes the second path segment, with the remaining entries as its
        // query.
        uid = NetA2Mapper.formatUrl(uid + "?", LangUtil.toParams(param.toGeneric()));
        return main.getMainHttp().reqCode("corp.member", new String[]{deptId, uid}, new NetReqParam("POST"), NetClient.AUXI_TEXT);
    }
    public Object corpModifyMember(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("orgOrDeptId");
        String uid = (String) param.remove("memberUid");
        return main.getMainHttp().reqCode("corp.member", new String[]{deptId, uid}, new NetReqBody("PUT", param), NetClient.AUXI_TEXT);
    }
    public Object corpDeleteMember(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("orgOrDeptId");
        String uid = (String) param.remove("memberUid");
        return main.getMainHttp().reqCode("corp.member", new String[]{deptId, uid}, new NetReqParam("DELETE"), NetClient.AUXI_TEXT);
    }
    public Object corpMemberOrder(CoreActivity main, JsonModal param, AjwxTask task) {
        String deptId = (String) param.remove("orgOrDeptId");
        // The second path segment is "order?" plus the remaining entries, placed after the
        // department id.
        String uri = NetA2Mapper.formatUrl("order?", LangUtil.toParams(param.toGeneric()));
        return main.getMainHttp().reqCode("corp.member", new String[]{deptId, uri}, new NetReqParam("PUT"), NetClient.AUXI_TEXT);
    }

    public Object catalog(CoreActivity main, JsonModal param, AjwxTask task) {
        return main.getMainHttp().reqModal("contact.org", null, LangUtil.toParams(param.toGeneric()));
    }

    public Object transferMgr(WebCoreView view, JsonModal param, AjwxTask task) {
        // orgId and grantUid are removed, so the POST path is orgId followed by grantUid carrying
        // the remaining entries as its query; the code is wrapped as "[code]".
        String orgId = (String) param.remove("orgId");
        String grantUid = (String) param.remove("grantUid");
        String[] params = LangUtil.toParams(param.toGeneric());
        String uri = NetA2Mapper.formatUrl(grantUid+"?", params);
        int code = view.main.getMainHttp().reqCode("contact.transferMgr", new Object[]{orgId, uri}, new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }
}
