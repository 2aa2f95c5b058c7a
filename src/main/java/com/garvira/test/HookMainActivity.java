/*
 * Hosts a WebView that shows a service menu built from the current portal session, and lets the
 * user load typed addresses in it. onCreate sets up the address bar, WebView settings and clients,
 * then renders the menu with loadHTMLEx. loadHTMLEx fills a bundled HTML asset and loads it with
 * FAKE_URL as the history URL, so a failed load of that URL rebuilds the menu instead of showing
 * an error page. The session-notification receiver is registered in onResume and removed in
 * onPause. Page file uploads are stored as pending callbacks by MyWebChromeClient and answered in
 * onActivityResult, which then clears them.
 */
package com.garvira.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 主要功能界面
 */
public class HookMainActivity extends Activity {
    /**
     * Logger under the sptest tag, used for the messages of the encryption round trip.
     */
    private SPLog mLog = SPLog.getLogp("sptest");

    private WebView mWebView;
    /**
     * Created false in onCreate, set true by postTest and set false when back press leaves the
     * activity.
     */
    private AtomicBoolean mRunning;
    private SessionStatusReceiver mSessionStatusReceiver;
    /**
     * History URL handed to loadDataWithBaseURL; the WebViewClient treats a failed load of any URL
     * starting with it as a cue to rebuild the menu page.
     */
    private static final String FAKE_URL = "http://fake_url/";

