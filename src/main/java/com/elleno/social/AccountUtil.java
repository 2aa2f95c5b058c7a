/*
 * Handles account work against the server and the per-user cache: login requests with
 * password-keyed digests, switching the stored uid, registration status and token between an
 * anonymous and a logged-in user, and keeping avatar, app-list and profile files in step with
 * server timestamps. Downloads go through the activity's main HTTP object; writeSafe hands one off
 * to TaskDispatcher when called on the main looper thread. The JsonModal walks pair each asModal
 * or ofModal with a later pop, so the cursor is back where it started before the next step.
 * Account switches clear the old token and user data before setting the new uid, then commit
 * preferences.
 */
package com.elleno.social;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebScaledView;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountUtil {
    public static final String KEY_LAST_MODIFIED = "last_modified";
    public static final String KEY_AVATAR_MODIFIED = "avatar_modified";

    /**
     * Fixed 8-byte CBC initialization vector, matching the DESede block size, so equal password
     * and input always give equal output.
     */
    private static final byte[] IV = new byte[]{0x11, 0x0F, 0x00, 0x09, 0x05, 0x08, 0x08, 0x08};

    /**
     * Returns the MD5 of the string's default-charset bytes as Base64 without line breaks; the
     * 16-byte digest becomes 24 characters. Any exception, including a null argument, is logged
     * and gives null.
     */
    public static String toMd5(String so) {
        String digest = null;
        try {
            byte[] bytes = so.getBytes();
            MessageDigest sm = MessageDigest.getInstance("MD5");
            digest = Base64.encodeToString(sm.digest(bytes), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.t("AccountUtil", "MD5 error", e);
        }
        return digest;
    }

    /**
     * Encrypts when en is true, otherwise decrypts, with DESede CBC and PKCS5 padding; exceptions
     * reach the caller. Encrypted output is padded to a multiple of 8 bytes, so 5 input bytes give
     * 8 and 8 input bytes give 16.
     */
    public static byte[] doCipher(String pwd, byte[] src, boolean en) throws Exception {
        // The 16-byte MD5 of the password fills the front of the 24-byte buffer DESede needs; the
        // last 8 bytes keep their default value.
        byte[] data, key = MessageDigest.getInstance("MD5").digest(pwd.getBytes());
        data = new byte[24];
        System.arraycopy(key, 0, data, 0, key.length);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(en?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE
                , new SecretKeySpec(data, "DESede")
                , new IvParameterSpec(IV));
        return cipher.doFinal(src);
    }

    /**
     * Encrypts the username bytes with the password as key and Base64-encodes the result; on
     * failure, such as a null argument, it logs and returns null.
     */
    public static String toDigest(String username, String password) {
        String digest = null;
        try {
            byte[] bytes = username.getBytes();
            bytes = doCipher(password, bytes, true);
            digest = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.t("AccountUtil", "digest error", e);
        }
        return digest;
    }

    /**
     * Callers pass a path with %s placeholders together with param. writeSafe names this method as
     * a string with its parameter types, so renaming it or changing its parameters breaks that
     * call with no compile error.
     */
    public static boolean writeFile(CoreActivity main, final String path
            , Object[] param, File file) {
        return main.getMainHttp().writeTo(path, param, null, null, file);
    }
    public static boolean writeSafe(CoreActivity main, final String path
            , Object[] param, File file) {
        boolean result;
        // On the main looper thread the write goes to TaskDispatcher with a 15000 ms limit, and
        // then the task's value is read; only Boolean TRUE counts as success, so a null or other
        // value gives false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskCallRef task = new TaskCallRef(AccountUtil.class
                    , "writeFile"
                    , new Class[]{
                    CoreActivity.class, String.class, Object[].class, File.class
            }, new Object[]{main, path, param, file});
            TaskDispatcher.startLatch(task, 15000L);
            result = Boolean.TRUE.equals(task.value());
        } else {
            result = writeFile(main, path, param, file);
        }
        return result;
    }

    /**
     * Mode above 0 always downloads both sizes, mode below 0 downloads only files that are
     * missing, and mode 0 downloads nothing. Returns the large and medium entries, prefixed with
     * SECURITY_PROTOCOL and also put into data as avatar_h and avatar_m, or null where no file
     * could be had.
     */
    public static String[] checkAvatar(CoreActivity main, String uid, JsonModal data, int mode) {
        Setting setting = (Setting) main.getSetting();
        File pic_h = setting.getUserCacheDir(uid, "head/h.png");
        File pic_m = setting.getUserCacheDir(uid, "head/m.png");
        if (mode > 0 || mode < 0 && !pic_h.exists()) {
            String path = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
            // Mode 2 appends the current time in milliseconds as a query part to the name; other
            // modes pass the bare uid.
            String name = mode == 2 ? (uid+".png?_="+System.currentTimeMillis()) : uid;
            writeSafe(main, path, new Object[]{name}, pic_h);
        }
        if (mode > 0 || mode < 0 && !pic_m.exists()) {
            String path = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
            String name = mode == 2 ? (uid+".png?_="+System.currentTimeMillis()) : uid;
            writeSafe(main, path, new Object[]{name}, pic_m);
        }
        String[] avatars = new String[2];
        // When one size is missing, the other is copied over it so both entries can be filled; for
        // example, if only m.png downloaded, it is copied to h.png and both keys are set. The copy
        // runs only when the target is not already a file.
        if (pic_h.isFile() || pic_m.exists() && DataUtil.copyFile(pic_m, pic_h)) {
            avatars[0] = WebScaledView.SECURITY_PROTOCOL + pic_h.getAbsolutePath();
            data.put("avatar_h", avatars[0]);
        }
        if (pic_m.isFile() || pic_h.exists() && DataUtil.copyFile(pic_h, pic_m)) {
            avatars[1] = WebScaledView.SECURITY_PROTOCOL + pic_m.getAbsolutePath();
            data.put("avatar_m", avatars[1]);
        }
        return avatars;
    }
    /**
     * Does the same per element for a list, reading each uid from the uname field, which defaults
     * to "uid". Unlike the single-user form it calls writeFile directly, with no main-looper
     * check, and mode 2 adds no time query.
     */
    public static void checkAvatar(CoreActivity main, JsonModal users, String uname, int mode) {
        uname = (uname == null) ? "uid" : uname;
        Setting setting = (Setting) main.getSetting();
        for (int i = 0, count = users.length(); i < count; i++) {
            users.ofModal(i);
            String uid = users.getString(uname);
            File pic_h = setting.getUserCacheDir(uid, "head/h.png");
            File pic_m = setting.getUserCacheDir(uid, "head/m.png");
            if (mode > 0 || mode < 0 && !pic_h.exists()) {
                String path = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
                writeFile(main, path, new Object[]{uid}, pic_h);
            }
            if (mode > 0 || mode < 0 && !pic_m.exists()) {
                String path = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
                writeFile(main, path, new Object[]{uid}, pic_m);
            }
            if (pic_h.isFile() || pic_m.exists() && DataUtil.copyFile(pic_m, pic_h))
                users.put("avatar_h", WebScaledView.SECURITY_PROTOCOL + pic_h.getAbsolutePath());
            if (pic_m.isFile() || pic_h.exists() && DataUtil.copyFile(pic_h, pic_m))
                users.put("avatar_m", WebScaledView.SECURITY_PROTOCOL + pic_m.getAbsolutePath());
            // Leaves the element entered at the top of the loop; without it the next ofModal would
            // start from inside this element.
            users.pop();
        }
    }

    /**
     * Mode above 0 uses the large h.png and any other mode the medium m.png. When down is true,
     * only a missing file is downloaded. Returns null when no file is present.
     */
    public static Bitmap loadAvatar(CoreActivity main, String uid, int mode, boolean down) {
        Setting setting = (Setting) main.getSetting();
        File cache;
        if (mode > 0) {
            cache = setting.getUserCacheDir(uid, "head/h.png");
            if (down && !cache.exists()) { String path = setting.getCdnUrl() + "/imgs/avatar/h/%s.png";
                writeFile(main, path, new Object[]{uid}, cache); }
        } else {
            cache = setting.getUserCacheDir(uid, "head/m.png");
            if (down && !cache.exists()) { String path = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
                writeFile(main, path, new Object[]{uid}, cache); }
        }
        return cache.isFile() ? BitmapFactory.decodeFile(cache.getAbsolutePath()) : null;
    }
    /**
     * Strips the SECURITY_PROTOCOL prefix that checkAvatar adds to get a file path back, so it
     * expects values written by checkAvatar.
     */
    public static Bitmap loadAvatar(JsonModal data, int mode) {
        String path;
        if (mode > 0)
            path = data.optString("avatar_h");
        else
            path = data.optString("avatar_m");
        return path != null ? BitmapFactory.decodeFile(
                path.substring(WebScaledView.SECURITY_PROTOCOL.length())) : null;
    }
    public static void joinAvatar(JsonModal data, JsonModal other) {
        data.putNotCast("avatar_h", other.opt("avatar_h"));
        data.putNotCast("avatar_m", other.opt("avatar_m"));
    }

    /**
     * Switches to a new anonymous uid. It clears the old uid's token and user data, sets status 0,
     * loads a token for the new uid and persists the uid; the result is the commit's result.
     */
    public static boolean register(CoreActivity main, String uid) {
        main.log.d("new uid: " + uid, Logger.LEVEL_INFO);
        Setting setting = (Setting) main.getSetting();
        TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
        setting.clearUserData();

        setting.setUid(uid);
        setting.setRegStatus(0);
        setting.setA2Token(TokenUtil.loadToken(main, setting.getAid()
                , uid, setting.getRegStatus(), setting.getA2Token(), false));

        return main.getMainEdit().putString("uid", uid).commit();
    }
    public static int login(CoreActivity main, String username, String password
            , String captchaId, String captcha, String aid, JsonModal data) {
        // Gives a 14-character yyyyMMddHHmmss stamp; Locale.US keeps the digits ASCII.
        String time = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS"
                , System.currentTimeMillis());
        // The username is placed between the 8-character date part and the 6-character time part,
        // so user "bob" becomes date + "bob" + time before toDigest encrypts it with the password.
        String secret = time.substring(0, 8) + username + time.substring(8);
        String digest = AccountUtil.toDigest(secret, password);
        // When a captcha value is absent, its key is null too, so the array still holds key-value
        // pairs.
        String[] param = new String[] {
                "grant_type", "password", "aid", aid, "user", username
                , "time", time, "digest", digest
                , captchaId != null ? "captchaId" : null, captchaId
                , captcha != null ? "captchaCode" : null, captcha
        };
        return main.getMainHttp().reqData("token", param, new NetReqParam("POST", null), data);
    }
    public static int login(CoreActivity main, String username
            , String password, String aid, JsonModal data) {
        return login(main, username, password, null, null, aid, data);
    }
    public static int loginBySms(CoreActivity main, String mobile, String code, String aid
            , JsonModal data) {
        return main.getMainHttp().reqData("token", new String[] {"grant_type", "sms"
                        , "aid", aid, "user", mobile, "digest", code}
                , new NetReqParam("POST", null), data);
    }
    /**
     * Stores the current anonymous uid as unreg_uid first so logout can return to it; if that
     * commit fails it returns false before anything else changes. It then clears the old token and
     * data and takes the uid and token from the server response, with status 1.
     */
    public static boolean saveLoginUser(CoreActivity main, JsonModal data) {
        Setting setting = (Setting) main.getSetting();
        if (!main.getMainEdit().putString("unreg_uid", setting.getUid()).commit()) return false;
        TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());

        String uid = data.getString("uid");
        main.log.d("login uid: " + uid, Logger.LEVEL_INFO);
        setting.clearUserData();

        setting.setUid(uid);
        setting.setRegStatus(1);
        setting.setA2Token(TokenUtil.saveToken(main, uid, data, setting.getA2Token(), true));
        return main.getMainEdit().putInt("reg_status", setting.getRegStatus())
                .putString("uid", uid).commit();
    }
    /**
     * Replaces only the token of the current uid; the uid and status stay as they are.
     */
    public static void saveLoginToken(CoreActivity main, JsonModal data) {
        Setting setting = (Setting) main.getSetting();
        TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
        setting.setA2Token(TokenUtil.saveToken(main, setting.getUid(), data, setting.getA2Token(), true));
    }
    /**
     * Records uid as unreg_uid and sets status 1, but leaves the current uid and token untouched.
     */
    public static boolean registerAndLogin(CoreActivity main, String uid) {
        main.log.d("new uid: " + uid, Logger.LEVEL_INFO);
        Setting setting = (Setting) main.getSetting();
        setting.clearUserData();

        setting.setRegStatus(1);
        return main.getMainEdit().putString("unreg_uid", uid)
                .putInt("reg_status", setting.getRegStatus()).commit();
    }
    /**
     * Status 0 means there is nothing to log out, so it returns true. With a saved unreg_uid it
     * restores that uid at status 0 and loads its token. Without one, it clears token, data and
     * status but keeps the uid and returns false.
     */
    public static boolean logout(CoreActivity main) {
        Setting setting = (Setting) main.getSetting();
        if (setting.getRegStatus() == 0) return true;

        String uid = main.getMainPref().getString("unreg_uid", null);
        if (uid != null) {
            main.log.d("logout uid: " + uid, Logger.LEVEL_INFO);
            TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
            setting.clearUserData();

            setting.setUid(uid);
            setting.setRegStatus(0);
            setting.setA2Token(TokenUtil.loadToken(main, setting.getAid()
                    , uid, setting.getRegStatus(), setting.getA2Token(), false));
            return main.getMainEdit().remove("reg_status").putString("uid", uid).commit();

        } else {
            TokenUtil.clearToken(main, setting.getUid(), setting.getA2Token());
            setting.clearUserData();

            setting.setRegStatus(0);
            main.getMainEdit().remove("reg_status").commit();
            return false;
        }
    }

    /**
     * Removing both timestamps makes the next loadUser compare the server values with -1, so it
     * rewrites info.json and downloads the avatar again.
     */
    public static SharedPreferences.Editor clearUser(SharedPreferences.Editor edit) {
        return edit.remove(KEY_LAST_MODIFIED).remove(KEY_AVATAR_MODIFIED);
    }

    public static final String KEY_INVALID = "invalid";
    public static final String KEY_CACHE = "cache";
    /**
     * Reads apps.json from the current uid's cache; if nothing is read, the list already in memory
     * is returned unchanged.
     */
    public static JsonModal loadApps(CoreActivity main) {
        Setting setting = (Setting) main.getSetting();
        String text = DataUtil.readText(setting.getUserCacheDir(setting.getUid(), "apps.json"));
        if (text != null) setting.setUserApps(new JsonModal(text));
        return setting.getUserApps();
    }
    /**
     * Returns 0 when apps.json is missing.
     */
    public static long getAppsModified(CoreActivity main) {
        Setting setting = (Setting) main.getSetting();
        File file = setting.getUserCacheDir(setting.getUid(), "apps.json");
        return file.exists() ? file.lastModified() : 0;
    }
    /**
     * Counts as changed when one side is an object and the other is not, or when the digest values
     * differ. Two missing digests count as unchanged, but one missing digest counts as changed.
     */
    private static boolean isAppsChanged(JsonModal old, JsonModal data) {
        if (old.isObject() != data.isObject()) return true;
        Object digest = old.opt("digest");
        Object gen = data.opt("digest");
        if (digest == gen) return false;
        if (digest != null && gen != null && digest.equals(gen)) return false;
        return true;
    }
    /**
     * Enters pages and handles at most its first 5 entries, skipping those with avatarType 0 or
     * below. Each icon is downloaded to head/<id>.png when it is missing or its modification time
     * differs from avatarModified, then stamped with that value so the next run skips it.
     */
    private static void checkApps(CoreActivity main, JsonModal data) {
        if (data.asModal("pages") == null) return;
        int maxAvatar = 5;
        int count = Math.min(data.length(), maxAvatar);
        // An empty pages node is still entered, so it must be left before returning.
        if (count == 0) {
            data.pop();
            return;
        }
        Setting setting = (Setting) main.getSetting();
        String uid = setting.getUid();
        int avatarType;
        for (int i = 0; i < count; i++) {
            data.ofModal(i);
            if ((avatarType = data.optInt("avatarType"))<=0) {
                data.pop();
                continue;
            }
            String appId = data.getString("id");
            File file = setting.getUserCacheDir(uid, "head/"+appId+".png");
            if (!file.exists() || file.lastModified() != data.optLong("avatarModified")) {
                String path = setting.getCdnUrl() + "/imgs/avatar/m/%s.png";
                boolean r = writeFile(main, path, new Object[]{appId}, file);
                if (r) {
                    // File.setLastModified can fail and return false; the time then stays
                    // unmatched and the icon is downloaded again next time.
                    file.setLastModified(data.optLong("avatarModified"));
                    if (avatarType > 1) {
                        // A type above 1 also fetches a variant, e.g. id "a" with type 3 is saved
                        // as head/a-3.png from .../m/a-3.png.
                        File file2 = setting.getUserCacheDir(uid, "head/"+appId+"-"+avatarType+".png");
                        path = setting.getCdnUrl() + "/imgs/avatar/m/%s-%s.png";
                        r = writeFile(main, path, new Object[]{appId, String.valueOf(avatarType)}, file2);
                        if (r) file2.setLastModified(data.optLong("avatarModified"));
                    }
                }
            }
            data.pop();
        }
        data.pop();
    }
    /**
     * Only when no list is held or isAppsChanged reports a change does it store a clone in the
     * setting, write apps.json and fetch icons; otherwise nothing is written or downloaded.
     */
    public static JsonModal joinApps(CoreActivity main, JsonModal data) {
        Setting setting = (Setting) main.getSetting();
        JsonModal old = setting.getUserApps();
        if (old == null || isAppsChanged(old, data)) {
            setting.setUserApps(data.clone());
            String info = data.toGeneric().toString();
            DataUtil.copyTo(info, setting.getUserCacheDir(setting.getUid(), "apps.json"), false);
            checkApps(main, data);
        }
        return data;
    }
    /**
     * Builds a new array of objects holding orgId and orgTitle, taken from each element's id and
     * title; an empty input gives null, which callers store as "no orgs".
     */
    public static JsonModal joinOrgs(JsonModal data) {
        int count = data.length();
        if (count == 0) return null;
        JsonModal gen = new JsonModal(true);
        for (int i = 0; i < count; i++) {
            data.ofModal(i);
            gen.push(false);
            gen.putNotCast("orgId", data.opt("id"));
            gen.putNotCast("orgTitle", data.opt("title"));
            gen.pop();

            data.pop();
        }
        return gen;
    }
    /**
     * Returns null when the main icon is missing. Otherwise slot 0 holds the main icon, and slot 1
     * holds the variant only when avatarType is above 1 and its file exists.
     */
    public static Bitmap[] loadAppIcons(CoreActivity main, String appId, int avatarType) {
        Setting setting = (Setting) main.getSetting();
        String uid = setting.getUid();
        File icon = setting.getUserCacheDir(uid, "head/"+appId+".png");
        if (!icon.exists()) return null;

        Bitmap[] result = new Bitmap[2];
        result[0] = BitmapFactory.decodeFile(icon.getAbsolutePath());
        if (avatarType > 1) {
            File file = setting.getUserCacheDir(uid, "head/"+appId+"-"+avatarType+".png");
            if (file.exists()) result[1] = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return result;
    }

    /**
     * With a server response it uses that. Without one and with nothing in memory, it falls back
     * to info.json, marked with KEY_CACHE. Without one but with data in memory, it returns the
     * in-memory data. It returns null only when all three are absent.
     */
    public static JsonModal loadUser(CoreActivity main, String queryApps) {
        Setting setting = (Setting) main.getSetting();
        // User parameters are sent only when apps are requested.
        String[] param = (queryApps != null) ? setting.getUserParams() : null;
        JsonModal data = main.getMainHttp().reqModal("user.account", param, null);
        if (data != null) {
            // A status of 0 from the server gives a new object holding only invalid=true, and the
            // setting's user info is left as it was.
            if (data.optInt("regStatus") == 0) {
                data = new JsonModal(false);
                data.put(KEY_INVALID, true);
            } else {
                if (queryApps != null) {// query apps
                    boolean needClearApps = true;
                    boolean needClearOrgs = true;
                    // Under attrs, appConfig is handed to joinApps and then removed, so it is not
                    // written into info.json, and myOrgs is turned into org entries. If either is
                    // absent, the stale apps file or orgs are cleared.
                    if (data.asModal("attrs") != null) {
                        if (data.asModal("appConfig") != null) { needClearApps = false;
                            joinApps(main, data); data.pop(); data.remove("appConfig");
                        }
                        if (data.asModal("myOrgs") != null) { needClearOrgs = false;
                            setting.setUserOrgs(joinOrgs(data)); data.pop();
                        }
                        data.pop();
                    }
                    if (needClearApps && setting.getUserApps() != null) {
                        setting.setUserApps(null);
                        setting.getUserCacheDir(setting.getUid(), "apps.json").delete();
                    }
                    if (needClearOrgs && setting.getUserOrgs() != null) {
                        setting.setUserOrgs(null);
                    }
                }
                // A missing saved value is -1, so a new user always gets info.json written; the
                // timestamp is saved only after the write succeeds, so a failed write is tried
                // again next time.
                long modc = main.getUserPref(setting.getUid()).getLong(AccountUtil.KEY_LAST_MODIFIED, -1);
                long mods = data.optLong("modified");
                if (modc != mods) {
                    String text = data.toString();
                    File cache = setting.getUserCacheDir(setting.getUid(), "info.json");
                    if (DataUtil.copyTo(text, cache, false)) {
                        main.getUserEdit(setting.getUid())
                                .putLong(AccountUtil.KEY_LAST_MODIFIED, mods).commit();
                    }
                }
                // A new avatarModified forces a fresh download with mode 2 and is recorded only
                // once both sizes are present; otherwise mode -1 fetches only files that are
                // missing.
                if (data.optInt("avatarType") > 0) {
                    modc = main.getUserPref(setting.getUid()).getLong(AccountUtil.KEY_AVATAR_MODIFIED, -1);
                    mods = data.optLong("avatarModified");
                    if (modc != mods) {
                        String[] paths = checkAvatar(main, setting.getUid(), data, 2);
                        if (paths[0] != null && paths[1] != null)
                            main.getUserEdit(setting.getUid()).putLong(AccountUtil.KEY_AVATAR_MODIFIED, mods).commit();
                    } else {
                        checkAvatar(main, setting.getUid(), data, -1);
                    }
                }
                setting.setUserInfo(data);
            }
        } else if (setting.getUserInfo() == null) {
            String text = DataUtil.readText(setting.getUserCache(setting.getUid(), "info.json"));
            if (text != null) {
                data = new JsonModal(text);
                data.put(KEY_CACHE, true);

                if (queryApps != null && data.asModal("attrs") != null) {
                    if (data.asModal("myOrgs") != null) {
                        setting.setUserOrgs(joinOrgs(data)); data.pop();
                    }
                    data.pop();
                }
                // Mode 0 makes no network call; it only fills avatar keys from files already
                // cached.
                checkAvatar(main, setting.getUid(), data, 0);
                setting.setUserInfo(data);
            }
        } else {
            data = setting.getUserInfo();
        }
        return data;
    }
    public static JsonModal loadUser(CoreActivity main) {
        return loadUser(main, null);
    }
}
