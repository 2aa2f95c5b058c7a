/*
 * Runs the startup check for the main activity: it loads stored settings and a configuration
 * document into the shared CoreInfo, then sets up logging and signals the activity with
 * postMsg(1). Release builds take the configuration from a cached check file or from the bundled
 * web app, which loadWebapp unpacks, decrypting .bin packages first; other builds ask the server.
 * Once a configuration is read, it drives parseUrl, then checkApp, which sets view scaling,
 * registers the script bridges and checks the database, and then checkUser, which validates the
 * saved login token. Errors in checkData are logged, and the logging setup and the message still
 * follow.
 */
package com.elleno.onetalk.task;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.onetalk.ajwx.ChatAjwx;
import com.elleno.onetalk.ajwx.ContactAjwx;
import com.elleno.onetalk.ajwx.FavoriteAjwx;
import com.elleno.onetalk.ajwx.NoticeAjwx;
import com.elleno.onetalk.ajwx.SettingAjwx;
import com.elleno.onetalk.ajwx.StorageAjwx;
import com.elleno.onetalk.ajwx.UserAjwx;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.onetalk.fix.FixCoreAjwx;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.social.AccountUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.view.WebCoreAjwx;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebScaledView;
import com.elleno.webview.WebX5Ajwx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MainCheckTask implements Runnable {
  private Logger log;

  public MainCheckTask(MainActivity main) {
    this.log = new Logger(MainCheckTask.class);
    this.main = main;
    this.info = (CoreInfo) main.getSetting();
  }

  private MainActivity main;
  private CoreInfo info;

  public void run() {
    Net2Client.resetNetwork(3, 5000, 10000);
    // Errors anywhere in checkData, such as an empty tag array or a malformed domain URL, are
    // caught here, so logging is still set up and postMsg(1) still runs.
    try {
      log.d("check task start");
      SystemBarTintManager.DEFAULT_TINT_COLOR = 0xff16203e;
      SystemBarTintManager.BOTTOM_LINE_COLOR = 0x33dddddd;

      checkData();
      log.d("check task end");
    } catch (Exception ex) {
      log.d("check task error", ex);
    }
    // logUrl is filled by parseUrl when a configuration was read; without it the default file log
    // is opened below.
    if (info.getLogUrl() != null) {
      //带 '#' 时写入指定文件
      int idx = info.getLogUrl().indexOf('#');
      if (idx != -1) {
        log.d("open file log");
        // Each log is opened only if none of its kind is open yet, so running the check again does
        // not open a second one.
        if (Logger.FILE_LOG == null) {
          AssistUtil.openFileLog(info.getLogUrl(), idx);
        }
      } else { //重新打开网络日志
        log.d("open net log");
        if (Logger.NET_LOG == null) {
          Logger.openNetLog(info.getLogUrl(), 10240, false);
        }
      }
    } else if (Logger.FILE_LOG == null) {
      // Debug lines are dropped from the default log only in release builds.
      Logger.IGNORE_DEBUG_LOG = info.isRelease() ? true : false;
      AssistUtil.openFileLog(main); //缺省写入文件
    }
    main.postMsg(1);
  }

  private void checkData() throws Exception {
    SharedPreferences pref = main.getMainPref();
    PackageInfo pkg = main.getPackageInfo();
    // Release status is derived from the version name, while the version code is stored as the app
    // version.
    info.setRelease(AppUtil.isAppReleased(pkg.versionName));
    info.setAppVersion(pkg.versionCode);

    int old = pref.getInt("version", 0);
    info.setOldVersion(old);
    info.setAid(pref.getString("aid", null));
    info.setUid(pref.getString("uid", null));
    info.setDid(pref.getString("did", null));
    info.setRegStatus(pref.getInt("reg_status", 0));
    info.setUserCache(AppUtil.getFilePath(main, main.getString(R.string.file_user_cache)));
    info.setWebCache(AppUtil.getFilePath(main, main.getString(R.string.file_web_cache)));
    //调试功能，实验功能
    info.setExperiment(pref.getInt("experiment", 0) == 1);
    info.setConsole(pref.getInt("webview_console", 0) != 0);
    info.setTheme(pref.getInt("theme", 0));
    //获取服务器地址
    String serverUrl = pref.getString("server_url", null);
    // The default server URL is written back on first run, so later runs read the same value from
    // preferences.
    if (serverUrl == null) {
      serverUrl = main.getString(R.string.url_default_server);
      pref.edit().putString("server_url", serverUrl).commit();
    }
    info.setServerUrl(serverUrl);
    //获取环境配置
    JsonModal data = null;
    if (info.isRelease()) { //从本地缓存或内置资源读取配置数据
      String check = pref.getString("check_file", null);
      // The cached check file is reused only when it was written for the current version name;
      // after an upgrade the bundled web app is unpacked again.
      if (check != null && pkg.versionName.equals(pref.getString("check_edition", null))) {
        String checkFile = AppUtil.getFilePath(main, check);
        String text = DataUtil.readText(checkFile);
        if (text != null) {
          data = JsonModal.create(text);
        } else {
          // Dropping the key makes the next start skip the unreadable file; this run falls through
          // to loadWebapp.
          pref.edit().remove("check_file").commit();
        }
      }
      if (data == null) {
        String text = loadWebapp(info);
        if (text != null) {
          String checkFile = AppUtil.getFilePath(main, main.getString(R.string.file_main_check));
          // The file name and version name are saved only after the copy succeeds; if the copy
          // fails, data stays null even though the text was loaded.
          if (DataUtil.copyTo(text, new File(checkFile), false)) {
            pref.edit().putString("check_file", main.getString(R.string.file_main_check))
                .putString("check_edition", pkg.versionName).commit();
            data = new JsonModal(text);
          }
        } else {
          main.getTimeline().setErrorMsg(R.string.error_lost_check);
        }
      }
    } else {
      //网络可用时向服务器请求配置数据
      int val = AppUtil.isNetworkAvailable(main) & 0xF0;
      if (val > 0) {
        data = main.getMainHttp().reqModal(serverUrl, null,
            new String[]{"code", String.valueOf(info.getAppVersion()),
            "build", Build.ID});
        // A reply without logUrl is rejected and dropped, so none of the steps below run.
        if (data != null && data.optString("logUrl") == null) {
          main.getTimeline().setErrorMsg(R.string.error_check_illegal);
          data = null;
        }
      }
    }
    if (data != null) {
      if (! Logger.IGNORE_DEBUG_LOG) {
        log.d(data);
      }
      parseUrl(info, data);

      info.setMqttUrl(data.optString("mqttUrl"));
      info.setRtcUrl(data.optString("rtcUrl"));
      info.setAutoUpdate(data.optBoolean("autoUpdate"));
      info.setNoCache(data.optBoolean("noCache"));
      info.setFixedScrn(data.optInt("fixedScrn"));
      info.parseA2Map(data.optModal("reqMap"));
      if (data.asModal("tagInfo") != null) {
        // The first tag's URL, resolved against the home URL, becomes the login URL, and that tag
        // then points at the home URL; an empty array throws on tags[0].
        TagInfo[] tags = (TagInfo[]) data.toArray(TagInfo.class);
        if (tags[0].getUrl() != null) {
          info.setLoginUrl(info.getAbsUrlWithHome(tags[0].getUrl()));
          tags[0].setUrl(info.getHomeUrl());
        }
        info.setTagInfo(tags);
        data.pop();
      }
      info.setUpdateChannel(data.optString("updateChannel"));
      // checkApp and checkUser run only when a configuration was obtained.
      checkApp();
      checkUser();
    }
  }

  private void parseUrl(CoreInfo info, JsonModal jo) throws Exception {
    String baseUrl;
    // Without baseUrl in the configuration, the base comes from the server URL; ajaxUrl, sslUrl
    // and cdnUrl below fall back to it.
    if (jo.exist("baseUrl")) {
      baseUrl = jo.getString("baseUrl");
    } else {
      baseUrl = LangUtil.getBaseUrl(info.getServerUrl());
    }
    info.setBaseUrl(baseUrl);
    if (jo.exist("domain")) { //定制域名
      URL url = new URL(jo.getString("domain"));
      info.setWebDomain(url.getHost());
      // root falls back to the web cache directory; loadWebapp sets it to the asset folder when
      // the web app ships as a plain folder.
      info.setWebRoot(jo.optString("root", info.getWebCache()));
      info.setHomeUrl(url.toString());
    } else {
      info.setHomeUrl(info.parseUrl(jo.optString("homeUrl"), 0));
    }
    //常规请求地址
    info.setAjaxUrl(jo.optString("ajaxUrl", baseUrl));
    //其它必须走 SSL 的请求
    info.setSslUrl(jo.optString("sslUrl", baseUrl));
    //CDN 地址
    info.setCdnUrl(jo.optString("cdnUrl", baseUrl));
    //日志配置地址
    info.setLogUrl(info.parseUrl(jo.optString("logUrl"), 1));
  }

  private ByteArrayInputStream decrypt(InputStream is) throws Exception {
    byte[] key = "android".getBytes("UTF-8");
    // DESKeySpec needs at least 8 key bytes, so a shorter key is zero-padded to exactly 8; a
    // longer key keeps its length and only its first 8 bytes are used.
    if (key.length < 8) {
      byte[] copyKey = new byte[8];
      System.arraycopy(key, 0, copyKey, 0, key.length);
      key = copyKey;
    }
    // The whole package is read into memory before decrypting, and the result is handed on as a
    // stream for unzip.
    byte[] input = DataUtil.readFrom(is);
    //资源包使用 DES 解密
    DESKeySpec keySpec = new DESKeySpec(key);
    SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
    Cipher cipher = Cipher.getInstance("DES");
    cipher.init(Cipher.DECRYPT_MODE, secretKey);
    byte[] output = cipher.doFinal(input);
    return new ByteArrayInputStream(output);
  }

  private String loadWebapp(CoreInfo info) throws Exception {
    AssetManager am = main.getAssets();
    JsonModal meta = new JsonModal(DataUtil.readText(am.open(
        main.getString(R.string.asset_webapp_meta))));
    // A value of 0 or less skips unpacking entirely and returns null.
    int fix = meta.getInt("screen");
    if (fix > 0) {
      String data;
      meta.ofModal("packages");
      // Example: with screen 600 and two packages, a width of 720 picks index 0 and a width of 480
      // picks index 1; a single package always gives index 0.
      int i = (CoreActivity.SCREEN_WIDTH >= fix || meta.length() <= 1) ? 0 : 1;
      String pkg = meta.getString(i);
      meta.pop();

      // The check file key follows the choice, check_m for index 0 and check_s for index 1, with
      // the default asset when the key is absent.
      String check_file = meta.optString("check_" + (i == 0 ? 'm' : 's'), null);
      if (check_file == null) {
        check_file = main.getString(R.string.asset_default_check);
      }
      if (pkg.endsWith(".zip")) {
        if (DataUtil.unzip(am.open(pkg), info.getWebCache())) {
          data = DataUtil.readText(am.open(check_file));
          return data;
        }
      } else if (pkg.endsWith(".bin")) {
        if (DataUtil.unzip(decrypt(am.open(pkg)), info.getWebCache())) {
          data = DataUtil.readText(am.open(check_file));
          return data;
        }
      } else if (am.list(pkg).length > 0) {
        JsonModal jo = new JsonModal(DataUtil.readText(am.open(check_file)));
        jo.put("root", pkg);
        return jo.toString();
      }
    }
    // Null also results when unzipping fails or the folder is empty; checkData then records the
    // lost-check error.
    return null;
  }

  private void checkApp() {
    // A positive fixedScrn scales pages to that width against the screen width, with trimming;
    // otherwise scaling follows device density.
    int spec = info.getFixedScrn();
    if (spec > 0) {
      WebCoreMock.fixGlobal(CoreActivity.SCREEN_WIDTH, spec);
      WebCoreMock.setTrim(true);
    } else {
      WebCoreMock.setGlobal(CoreActivity.DEVICE_DENSITY);
      WebCoreMock.setTrim(false);
    }

    //取从冒号开始的部分作为安全协议地址
    String sec = LangUtil.getBaseUrl(info.getHomeUrl()) + "/security";
    // Keeps the text from the first colon on, dropping the scheme name, so the value starts with
    // "://".
    WebScaledView.SECURITY_PROTOCOL = sec.substring(sec.indexOf(':'));

    AjwxUtil.regAjwxCore(new WebCoreAjwx());
    AjwxUtil.regAjwxObj("fix", new FixCoreAjwx()); //App增强补丁
    AjwxUtil.regAjwxObj("x5", new WebX5Ajwx()); //X5兼容视图
    AjwxUtil.regAjwxObj("setting", new SettingAjwx()); //系统设置
    AjwxUtil.regAjwxObj("user", new UserAjwx()); //登录用户
    AjwxUtil.regAjwxObj("contact", new ContactAjwx()); //通讯录
    AjwxUtil.regAjwxObj("chat", new ChatAjwx()); //对话
    AjwxUtil.regAjwxObj("notice", new NoticeAjwx()); //通知
    AjwxUtil.regAjwxObj("favorite", new FavoriteAjwx()); //收藏
    AjwxUtil.regAjwxObj("storage", new StorageAjwx()); //存储

    //检查数据库
    SQLite.check(main.getApplicationContext());
  }

  private void checkUser() {
    // Token checks apply only when the configuration gives a login URL and the stored registration
    // status is positive.
    if (info.getLoginUrl() == null || info.getRegStatus() <= 0) {
      return;
    }
    NetA2Token token = info.getA2Token();
    // A token already on info is reused; otherwise the cached one is loaded and kept on info.
    if (token == null) { //加载缓存中的令牌
      token = TokenUtil.loadToken(main, info.getAid(), info.getUid(), info.getRegStatus(), null,
          false);
      info.setA2Token(token);
    }
    long millis = System.currentTimeMillis();
    //令牌缺失或已过期时登出并重置状态
    if (token.getAccessToken() == null || token.isRefreshTokenExpires(millis)) {
      AccountUtil.logout(main);
      main.setShared("user_verify", "0");
      return;
    }
    AccountUtil.loadApps(main);
    //刷新用户信息到本地缓存
    JsonModal user = AccountUtil.loadUser(main, "4,5");
    // user_verify becomes "2" for a cached user, "3" for an invalid one and "1" when loading
    // fails; a user with neither flag leaves it unchanged.
    if (user != null) {
      if (user.optBoolean("cache")) {
        main.setShared("user_verify", "2");
      } else if (user.optBoolean("invalid")) {
        main.setShared("user_verify", "3");
      }
    } else { //未能加载用户信息
      main.setShared("user_verify", "1");
    }
    //用户下线
    if (main.getShared("logout", false) != null) {
      AccountUtil.logout(main);
    }
  }
}