    /**
     * The address listener reads mWebView only when an action fires, which happens after mWebView
     * is assigned below. The clients are set before the first loadHTMLEx, so its error fallback is
     * already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PLog.i("vpn_username=" + getIntent().getStringExtra("vpn_username") + ", vpn_password=***");
        super.onCreate(savedInstanceState);

        mRunning = new AtomicBoolean(false);

        mSessionStatusReceiver = new SessionStatusReceiver();

        SPVPNClient.getOnlineInfo();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_PAN pans the window instead of resizing the layout when the keyboard opens, and
        // STATE_HIDDEN keeps the keyboard closed when the screen first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View root = SPResourseKit.inflateByName(this, "test_activity_main");
        setContentView(root);

        EditText editAddress = (EditText) SPResourseKit.findViewByName(root, "edit_address");
        editAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Go key, or any editor action when SPDeviceUtil reports an emulator;
                // other actions return false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || SPDeviceUtil.isEmulator()) {
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips visibility, so it closes the keyboard here because the
                    // keyboard is open while the user types.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    // loadUrl
                    String sUrl = v.getText().toString();
                    if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://"))
                        sUrl = "http://" + sUrl;

                    PLog.i("loadUrl: " + sUrl);
                    mWebView.loadUrl(sUrl);
                    return true;
                }
                return false;
            }
        });

        mWebView = (WebView) SPResourseKit.findViewByName(root, "webview");

        // No cache, so every load goes to the network. The wide viewport with overview mode fits
        // wide pages to the screen. JavaScript runs but cannot open windows on its own.
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers to the default, so links open inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // When a URL under FAKE_URL fails to load, the menu page is rebuilt locally; every
                // other failure gets the default handling.
                if (!TextUtils.isEmpty(failingUrl) && failingUrl.startsWith(FAKE_URL)) {
                    loadHTMLEx();
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        mWebView.setWebChromeClient(new MyWebChromeClient());

        // First render of the service menu from the session data.
        loadHTMLEx();

        // Appends a host entry to the session's iphosts list; each run of onCreate appends another
        // entry.
        PortalSession.instance(null).userdata().iphosts.add(new IPHost("ip", "testhost.example"));

        JSONObject extra = PortalSession.instance(null).me().extra;
        // extra may be null. When it is present, a missing xmldata field gives an empty string,
        // which decodes to an empty result.
        if (extra != null) {
            String xmldata = extra.optString("xmldata", "");
            String xml = new String(Base64.decode(xmldata, Base64.NO_WRAP));
            PLog.v("Acme xmldata %s", xml);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first. Only when none is left does it log out of the
        // VPN, clear mRunning and let the default handler finish the activity.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else {
            SPVPNClient.logout();
            mRunning.set(false);
            super.onBackPressed();
        }
    }

    /**
     * Logs the topic and content extras of each session notification; missing extras print as
     * null.
     */
    private class SessionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("sptest", "SSLVPN-Session-State topic: " + intent.getStringExtra("topic"));
            Log.d("sptest", "SSLVPN-Session-State content: " + intent.getStringExtra("content"));
        }
    }

    @Override
    protected void onResume() {
        // Registered for the session notification action only while resumed, paired with the
        // unregister in onPause.
        SPIntentUtil.registLocalReceiver(this, "com.garvira.sdk.session.notification", mSessionStatusReceiver);
        super.onResume();
    }

    @Override
    protected void onPause() {
        SPIntentUtil.unregistLocalReceiver(this, mSessionStatusReceiver);
        super.onPause();
    }

    private void secmailTest() {
    }

    /**
     * Opens and at once closes a plain TCP connection. Any failure, including an unresolvable
     * host, is only printed.
     */
    private void socketTest() {
        try {
            InetSocketAddress endpoint = new InetSocketAddress("ip", 0);
            Socket sock = new Socket();
            sock.connect(endpoint);
            sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postTest() {

        // Set at the start and not cleared by this method.
        mRunning.set(true);
        try {
            File fileToUpload = new File("/mnt/sdcard/upload_test.txt");
            PLog.i("file size: " + fileToUpload.length());
            // The current time in milliseconds gives each upload a distinct filename parameter.
            HttpURLConnection conn = (HttpURLConnection)(new URL("http://ip/uptest.php?filename=" + System.currentTimeMillis()).openConnection());
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The length comes from the file size before the body is written, so the file must not
            // change during the upload.
            conn.setRequestProperty("Content-length", "" + fileToUpload.length());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            FileInputStream fis = new FileInputStream(fileToUpload);
            // The body is sent in 1400-byte chunks with a flush after each; a 3000-byte file goes
            // out as 1400, 1400 and 200 bytes.
            final int BUF_SIZE = 1400;
            byte buffer[] = new byte[BUF_SIZE];
            int readLen = 0;
            while ((readLen = fis.read(buffer)) > 0) {
                dos.write(buffer, 0, readLen);
                dos.flush();
            }
            fis.close();
            dos.close();

            byte response[] = new byte[1024];
            // One read returns at most 1024 bytes and may return less than the whole reply. An
            // empty reply gives -1, and the String constructor then throws, which the catch
            // prints.
            readLen = conn.getInputStream().read(response);
            PLog.i("response: " + new String(response, 0, readLen));
            conn.getInputStream().close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a sample file, then encrypts and decrypts it in place with the same password. The
     * content is logged after each step, so the last log should match the first.
     */
    private void encrypt_test() {
        String testfilePath = SPFileUtil.getSdCardPath() + "/hello.txt";
        SPFileUtil.writeFile(testfilePath, "1234567890abcdef，Hello World! 你好世界！".getBytes());
        mLog.v("Before Encrypt: %s", new String(SPFileUtil.readFile(testfilePath)));
        SPVPNTool.encryptFile(testfilePath, "", "123456");
        mLog.v("After Encrypt: %s", new String(SPFileUtil.readFile(testfilePath)));
        SPVPNTool.decryptFile(testfilePath, "", "123456");
        mLog.v("After Decrypt: %s", new String(SPFileUtil.readFile(testfilePath)));
    }

    /**
     * Builds two dropdown menus, one of directly linked services and one of name-only entries. It
     * splices them into the kp_mobile.html asset at the __REPLACE_HERE__ marker. Proxy services
     * come first, then NC services, each in list order.
     */
    private void loadHTMLEx() {
        StringBuilder menusProxies = new StringBuilder();
        StringBuilder afterProxies = new StringBuilder();
        menusProxies.append("<li class=\"dropdown\">\n");
        menusProxies.append("<a href=\"#\" data-toggle=\"dropdown\">Proxy & NC Services<i class=\"icon-arrow\"></i></a>\n");
        menusProxies.append("<ul class=\"dropdown-menu show\">\n");
        afterProxies.append("<li class=\"dropdown\">\n");
        afterProxies.append("<a href=\"#\" data-toggle=\"dropdown\">Other Services<i class=\"icon-arrow\"></i></a>\n");
        afterProxies.append("<ul class=\"dropdown-menu\">\n");
        // Copies the proxy list before adding NC services, so the session's own list is not
        // changed.
        List<SPServiceInfo> svcList = new ArrayList<>(PortalSession.instance(this).userdata().proxySvcList);
        svcList.addAll(PortalSession.instance(this).userdata().ncSvcList);
        for (SPServiceInfo svcInfo : svcList) {
            // access 0 and 1 are linked directly, everything else goes to "Other Services"
            if (svcInfo.access == 0 ||
                    svcInfo.access == 1) {
                menusProxies.append("<li><a href=\"");
                if (svcInfo.type == 1) {
                    menusProxies.append("http://");
                } else if (svcInfo.type == 2) {
                    menusProxies.append("https://");
                } else if (svcInfo.type == 3) {
                    menusProxies.append("ftp://");
                }
                if (svcInfo.hostname.indexOf(':') >= 0) {
                    menusProxies.append("[").append(TextUtils.htmlEncode(svcInfo.hostname)).append("]");
                } else {
                    menusProxies.append(TextUtils.htmlEncode(svcInfo.hostname));
                }
                // A port of zero or less adds nothing, leaving the scheme's default port.
                if (svcInfo.port > 0) {
                    menusProxies.append(":");
                    menusProxies.append(svcInfo.port);
                }
                // The path follows the host or port with nothing in between, so a path of /x on
                // host h gives h/x.
                menusProxies.append(TextUtils.htmlEncode(svcInfo.path));
                menusProxies.append("\">").append(TextUtils.htmlEncode(svcInfo.name)).append("</a></li>\n");
            } else {
                afterProxies.append("<li><a href=\"#\">")
                        .append(TextUtils.htmlEncode(svcInfo.name))
                        .append("</a></li>\n");
            }
        }
        menusProxies.append("<li><a href=\"http://[1001::1002]/\">1001::1002</a></li>\n");
        menusProxies.append("<li><a href=\"http://testhost.example/\">testhost.example</a></li>\n");
        // String.valueOf turns a missing username extra into the text null instead of throwing,
        // and the password is always shown masked.
        menusProxies.append("<li>" + TextUtils.htmlEncode(String.valueOf(getIntent().getStringExtra("vpn_username"))) + "-" + "***" + "</li>\n");
        // Closes the first dropdown and appends the closed second one, so the splice holds two
        // sibling dropdown items.
        menusProxies.append("</ul></li>\n")
                .append(afterProxies.append("</ul></li>\n").toString());
        String html = SPFileUtil.readAssetsText(this, "kp_mobile.html").replace("__REPLACE_HERE__", menusProxies.toString());
        // clearHistory follows the load so that earlier pages are dropped from back navigation.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", FAKE_URL);
        mWebView.clearHistory();
    }

    private void loadHTML() {
        StringBuilder htmlText = new StringBuilder();
        htmlText.append("<!DOCTYPE html>\n");
        htmlText.append("<html>\n");
        htmlText.append("<head>\n");
        htmlText.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        htmlText.append("<meta name=\"apple-touch-fullscreen\" content=\"YES\" />\n");
        htmlText.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");
        htmlText.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n");
        htmlText.append("<meta name=\"format-detection\" content=\"telephone=no\" />\n");
        htmlText.append("<title></title>\n");
        htmlText.append("<link rel=\"stylesheet\" href=\"kp_mobile.css\" media=\"screen\" type=\"text/css\" />\n");
        htmlText.append("</head>\n");
        htmlText.append("<body>\n");
        htmlText.append("<div class=\"container\">\n");
        htmlText.append("<ul>\n");
        StringBuilder menusProxies = new StringBuilder();
        StringBuilder afterProxies = new StringBuilder();
        menusProxies.append("<li class=\"dropdown\">\n");
        menusProxies.append("<a href=\"#\" data-toggle=\"dropdown\">Proxy Services<i class=\"icon-arrow\"></i></a>\n");
        menusProxies.append("<ul class=\"dropdown-menu show\">\n");
        afterProxies.append("<li class=\"dropdown\">\n");
        afterProxies.append("<a href=\"#\" data-toggle=\"dropdown\">Other Services<i class=\"icon-arrow\"></i></a>\n");
        afterProxies.append("<ul class=\"dropdown-menu\">\n");
        for (SPServiceInfo svcInfo : PortalSession.instance(this).userdata().proxySvcList) {
            if (svcInfo.access == 0) {
                menusProxies.append("<li><a href=\"http://")
                        .append(TextUtils.htmlEncode(svcInfo.hostname))
                        .append(TextUtils.htmlEncode(svcInfo.path))
                        .append("\">")
                        .append(TextUtils.htmlEncode(svcInfo.name))
                        .append("</a></li>\n");
            } else {
                afterProxies.append("<li><a href=\"#\">")
                        .append(TextUtils.htmlEncode(svcInfo.name))
                        .append("</a></li>\n");
            }
        }
        menusProxies.append("</ul></li>\n")
                .append(afterProxies.append("</ul></li>\n").toString());
        htmlText.append(menusProxies.toString());
        htmlText.append("</ul>\n");
        htmlText.append("</div>\n");
        htmlText.append("<script src=\"kp_mobile.js\"></script>\n");
        htmlText.append("</body>\n");
        htmlText.append("</html>\n");
        mWebView.loadDataWithBaseURL("file:///android_asset/", htmlText.toString(), "text/html", "utf-8", FAKE_URL);
        mWebView.clearHistory();
    }

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * The one- and two-argument forms fill in defaults and pass on to the three-argument form.
         * The accept type and capture are not passed to the chooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "*/*", "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            openFileChooser(uploadFile, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            // Stores the single-Uri callback for onActivityResult to answer.
            mUploadMessage = uploadFile;
            SPIntentUtil.chooseFile(HookMainActivity.this, FILE_SELECT_CODE, null);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A still-pending earlier callback is answered with null before it is replaced,
            // because WebView expects each callback answered once. Returning true tells WebView
            // that the chooser is handled here.
            if (mUploadMessage5 != null)
                mUploadMessage5.onReceiveValue(null);
            mUploadMessage5 = filePathCallback;
            SPIntentUtil.chooseFile(HookMainActivity.this, FILE_SELECT_CODE, null);
            return true;
        }
    }

    /**
     * Request code shared by both chooser paths and matched in onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 1234;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Below API 21 the single-Uri callback is answered, otherwise the array callback; each is
        // cleared after its one answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Any other request code, a cancel or a failure delivers null, which tells the page
            // that no file was chosen.
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
                if (null != mUploadMessage)
                    mUploadMessage.onReceiveValue(data.getData());
            } else {
                if (null != mUploadMessage)
                    mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        } else {
            if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
                if (null != mUploadMessage5)
                    mUploadMessage5.onReceiveValue(new Uri[]{Uri.parse(data.getDataString())});
            } else {
                if (null != mUploadMessage5)
                    mUploadMessage5.onReceiveValue(null);
            }
            mUploadMessage5 = null;
        }
    }
}
