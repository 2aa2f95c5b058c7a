/*
 * Exposes native operations to page script: every public method carrying @JavascriptInterface can
 * be called from JavaScript in the WebView and works through the bound WebCoreView `core` and its
 * host activity `core.main`. WebView runs these calls on a background bridge thread, so methods
 * that touch views, the window, toasts or notifications wrap their work in TaskDispatcher.post
 * runnables, while triggerBack uses postLatch so it can return a result from the posted work.
 * Preference methods read and write either the main or a per-user SharedPreferences and fall back
 * to the activity's shared data when no preferences object is available. Sizes coming from script
 * are converted to view pixels with getScaledSize, and sizes sent back go through getBrowserSize.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Web内核端口
 * 被JS调用的Native方法集合。
 * @see WebCoreView
 * @see BaseLayout
 * @see WebCoreData
 */
public class WebCorePort {
    /**
     * Last toast shown, so that each new toast call can cancel it first; it is only read and
     * written inside posted runnables.
     */
    private Toast toast;

    /**
     * Web内核View（绑定之）
     */
    public WebCoreView core;
    /**
     * The bound view is the route to everything else: `core.main` gives the activity, preferences
     * and layout, and `core` itself takes all view changes.
     */
    public WebCorePort(WebCoreView core) {
        this.core = core;
    }

    /**
     * 获取共享数据
     */
    @JavascriptInterface
    public String getShared(String name, boolean toDel) {
        // A null value stays null for script; any other object is returned through its toString,
        // so non-string shared values reach JavaScript as text.
        Object val = core.main.getShared(name, toDel);
        return val != null ? val.toString() : null;
    }

    /**
     * 设置共享数据
     */
    @JavascriptInterface
    public void setShared(String name, String text) {
        core.main.setShared(name, text);
    }

    /**
     * 获取String类型的偏好设置
     */
    @JavascriptInterface
    public String getPreference(String key, String userId) {
        // A null userId selects the main preferences, any other value the preferences for that
        // user; when neither exists, the key is read from the shared data without deleting it.
        SharedPreferences pref = userId == null
                ? core.main.getMainPref()
                : core.main.getUserPref(userId);
        if (pref == null) {
            return getShared(key, false);
        }
        return pref.getString(key, null);
    }
    /**
     * 设置String类型的偏好设置
     */
    @JavascriptInterface
    public void setPreference(String key, String val, String userId) {
        SharedPreferences.Editor edit = userId == null
                ? core.main.getMainEdit()
                : core.main.getUserEdit(userId);
        // With no editor available the value goes to the shared data instead, mirroring the read
        // fallback in getPreference.
        if (edit == null) {
            setShared(key, val);
            return;
        }
        // An empty or null value deletes the key rather than storing an empty string, so a later
        // getPreference returns null for it.
        if (val == null || val.length() == 0) {
            edit.remove(key).commit();
        } else {
            edit.putString(key, val).commit();
        }
    }
    /**
     * Reads a preference as the named type ("boolean", "int", "long", "float"; anything else is a
     * string) and returns it put into a JsonModal created with true, as that object's string form;
     * when no preferences exist it returns the raw shared text instead.
     */
    @JavascriptInterface
    public String getTypePref(String type, String key, String userId) {
        SharedPreferences pref = userId == null
                ? core.main.getMainPref()
                : core.main.getUserPref(userId);
        if (pref == null) {
            return getShared(key, false);
        }
        JsonModal jo = new JsonModal(true);
        // Missing keys yield the type defaults used below: false, 0, 0L, 0f, or null for strings.
        if ("boolean".equals(type)) {
            jo.put(pref.getBoolean(key, false));
        } else if ("int".equals(type)) {
            jo.put(pref.getInt(key, 0));
        } else if ("long".equals(type)) {
            jo.put(pref.getLong(key, 0));
        } else if ("float".equals(type)) {
            jo.put(pref.getFloat(key, 0));
        } else {
            jo.put(pref.getString(key, null));
        }
        return jo.toString();
    }
    /**
     * Writes a preference converted to the named type; a value that does not parse as int, long or
     * float throws NumberFormatException before commit, so nothing is written.
     */
    @JavascriptInterface
    public void setTypePref(String type, String key, String val, String userId) {
        SharedPreferences.Editor edit = userId == null
                ? core.main.getMainEdit()
                : core.main.getUserEdit(userId);
        if (edit == null) {
            setShared(key, val);
            return;
        }
        if ("boolean".equals(type)) {
            // Boolean.valueOf gives true only for "true" in any letter case; every other value,
            // null included, stores false.
            edit.putBoolean(key, Boolean.valueOf(val));
        } else if ("int".equals(type)) {
            edit.putInt(key, Integer.parseInt(val));
        } else if ("long".equals(type)) {
            edit.putLong(key, Long.parseLong(val));
        } else if ("float".equals(type)) {
            edit.putFloat(key, Float.parseFloat(val));
        } else {
            edit.putString(key, val);
        }
        edit.commit();
    }

