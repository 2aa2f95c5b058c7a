/*
 * Static helpers called from activities and services, sharing a few public static hooks set at
 * start-up. externalPath decides where relative files and copies go. fileAsContent and uriOfPublic
 * turn file paths into the Uri handed to other apps by the open and share methods. The icon and
 * delegate fields shape every notification built by createNotification. Apart from the cached
 * brand code the methods keep no state, and most failures are logged and turned into 0 or null
 * rather than thrown.
 */
package com.elleno.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.elleno.data.DeviceInfo;
import com.elleno.data.ScreenInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 应用工具类：资源、文件路径、网络状态、通知、设备信息和打开系统页面（浏览器、相机、相册、下载、分享）。
 */
@SuppressWarnings("deprecation")
public class AppUtil {
    private static final Logger log = new Logger(AppUtil.class);

    /** 通知的小图标、大图标 */
    public static int NOTIFICATION_SMALL_ICOM, NOTIFICATION_LARGE_ICOM;
    /** 发出通知前修改通知（通道、类别） */
    public static NotificationDelegate NOTIFICATION_DELEGATE;
    /** 外部存储的应用目录，设置后文件放在其中 */
    public static String externalPath;
    /** 文件路径转 content 地址 (Context, String) -> Uri */
    public static CallRef fileAsContent;
    /** 在公共下载目录新建条目 (Context, String) -> Uri */
    public static CallRef uriOfPublic;

    // ---------------- 资源 ----------------

    public static int getResColor(Resources res, int id) {
        // The two-argument getColor exists from API 23 and is called with a null theme, so no
        // theme attributes are applied.
        return Build.VERSION.SDK_INT >= 23 ? res.getColor(id, null) : res.getColor(id);
    }

    public static int getResColor(Context context, int id) {
        return getResColor(context.getResources(), id);
    }

    public static Drawable getResDrawable(Resources res, int id) {
        return Build.VERSION.SDK_INT >= 21 ? res.getDrawable(id, null) : res.getDrawable(id);
    }

    public static Drawable getResDrawable(Context context, int id) {
        return getResDrawable(context.getResources(), id);
    }

    public static int getResDimensionPixelSize(Resources res, int id) {
        return res.getDimensionPixelSize(id);
    }

