/*
 * Exposes a bridge object that page script running in a WebX5View can call, routing each call to
 * the view, its hosting activity (reached through core.main) or app-wide helpers. Reads and writes
 * go to SharedPreferences or the activity's shared store, and settings come from
 * CoreActivity.MAIN_SETTING by reflection. Work that touches views, windows, toasts, notifications
 * or sharing is wrapped in a Runnable and handed to TaskDispatcher. Sizes crossing the boundary
 * are converted with getScaledSize (page to view) and getBrowserSize (view to page). The WebX5View
 * passed to the constructor is the only state, apart from the last toast shown.
 */
package com.elleno.webview;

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
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;
import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BaseLayout;
import com.elleno.view.PagerWrap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Js Scheme Port
 */
public class WebCorePort {

	public WebCorePort(WebX5View core) {
		this.core = core;
	}

	@JavascriptInterface // SdkApp
	public String getShared(final String kb, boolean remove) {
		// Returns the stored object's toString, or null when nothing is stored; remove is passed
		// through to the activity store.
		Object so = this.core.main.getShared(kb, remove);
		return (so != null ? so.toString() : null);
	}

	@JavascriptInterface // SdkApp
	public void setShared(String ks, String kb) {
		this.core.main.setShared(ks, kb);
	}

	@JavascriptInterface // SdkAdv
	public String getPreference(String name, String key) {
		SharedPreferences pref;
		// A null key selects the main preference file; any other key selects a per-user file, and
		// when no file is available the call falls back to the shared store.
		if (key == null) {
			pref = this.core.main.getMainPref();
		} else {
			pref = this.core.main.getUserPref(key);
		}
		if (pref == null) return getShared(name, false);

		return pref.getString(name, null);
	}

	@JavascriptInterface // SdkAdv
	public void setPreference(String name, String value, String key) {
		SharedPreferences.Editor editor;
		if (key == null) {
			editor = this.core.main.getMainEdit();
		} else {
			editor = this.core.main.getUserEdit(key);
		}
		if (editor == null) {
			setShared(name, value);
			return;
		}

		// A null or empty value deletes the entry rather than storing "", and commit writes
		// synchronously before returning.
		if (value == null || value.length() == 0) {
			editor.remove(name).commit();
		} else {
			editor.putString(name, value).commit();
		}
	}

	@JavascriptInterface // SdkAdv
	public String getTypePref(String type, String name, String key) {
		SharedPreferences pref;
		if (key == null) {
			pref = this.core.main.getMainPref();
		} else {
			pref = this.core.main.getUserPref(key);
		}
		// The fallback returns the raw shared string, not the JSON wrapper built below.
		if (pref == null) return getShared(name, false);

		JsonModal result = new JsonModal(true);
		// Unknown or null types are read as strings; missing entries give false, 0 or 0.0f, or
		// null for strings.
		if ("boolean".equals(type)) {
			result.put(pref.getBoolean(name, false));
		} else if ("int".equals(type)) {
			result.put(pref.getInt(name, 0));
		} else if ("long".equals(type)) {
			result.put(pref.getLong(name, 0));
		} else if ("float".equals(type)) {
			result.put(pref.getFloat(name, 0.0f));
		} else {
			result.put(pref.getString(name, null));
		}
		return result.toString();
	}

	@JavascriptInterface // SdkAdv
	public void setTypePref(String type, String name, String value, String key) {
		SharedPreferences.Editor editor;
		if (key == null) {
			editor = this.core.main.getMainEdit();
		} else {
			editor = this.core.main.getUserEdit(key);
		}
		if (editor == null) {
			// The fallback stores the raw string whatever the type.
			setShared(name, value);
			return;
		}
		if ("boolean".equals(type)) {
			// Boolean.valueOf gives true only for "true" in any case, so "1" stores false; the
			// numeric parses throw NumberFormatException back to the script on bad or null input,
			// and nothing is committed then.
			editor.putBoolean(name, Boolean.valueOf(value));
		} else if ("int".equals(type)) {
			editor.putInt(name, Integer.parseInt(value));
		} else if ("long".equals(type)) {
			editor.putLong(name, Long.parseLong(value));
		} else if ("float".equals(type)) {
			editor.putFloat(name, Float.parseFloat(value));
		} else {
			editor.putString(name, value);
		}
		editor.commit();
	}