    /**
     * 获取启动Activity中解析的外部数据
     * 名称为MAIN_SETTING的属性（Field），以冒号开头时为方法（参数以冒号分隔）；
     * 点号后的部分作为JsonModal的子键提取。
     * @see LangUtil#getFieldRecursive(Class, String)
     */
    @JavascriptInterface
    public String getExtraData(String name) {
        // The settings object parsed by the launching activity is the only source; without it
        // every lookup returns null.
        Object obj = CoreActivity.MAIN_SETTING;
        if (obj == null) { return null; }
        try {
            String ext = null;
            // The name is split at its first '.' found past index 0, before any ':' handling, so
            // even a dot inside method arguments starts the sub-key; a leading dot is not a
            // separator.
            int extF = name.indexOf('.');
            if (extF > 0) { ext = name.substring(extF + 1); name = name.substring(0, extF); }
            // A leading ':' selects a method call, otherwise a field read; an empty name throws
            // here and ends in the generic catch, returning null.
            if (name.charAt(0) == ':') {
                name = name.substring(1);
                // 只读取数据：仅允许 get/is 方法
                if (!name.startsWith("get") && !name.startsWith("is")) { throw new NoSuchMethodException(name); }
                int m = name.indexOf(':');
                if (m != -1) {
                    // Every argument is passed as a String; for ":getItem:a:b" the call is
                    // getItem(String, String) with "a" and "b".
                    String[] args = name.substring(m + 1).split(":");
                    Class<?>[] clazz = new Class[args.length];
                    Object[] param = new Object[args.length];
                    Arrays.fill(clazz, String.class); System.arraycopy(args, 0, param, 0, args.length);
                    Method tm = obj.getClass().getMethod(name.substring(0, m), clazz);
                    obj = tm.invoke(obj, param);
                } else {
                    Method tm = obj.getClass().getMethod(name); obj = tm.invoke(obj);
                }
            } else {
                // Fields are searched through LangUtil.getFieldRecursive, and setAccessible lets
                // private fields be read too.
                Field f = LangUtil.getFieldRecursive(obj.getClass(), name);
                if (f == null) { throw new NoSuchFieldException(name); }
                f.setAccessible(true);
                obj = f.get(obj);
            }
            if (obj == null) { return null; }
            // With a sub-key, only a JsonModal result can be indexed; for "config.title" the field
            // config must be a JsonModal and opt("title") becomes the result, otherwise null is
            // returned.
            if (extF > 0) {
                if (obj instanceof JsonModal) {
                    obj = ((JsonModal) obj).opt(ext);
                } else {
                    obj = null;
                }
            }
            return obj == null ? null : obj.toString();
        } catch (NoSuchFieldException nsfe) {
            core.log.d("extra field not found");
        } catch (Exception e) {
            core.log.d("extra field error", e);
        }
        return null;
    }

    /**
     * 执行Ajwx任务
     */
    @JavascriptInterface
    public String ajwx(String ajwx, String sId, boolean ajwxMsg) {
        // Runs synchronously on the bridge thread and returns whatever runAjwxTask returns.
        return core.runAjwxTask(ajwx, sId, ajwxMsg);
    }

    /**
     * 网络调试
     */
    @JavascriptInterface
    public void debugNetwork(boolean enable) {
        NetClient.debugNetwork(enable);
    }
    /**
     * 重设网络
     */
    @JavascriptInterface
    public void resetNetwork(int maxCon, int connTime, int soTime) {
        Net2Client.resetNetwork(maxCon, connTime, soTime);
    }
    /**
     * 关闭网络
     */
    @JavascriptInterface
    public void shutdownNetwork() {
        Net2Client.shutdownNetwork();
    }

    /**
     * 无界面信息（全局）
     */
    @JavascriptInterface
    public void post(String info, String curl) { core.onMessage(core, info, curl); }