    /** 按名称取资源 id，name 形如 "drawable.icon"；没有时为 0 */
    public static int getResource(Context context, String name) {
        // Example: "drawable.icon" looks up name "icon" of type "drawable" in the app's package. A
        // name with no dot, or one starting with a dot, gives 0 without a lookup.
        int dot = name.indexOf('.');
        if (dot <= 0) return 0;
        return context.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
                context.getPackageName());
    }

    /** 按名称取多个资源 id */
    public static int[] getResource(Context context, String[] names) {
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) ids[i] = getResource(context, names[i]);
        return ids;
    }

    /** 取其他包 R 类中的资源 id，name 形如 "style.Theme_X"；没有时为 0 */
    public static int getResource(String pkg, String name) {
        int dot = name.indexOf('.');
        try {
            // Example: pkg "com.x" with "style.Theme_X" reads the static field Theme_X of class
            // com.x.R$style. A missing class, field or dot ends in the catch and gives 0.
            Class<?> clazz = Class.forName(pkg + ".R$" + name.substring(0, dot));
            return clazz.getField(name.substring(dot + 1)).getInt(null);
        } catch (Exception ex) {
            return 0;
        }
    }

    /** 打开 assets 中的文件；没有时为 null */
    public static InputStream getResource(AssetManager assets, String path) {
        try {
            // AssetManager paths are relative, so a leading slash is removed first.
            if (path.startsWith("/")) path = path.substring(1);
            return assets.open(path);
        } catch (Exception ex) {
            log.d("asset not found: " + path);
            return null;
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** 以虚拟密度取尺寸：dp 单位的值乘 density，其他单位按系统换算 */
    public static float getTrimDimension(Context context, int id, float density) {
        Resources res = context.getResources();
        TypedValue value = new TypedValue();
        res.getValue(id, value, true);
        // Only dimension values in dp are rescaled, for example 10dp with density 2 gives 20. px,
        // sp and other units use the real display metrics.
        if (value.type == TypedValue.TYPE_DIMENSION
                && (value.data & TypedValue.COMPLEX_UNIT_MASK) == TypedValue.COMPLEX_UNIT_DIP) {
            return TypedValue.complexToFloat(value.data) * density;
        }
        return res.getDimension(id);
    }

    public static View loadTrimLayout(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    public static View loadTrimLayout(Context context, int layout, ViewGroup parent) {
        // With a parent, the view is attached and inflate returns the parent rather than the new
        // view. With null, no parent is set and the root's layout attributes get no parameters.
        return LayoutInflater.from(context).inflate(layout, parent, parent != null);
    }

    public static View loadTrimLayout(Context context, int layout, float density) {
        return loadTrimLayout(context, layout, density, null);
    }

    /** 以虚拟密度加载布局：加载期间把显示密度换成 density */
    public static View loadTrimLayout(Context context, int layout, float density, ViewGroup parent) {
        // The DisplayMetrics object belongs to the shared Resources, so every dp conversion during
        // inflation sees the override. The finally puts the real density back even when inflation
        // throws. A density of 0 or less keeps the real one.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float old = metrics.density;
        if (density > 0) metrics.density = density;
        try {
            return LayoutInflater.from(context).inflate(layout, parent, parent != null);
        } finally {
            metrics.density = old;
        }
    }

    /** 以绝对位置加入子视图（FrameLayout 用边距，其他布局用 AbsoluteLayout 参数） */
    public static void addView(ViewGroup parent, View child, int left, int top, int width, int height) {
        ViewGroup.LayoutParams lp;
        // FrameLayout and other layouts place the child with left and top margins; AbsoluteLayout
        // uses its own x and y.
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(width, height);
            fp.leftMargin = left;
            fp.topMargin = top;
            lp = fp;
        } else if (parent instanceof AbsoluteLayout) {
            lp = new AbsoluteLayout.LayoutParams(width, height, left, top);
        } else {
            ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(width, height);
            mp.leftMargin = left;
            mp.topMargin = top;
            lp = mp;
        }
        parent.addView(child, lp);
    }

    /** 颜色变暗（各分量乘 0.8） */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value is scaled; hue, saturation and alpha stay. For example, a value of
        // 1.0 becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** 按宽度自动换行：每行尽量多放字符，保留原有的换行 */
    public static String autoSplitText(String text, Paint paint, float width) {
        if (text == null || width <= 0) return text;
        StringBuilder sb = new StringBuilder();
        // Carriage returns are dropped, and the limit -1 keeps trailing empty lines, so existing
        // line breaks survive one for one.
        String[] lines = text.replaceAll("\r", "").split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (paint.measureText(line) <= width) {
                sb.append(line);
            } else {
                float w = 0;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    float cw = paint.measureText(String.valueOf(c));
                    // Breaks before a character that would pass the width, but never at the start
                    // of a line, so a character wider than width still gets its own line. Example:
                    // with width 100 and 40-pixel characters, "abc" becomes "ab", a newline, then
                    // "c".
                    if (w + cw > width && w > 0) {
                        sb.append('\n');
                        w = 0;
                    }
                    sb.append(c);
                    w += cw;
                }
            }
            if (n < lines.length - 1) sb.append('\n');
        }
        return sb.toString();
    }

    // ---------------- 文件 ----------------

    /** 文件的完整路径：绝对路径不变，相对名称放在外部应用目录（已设置时）或内部文件目录 */
    public static String getFilePath(Context context, String name) {
        if (name.startsWith("/")) return name;
        if (name.startsWith("file://")) return Uri.parse(name).getPath();
        String dir = externalPath != null ? externalPath : context.getFilesDir().getAbsolutePath();
        return dir + "/" + name;
    }

    public static BitmapFactory.Options decodeBitmapOptionsFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the size and type fields of the returned options are
        // filled and no bitmap is kept.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** 地址对应的文件路径：file 地址直接取，content 地址查询其数据列 */
    public static String getAbsolutePath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        return getMediaPath(context, uri);
    }

    public static String getMediaPath(Context context, Uri uri) {
        if (uri == null) return null;
        // Repeats the file check so the method also works when called directly.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // Returns null when the provider has no row or no DATA column, or when the query
            // throws. The cursor is closed in every case.
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ex) {
            log.d("media path error", ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** 把地址的内容复制到外部应用目录下 name 的文件名，返回新路径；失败为 null */
    public static String copyUriData(Context context, Uri uri, String name) {
        String fn = name != null ? new File(Uri.parse(name).getPath() != null ? Uri.parse(name).getPath() : name).getName() : null;
        if (fn == null || fn.length() == 0) fn = String.valueOf(System.currentTimeMillis());
        // The copy goes to externalPath when set, otherwise to the cache directory. An existing
        // file with that name is overwritten.
        File dst = new File(externalPath != null ? externalPath : context.getCacheDir().getAbsolutePath(), fn);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) return null;
            os = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            return dst.getAbsolutePath();
        } catch (Exception ex) {
            log.d("copy uri error", ex);
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            try { if (os != null) os.close(); } catch (Exception ignored) { }
        }
    }

    private static Uri toContentUri(Context context, String path) {
        // A null hook, or one that returns anything other than a Uri, falls back to a plain file
        // Uri.
        if (fileAsContent != null) {
            Object uri = fileAsContent.copyAndInvoke(null, context, path);
            if (uri instanceof Uri) return (Uri) uri;
        }
        return Uri.fromFile(new File(path));
    }

    // ---------------- 打开系统页面 ----------------

    public static void openBrowser(Context context, String url) {
        openBrowser(context, url, null);
    }

    public static void openBrowser(Context context, String url, String type) {
        openBrowser(context, url, type, null, null);
    }

    /**
     * 用 VIEW 打开地址（可指定类型、包名和类名）；file 地址转成 content 地址并授权读取。
     */
    public static void openBrowser(Context context, String url, String type, String pkg, String cls) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        // A file address is switched to the content form and given read permission, so the
        // receiving app can open it.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uri = toContentUri(context, uri.getPath());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A blank type sets the data alone. A package without a class only limits which app may
        // answer.
        if (type != null && type.length() > 0) intent.setDataAndType(uri, type);
        else intent.setData(uri);
        if (pkg != null && pkg.length() > 0) {
            if (cls != null && cls.length() > 0) intent.setClassName(pkg, cls);
            else intent.setPackage(pkg);
        }
        // A context that is not an Activity, such as a service, needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity. If no app handles the intent, startActivity throws
        // ActivityNotFoundException to the caller.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 交给系统下载管理器下载，dirType 为公共目录类型（默认 Download） */
    public static long openDownload(Context context, String url, String title, String desc,
                                    String dirType, String subPath) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        if (title != null) req.setTitle(title);
        if (desc != null) req.setDescription(desc);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Without subPath, the file is named after the last segment of the url, for example
        // ".../app.apk" is saved as "app.apk".
        if (subPath == null) subPath = Uri.parse(url).getLastPathSegment();
        req.setDestinationInExternalPublicDir(dirType != null ? dirType : Environment.DIRECTORY_DOWNLOADS, subPath);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the download manager's id for this download, used to query or remove
        // it.
        return dm.enqueue(req);
    }

    public static void openCamera(Activity activity, int requestCode, String src) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo to src, so both write and read permission are granted on its
        // Uri. The result comes back to onActivityResult with requestCode.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, toContentUri(activity, src));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openFileChooser(Activity activity, int requestCode) {
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream. The picked
        // Uri comes back to onActivityResult with requestCode.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /** 系统裁剪：src 裁成 aspectX:aspectY、边长 size 的图片，输出到 dst */
    public static void openCrop(Activity activity, int requestCode, int aspectX, int aspectY, int size,
                                String src, String dst) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(toContentUri(activity, src), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // size is used for both output sides, whatever aspectX and aspectY are.
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        // uriOfPublic is used for the output only when both it and externalPath are set; otherwise
        // dst gets a plain file Uri. With return-data false, the image is written there rather
        // than returned in the result extras.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOfPublic != null && externalPath != null ?
                (Uri) uriOfPublic.copyAndInvoke(null, activity, dst) : Uri.fromFile(new File(dst)));
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, title);
    }

    /** 分享地址：file/content 地址作为附件，其他作为文本 */
    public static void shareLink(Context context, String title, String link) {
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) uri = toContentUri(context, uri.getPath());
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
        }
        startChooser(context, intent, title);
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Same rule as openBrowser: a context that is not an Activity needs the new-task flag.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** 能接收这个广播的接收器；没有时为 null */
    public static List<ResolveInfo> getBroadcast(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // An empty result is turned into null, so callers only need to test for null.
        return list == null || list.isEmpty() ? null : list;
    }

    // ---------------- 通知 ----------------

    public static void sendNotification(Context context, Intent intent, String ticker, Object data) {
        sendNotification(context, 0, intent, ticker, data);
    }

    public static void sendNotification(Context context, int requestCode, Intent intent, String ticker, Object data) {
        // Defaults: grade 1 is a message in the delegate's terms, and flags 0 add nothing.
        sendNotification(context, requestCode, 1, 0, intent, ticker, data);
    }

    public static void sendNotification(Context context, int requestCode, int grade, int flags,
                                        Intent intent, String ticker, Object data) {
        Notification noti = createNotification(context, requestCode, grade, flags, intent, ticker, data);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // requestCode also serves as the notification id, so a later call with the same code
        // replaces the notification being shown.
        nm.notify(requestCode, noti);
    }

    /**
     * data：String[]{标题, 内容}、Object[]{标题, 内容, 角标, 全屏, 来电通道, 常驻} 或 RemoteViews。
     * grade 交给 NOTIFICATION_DELEGATE 选通道（0 进度、其他消息、255 来电）。
     */
    public static Notification createNotification(Context context, int requestCode, int grade, int flags,
                                                  Intent intent, String ticker, Object data) {
        Notification.Builder builder = new Notification.Builder(context);
        // The same requestCode keys the PendingIntent. With FLAG_UPDATE_CURRENT, a repeated code
        // updates the extras of the existing PendingIntent instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi).setTicker(ticker).setAutoCancel(true).setWhen(System.currentTimeMillis());
        // A small icon of 0 falls back to the app's own icon.
        if (NOTIFICATION_SMALL_ICOM != 0) builder.setSmallIcon(NOTIFICATION_SMALL_ICOM);
        else builder.setSmallIcon(context.getApplicationInfo().icon);
        if (NOTIFICATION_LARGE_ICOM != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), NOTIFICATION_LARGE_ICOM));
        if (data instanceof RemoteViews) {
            // Custom views are not auto-cancelled and alert only the first time, so repeated
            // updates such as progress do not sound again.
            builder.setCustomContentView((RemoteViews) data).setAutoCancel(false).setOnlyAlertOnce(true);
        } else if (data instanceof Object[]) {
            // String[] is also an Object[], so the two-string form takes this branch too and only
            // sets title and text.
            Object[] arr = (Object[]) data;
            if (arr.length > 0 && arr[0] != null) builder.setContentTitle(String.valueOf(arr[0]));
            if (arr.length > 1 && arr[1] != null) builder.setContentText(String.valueOf(arr[1]));
            if (arr.length > 2 && arr[2] instanceof Integer) builder.setNumber((Integer) arr[2]);
            if (arr.length > 3 && Boolean.TRUE.equals(arr[3])) builder.setFullScreenIntent(pi, true);
            // Any Integer in the fifth slot moves the notification to grade 255, whatever its
            // value.
            if (arr.length > 4 && arr[4] instanceof Integer) grade = 255;
            if (arr.length > 5 && Boolean.TRUE.equals(arr[5])) builder.setOngoing(true);
        }
        // The delegate runs last, so its channel or category settings override anything set above.
        if (NOTIFICATION_DELEGATE != null) NOTIFICATION_DELEGATE.onDelegate(builder, grade);
        Notification noti = builder.build();
        // Extra flags are OR-ed onto the built notification, for example
        // Notification.FLAG_NO_CLEAR.
        noti.flags |= flags;
        return noti;
    }

    public static void cancelNotification(Context context) {
        // Id 0 matches the default requestCode of the shortest sendNotification.
        cancelNotification(context, 0);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    // ---------------- 网络 ----------------

    /**
     * 网络状态：0 无网络；低 4 位为网络类型（1 WIFI，2 移动，4 以太网，8 其他），0x10 表示已连接。
     */
    public static int isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network gives 0, which means both no type and not connected.
        if (info == null) return 0;
        int val;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: val = 1; break;
            case ConnectivityManager.TYPE_MOBILE: val = 2; break;
            case ConnectivityManager.TYPE_ETHERNET: val = 4; break;
            default: val = 8;
        }
        // Example: a connected WIFI network gives 0x11, and a mobile network still connecting
        // gives 2.
        if (info.isConnected()) val |= 0x10;
        return val;
    }

    public static boolean hasActiveNetwork(Context context) {
        // True only when the connected bit 0x10 is set; an active network that is not yet
        // connected counts as false.
        return (isNetworkAvailable(context) & 0x10) != 0;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the wlan0 interface is read. If wlan0 is absent, or reports no hardware
                // address, the loop ends and the WifiManager value is tried.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) break;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Each byte becomes two lower-case hex digits, joined by colons, which is the
                    // form UUIDUtil.init accepts.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm != null ? wm.getConnectionInfo() : null;
            if (wi != null && wi.getMacAddress() != null) return wi.getMacAddress().toLowerCase(Locale.US);
        } catch (Exception ex) {
            log.d("mac address error", ex);
        }
        return null;
    }

    // ---------------- 设备和版本 ----------------

    private static final String[] BRAND_NAME = {
            "unknown", "ZTE", "HUAWEI", "Xiaomi", "Meizu", "LENOVO", "Sony", "samsung", "vivo", "OPPO", "HONOR"
    };
    private static int brandCode = -1;

    /** 厂商代码：1 中兴，2 华为，3 小米，4 魅族，5 联想，6 索尼，7 三星，8 vivo，9 OPPO，10 荣耀，0 其他 */
    public static int getBrandCode() {
        // -1 means not yet computed, and the result is then cached for the process. Index 0 is
        // skipped, so no match gives 0.
        if (brandCode < 0) {
            int code = 0;
            for (int i = 1; i < BRAND_NAME.length; i++) {
                // Matches when either BRAND or MANUFACTURER equals a listed name, ignoring case;
                // the first listed name wins.
                if (BRAND_NAME[i].equalsIgnoreCase(Build.BRAND) || BRAND_NAME[i].equalsIgnoreCase(Build.MANUFACTURER)) {
                    code = i;
                    break;
                }
            }
            brandCode = code;
        }
        return brandCode;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        info.setVersionName(Build.VERSION.RELEASE);
        info.setVersionCode(Build.VERSION.SDK_INT);
        try {
            // The device id is read only when READ_PHONE_STATE is granted and the API level is
            // below 29. Otherwise the IMEI stays unset, and the other fields are still returned.
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 29) {
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) info.setImei(tm.getDeviceId());
            }
        } catch (Exception ex) {
            log.d("imei error", ex);
        }
        return info;
    }

    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bar area, so the size covers the full display.
        wm.getDefaultDisplay().getRealMetrics(dm);
        ScreenInfo info = new ScreenInfo();
        info.setWidthPixels(dm.widthPixels);
        info.setHeightPixels(dm.heightPixels);
        info.setDensityDpi(dm.densityDpi);
        info.setDensity(dm.density);
        return info;
    }

    /** 版本类型：版本名中 '-' 之后的部分（如 1.2.0-beta 为 beta），正式版为 null */
    public static String getVersionType(String versionName) {
        if (versionName == null) return null;
        int i = versionName.indexOf('-');
        // Only the first dash counts: "1.0-RC-2" gives "rc-2", while "1.0-" and "1.0" give null.
        return i >= 0 && i < versionName.length() - 1 ? versionName.substring(i + 1).toLowerCase(Locale.US) : null;
    }

    public static boolean isVersionBeta(String type) {
        // Any type other than "release" is treated as beta. null, which means there was no dash,
        // is not.
        return type != null && !"release".equals(type);
    }

    public static boolean isAppReleased(String versionName) {
        // Example: "1.0" and "1.0-release" count as released, while "1.0-beta" does not.
        return !isVersionBeta(getVersionType(versionName));
    }

    // ---------------- 进程设置 ----------------

    public static void installMultiDex(Context context) {
        try {
            // The class is loaded by reflection, so there is no compile-time dependency on the
            // library. When it is absent, the error is only logged.
            Class<?> md = Class.forName("android.support.multidex.MultiDex");
            md.getMethod("install", Context.class).invoke(null, context);
        } catch (Exception ex) {
            log.d("multidex error", ex);
        }
    }

    /** 放开 VM 策略（file:// 地址可以交给其他应用） */
    public static void ignoreStrictVmPolicy(Context context) {
        // An empty builder replaces any earlier VM policy with one that checks nothing. context is
        // not used.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** 关掉 Android P 的隐藏接口警告对话框 */
    public static void ignoreApiWarning(Context context, boolean show) {
        // Below API 28 nothing is done.
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getDeclaredMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field f = at.getDeclaredField("mHiddenApiWarningShown");
            f.setAccessible(true);
            // Setting the private flag to true makes the framework treat the warning as already
            // shown, so show true writes false. Throwable is caught because reflection on hidden
            // members can fail with errors, not only exceptions.
            f.setBoolean(thread, !show);
        } catch (Throwable ex) {
            log.d("api warning: " + ex);
        }
    }

    /** 记录调用处的异常 */
    public static void callErrorTracer(String where, Throwable ex) {
        log.d(where + " error", ex);
    }
}