	@JavascriptInterface // SdkApp
	public String getExtraData(String name) {
		Object extra = CoreActivity.MAIN_SETTING;
		if (extra == null) return null;
		String result = null;
		try {
			// Name syntax, traced: "user.id" reads field user and then entry "id" from it if it is
			// a JsonModal; ":isVip" calls isVip(); ":getItem:a:b" calls getItem(String, String)
			// with "a" and "b". Only text before the first dot names the member.
			int jp = name.indexOf('.');
			String pn = jp > 0 ? name.substring(0, jp) : name;

			Object ov;
			// An empty name throws here and a null name throws at indexOf; both reach the generic
			// catch, so the result stays null.
			if (name.charAt(0) == ':') {
				String mn = pn.substring(1);
				// 只读取数据：仅允许 get/is 方法
				if (!mn.startsWith("get") && !mn.startsWith("is")) throw new NoSuchMethodException(mn);

				int pi = mn.indexOf(':');
				if (pi != -1) {
					// Each colon-separated argument is passed as a String, so only methods whose
					// parameters are all String can match.
					String[] sa = mn.substring(pi + 1).split(":");
					Class<?>[] ca = new Class[sa.length];
					Object[] oa = new Object[sa.length];
					Arrays.fill(ca, String.class);
					System.arraycopy(sa, 0, oa, 0, sa.length);

					mn = mn.substring(0, pi);
					Method method = extra.getClass().getMethod(mn, ca);
					ov = method.invoke(extra, oa);
				} else {
					Method method = extra.getClass().getMethod(mn);
					ov = method.invoke(extra);
				}
			} else {
				// The field may be declared on a superclass, and setAccessible lets private fields
				// be read.
				Field field = LangUtil.getFieldRecursive(extra.getClass(), pn);
				if (field == null) throw new NoSuchFieldException(pn);
				field.setAccessible(true);
				ov = field.get(extra);
			}

			if (ov != null) {
				if (jp > 0) {
					// The part after the dot is looked up only inside JsonModal values; any other
					// type yields null.
					if (ov instanceof JsonModal) {
						JsonModal jo = (JsonModal)ov;
						ov = jo.opt(name.substring(jp + 1));
					} else {
						// NotSupport
						ov = null;
					}
				}
				if (ov != null) result = ov.toString();
			}
		} catch (NoSuchFieldException e) {
			this.core.log.d("extra field not found");
		} catch (Exception e) {
			this.core.log.d("extra field error", e);
		}
		return result;
	}

	@JavascriptInterface // SdkAdv
	public String ajwx(String method, String data, boolean async) {
		return this.core.runAjwxTask(method, data, async);
	}

	@JavascriptInterface // SdkApp
	public void debugNetwork(boolean debug) {
		NetClient.debugNetwork(debug);
	}

	@JavascriptInterface // SdkApp
	public void resetNetwork(int maxConns, int connTout, int sockTout) {
		Net2Client.resetNetwork(maxConns, connTout, sockTout);
	}

	@JavascriptInterface // SdkApp
	public void shutdownNetwork() {
		Net2Client.shutdownNetwork();
	}

	@JavascriptInterface // SdkApp
	public void post(String data, String handle) {
		this.core.onMessage(this.core, data, handle);
	}

	@JavascriptInterface // SdkApp
	public void toast(final String info, final int duration, final int gravity, final int xOffsize, final int yOffsize) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// The previous toast is cancelled first so repeated calls replace rather than
				// queue, and a null info only cancels.
				if (WebCorePort.this.toast != null) {
					WebCorePort.this.toast.cancel();
					WebCorePort.this.toast = null;
				}
				if (info == null) return;