    /**
     * Toast提示（全局）
     */
    @JavascriptInterface
    public void toast(final String info, final int dura, final int grav, final int x, final int y) {
        // Posting keeps toast creation on the dispatcher thread; the previous toast is cancelled
        // first, so a null info just clears the current one.
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (toast != null) { toast.cancel(); toast = null; }
                if (info == null) { return; }
                toast = Toast.makeText(core.main, info, dura);
                // Gravity is applied only for values above zero, and the offsets are scaled from
                // page units to pixels; with 0 the system default position is kept.
                if (grav > 0) { toast.setGravity(grav, core.getScaledSize(x), core.getScaledSize(y)); }
                toast.show();
            }
        });
    }

    /**
     * 消息通知（全局）
     */
    @JavascriptInterface
    public void notify(final String alert, final String title, final String detail) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // A null alert cancels the notification instead of sending one.
                if (alert == null) { AppUtil.cancelNotification(core.main); return; }
                Object txt;
                // The body is the title, or the alert when there is no title; with a detail it
                // becomes a two-element array of that text and the detail, passed to
                // sendNotification as one Object.
                if (title == null) {
                    txt = detail == null ? alert : new String[] { alert, detail };
                } else {
                    txt = detail == null ? title : new String[] { title, detail };
                }
                Intent intent = core.coreData.getNotifyIntent();
                // The alert text rides on the intent as "extra_push" so the launched screen can
                // read it back.
                intent.putExtra("extra_push", alert);
                AppUtil.sendNotification(core.main, intent, alert, txt);
            }
        });
    }

    /**
     * 剪贴板（全局）
     * @param str 设置的剪贴板内容，空表示读取剪贴板
     * @param bit 类型位（0=text,1=uri,2=html）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @JavascriptInterface
    public String clipboard(String str, int bit) {
        ClipboardManager cb = (ClipboardManager) core.main.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null or empty string means read; reading prefers a URI, then HTML only when bit is
        // above zero, then plain text, and returns null for an empty clipboard.
        if (str == null || str.length() == 0) {
            ClipData cd = cb.getPrimaryClip();
            if (cd == null || cd.getItemCount() < 1) { return null; }
            ClipData.Item item = cd.getItemAt(0);
            if (item.getUri() != null) { return item.getUri().toString(); }
            if (item.getHtmlText() != null && bit > 0) { return item.getHtmlText(); }
            if (item.getText() != null) { return item.getText().toString(); }
            return null;
        }
        ClipData cp;
        // Any bit other than 1 or 2 writes plain text; for HTML the same string serves as both the
        // plain and the HTML form, and the returned value is bit as text.
        if (bit == 1) {
            cp = ClipData.newRawUri(null, Uri.parse(str));
        } else if (bit == 2) {
            cp = ClipData.newHtmlText(null, str, str);
        } else {
            cp = ClipData.newPlainText(null, str);
        }
        cb.setPrimaryClip(cp);
        return String.valueOf(bit);
    }

    /**
     * 向外发送
     * @param str 字符串内容
     * @param url 类型（0为文本，否则为链接）
     * @param title 标题
     */
    @JavascriptInterface
    public void sendTo(final String str, final int url, final String title) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // 0 shares the string as plain text; any other value shares it as a link.
                if (url == 0) {
                    AppUtil.shareText(core.main, title, str);
                } else {
                    AppUtil.shareLink(core.main, title, str);
                }
            }
        });
    }

    /**
     * 清除浏览器缓存数据
     */
    @JavascriptInterface
    public void clearCache(final boolean disk) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // Cache clearing runs on the posted thread; disk is handed through to
                // core.clearCache unchanged.
                core.clearCache(disk);
            }
        });
    }

    /**
     * 设置软键盘显示模式
     * @param input 软键盘模式（0-不修改）
     * @param close 软键盘操作（0-不处理，1-显示，-1-隐藏，其他-切换）
     */
    @JavascriptInterface
    public void setSoftInputMode(final int input, final int close) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                Window win = core.main.getWindow();
                // The current mode is saved on the view before being replaced, so the earlier mode
                // can be restored later; 0 leaves the mode alone.
                if (input != 0) {
                    core.setOldSoftInputMode(win.getAttributes().softInputMode);
                    win.setSoftInputMode(input);
                }
                if (close != 0) {
                    InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (close == 1) {
                        // Focus is requested first so the forced keyboard attaches to this
                        // WebView; -1 hides it through the view's window token, and any other
                        // non-zero value toggles it.
                        core.requestFocus();
                        imm.showSoftInput(core, InputMethodManager.SHOW_FORCED);
                    } else if (close == -1) {
                        imm.hideSoftInputFromWindow(core.getWindowToken(), 0);
                    } else {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }

    /**
     * 设置主窗口的着色
     * @param color 颜色
     * @param alpha 透明度
     */
    @JavascriptInterface
    public void setTintColor(int color, int alpha) {
        // A negative color selects the default tint's RGB; alpha above 0xFF selects the default
        // tint's alpha and a negative alpha means fully opaque.
        if (color < 0) {
            color = SystemBarTintManager.DEFAULT_TINT_COLOR & 0xFFFFFF;
        }
        if (alpha > 0xFF) {
            alpha = (SystemBarTintManager.DEFAULT_TINT_COLOR & 0xFF000000) >>> 24;
        } else if (alpha < 0) {
            alpha = 0xFF;
        }
        // Alpha goes into the top byte: color 0x336699 with alpha 128 becomes 0x80336699.
        color |= (alpha << 24);
        core.setTintColor(color);
    }
    /**
     * 设置着色的阴影色
     * @param color 颜色
     * @param alpha 透明度
     */
    @JavascriptInterface
    public void setTintShadow(int color, int alpha) {
        // An alpha of 0 leaves color untouched, so script can pass a full ARGB value in color
        // directly.
        if (alpha != 0) {
            color |= (alpha << 24);
        }
        core.main.getBaseLayout().setTintShadow(color);
    }

    /**
     * 设置长按功能
     * @param flag 长按触发标记
     */
    @JavascriptInterface
    public void setLongClickFlag(int flag) {
        // Negative flags go to setLongClickOnce, zero and positive ones to setLongClickFlag.
        if (flag < 0) {
            core.setLongClickOnce(flag);
        } else {
            core.setLongClickFlag(flag);
        }
    }

    /**
     * 设置是否有子层
     * @param has 是否有子层
     */
    @JavascriptInterface
    public void setHasSublayer(boolean has) {
        core.setHasSublayer(has);
    }

    /**
     * 设置输入法动作
     * @param show 显示动作
     * @param perform 执行动作
     */
    @JavascriptInterface
    public void setImeAction(int show, int perform) {
        // Both values are packed into one int, perform in bits 4–7 and show in bits 0–3: show 2
        // and perform 6 give 0x62 (98); higher bits are dropped.
        core.setImeAction(((perform & 0xF) << 4) | (show & 0xF));
    }

    /**
     * 设置滚动条
     * @param vt 垂直滚动条
     * @param hz 水平滚动条
     */
    @JavascriptInterface
    public void setScrollBar(final boolean vt, final boolean hz) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // Scroll bar changes are posted because they act on the view.
                core.setHorizontalScrollBarEnabled(hz);
                core.setVerticalScrollBarEnabled(vt);
            }
        });
    }

    /**
     * 设置辅助事件标记
     */
    @JavascriptInterface
    public void setAuxiEventFlag(boolean notScroll) {
        // Stored directly on the view from the bridge thread, like the other flag setters below.
        core.setAuxiEventFlag(notScroll);
    }

    /**
     * 设置请求的快捷方式
     */
    @JavascriptInterface
    public void setReqQuick(int many) {
        core.setReqQuick(many);
    }

    /**
     * 设置输入框的模糊标记
     * @param blur 设置模糊
     */
    @JavascriptInterface
    public void setBlurInputFlag(boolean blur) {
        core.setBlurInputFlag(blur);
    }

    /**
     * 设置触摸的模糊标记
     * @param blur 设置模糊
     */
    @JavascriptInterface
    public void setBlurTouchFlag(boolean blur) {
        core.setBlurTouchFlag(blur);
    }

    /**
     * 设置阴影
     * @param color 颜色
     * @param alpha 透明度
     */
    @JavascriptInterface
    public void setShadow(final int color, final int alpha, final String data, final String target) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                int clr = color;
                // As with the tint shadow, alpha 0 means color already carries its own alpha byte.
                if (alpha != 0) {
                    clr |= (alpha << 24);
                }
                core.setShadow(clr, data, target);
            }
        });
    }
    /**
     * 设置拉下刷新
     * @param wait 等待距离（<0关闭）
     * @param moveWrap 等待时是否停止
     * @param refresh 刷新事件
     */
    @JavascriptInterface
    public void setPullDown(final int wait, final boolean moveWrap, final String refresh) {
        OnPullDownEvent rfs = null;
        // A refresh listener is built only when wait is not negative and a script is given;
        // otherwise null is passed.
        if (wait >= 0 && refresh != null) { rfs = new EasyPullDownEvent(core, refresh); }
        final OnPullDownEvent rfs2 = rfs;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // Only positive waits are scaled to pixels; 0 and negative values pass through
                // unchanged, negative meaning off.
                core.setPullDown(wait > 0 ? core.getScaledSize(wait) : wait, moveWrap, rfs2);
            }
        });
    }
    /**
     * 设置溢出滚动模式
     * @param lock >0-始终，<0-从不，0-内容可滚动时
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @JavascriptInterface
    public void setOverScrollMode(int lock) {
        // Positive lock maps to OVER_SCROLL_ALWAYS, negative to OVER_SCROLL_NEVER, and 0 to
        // OVER_SCROLL_IF_CONTENT_SCROLLS.
        int mode = lock > 0 ? View.OVER_SCROLL_ALWAYS
                : (lock < 0 ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        final int scrollMode = mode;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                core.setOverScrollMode(scrollMode);
            }
        });
    }
    /**
     * 设置父容器是否剪切子层
     */
    @JavascriptInterface
    public void setClipChildren(final boolean clip) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // The direct parent is cast to ViewGroup, so this needs the view to be attached to
                // a ViewGroup.
                ViewGroup parent = (ViewGroup) core.getParent();
                parent.setClipChildren(clip);
            }
        });
    }
    /**
     * 设置父容器的背景色
     */
    @JavascriptInterface
    public void setParentColor(final int color, final int alpha) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                int clr = color;
                // Alpha 0 keeps color as a full ARGB value, as in setShadow.
                if (alpha != 0) {
                    clr |= (alpha << 24);
                }
                ViewGroup parent = (ViewGroup) core.getParent();
                parent.setBackgroundColor(clr);
            }
        });
    }
    /**
     * 设置最近的PagerWrap父容器的滚动锁定
     */
    @JavascriptInterface
    public void setParentScroll(int lock) {
        PagerWrap pgr = null;
        View prt = (View) core.getParent();
        // The search climbs ancestors and stops at the first WebView or BaseLayout, so a PagerWrap
        // outside the current web layer is never locked; when none is found nothing changes.
        while (prt != null) {
            if (prt instanceof WebView || prt instanceof BaseLayout) {
                break;
            } else if (prt instanceof PagerWrap) {
                pgr = (PagerWrap) prt; break;
            }
            prt = (View) prt.getParent();
        }
        if (pgr != null) { pgr.setLockScroll(lock); }
    }

    /**
     * 滚动到指定位置
     * @param y 滚动到Y位置（<=0为顶部）
     * @param animate 平滑滚动
     * @param onEnd 结束回调（没有滚动时也调用）
     * @see WebCoreView#setScrollY(int, boolean, String)
     */
    @JavascriptInterface
    public void setScrollY(final int y, final boolean animate, final String onEnd) {
        // Zero and negative targets mean the top; positive ones are scaled to pixels before
        // comparing with the current position.
        final int y2 = y > 0 ? core.getScaledSize(y) : 0;
        // When already at the target, the end callback runs at once, so script always gets its
        // callback even without scrolling.
        if (y2 == core.getScrollY()) {
            if (onEnd != null) { core.postJavascript(onEnd); }
            return;
        }
        core.setScrollY(y2, animate, onEnd);
    }
    /**
     * 获取当前滚动位置
     */
    @JavascriptInterface
    public int getScrollY() {
        int y = core.getScrollY();
        // The pixel offset is converted back to page units; 0 is returned as is.
        if (y != 0) { y = core.getBrowserSize(y); }
        return y;
    }

    /**
     * 注册滚动监听器
     */
    @JavascriptInterface
    public void setScrollOverEvent(final String over, final int iv) {
        // A null handler removes the listener; otherwise one wrapping the script and interval is
        // installed.
        OnScrollOverEvent soe = over == null ? null : new EasyScrollOverEvent(core, over, iv);
        core.setScrollOverEvent(soe);
    }
    /**
     * 添加滚动标记
     */
    @JavascriptInterface
    public void addScrollOverPoint(String tag, int iv, int distance) {
        // The distance is scaled to pixels so it matches the view's scroll offsets.
        ScrollOverPoint sop = new ScrollOverPoint(tag, iv, core.getScaledSize(distance));
        core.addScrollOverPoint(sop);
    }
    /**
     * 移除滚动标记
     * @param tag 移除，空为移除全部
     */
    @JavascriptInterface
    public void removeScrollOverPoint(String tag) {
        // A null tag removes every point; any other tag removes only the points with that tag.
        if (tag == null) {
            core.removeScrollOverPoint();
        } else {
            core.removeScrollOverPoint(tag);
        }
    }

    /**
     * 获取SDK版本号
     */
    @JavascriptInterface
    public int getSdk() { return android.os.Build.VERSION.SDK_INT; }
    /**
     * 获取设备信息
     */
    @JavascriptInterface
    public String getDev() {
        JsonModal jo = new JsonModal(false);
        jo.put("device", AppUtil.getDeviceInfo(core.main));
        jo.put("screen", AppUtil.getScreenInfo(core.main));
        return jo.toString();
    }
    /**
     * 获取App信息
     */
    @JavascriptInterface
    public String getApp() {
        PackageInfo pi = core.main.getPackageInfo();
        JsonModal jo = new JsonModal(false);
        jo.put("code", pi.versionCode);
        jo.put("name", pi.versionName);
        String vt = AppUtil.getVersionType(pi.versionName);
        // "type" and "beta" are added only when a version type can be taken from the version name.
        if (vt != null) { jo.put("type", vt); jo.put("beta", AppUtil.isVersionBeta(vt)); }
        jo.put("package", pi.packageName);
        return jo.toString();
    }
    /**
     * 获取App包名
     */
    @JavascriptInterface
    public String getPackageName() { return core.main.getPackageName(); }
    /**
     * 获取内核是否加载完成
     */
    @JavascriptInterface
    public boolean isLoaded() { return core.isLoaded; }

    /**
     * 获取主页地址
     */
    @JavascriptInterface
    public String getHomeUrl() { return core.homeUrl; }
    /**
     * 是否插入页面
     */
    @JavascriptInterface
    public boolean isInnerView() { return core instanceof WebInnerView; }
    /**
     * 后退栈数
     */
    @JavascriptInterface
    public int getBackCount() { return core.loadCount; }
    /**
     * 设置后退栈数
     */
    @JavascriptInterface
    public void setBackCount(int count) { core.loadCount = count; }
    /**
     * 对后退键的触发回调，如有子层优先（主线程运行）
     */
    @JavascriptInterface
    public boolean triggerBack() {
        // The flag is set inside the main-thread runnable and read after postLatch returns with a
        // limit of 5000; if the runnable has not set it by then, false is returned.
        final AtomicBoolean at = new AtomicBoolean(false);
        TaskDispatcher.postLatch(new Runnable() {
            public void run() {
                // An open sublayer is closed before any history navigation, so one back press
                // never does both.
                if (core.hasSublayer) { // 有子层
                    core.onSublayer(0); at.set(true);
                } else if (core.canGoBack()) {
                    core.goBack(); at.set(true);
                }
            }
        }, 5000);
        return at.get(); // 返回false则触发默认行为
    }
    /**
     * 获取从第一层开始的层级
     */
    @JavascriptInterface
    public int getLayer(boolean isTop) {
        BaseLayout bl = core.main.getBaseLayout();
        // An inner view reports the index of its parent web view; with isTop the index is also
        // recorded as the activity's active layer.
        int idx = bl.getWebIndex(core instanceof WebInnerView ? core.parent : core);
        if (isTop) { core.main.setActiveLayer(idx); }
        return idx;
    }
    /**
     * 对于顶层窗口，获取StatusBar占用高度
     */
    @JavascriptInterface
    public int getStatusBar() {
        // Returns 0 when the layout already fits system windows, otherwise the tint height in page
        // units.
        return core.main.containFits() ? 0 : core.getBrowserSize(core.main.getTintHeight());
    }
    /**
     * 距离顶部的上边距
     */
    @JavascriptInterface
    public int getTopMargin() {
        // Adds the top of each WebRootWrap ancestor to the view's own top, stopping at the first
        // WebView or BaseLayout, then converts to page units.
        int top = core.getTop(); View parent = (View) core.getParent();
        while (parent != null) {
            if (parent instanceof WebView || parent instanceof BaseLayout) { break; }
            if (parent instanceof WebRootWrap) { top += parent.getTop(); }
            parent = (View) parent.getParent();
        }
        return core.getBrowserSize(top);
    }
    /**
     * 判断Web窗口是否在背景中
     */
    @JavascriptInterface
    public boolean isBackground(boolean visibility) {
        // With visibility true the window also counts as background when this view is not shown,
        // even if the activity is in front.
        if (visibility) {
            return core.main.isBackground(false) || (!core.isShown());
        } else {
            return core.main.isBackground(false);
        }
    }
}