				WebCorePort.this.toast = Toast.makeText(core.main, info, duration);
				if (gravity > 0) {
					// Gravity 0 or less keeps the system position; offsets arrive in page units
					// and are scaled to view pixels.
					WebCorePort.this.toast.setGravity(gravity, core.getScaledSize(xOffsize), core.getScaledSize(yOffsize));
				}
				WebCorePort.this.toast.show();
			}
		});
	}
	private Toast toast;

	@JavascriptInterface // SdkApp
	public void notify(final String ticker, final String title, final String text) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// A null ticker cancels the notification instead of sending one.
				if (ticker == null) {
					AppUtil.cancelNotification(core.main);
					return;
				}
				Object content;
				// Content picks the first non-null of title or ticker as heading and adds text as
				// a second line when present, e.g. title null, text "hi" gives {ticker, "hi"}.
				if (title == null) {
					if (text == null) {
						content = ticker; // if title=null then ticker=title
					} else {
						content = new String[] { ticker, text };
					}
				} else {
					if (text == null) {
						content = title;
					} else {
						content = new String[] { title, text };
					}
				}
				Intent intent = core.coreData.getNotifyIntent();
				// The ticker rides on the intent as "extra_push" so the opened screen can read it.
				intent.putExtra("extra_push", ticker);
				AppUtil.sendNotification(core.main, intent, ticker, content);
			}
		});
	}

	@JavascriptInterface @TargetApi(16) // SdkApp
	public String clipboard(String text, int mimeType) {
		String result = null;
		ClipboardManager cb = (ClipboardManager)core.main.getSystemService(Context.CLIPBOARD_SERVICE);
		// Empty or null text means read; otherwise write.
		if (text == null || text.length() == 0) {
			ClipData cd = cb.getPrimaryClip();
			if (cd != null && cd.getItemCount() > 0) {
				ClipData.Item item = cd.getItemAt(0);
				// Only the first clip item is read, preferring a URI, then HTML when mimeType is
				// positive, then plain text.
				if (item.getUri() != null) {
					result = item.getUri().toString();
				} else if (item.getHtmlText() != null && mimeType > 0) {
					result = item.getHtmlText();
				} else if (item.getText() != null) {
					result = item.getText().toString();
				}
			}
		} else {
			ClipData cd;
			// mimeType 1 writes a URI, 2 writes HTML with the same string as its plain-text form,
			// anything else plain text; the mimeType is echoed back as a string.
			if (mimeType == 1) {
				cd = ClipData.newRawUri(null, Uri.parse(text));
			} else if (mimeType == 2) {
				cd = ClipData.newHtmlText(null, text, text);
			} else {
				cd = ClipData.newPlainText(null, text);
			}
			cb.setPrimaryClip(cd);
			result = String.valueOf(mimeType);
		}
		return result;
	}

	@JavascriptInterface // SdkApp, SendTo
	public void sendTo(final String data, final int flag, final String title) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// Flag 0 shares as text; any other flag shares as a link.
				if (flag == 0) {
					AppUtil.shareText(core.main, title, data);
				} else {
					AppUtil.shareLink(core.main, title, data);
				}
			}
		});
	}

	@JavascriptInterface // SdkForce
	public void clearCache(final boolean expired) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				core.clearCache(expired);
			}
		});
	}

	@JavascriptInterface // SdkAdv
	public void setSoftInputMode(final int mode, final int flag) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				Window win = core.main.getWindow();
				// Zero leaves the current soft-input mode unchanged.
				if (mode != 0) win.setSoftInputMode(mode);
				if (flag != 0) {
					InputMethodManager imm = (InputMethodManager)core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The view takes focus before showSoftInput, which acts on the focused view;
					// -1 hides and any other nonzero flag toggles.
					if (flag == 1) { // show
						core.requestFocus();
						imm.showSoftInput(core, InputMethodManager.SHOW_FORCED);
					} else if (flag == -1) { // hide
						imm.hideSoftInputFromWindow(core.getWindowToken(), 0);
					} else { // toggle
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
	}

	@JavascriptInterface // SdkApp
	public void setTintColor(int color, int alpha) {
		// A negative color takes the default RGB and an alpha above 255 the default alpha, while a
		// negative alpha means opaque. Example: color 0x336699, alpha 128 gives 0x80336699.
		if (color < 0) color = SystemBarTintManager.DEFAULT_TINT_COLOR & 0xFFFFFF;
		if (alpha > 255) {
			alpha = (SystemBarTintManager.DEFAULT_TINT_COLOR & 0xFF000000) >>> 24;
		} else if (alpha < 0) {
			alpha = 255;
		}
		color |= alpha << 24;
		this.core.setTintColor(color);
	}

	@JavascriptInterface // Undocument
	public void setTintShadow(int color, int alpha) {
		// Alpha 0 keeps whatever top byte the color already has.
		if (alpha != 0) color |= (alpha << 24);
		this.core.main.getBaseLayout().setTintShadow(color);
	}

	@JavascriptInterface // SdkForce
	public void setLongClickFlag(int flag) {
	}

	@JavascriptInterface // SdkApp
	public void setHasSublayer(boolean hasSublayer) {
		this.core.setHasSublayer(hasSublayer);
	}

	@JavascriptInterface // SdkForce
	public void setImeAction(int show, int perform) {
	}

	@JavascriptInterface // SdkForce
	public void setScrollBar(final boolean vert, final boolean hori) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				WebCorePort.this.core.setHorizontalScrollBarEnabled(hori);
				WebCorePort.this.core.setVerticalScrollBarEnabled(vert);
			}
		});
	}

	@JavascriptInterface // Undocument
	public void setAuxiEventFlag(boolean flag) {
		this.core.setAuxiEventFlag(flag);
	}

	@JavascriptInterface // SdkPunch
	public void setReqQuick(int reqQuick) {
		this.core.setReqQuick(reqQuick);
	}

	@JavascriptInterface // SdkNative
	public void setBlurInputFlag(boolean blurInputFlag) {
	}

	@JavascriptInterface // SdkForce
	public void setBlurTouchFlag(boolean blurTouchFlag) {
		this.core.setBlurTouchFlag(blurTouchFlag);
	}

	@JavascriptInterface // SdkForce
	public void setShadow(int color, int elevation, String theme, String shape) {
	}

	@JavascriptInterface // SdkPull
	public void setPullDown(int inWaitDistance, boolean inStopIfWait, String inHandler) {
	}

	@JavascriptInterface @TargetApi(9) // SdkAdv
	public void setOverScrollMode(int overScrollMode) {
		int m;
		// Only the sign matters: positive always, negative never, zero only when content scrolls.
		if (overScrollMode > 0) { // always
			m = View.OVER_SCROLL_ALWAYS;
		} else if (overScrollMode < 0) { // never
			m = View.OVER_SCROLL_NEVER;
		} else { // default
			m = View.OVER_SCROLL_IF_CONTENT_SCROLLS;
		}
		final int i = m;
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				core.setOverScrollMode(i);
			}
		});
	}

	@JavascriptInterface // SdkForce
	public void setClipChildren(final boolean clip) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				// The direct parent is assumed to be a ViewGroup; the cast throws otherwise.
				ViewGroup vg = (ViewGroup)core.getParent();
				vg.setClipChildren(clip);
			}
		});
	}

	@JavascriptInterface // Undocument
	public void setParentColor(final int color, final int alpha) {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				int c = color;
				// As with setTintShadow, zero alpha leaves the color's own alpha bits.
				if (alpha != 0) {
					c |= alpha << 24;
				}
				ViewGroup vg = (ViewGroup)core.getParent();
				vg.setBackgroundColor(c);
			}
		});
	}

	@JavascriptInterface // Undocument
	public void setParentScroll(int lock) {
		View vv = (View)this.core.getParent();
		PagerWrap wrp = null;
		// Walks up from the parent, stopping at the first PagerWrap, or giving up at an enclosing
		// WebX5View or BaseLayout so outer pagers are never locked.
		while (vv != null) {
			if (vv instanceof WebX5View) break;
			if (vv instanceof BaseLayout) break;
			if (vv instanceof PagerWrap) {
				wrp = (PagerWrap)vv;
				break;
			}
			vv = (View)vv.getParent();
		}
		if (wrp != null) {
			wrp.setLockScroll(lock);
		}
	}

	@JavascriptInterface // SdkAdv
	public void setScrollY(int dey, boolean smooth, String callback) {
		// Page units become view pixels; zero or negative targets the top.
		int ove = dey > 0 ? this.core.getScaledSize(dey) : 0; // overview
		// When already at the target, the callback runs at once, since no scroll will happen to
		// trigger it.
		if (ove == this.core.getWebScrollY()) { // no scroll
			if (callback != null) {
				this.core.postJavascript(callback);
			}
			return;
		}
		this.core.setScrollY(ove, smooth, callback);
	}

	@JavascriptInterface // SdkAdv
	public int getScrollY() {
		int sy = this.core.getScrollY();
		// Converts view pixels back to page units; 0 needs no conversion.
		if (sy != 0) {
			sy = this.core.getBrowserSize(sy);
		}
		return sy;
	}

	@JavascriptInterface // SdkPull
	public void setScrollOverEvent(String orient, int option) {
	}

	@JavascriptInterface // SdkPull
	public void addScrollOverPoint(String orient, int dtop, int dbtm) {
	}

	@JavascriptInterface // SdkPull
	public void removeScrollOverPoint(String orient) {
	}

	@JavascriptInterface // SdkApp
	public int getSdk() {
		// Bit 24 is always set; the low bits carry the TBS version when the X5 extension is
		// active, otherwise the Android API level, e.g. API 30 gives 0x0100001E.
		int i = 0x01000000;
		if (this.core.getX5WebViewExtension() != null) {
			i |= QbSdk.getTbsVersion(this.core.getContext());
		} else {
			i |= Build.VERSION.SDK_INT;
		}
		return i;
	}

	@JavascriptInterface // SdkApp
	public String getDev() {
		JsonModal data = new JsonModal(false);
		data.put("device", AppUtil.getDeviceInfo(this.core.main));
		data.put("screen", AppUtil.getScreenInfo(this.core.main));
		return data.toString();
	}

	@JavascriptInterface // SdkApp
	public String getApp() {
		PackageInfo pkg = this.core.main.getPackageInfo();
		JsonModal jo = new JsonModal(false);
		jo.put("code", pkg.versionCode);
		jo.put("name", pkg.versionName);
		String tp = AppUtil.getVersionType(pkg.versionName);
		// "type" and "beta" are added only when a type can be parsed from the version name.
		if (tp != null) {
			jo.put("type", tp);
			jo.put("beta", AppUtil.isVersionBeta(tp));
		}
		jo.put("package", pkg.packageName);
		return jo.toString();
	}

	@JavascriptInterface // SdkApp
	public String getPackageName() {
		return this.core.main.getPackageName();
	}

	@JavascriptInterface // SdkApp
	public boolean isLoaded() {
		return this.core.isLoaded;
	}

	@JavascriptInterface // SdkApp
	public String getHomeUrl() {
		return this.core.homeUrl;
	}

	@JavascriptInterface // SdkAdv
	public boolean isInnerView() {
		// True for any view class whose simple name contains "inner" in any case.
		return this.core.getClass().getSimpleName().toLowerCase().contains("inner");
	}

	@JavascriptInterface // SdkAdv
	public int getBackCount() {
		// The back count is read and written directly as the view's loadCount.
		return this.core.loadCount;
	}

	@JavascriptInterface // SdkAdv
	public void setBackCount(int backCount) {
		this.core.loadCount = backCount;
	}

	@JavascriptInterface // SdkForce
	public boolean triggerBack() {
		// The AtomicBoolean carries the result out of the Runnable; it stays false when there is
		// no sublayer and no history, or if the task has not set it when postLatch returns after
		// its 5000 wait.
		final AtomicBoolean at = new AtomicBoolean(false);
		TaskDispatcher.postLatch(new Runnable() {
			@Override
			public void run() {
				// An open sublayer is closed before page history is used.
				if (WebCorePort.this.core.hasSublayer) {
					WebCorePort.this.core.onSublayer(0);
					at.set(true);
				} else if (WebCorePort.this.core.canGoBack()) {
					WebCorePort.this.core.goBack();
					at.set(true);
				}
			}
		}, 5000);
		return at.get();
	}

	@JavascriptInterface // Undocument
	public int getLayer(boolean status) {
		return -1;
	}

	@JavascriptInterface // SdkAdv
	public int getStatusBar() {
		// Reports 0 when the activity fits system windows, otherwise the tint bar height in page
		// units.
		return this.core.main.containFits() ? 0 : this.core.getBrowserSize(this.core.main.getTintHeight());
	}

	@JavascriptInterface // SdkAdv
	public int getTopMargin() {
		int top = this.core.getTop();
		return this.core.getBrowserSize(top);
	}

	@JavascriptInterface // SdkMaster
	public boolean isBackground(boolean strict) {
		boolean result;
		if (strict) {
			// Strict mode also counts the view as background when it is not shown, even with the
			// activity in front.
			result = this.core.main.isBackground(false) || !this.core.isShown();
		} else {
			result = this.core.main.isBackground(false);
		}
		return result;
	}

	/**
	 * Target of every call; set once by the constructor.
	 */
	public WebX5View core;

}
