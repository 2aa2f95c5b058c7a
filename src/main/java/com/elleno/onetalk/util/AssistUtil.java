/*
 * Static helpers for the app's Android shell: folder sizing and cleanup, bitmap decoding, rotation
 * and QR rendering, overlay, autostart and notification settings screens, ringtones and audio
 * focus, log files, and a dispatcher for in-app links. The dispatcher starts at openExtUrl or
 * openExtUrlWithTitle. These fill user placeholders and route by prefix to openRtc, openInnerApp,
 * openInnerPkg, openChat, openLive or a web app. The call and live branches parse an ampersand
 * query with regexes into a JsonModal, which goes to RtcUtil, LiveUtil or a page. No state is kept
 * here; the code relies on CoreActivity instances, their preferences and HTTP client, and Logger,
 * and many methods log failures and return null, false or -1 instead of throwing.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiCloudEntryPage;
import com.elleno.onetalk.view.AuxiDepAuditInfoPage;
import com.elleno.onetalk.view.AuxiDepAuditListPage;
import com.elleno.onetalk.view.AuxiDevAppPage;
import com.elleno.onetalk.view.AuxiMeetingSettingPage;
import com.elleno.onetalk.view.AuxiTalkRecordPage;
import com.elleno.onetalk.view.AuxiWeChatBindPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.CoreFree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Used only through static members and has no instance fields, so every result depends on the
 * arguments, platform services and static app state such as CoreActivity.getActivity.
 */
public class AssistUtil {

    public static final String TAG = "AssistUtil";
    public static final int APP_ERROR = -2;

    /**
     * Sums the byte lengths of a file, or of every file under a directory, by recursion;
     * directories add nothing themselves, and an empty or unlistable directory contributes 0. With
     * clear set, each entry is deleted after it is counted.
     */
    public static long listFile(File file, boolean clear) {
        long size = 0;
        if (file.isDirectory()) {
            File[] fa = file.listFiles();
            if (fa != null && fa.length > 0) {
                for (File f : fa) {
                    size += listFile(f, clear);
                }
            }
        } else {
            size += file.length();
        }
        // The delete runs after the recursion so a directory's children are gone before the
        // directory itself is deleted, since File.delete refuses a non-empty directory. Its result
        // is ignored, so a failed delete still reports the size.
        if (clear) file.delete();
        return size;
    }

    /**
     * Sums the children of file but not file itself, and never deletes the top folder. When clear
     * is set, children whose names contain clearExcept are skipped entirely; for example
     * clearExcept "log" keeps "app.log". A plain file has no listing, so the result is 0.
     */
    public static long listFile(File file, boolean clear, String clearExcept) {
        long size = 0;
        if (file.exists()) {
            File[] fa = file.listFiles();
            if (fa != null) {
                for (File f : fa) {
                    // The exclusion applies only at the first level and only while clearing;
                    // deeper entries go through the two-argument overload, and plain measuring
                    // counts every child.
                    if (clear && clearExcept != null &&
                            f.getName().contains(clearExcept))
                        continue;
                    size += listFile(f, clear);
                }
            }
        }
        return size;
    }

    /**
     * The density threshold is compared strictly, so a density of exactly 2.0 still takes the
     * normal assets.
     */
    private static final float SCREEN_DP = 2.0f; //屏幕像素密度
    private static final String SCREEN_WILDCARD = "${dp}";
    private static final String SCREEN_HD = "hd_";

    /**
     * 适配屏幕大小
     */
    public static String adaptScreen(String text) {
        // Replaces every "${dp}" marker with "hd_" on denser screens or with nothing otherwise;
        // for example "img/${dp}logo.png" becomes "img/hd_logo.png" at density 3.0 and
        // "img/logo.png" at 2.0.
        text = text.replace(SCREEN_WILDCARD, CoreActivity.DEVICE_DENSITY > SCREEN_DP ? SCREEN_HD : "");
        return text;
    }

    /**
     * Only the action is set, read from the intent_action_notify string resource; no component,
     * flags or extras are added.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context.getString(R.string.intent_action_notify));
    }

    /**
     * The body is empty, so calling it has no effect.
     */
    public static void updateLauncherIcon() {
    }

    /**
     * Encodes url as a width-by-width QR code with no margin and error correction level H, then
     * overlays a logo badge in the center; level H lets the code still scan with part of its
     * modules covered. Returns null when ZXing cannot encode the text.
     */
    public static Bitmap createQRCodeWithLogo(Resources resources, String url, int width, Bitmap mBitmap) {
        try {
            // The logo is scaled to 2*qrWidth, a quarter of the width; with width 400, qrWidth is
            // 50 and the logo becomes 100 by 100.
            int qrWidth = width / 8;
            Hashtable<EncodeHintType, Object> hashtable = new Hashtable<>();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hashtable.put(EncodeHintType.MARGIN, 0);
            hashtable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, width, width, hashtable);
            final int matrixWidth = bitMatrix.getWidth();
            final int matrixHeight = bitMatrix.getHeight();
            final int matrixCenterX = matrixWidth / 2;
            final int matrixCenterY = matrixHeight / 2;

            Matrix mMatrix = new Matrix();
            // The two scale factors are independent, so a non-square logo is stretched to a
            // square.
            final float scaleX = qrWidth * 2f / mBitmap.getWidth();
            final float scaleY = qrWidth * 2f / mBitmap.getHeight();
            mMatrix.setScale(scaleX, scaleY);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mMatrix, false);

            // Adding the padding makes the badge 2*(qrWidth+padding) on each side; with width 400
            // that is 120 by 120, leaving a 10-pixel white frame around the 100-pixel logo.
            final int padding = 10;
            qrWidth += padding;
            final int qrWidth2 = qrWidth * 2;
            Bitmap mBitmap2 = Bitmap.createBitmap(qrWidth2, qrWidth2, Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(mBitmap2);
            // The black fill only shows in the corners outside the white rounded rectangle drawn
            // over the whole badge next.
            mCanvas.drawColor(Color.BLACK);

            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            RectF mRect = new RectF(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight());
            mPaint.setColor(Color.WHITE);
            mCanvas.drawRoundRect(mRect, padding, padding, mPaint);

            // The shader is translated by the padding so logo pixel (0,0) lands at badge pixel
            // (10,10), where the inner rounded rectangle starts; that rectangle is exactly the
            // logo size, so the clamped edges never stretch.
            BitmapShader mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix2 = new Matrix();
            matrix2.setTranslate(padding, padding);
            mBitmapShader.setLocalMatrix(matrix2);
            mPaint.setShader(mBitmapShader);
            mRect = new RectF(padding, padding, mBitmap.getWidth() + padding, mBitmap.getHeight() + padding);
            mCanvas.drawRoundRect(mRect, padding, padding, mPaint);

            // Builds the final image pixel by pixel: inside the open square of half-size qrWidth
            // around the center, colors come from the badge, and everywhere else from the QR
            // modules. With width 400 the badge region spans x and y from 141 to 259, and x 141
            // maps to badge column 1.
            int[] pixels = new int[width * width];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    if (x > matrixCenterX - qrWidth && x < matrixCenterX + qrWidth
                            && y > matrixCenterY - qrWidth && y < matrixCenterY + qrWidth) {
                        pixels[y * matrixWidth + x] = mBitmap2.getPixel(x - matrixCenterX + qrWidth, y - matrixCenterY + qrWidth);
                        continue;
                    }
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = Color.BLACK;
                    } else {
                        pixels[y * width + x] = Color.WHITE;
                    }
                }
            }
            // The badge has been copied into the pixel array, so its memory is released before the
            // result bitmap is allocated.
            mBitmap2.recycle();
            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * Keeps the string resource file_caches only up to the first '/' after its first character and
     * appends filename; for example "/data/caches" gives "/data/" plus filename. Without such a
     * '/', indexOf gives -1, the prefix becomes empty and filename is passed on alone.
     */
    public static String getWorkPath(Context context, String filename) {
        int aid = R.string.file_caches;
        String path = context.getString(aid);
        int semi = path.indexOf('/', 1) + 1;
        return AppUtil.getFilePath(context, path.substring(0, semi) + filename);
    }

    /**
     * Unlike getWorkPath, keeps the whole file_caches path and adds a '/' before filename.
     */
    public static String getCachePath(Context context, String filename) {
        int aid = R.string.file_caches;
        String path = context.getString(aid);
        return AppUtil.getFilePath(context, path + "/" + filename);
    }

    /**
     * Opens the system detail screen for this package in a new task; a failed launch is only
     * logged.
     */
    @TargetApi(9)
    public static void showAppSettings(CoreActivity main) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + main.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intent);
        } catch (Exception e) {
            main.log.d("show settings error", Logger.LEVEL_WARN);
        }
    }

    /**
     * Reports whether the app may draw over other apps. On API 23 and above it calls
     * Settings.canDrawOverlays through reflection; on 18 to 22 it asks AppOpsManager.checkOp;
     * older versions always return true. Any reflective or service failure returns false.
     */
    public static boolean checkOverlay(CoreActivity main) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Method canDrawOverlays;
                canDrawOverlays = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                return (Boolean) canDrawOverlays.invoke(null, main);
            }
            if (Build.VERSION.SDK_INT >= 18) {
                Object appOps = main.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps == null) {
                    return false;
                }
                Class<?> appOpsClass = appOps.getClass();
                Class<?>[] paramTypes = new Class[3];
                paramTypes[0] = Integer.TYPE;
                paramTypes[1] = Integer.TYPE;
                paramTypes[2] = String.class;
                Method method = appOpsClass.getMethod("checkOp", paramTypes);
                if (method == null) {
                    return false;
                }
                Object[] args = new Object[3];
                // Outside an incoming binder call, Binder.getCallingUid gives the app's own uid,
                // so the check is for this package.
                args[0] = 24; //AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                args[1] = Binder.getCallingUid();
                args[2] = main.getPackageName();
                int m = (Integer) method.invoke(appOps, args);
                return m == AppOpsManager.MODE_ALLOWED;
            }
            return true;
        } catch (Exception e) {
            main.log.d("check overlay error", Logger.LEVEL_WARN);
            return false;
        }
    }

    /**
     * On API 23 and above the overlay-permission action is read from Settings by reflection and
     * opened for this package; older versions get the plain app details screen. Failures are only
     * logged.
     */
    @TargetApi(9)
    public static void requestOverlay(CoreActivity main) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                String action = (String) field.get(null);
                Intent intent = new Intent(action, Uri.parse("package:" + main.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + main.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(intent);
            }
        } catch (Exception e) {
            main.log.d("request overlay error", Logger.LEVEL_WARN);
        }
    }

    /**
     * Layout parameters for a floating window at the given size and position. Apps on API 26 and
     * above must use TYPE_APPLICATION_OVERLAY. NOT_FOCUSABLE leaves key input to the window
     * behind, and NOT_TOUCH_MODAL lets touches outside the window pass through.
     */
    public static WindowManager.LayoutParams newOverlay(int width, int height, int left, int top) {
        return new WindowManager.LayoutParams(width, height, left, top,
                (Build.VERSION.SDK_INT >= 26) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Divides by 1024 until the value drops below 1024, counting steps to pick the unit; for
     * example 1536 becomes 1.5 with "K". msg must take a double and then a string, and Locale.US
     * keeps '.' as the decimal mark.
     */
    public static String toByteUnit(String msg, double v) {
        String[] bu = {"B", "K", "M", "G"};
        int bun = 0;
        while (v >= 1024) {
            bun++;
            v /= 1024;
        }
        return String.format(Locale.US, msg, v, bu[bun]);
    }

    /**
     * Formats with one decimal, for example 1048576 gives "1.0M".
     */
    public static String toByteUnit(double v) {
        return toByteUnit("%.1f%s", v);
    }

    /**
     * Picks a power-of-two inSampleSize so the decoded size fits within the limits. Example: a
     * 5000 by 3000 image with limits 2000 by 2000: the width loop stops at 2 because 2500/2 is
     * below 2000; 5000/2 is still over 2000, so it doubles to 4. The height check then finds 750,
     * which fits. The result is 4, giving 1250 by 750.
     */
    public static void calculateSample(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        options.inSampleSize = 1;
        if (options.outWidth > maxWidth) {
            int bs = options.outWidth / 2;
            // bs is half the source size, so this loop leaves the sample one step short of
            // fitting, and the check below adds the final doubling only when it is still needed.
            while ((bs / options.inSampleSize) >= maxWidth)
                options.inSampleSize *= 2;
            if ((options.outWidth / options.inSampleSize) > maxWidth)
                options.inSampleSize *= 2;
        }
        // The height pass starts from the width's result, so it can only raise the sample further,
        // never lower it.
        if ((options.outHeight / options.inSampleSize) > maxHeight) {
            int bs = options.outHeight / 2;
            while ((bs / options.inSampleSize) >= maxHeight)
                options.inSampleSize *= 2;
            if ((options.outHeight / options.inSampleSize) > maxHeight)
                options.inSampleSize *= 2;
        }
    }

    /**
     * Reads only the dimensions first, then does a sampled decode when either side is over its
     * limit, or a plain full decode otherwise. When the file cannot be decoded, the plain path
     * runs and its null is returned.
     */
    public static Bitmap decodeBigBitmap(String filename, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        Bitmap bitmap;
        if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
            options.inJustDecodeBounds = false;
            calculateSample(options, maxWidth, maxHeight);
            bitmap = BitmapFactory.decodeFile(filename, options);
        } else {
            bitmap = BitmapFactory.decodeFile(filename);
        }

        return bitmap;
    }

    /**
     * Caps both sides at 2000 pixels.
     */
    public static Bitmap decodeBigBitmap(String filename) {
        return decodeBigBitmap(filename, 2000, 2000);
    }

    /**
     * Decodes the whole image, rotates it by degrees with filtering and overwrites the same file
     * as JPEG at quality 80, whatever the original format was. If decoding returns null, the file
     * is not touched.
     */
    public static void rotateBitmap(String filename, int degrees) {
        Bitmap bitmap = null, rotateBitmap = null;
        FileOutputStream fos = null;
        try {
            bitmap = BitmapFactory.decodeFile(filename);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(degrees);

                rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // Opening the output stream truncates the file, so the rotated bitmap must already
                // exist in memory before this line.
                fos = new FileOutputStream(filename);
                rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
        } catch (Exception e) {
            Logger.t(TAG, "rotate bitmap error", e);
        }
        // Cleanup runs after the try block whether or not it failed: both bitmaps are recycled and
        // the stream closed.
        if (bitmap != null)
            bitmap.recycle();
        if (rotateBitmap != null)
            rotateBitmap.recycle();
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.t(TAG, "close error", e);
            }
        }
    }

    /**
     * Returns the uppercase hex SHA-1 of the file's bytes, or null when the file is missing or the
     * algorithm is unavailable.
     */
    public static String toSHA1(File file) {
        String sha1 = null;
        if (file.exists()) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (Exception e) {
                Logger.t(TAG, "SHA1 error", e);
            }
            if (md != null) {
                DigestInputStream is = null;
                try {
                    FileInputStream input = new FileInputStream(file);
                    is = new DigestInputStream(input, md);
                    // The read loop has an empty body because DigestInputStream feeds every byte
                    // it reads into md; reading to end of stream is what computes the digest.
                    byte[] buf = new byte[DataUtil.BUFFER_LENGTH];
                    while (is.read(buf) != -1) ;
                } catch (Exception e) {
                    Logger.t(TAG, "read error", e);
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Logger.t(TAG, "close error", e);
                    }
                }
                byte[] d = md.digest();
                sha1 = LangUtil.toHex(d).toUpperCase();
            }
        }
        return sha1;
    }

    /**
     * Wraps the context in an AppCompat light theme without an action bar, so AppCompat widgets
     * built from it find their theme attributes.
     */
    public static Context newCompactTheme(Context context) {
        return new ContextThemeWrapper(context, com.zhihu.matisse.R.style.Theme_AppCompat_Light_NoActionBar);
    }

    /**
     * Uses the context's own theme, unlike buildDialog.
     */
    public static AlertDialog.Builder newCompactBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Same themed wrapper as newCompactTheme, applied before building the dialog.
     */
    public static AlertDialog.Builder buildDialog(Context context) {
        Context ctx = new ContextThemeWrapper(context, com.zhihu.matisse.R.style.Theme_AppCompat_Light_NoActionBar);
        return new AlertDialog.Builder(ctx);
    }

    /**
     * Turns the hex hashCode of cid into nested folders of two characters each, then adds cid and
     * an optional extension. For example hex "1a2b3c" with ext "jpg" gives "1a/2b/3c/" plus cid
     * plus ".jpg". A negative hashCode yields eight hex digits, so depth is at most four.
     */
    public static String getPathByCid(String cid, String ext) {
        String hex = Integer.toHexString(cid.hashCode());
        StringBuilder path = new StringBuilder();
        for(int i = 0, len = hex.length(); i < len; i++) {
            path.append(hex.charAt(i));
            if (i %2 == 1) path.append('/');
        }
        // With an odd digit count the last folder has one character and no trailing '/', so one is
        // added; for example "abc" becomes "ab/c/".
        char last = path.charAt(path.length() - 1);
        if (last != '/') path.append('/');
        path.append(cid);
        if (ext != null) path.append('.').append(ext);
        return path.toString();
    }

    /**
     * Returns null below API 14, so callers must allow for having no lifecycle tracker.
     */
    public static CoreFree setLifecycle(CoreActivity main) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AppLifecycle(main);
        }
        return null;
    }

    /** the mail and board service: the main setting "service_url", by default the given host */
    private static String serviceUrl(CoreActivity main) {
        // When the main preferences hold no "service_url", the fixed default host is used.
        return main.getMainPref().getString("service_url", "https://www.service-one.example");
    }

    /**
     * Sends text url-encoded in the query and passes file to reqText. A null response is the only
     * failure signal, and it triggers one retry on a second fixed host; the method returns the
     * text or null if both attempts fail.
     */
    public static String sendMail(CoreActivity main, String text, File file) {
        String rsp = main.getMainHttp().reqText(serviceUrl(main) + "/cgi-bin/mail/send.txt?%s",
                new Object[]{NetA2Mapper.encodeUrl(text)}, file);
        if (rsp == null) {
            rsp = main.getMainHttp().reqText("https://lab.service-two.example/otapp/cgi-bin/mail/send.txt?%s",
                    new Object[]{NetA2Mapper.encodeUrl(text)}, file);
        }
        return rsp;
    }

    /**
     * remove chooses the "pop" endpoint name, otherwise "map"; key goes into the query unencoded,
     * and an access-token header is always sent.
     */
    public static String mapBoard(CoreActivity main, String key, boolean remove) {
        return main.getMainHttp().reqText(serviceUrl(main) + "/cgi-bin/user/cache/%s.txt?%s",
                new Object[]{remove ? "pop" : "map", key},
                null, new String[]{"x-access-token", "YOUR_ACCESS_TOKEN"});
    }

    /**
     * Same request shape as mapBoard, against the delete endpoint.
     */
    public static String delBoard(CoreActivity main, String key) {
        return main.getMainHttp().reqText(serviceUrl(main) + "/cgi-bin/user/cache/del.txt?%s",
                new Object[]{key}, null, new String[]{"x-access-token", "YOUR_ACCESS_TOKEN"});
    }

    /**
     * Wakes the app for an incoming push in one of three ways and returns whether that step
     * succeeded. Only the plain launch branch can return false.
     */
    public static boolean startMain(Context context, String data) {
        boolean start;
        // A system phone call in progress takes priority: the push data goes to
        // RtcService.callBusy instead of any UI.
        if (RtcUtil.isSystemCalling(context)) {
            Logger.t("XG", "notify busy ...", Logger.LEVEL_INFO);
            RtcService.callBusy(context, data);
            start = true;
        } else if (Build.VERSION.SDK_INT >= 29) {
            Logger.t("XG", "notify user ...", Logger.LEVEL_INFO);

            JsonModal callData = data == null ? new JsonModal(false) : new JsonModal(data);
            callData.remove("_xg_");
            callData.remove("talk");
            ChatHandler.showGhost(context, callData, true, 255, 0);
            start = true;
        } else {
            // On older versions the main activity is launched by the string resource
            // intent_action_main in a new task, and the raw push text rides along as "extra_push".
            try {
                TaskDispatcher.createUiHandler();
                Intent launchIntent = new Intent(context.getString(R.string.intent_action_main));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (data != null) launchIntent.putExtra("extra_push", data);
                context.startActivity(launchIntent);
                start = true;
            } catch (Exception e) {
                Logger.t(TAG, "start error", e);
                start = false;
            }
        }
        return start;
    }

    /**
     * Tries a chain of install launches and returns true as soon as one startActivity does not
     * throw, which only means an installer screen opened. The same intent object is reused, so
     * flags and data from earlier attempts carry into later ones.
     */
    public static boolean installApk(Context context, File file) {
        if (file.exists()) {
            final Intent install = new Intent(Intent.ACTION_VIEW);
            try {
                // First attempt: a content URI from ExternalFileProvider with a read grant, so the
                // installer can open a file private to this app.
                Uri fileUri = ExternalFileProvider.getUriForFile(context, file);
                install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
                return true;
            } catch (Exception e) {
                Logger.t(TAG, "install error", e);
            }
            // Second attempt: a raw file URI plus NEW_TASK; newer platforms can reject file URIs
            // passed between apps, which lands in the catch.
            try {
                Uri fileUri = Uri.fromFile(file);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                context.startActivity(install);
                return true;
            } catch (Exception e) {
                Logger.t(TAG, "install error", e);
            }
            // The next two attempts aim the intent at specific package-installer activities,
            // keeping the data and flags set before.
            try {
                install.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
                context.startActivity(install);
                return true;
            } catch (Exception e) {
                Logger.t(TAG, "install error", e);
            }
            try {
                install.setComponent(new ComponentName("com.google.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
                context.startActivity(install);
                return true;
            } catch (Exception e) {
                Logger.t(TAG, "install error", e);
            }
            // Last resort: AppInstaller runs on the absolute path, and its result string decides
            // the return value.
            AppInstaller installer = new AppInstaller(file.getAbsolutePath());
            String result = installer.install();
            Logger.t("AppInstaller", "install result: " + result, Logger.LEVEL_INFO);
            return AppInstaller.isSuccess(result);
        }
        // a missing file is not reported as a failure
        return true;
    }

    /**
     * Reads one string from the application's manifest meta-data. Returns null when there is no
     * meta-data bundle, no such key, or when the package lookup fails.
     */
    public static String getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo i = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (i.metaData != null) {
                return i.metaData.getString(key);
            }
        } catch (Exception e) {
            Logger.t(TAG, "get meta data error", e);
        }
        return null;
    }

    /**
     * On API 19 and above a TaskReflex calling WebView.setWebContentsDebuggingEnabled(true) is
     * given to TaskDispatcher.postIfNot, and the log line is written right away, possibly before
     * that call runs.
     */
    @TargetApi(19)
    public static void enableWebviewDebugging() {
        if (Build.VERSION.SDK_INT >= 19) {
            TaskDispatcher.postIfNot(new TaskReflex(WebView.class, "setWebContentsDebuggingEnabled",
                    new Class[]{boolean.class}, new Object[]{true}));
            Logger.t(TAG, "Webview Debugging enabled!", Logger.LEVEL_INFO);
        }
    }

    /**
     * Returns the text after the first '?', an empty string when '?' is last, or null when there
     * is none; for example "a?b=1" gives "b=1".
     */
    public static String getUriQueryString(String uri) {
        int qsi = uri.indexOf('?');
        if (qsi == -1) return null;
        return uri.substring(qsi + 1);
    }

    // a leading '#' keeps the existing log; each '$' is replaced by a time conversion of the current time
    public static void openFileLog(String pname, int qsi) {
        // The name starts after index qsi, and names of three characters or fewer are ignored; the
        // length check runs before the '#' is removed.
        String fn = pname.substring(qsi + 1);
        if (fn.length() > 3) {
            boolean clear = true;
            if (fn.charAt(0) == '#') {
                clear = false;
                fn = fn.substring(1);
            }
            int marki = fn.indexOf('$');
            if (marki != -1) {
                // The first '$' becomes "%t" and each later one "%<t", so every time conversion
                // reuses the single timestamp argument. For example "#log-$Y$m$d.txt" becomes
                // "log-%tY%<tm%<td.txt", which is formatted to a year, month and day and opened
                // without clearing. Any other '%' in the name is also read as a format specifier.
                fn = fn.substring(0, marki) + "%t" + fn.substring(marki + 1);
                while (true) {
                    int vari = fn.indexOf('$');
                    if (vari == -1) break;
                    fn = fn.substring(0, vari) + "%<t" + fn.substring(vari + 1);
                }
                fn = String.format(fn, System.currentTimeMillis());
            }
            Logger.openFileLog(fn, clear);
        }
    }

    /**
     * The release log is cleared on open when it is missing, at least 1 MiB, or last modified 12
     * hours ago or more (43,200,000 ms); otherwise it is kept and extended.
     */
    public static void openFileLog(Context context) {
        String filename = AppUtil.getFilePath(context, context.getString(R.string.file_log_release));
        File file = new File(filename);
        boolean purge = !file.exists() || file.length() >= 1024*1024 || System.currentTimeMillis() - file.lastModified() >= 1000*60*60*12;
        Logger.openFileLog(filename, purge);
    }

    /**
     * Files larger than 10 MiB (10,485,760 bytes) are renamed aside with a timestamp before the
     * extension, so "app.log" becomes "app-" plus year, month, day, hour, minute and second plus
     * ".log". The name is split at its last '.', so it must contain one.
     */
    public static void rollLogFile(String filename) {
        File file = new File(filename);
        if (file.exists() && file.length() > 1024*1024*10) {
            int exti = filename.lastIndexOf('.');
            File bak = new File(String.format("%s-%tY%<tm%<td%<tH%<tM%<tS%s", filename.substring(0, exti),
                    System.currentTimeMillis(), filename.substring(exti)));
            // The rename result is ignored; if it fails, the big file stays in place.
            file.renameTo(bak);
        }
    }

    /**
     * Empties an existing file by writing a zero-length byte array through DataUtil.copyTo; a
     * missing file is left missing.
     */
    public static void clearLogFile(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            DataUtil.copyTo(new byte[0], file, false);
        }
    }

    /**
     * Opens a one-to-one call from a link of the form "[audio:]tag:uid[?setup]". The tag picks the
     * payload: "appid" is "2", "meeting" is "3", anything else is "1". Setup options are added to
     * the JsonModal only when present. Example: "audio:meeting:123?title=A&hd=1" gives uid "123",
     * name "A", audio, payload "3" and hd 1, and because noPreset is false it opens the meeting
     * settings page with these params instead of calling RtcUtil.open.
     */
    public static void openPeerRtc(AjwxPort port, String person) {
        boolean isAudio = false;
        if (person.startsWith("audio:")) {
            person = person.substring(6);
            isAudio = true;
        }
        int hd = -1, layer = -1, mute = -1, mode = -1;
        boolean noPreset = false, quick = false;
        String title = null;
        // The text after an optional "audio:" must contain ':', because the tag is cut at its
        // first colon.
        int qsi = person.indexOf(':');
        String tag = person.substring(0, qsi);
        String uid = person.substring(qsi + 1);
        final String payload;
        if (tag.equals("appid")) {
            payload = "2";
        } else if (tag.equals("meeting")) {
            payload = "3";
        } else {
            payload = "1";
        }
        Matcher m;
        qsi = uid.indexOf('?');
        if (qsi != -1) {
            final String setup = uid.substring(qsi + 1);
            uid = uid.substring(0, qsi);
            // Each key is anchored to the start or an '&', so "xtitle=" never matches "title". The
            // single-digit patterns reject longer values, so "hd=10" leaves hd unset.
            m = Pattern.compile("(^|&)title=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                title = m.group(2);
            }
            m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                mode = Integer.parseInt(m.group(2));
                // An explicit mode overrides the "audio:" prefix: mode 1 means audio and any other
                // number means video.
                isAudio = (mode == 1);
            }
            m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                hd = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)layer=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                layer = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                mute = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)noPreset=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                noPreset = Boolean.parseBoolean(m.group(2));
            }
            m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        // A missing title falls back to the fixed default display name.
        if (title == null) {
            title = "匿名";
        }
        JsonModal json = new JsonModal(false);
        json.put("uid", uid);
        json.put("name", title);
        json.put("isAudio", isAudio);
        json.put("payload", payload);
        json.put("talkView", "?*");

        if (hd != -1) json.put("hd", hd);
        if (layer != -1) json.put("layer", layer);
        if (mute != -1) json.put("mute", mute);
        if (mode != -1) json.put("mode", mode);
        if (quick) json.put("quick", quick);

        if ("3".equals(payload) && !noPreset) {
            JsonModal extra = new JsonModal(false);
            extra.put("params", json);
            FixUtil.openPage(port, AuxiMeetingSettingPage.class, "进入会议", extra);
        } else {
            RtcUtil.open(port, json);
        }
    }

    /**
     * Opens a group call from "[video:]ids[?setup]", defaulting to audio only unless the "video:"
     * prefix is given. An "invitees" option replaces the id list before splitting. Ids of 11
     * characters or fewer are collected into one comma-joined "invitees" string; longer ids become
     * {uid, name} entries under "users".
     */
    public static void openGroupRtc(AjwxPort port, String origin) {
        String gid;

        boolean audioOnly = true;
        if (origin.startsWith("video:")) {
            gid = origin.substring(6);
            audioOnly = false;
        } else gid = origin;

        int hd = -1, mute = -1;
        boolean quick = false;
        String person = null, group = null;
        int qsi = gid.indexOf('?');
        if (qsi != -1) {
            String setup = gid.substring(qsi + 1);
            gid = gid.substring(0, qsi);
            Matcher m = Pattern.compile("(^|&)title=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                person = m.group(2);
            }
            m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                // Any mode other than "1" turns video on, even without the prefix.
                audioOnly = "1".equals(m.group(2));
            }
            m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                hd = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)invitees=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                gid = m.group(2);
            }
            m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                mute = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        if (person == null) {
            person = "匿名";
        }
        // Names are matched to ids by position and padded with the default name; for example ids
        // "12345,abcdefghijkl" with title "A" give names "A" and the default. The short id "12345"
        // goes to invitees but still uses up name slot 0, so "abcdefghijkl" gets the default name.
        final String[] users = gid.split(",");
        String[] names = person.split(",");
        if (names.length < users.length) {
            String[] first = names;
            names = new String[users.length];
            System.arraycopy(first, 0, names, 0, first.length);
            for (int i = first.length; i < users.length; i++) {
                names[i] = "匿名";
            }
        }
        JsonModal json = new JsonModal(false);
        json.put("isAudio", audioOnly);
        // push opens the "users" list and each push(false) opens one entry, whose puts land inside
        // it until pop; the final pop closes the list, which stays present even if every id is
        // short.
        json.push("users", true); //['uid', 'name']
        for (int i = 0; i < users.length; i++) {
            if (users[i].length() <= 11) {
                if (group == null) group = users[i];
                else group += "," + users[i];
            } else {
                json.push(false);
                json.put("uid", users[i]);
                json.put("name", names[i]);
                json.pop();
            }
        }
        json.pop();
        json.put("talkView", "?*");

        if (hd != -1) json.put("hd", hd);
        if (mute != -1) json.put("mute", mute);
        if (quick) json.put("quick", quick);

        if (group != null) {
            json.put("invitees", group);
        }
        RtcUtil.open(port, json);
    }

    /**
     * Parses a "meeting?..." link into access and pin codes, audio or video mode, hd, mute and
     * quick, then opens the meeting dialog on CoreActivity.getActivity(-1). The part before '?' is
     * dropped, and mode defaults to audio, with any value other than "1" meaning video.
     */
    public static void openMeetRtc(String origin) {
        boolean isAudio = true;
        int hd = -1, mute = -1;
        boolean quick = false;
        String accessCode = null, pinCode = null;
        int qsi = origin.indexOf('?');
        if (qsi != -1) {
            String setup = origin.substring(qsi + 1);
            origin = origin.substring(0, qsi);
            Matcher m = Pattern.compile("(^|&)accessCode=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                accessCode = m.group(2);
            }
            m = Pattern.compile("(^|&)pinCode=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                pinCode = m.group(2);
            }
            m = Pattern.compile("(^|&)mode=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                isAudio = "1".equals(m.group(2));
            }
            m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                hd = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(setup);
            if (m.find()) {
                mute = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(setup);
            if (m.find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        JsonModal json = new JsonModal(false);
        json.put("isAudio", isAudio);
        if (accessCode != null) json.put("accessCode", accessCode);
        if (pinCode != null) json.put("pinCode", pinCode);

        if (hd != -1) json.put("hd", hd);
        if (mute != -1) json.put("mute", mute);
        if (quick) json.put("quick", quick);

        CoreActivity main = CoreActivity.getActivity(-1);
        AuxiTalkRecordPage.openMeetingDialog(main, json);
    }

    /**
     * During an ongoing call, a non-null link first gets a chance to resume a live session; if not
     * resumed, a toast explains why and nothing opens.
     */
    public static void openRtc(AjwxPort port, String uriQueryString) {
        if (RtcUtil.isTalking()) {
            if (uriQueryString != null && RtcUtil.restoreLive(uriQueryString))
                return;
            if (LiveUtil.isSetUp()) {
                CommonUtil.toast("不能加入会议");
            } else {
                CommonUtil.toast("您正在通话中");
            }
            return;
        }
        final AjwxPort core = FixUtil.fixPort(port);
        // "group:" is tested before "call", and "call" strips only those four letters, so whatever
        // follows it, such as "video:", reaches openGroupRtc unchanged.
        if (uriQueryString.startsWith("group:")) {
            String gid = uriQueryString.substring(6);
            AssistUtil.openGroupRtc(core, gid);
        } else if (uriQueryString.startsWith("call")) {
            String gid = uriQueryString.substring(4);
            AssistUtil.openGroupRtc(core, gid);
        } else if (uriQueryString.startsWith("meeting?")) {
            // Only "meeting?" takes this branch, and the whole string is passed on; "meeting:"
            // without the '?' goes to openPeerRtc with payload "3".
            AssistUtil.openMeetRtc(uriQueryString);
        } else {
            AssistUtil.openPeerRtc(core, uriQueryString);
        }
    }

    /**
     * Resolves a page name against the home setting of the activity at index 0.
     */
    public static String getAbsUrlWithHome(String abs) {
        CoreActivity main = CoreActivity.getActivity(0);
        CoreInfo info = (CoreInfo) main.getSetting();
        return info.getAbsUrlWithHome(abs);
    }

    /**
     * Opens a built-in screen chosen by the part of path before '?'; parameters come raw from
     * getQueryParameter and are URL-decoded only where noted. Any name not matched falls through
     * to the final unsupported branch.
     */
    public static void openInnerApp(AjwxPort port, String path) {
        String query = getUriQueryString(path);
        // Strips the query together with its '?'; for example "audit?orgId=7&uid=9" leaves "audit"
        // and query "orgId=7&uid=9".
        if (query != null) path = path.substring(0, path.length() - query.length() - 1);
        if (path.equals("cloud")) {
            FixUtil.openPage(port, AuxiCloudEntryPage.class, null,
                    "云盘", "search", "home_edit3", null);
        } else if (path.equals("audit")) {
            // Without a non-empty orgId the audit branch opens nothing and shows no message.
            String orgId = query != null ? getQueryParameter(query, "orgId") : null;
            if (!TextUtils.isEmpty(orgId)) {
                String uid = getQueryParameter(query, "uid");
                String title = getQueryParameter(query, "title");
                JsonModal extra = new JsonModal(false);
                extra.put("orgId", orgId);
                // A uid picks the single-entry info page; without one, the list page opens. Each
                // has its own default title.
                if (TextUtils.isEmpty(uid)) {
                    if (TextUtils.isEmpty(title)) title = "部门审核";
                    FixUtil.openPage(port, AuxiDepAuditListPage.class, title,
                            "search", "home_edit3", extra);
                } else {
                    if (TextUtils.isEmpty(title)) title = "审核信息";
                    extra.put("uid", uid);
                    FixUtil.openPage(port, AuxiDepAuditInfoPage.class, title, extra);
                }
            }
        } else if (path.equals("dev-app-list")) {
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT2");
            head.put("text", "内测小程序");
            head.put("entry", "search");
            head.put("resId", "10");
            FixUtil.openPage(port, AuxiDevAppPage.class, head, null);
        } else if (path.equals("contacts")) {
            JsonModal extra = new JsonModal(false);
            // push followed at once by pop leaves an empty "wrap" entry in extra for the web page.
            extra.push("wrap", false);
            extra.pop();
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT2");
            head.put("text", "通讯录");
            head.put("entry", "onClickHead");
            head.put("button", "home_edit2");
            FixUtil.openWebPage(port, getAbsUrlWithHome("tab-contacts.html?tab=0"), head, extra);
        } else if (path.equals("my")) {
            JsonModal extra = new JsonModal(false);
            extra.push("wrap", false);
            extra.pop();
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT2");
            head.put("text", "我的");
            head.put("entry", "onClickHead");
            head.put("button", "home_edit4");
            FixUtil.openWebPage(port, getAbsUrlWithHome("tab-me.html"), head, extra);
        } else if (path.equals("chats") || path.equals("add-home")) {
            JsonModal extra = new JsonModal(false);
            extra.push("wrap", false);
            extra.pop();
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT2");
            head.put("text", "消息");
            head.put("entry", "onClickHead");
            head.put("button", "home_edit1");
            FixUtil.openWebPage(port, getAbsUrlWithHome("index.html?tab=0&btn=" + path), head, extra);
        } else if (path.equals("search-chats")) {
            JsonModal extra = new JsonModal(false);
            extra.push("wrap", false);
            extra.pop();
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT2");
            head.put("text", "消息");
            head.put("entry", "onClickHead");
            head.put("button", "home_edit1");
            FixUtil.openWebPage(port, getAbsUrlWithHome("index.html?tab=0&close=1&btn=" + path), head, extra);
        } else if (path.equals("works")) {
            JsonModal extra = new JsonModal(false);
            extra.push("wrap", false);
            extra.pop();
            JsonModal head = new JsonModal(false);
            head.put("key", "AuxiTitleBarT1");
            head.put("text", "工作台");
            FixUtil.openWebPage(port, getAbsUrlWithHome("tab-work.html"), head, extra);
        } else if (path.equals("news")) {
            // The topic value is inserted as-is as a bare query token, so topic "abc" loads
            // "tab-market.html?abc&v=$t". The title is URL-decoded, and the page without a topic
            // gets a quickRender scope instead.
            String topic = null, topicTitle = null;
            if (query != null) {
                topic = getQueryParameter(query, "topic");
            }
            if (topic != null) {
                if (query != null) {
                    topicTitle = getQueryParameter(query, "topicTitle");
                }
                String title;
                if (TextUtils.isEmpty(topicTitle)) {
                    title = "动态";
                } else {
                    title = NetA2Mapper.decodeUrl(topicTitle);
                }
                FixUtil.openWebPage(port, getAbsUrlWithHome("tab-market.html?" + topic + "&v=$t"),
                        title, null);
            } else {
                JsonModal scope = new JsonModal(false);
                scope.put("quickRender", "MainRootRender");
                FixUtil.openWebPage(port, getAbsUrlWithHome("tab-market.html"), (JsonModal) null, scope);
            }
        } else if (path.equals("drawpad")) {
            FixUtil.openDrawPadWithQuery(port, query);
        } else if (path.equals("page")) {
            String title = null;
            if (query != null) {
                title = getQueryParameter(query, "title");
            }
            if (TextUtils.isEmpty(title)) {
                title = FixUtil.fixMain(port).getString(R.string.app_name);
            } else {
                title = NetA2Mapper.decodeUrl(title);
            }
            String data = "";
            if (query != null) {
                data = getQueryParameter(query, "data");
            }
            // Non-empty data is decoded, parsed as JSON, transformed by MainRootRender.newWidgets
            // and encoded again before being put into the URL. A bare "data" key returns "" and so
            // yields "widget.html?data=".
            if (TextUtils.isEmpty(data)) {
                data = "";
            } else {
                data = NetA2Mapper.decodeUrl(data);
                data = new JsonModal(MainRootRender.newWidgets(new JsonModal(data)))
                        .toString();
                data = NetA2Mapper.encodeUrl(data);
            }
            FixUtil.openWebPage(port, getAbsUrlWithHome("widget.html?data=" + data), title, null);
        } else if (path.equals("webview")) {
            String wurl = null;
            if (query != null) {
                wurl = getQueryParameter(query, "url");
            }
            // A missing url parameter opens nothing.
            if (wurl != null) {
                wurl = NetA2Mapper.decodeUrl(wurl);
                FixUtil.openWebApp(port, wurl, null, false);
            }
        } else if (path.startsWith("miniapp:")) {
            JsonModal extra = new JsonModal(false);
            // The id is the text after the 8-character "miniapp:" prefix; the query was already
            // stripped, so it holds no parameters.
            extra.put("id", path.substring(8));
            extra.put("open", true);
            AjwxUtil.runAjwxTask(FixUtil.fixMain(port), "@notice.miniapp", extra, null);
        } else {
            // Unknown names show the same message as a toast and pass it to OauthHelper.update.
            CommonUtil.toast("暂不支持");
            OauthHelper.update("暂不支持");
        }
    }

    /**
     * Opens another app from "package/action/uri", optionally ending in "downloadUrl=link".
     * Example "com.a.b/com.a.b.Main" gives package "com.a.b", class "com.a.b.Main" and no URI. Any
     * exception, such as no matching activity, ends in the catch, which offers the download link
     * when one was given.
     */
    public static void openInnerPkg(CoreActivity main, String path, String appName) {
        String pkgn = null, actn = null;
        String uris = null, dlUrl = null;
        int si = path.indexOf('/');
        if (si == -1 || path.lastIndexOf(':', si) != -1) {
            path = "//" + path;
            si = 0;
        }
        pkgn = path.substring(0, si);
        int ei = path.indexOf('/', si + 1);
        if (ei == -1) ei = path.length();
        actn = path.substring(si + 1, ei);
        si = ei + 1;
        if (si < path.length()) {
            uris = path.substring(si);
            // The link is everything after "downloadUrl=", and the character just before that key
            // is dropped from the URI; when the key sits at index 1, the URI is dropped
            // altogether.
            ei = uris.indexOf("downloadUrl=");
            if (ei != -1) {
                dlUrl = uris.substring(ei + "downloadUrl=".length());
                if (ei == 1) uris = null;
                else uris = uris.substring(0, ei - 1);
            }
        }
        if (pkgn.length() == 0) pkgn = null;
        if (actn.length() == 0) actn = null;
        try {
            // A URI that lacks the marker substring tested here goes to AppUtil.openBrowser with
            // the package and action as hints; only URIs containing it build a direct intent.
            if (uris != null && !uris.contains("onetalk")) {
                AppUtil.openBrowser(main, uris, null, pkgn, actn);
            } else {
                Intent launchIntent = new Intent();
                if (uris != null) launchIntent.setData(Uri.parse(uris));
                // In the action, '@' marks "category@action". A lone trailing '@' asks for the
                // launcher entry, whose first resolved activity becomes the explicit target. With
                // no '@', the action is taken as a class name in the package.
                if (pkgn != null && actn != null) {
                    ei = actn.indexOf('@');
                    if (ei != -1) {
                        if (pkgn.indexOf('.') != -1) launchIntent.setPackage(pkgn);
                        if (ei == actn.length() - 1) {
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchIntent.setAction(Intent.ACTION_MAIN);
                            List<ResolveInfo> launchList = main.getPackageManager().queryIntentActivities(launchIntent, 0);
                            if (launchList.size() > 0) {
                                main.log.d("open: " + pkgn + "/" + launchList.get(0).activityInfo.name, Logger.LEVEL_INFO);
                                launchIntent.setClassName(pkgn, launchList.get(0).activityInfo.name);
                            }
                        } else {
                            launchIntent.addCategory(actn.substring(0, ei));
                            launchIntent.setAction(actn.substring(ei + 1));
                        }
                    } else {
                        launchIntent.setClassName(pkgn, actn);
                    }
                }
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                main.startActivity(launchIntent);
            }
        } catch (Exception e) {
            // appName is only used in the download prompt; without a download link a plain toast
            // is shown.
            if (dlUrl == null) {
                CommonUtil.toast("应用无法打开");
            } else {
                String msg = "无法打开应用，请先安装" + appName + "应用程序";
                EventReflex dl = new EventReflex(AppUtil.class, "openBrowser",
                        new Class<?>[]{Context.class, String.class}, new Object[]{main, dlUrl})
                        .data(-1);
                CommonUtil.alert(main, null, msg, "前往下载", dl);
            }
        }
    }

    /**
     * The query is discarded; a "uid:" prefix opens a one-to-one chat (mode 0), and anything else
     * is taken as a group id (mode 1).
     */
    public static void openChat(AjwxPort port, String path) {
        int di = path.indexOf('?');
        if (di != -1) {
            path = path.substring(0, di);
        }
        String uid = null, gid = null;
        int mode = 1;
        if (path.indexOf("uid:") == 0) {
            uid = path.substring(4);
            mode = 0;
        } else {
            gid = path;
        }
        FixUtil.openChatting(port, uid, gid, mode);
    }

    public static void openLive(AjwxPort port, JsonModal setting) {
        LiveUtil.open(port, setting);
    }

    /**
     * The default setting carries "setting": true before any query options are added.
     */
    public static void openLive(AjwxPort port, CoreActivity main, String path) {
        JsonModal setting = new JsonModal(false);
        setting.put("setting", true);
        openLive(port, main, path, setting);
    }

    /**
     * Copies hd, layer, mute and quick from the query into setting, creating it only when a query
     * exists. Without a '?' nothing is added, so a null setting reaches LiveUtil.open unchanged.
     */
    public static void openLive(AjwxPort port, CoreActivity main, String path, JsonModal setting) {
        int hd = -1, layer = -1, mute = -1;
        boolean quick = false;
        int qsi = path.indexOf('?');
        if (qsi != -1) {
            if (setting == null) setting = new JsonModal(false);
            String query = path.substring(qsi + 1);
            path = path.substring(0, qsi);
            Matcher m = Pattern.compile("(^|&)hd=(\\d)(&|$)").matcher(query);
            if (m.find()) {
                hd = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)layer=(\\d)(&|$)").matcher(query);
            if (m.find()) {
                layer = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)mute=(\\d)(&|$)").matcher(query);
            if (m.find()) {
                mute = Integer.parseInt(m.group(2));
            }
            m = Pattern.compile("(^|&)quick=([^&]*)(&|$)").matcher(query);
            if (m.find()) {
                quick = Boolean.parseBoolean(m.group(2));
            }
        }
        if (hd != -1) setting.put("hd", hd);
        if (layer != -1) setting.put("layer", layer);
        if (mute != -1) setting.put("mute", mute);
        if (quick) setting.put("quick", true);
        LiveUtil.open(main, port, path, setting);
    }

    /**
     * Fills "{uid}", "{mobile}" and "{email}" from the current user, using empty strings when the
     * profile or a field is missing, then routes by prefix. For example "rtc:group:42" reaches
     * openGroupRtc with "42", and anything without a known prefix opens as a web app.
     */
    public static void openExtUrlWithTitle(AjwxPort port, CoreActivity main, String abs, String title) {
        CoreInfo info = (CoreInfo) main.getSetting();
        JsonModal tiser = info.getUserInfo();
        if (tiser == null) tiser = new JsonModal(false);
        String path = abs.trim().replace("{uid}", info.getUid())
                .replace("{mobile}", tiser.optString("mobile", ""))
                .replace("{email}", tiser.optString("email", ""));
        if (path.startsWith("rtc:")) {
            openRtc(port, path.substring(4));
        } else if (path.startsWith("app:")) {
            openInnerApp(port, path.substring(4));
        } else if (path.startsWith("pkg:")) {
            openInnerPkg(main, path.substring(4), title);
        } else if (path.startsWith("chat:")) {
            openChat(port, path.substring(5));
        } else if (path.startsWith("live:")) {
            openLive(port, main, path.substring(5));
        } else {
            FixUtil.openWebApp(port, path, title, false);
        }
    }

    /**
     * Same routing with no title.
     */
    public static void openExtUrl(AjwxPort port, CoreActivity main, String abs) {
        openExtUrlWithTitle(port, main, abs, null);
    }

    public static void openExtUrl(AjwxPort port, CoreActivity main, String abs, String title, String appid) {
        // A non-empty appid together with a "{ticket}" placeholder hands the raw URL,
        // unsubstituted, to the "@notice.ticket" task. Every other case replaces "{appid}" and
        // routes normally.
        if (LangUtil.hasLength(appid) && abs.contains("{ticket}")) {
            JsonModal data = new JsonModal(false);
            data.put("id", appid);
            data.put("url", abs);
            data.put("title", title);
            data.put("open", true);
            AjwxUtil.runAjwxTask(main, "@notice.ticket", data, null);
        } else {
            abs = abs.replace("{appid}", appid);
            openExtUrlWithTitle(port, main, abs, title);
        }
    }

    public static boolean isExtUrl(String url) {
        if (url.startsWith("rtc:") || url.startsWith("app:") || url.startsWith("pkg:")
            || url.startsWith("chat:") || url.startsWith("live:")
        ) {
            return true;
        }
        int si = url.indexOf("://");
        if (si > 0 && si < 6) {
            String protocol = url.substring(0, si);
            if (protocol.equals("http") || protocol.equals("https")
                || protocol.equals("file") ) return true;
        }
        return false;
    }

    /**
     * Finds key among '&'-separated pairs and returns the first match's raw, undecoded value; a
     * key with no '=' returns "", and an absent key returns null. Example query "a=1&b&c=x=y": key
     * "b" gives "", "c" gives "x=y" because only the first '=' splits, and "d" gives null.
     */
    public static String getQueryParameter(String query, String key) {
        String encodedKey;
        int encodedKeyLength;
        int length = query.length();

        int start = 0;
        encodedKey = key;
        encodedKeyLength = encodedKey.length();
        do {
            int nextAmpersand = query.indexOf('&', start);
            int end = nextAmpersand != -1 ? nextAmpersand : length;

            int separator = query.indexOf('=', start);
            // indexOf may find an '=' belonging to a later pair, as for "b" above; clamping it to
            // the pair's end keeps a bare key from taking the next pair's value.
            if (separator > end || separator == -1) separator = end;

            if (separator - start == encodedKeyLength && query.regionMatches(start, encodedKey, 0, encodedKeyLength)) {
                if (separator == end) return "";
                return query.substring(separator + 1, end);
            }


            if (nextAmpersand != -1) start = nextAmpersand + 1;
            else break;
        } while (true);
        return null;
    }

    /**
     * Opens the account-binding page and makes sure the root activity later runs the "user.home"
     * entry. When called from the root, both travel in one "open" task with a nested head title
     * bar. Otherwise the root gets the post data first and the page opens directly.
     */
    public static void openRegNext(CoreActivity main) {
        String title = "绑定微信号";
        Class<?> clazz = AuxiWeChatBindPage.class;
        String post_data = "ajwx('user.home')"; //默认使用此入口
        CoreActivity root = main.getAppActivity();
        AjwxPort core = root.baseLayout.getWebParent();
        if (main == root) {
            JsonModal extra = new JsonModal(false);
            extra.put("post_data", post_data);
            extra.put("key", clazz.getSimpleName());
            extra.put("intent", "AuxiActivity");
            extra.push("extra", false);
            extra.push("head", false);
            extra.put("key", "AuxiTitleBarT1");
            extra.put("text", title);
            extra.pop();
            extra.pop();
            AjwxUtil.runAjwxTask(core, "open", extra, null);
        } else {
            root.setPost(post_data, null);
            FixUtil.openPage(core, clazz, title, null);
        }
    }

    public static void openLoginNext(AjwxPort port, CoreActivity main, String nextUrl) {
        // Apps and user data are loaded before the next URL is routed, and the root's post data is
        // set only after that call returns.
        AccountUtil.loadApps(main);
        AccountUtil.loadUser(main, "4,5");
        openExtUrl(port, main, nextUrl);
        String post_data = "ajwx('user.home')"; //默认使用此入口
        CoreActivity root = main.getAppActivity();
        root.setPost(post_data, null);
    }

    /**
     * Shows the window over the lock screen and turns the screen on.
     */
    public static void showAnyway(final CoreActivity main) {
        // Any call wait is stopped first. The window flags serve older versions, and API 27 and
        // above also uses the activity methods. Keyguard dismissal is requested only while it is
        // locked, and its callbacks only log.
        RtcUtil.stopWait();
        final Window window = main.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            main.setShowWhenLocked(true);
            main.setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(main, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        main.log.d("Keyguard Dismiss Error");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        main.log.d("Keyguard Dismiss Succeeded");
                    }

                    @Override
                    public void onDismissCancelled() {
                        main.log.d("Keyguard Dismiss Cancelled");
                    }
                });
            }
        }
    }

    /**
     * Creates an empty ".nomedia" file in the folder so the media scanner skips it; an existing
     * file is kept, and a creation failure is only logged. context is not used.
     */
    public static void setNoMedia(Context context, String path) {
        String noMedia = path + File.separatorChar + ".nomedia";
        File file = new File(noMedia);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                Logger.t(TAG, "create .nomedia error", e);
            }
        }
    }

    /**
     * Asks the media scanner to index the path, choosing the file or folder action by its type; a
     * missing path sends nothing.
     */
    public static void scanMediaFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(file.isFile() ? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE :
                    "android.intent.action.MEDIA_SCANNER_SCAN_DIR", uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Plays the bundled "voip_2" sound in a loop on the stream chosen by AudioHelper from
     * RtcUtil.isVoipTrack. The stream type must be set before prepare to take effect. The caller
     * owns the returned player and must stop and release it; null means it failed to start.
     */
    public static MediaPlayer startCallRingtone(Context context) {
        MediaPlayer player;
        try {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/voip_2");
            player = new MediaPlayer();
            player.setAudioStreamType(AudioHelper.getStreamType(RtcUtil.isVoipTrack()));
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.t(TAG, "call ringtone error", e);
            player = null;
        }
        return player;
    }

    /**
     * Plays the default notification sound once. The player is not released when it finishes, so
     * the caller must release it; null means it failed to start.
     */
    public static MediaPlayer startOnceRingtone(Context context) {
        MediaPlayer player;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = new MediaPlayer();
            player.setDataSource(context, uri);
            player.setLooping(false);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.t(TAG, "call ringtone error", e);
            player = null;
        }
        return player;
    }

    /**
     * Pattern {2000, 2000} with repeat index 0 waits 2 s, vibrates 2 s and repeats forever, so the
     * caller must cancel the returned vibrator.
     */
    public static Vibrator startCallVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{2000, 2000}, 0);
        return vibrator;
    }


    /**
     * Runs r on any focus loss, whether transient, ducking or permanent; gains and other codes are
     * ignored, and r may be null.
     */
    public static AudioManager.OnAudioFocusChangeListener getAudioFocusListener(final Runnable r) {
        AudioManager.OnAudioFocusChangeListener audioFocus = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Logger.t(TAG, "audio focus changed: " + focusChange, Logger.LEVEL_WARN);
                        if (r != null) r.run();
                        break;
                }
            }
        };
        return audioFocus;
    }

    /**
     * Requests permanent focus for streamType; true only when it is granted at once.
     */
    public static boolean requestAudioFocus(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener audioFocus, int streamType) {
        int result = audioManager.requestAudioFocus(audioFocus, streamType, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Returns true only when the platform reports the release as granted.
     */
    public static boolean abandonAudioFocus(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener audioFocus) {
        int result = audioManager.abandonAudioFocus(audioFocus);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Versions above 1 add "0" plus the number, so 2 gives "02" and 12 gives "012"; version 1 or
     * less adds nothing.
     */
    public static String getAgreeUrl(int version) {
        String base = "http://app.service-three.example/cdn/apps/app/ydyj-agree%s.html";
        return String.format(base, version > 1 ? "0" + version : "");
    }

    /**
     * Only size, gravity and the four margins are copied; every other field of the new params
     * keeps its default.
     */
    public static FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams source) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                source.width, source.height, source.gravity);
        lp.leftMargin = source.leftMargin;
        lp.topMargin = source.topMargin;
        lp.rightMargin = source.rightMargin;
        lp.bottomMargin = source.bottomMargin;
        return lp;
    }

    /**
     * Starts a package's own launch entry; false when startActivity throws, including when the
     * package is not installed.
     */
    private static boolean showAutostart(CoreActivity main, String packageName) {
        boolean result = true;
        try {
            Intent intent = main.getPackageManager().getLaunchIntentForPackage(packageName);
            main.startActivity(intent);
        } catch (Exception ex) {
            main.log.d("show auto fail: " + ex, Logger.LEVEL_WARN);
            result = false;
        }
        return result;
    }

    /**
     * Starts an explicit activity in a new task; false when startActivity throws.
     */
    private static boolean showAutostart(CoreActivity main, String packageName, String activityDir) {
        boolean result = true;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intent);
        } catch (Exception ex) {
            main.log.d("show auto fail: " + ex, Logger.LEVEL_WARN);
            result = false;
        }
        return result;
    }

    /**
     * Opens the autostart or background-management screen for the device's manufacturer, read
     * lowercased from Build.MANUFACTURER. For some manufacturers, specific screens are tried first
     * and the first to start returns true. Otherwise a final component or action is set on the
     * shared intent. An unlisted manufacturer returns false without trying.
     */
    public static boolean showAutostart(CoreActivity main) {
        boolean result = true;
        ComponentName componentName = null;
        String brand = Build.MANUFACTURER.toLowerCase();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (brand.equals("huawei") || brand.equals("honor")) {
            if (showAutostart(main, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                return true;
            if (showAutostart(main, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"))
                return true;

            componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        } else if (brand.equals("xiaomi")) {
            componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (brand.equals("vivo")) {
            if (showAutostart(main, "com.iqoo.secure"))
                return true;

            componentName = new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        } else if (brand.equals("oppo")) {
            if (showAutostart(main, "com.coloros.phonemanager") || showAutostart(main, "com.oppo.safe")
                    || showAutostart(main, "com.coloros.oppoguardelf") || showAutostart(main, "com.coloros.safecenter"))
                return true;
            componentName = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
        } else if (brand.equals("meizu")) {
            componentName = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
        } else if (brand.equals("yulong") || brand.equals("360")) {
            componentName = new ComponentName("com.yulong.android.coolsafe", "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
        } else if (brand.equals("oneplus")) {
            componentName = new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
        } else if (brand.equals("letv")) {
            if (showAutostart(main, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"))
                return true;

            // This branch sets an action instead of a component, so the intent relies on action
            // resolution.
            intent.setAction("com.letv.android.permissionautoboot");
        } else if (brand.equals("smartisan")) {
            // This branch has no fallback: the result of the single launch attempt is returned.
            return showAutostart(main, "com.smartisanos.security");
        } else if (brand.equals("samsung")) {
            if (showAutostart(main, "com.samsung.android.sm_cn") || showAutostart(main, "com.samsung.android.sm"))
                return true;

            componentName = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
        } else {
            return false;
        }
        // True here only means startActivity did not throw, not that the screen changed anything.
        if (componentName != null) intent.setComponent(componentName);
        try {
            main.startActivity(intent);
        } catch (Exception ex) {
            main.log.d("show auto fail: " + ex, Logger.LEVEL_WARN);
            result = false;
        }
        return result;
    }

    /**
     * Puts alternating key and value strings for the manufacturer, brand, model, SDK and build
     * fields into NetA2Mapper.formatUrl on a fixed page.
     */
    public static String getSolutionUrl() {
        ArrayList<String> sa = new ArrayList<>();
        sa.add("manufacture");
        sa.add(Build.MANUFACTURER);
        sa.add("brand");
        sa.add(Build.BRAND);
        sa.add("model");
        sa.add(Build.MODEL);
        sa.add("sdk");
        sa.add(String.valueOf(Build.VERSION.SDK_INT));
        sa.add("release");
        sa.add(Build.VERSION.RELEASE);
        sa.add("incremental");
        sa.add(Build.VERSION.INCREMENTAL);
        sa.add("display");
        sa.add(Build.DISPLAY);
        String url = NetA2Mapper.formatUrl("http://app.service-three.example/cdn/apps/app/solution.html?",
                sa.toArray(new String[sa.size()]));
        // The whole URL, values included, is lowercased, and every '+' becomes "%20".
        url = url.toLowerCase().replace("+", "%20");
        return url;
    }

    /**
     * On API 24 and above this asks NotificationManager. On 19 to 23 it reflects
     * AppOpsManager.checkOpNoThrow with the OP_POST_NOTIFICATION code. Older versions, and any
     * reflective failure, report true.
     */
    @TargetApi(19)
    public static boolean areNotificationsEnabled(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            result = nm.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so the object given to get is ignored and any value works.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                result = Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(checkOpNoThrowMethod.invoke(appOps, value, uid, pkg));
            } catch (Exception e) {} //do nothing
        }
        return result;
    }

    /**
     * Opens this app's notification settings with the extras each API range expects, or the app
     * details screen before API 21; false only when the launch throws.
     */
    public static boolean showNotificationsEnabled(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 below API 26 or when no channel has this id; otherwise the channel's current
     * importance.
     */
    public static int getNotificationImportance(Context context, String channelId) {
        int importance = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = nm.getNotificationChannel(channelId);
            if (ch != null) {
                importance = ch.getImportance();
            }
        }
        return importance;
    }

    /**
     * On API 26 and above it opens the settings for this one channel; if that throws, or on older
     * versions, it falls back to the app-wide notification screen.
     */
    public static boolean setNotificationImportance(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {} //do nothing
        }
        return showNotificationsEnabled(context);
    }

    /**
     * Each name is appended directly to fileRoot, so fileRoot needs its own trailing separator.
     * Entries are named zipRoot plus the file's base name only, so "/x/" with "sub/b.txt" and
     * zipRoot "logs/" gives entry "logs/b.txt". Missing files are skipped. Returns the count of
     * entries opened, or -1 when the parent folder cannot be made.
     */
    public static int zipFiles(File zipFile, String fileRoot, String[] files, String zipRoot) {
        int count = 0;
        ZipOutputStream os = null;
        byte[] buf = null;
        FileInputStream in;
        try {
            for (String f : files) {
                File src = new File(fileRoot + f);
                if (!src.exists()) continue;
                // The zip and its folder are created lazily at the first existing source, so when
                // none exist no file is written and 0 is returned.
                if (os == null) {
                    File par = zipFile.getParentFile();
                    if (!par.exists() && !par.mkdirs()) return -1;
                    os = new ZipOutputStream(new FileOutputStream(zipFile));
                    buf = new byte[DataUtil.BUFFER_LENGTH];
                }
                // The count rises before copying, so an entry whose copy fails part way is still
                // counted.
                count++;
                // The same buffer serves every entry; a copy error is logged and the entry is
                // still closed, so the loop goes on to the next file.
                os.putNextEntry(new ZipEntry(zipRoot + src.getName()));
                in = null;
                try {
                    in = new FileInputStream(src);
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    Logger.t(TAG, "copy error", e);
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Logger.t(TAG, "close error", e);
                    }
                }
                os.closeEntry();
            }
        } catch (Exception e) {
            Logger.t(TAG, "zip error", e);
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                Logger.t(TAG, "close error", e);
            }
        }
        return count;
    }

    /**
     * Prepares view for typing and shows the dialog itself, so callers must not call show.
     * Clearing NOT_FOCUSABLE and ALT_FOCUSABLE_IM lets the dialog's window receive the soft
     * keyboard.
     */
    public static void focueEditText(AlertDialog dialog, final EditText view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The keyboard is requested once the dialog is showing, when the view is attached to a
        // window; this replaces any show listener set before.
        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        dialog.setOnShowListener(onShowListener);
        dialog.show();
    }

    /**
     * Replaces the primary clip with plain text and a null label.
     */
    @TargetApi(16)
    public static void clipboard(Context context, String text) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, text);
        cmb.setPrimaryClip(clipData);
    }

    /**
     * Empty input, or the fixed placeholder address the platform reports when the real one is
     * hidden, counts as wrong.
     */
    public static boolean isWrongMac(String mac) {
        return LangUtil.isEmpty(mac) || mac.equals("02:00:00:00:00:00");
    }

    /**
     * Returns the id kept in ".did" under the work path. A stored value counts as valid only if it
     * has text, is 36 characters long and contains '-', the shape of a UUID string; otherwise a
     * new random UUID replaces it.
     */
    public static String getUniqueId(Context context) {
        File file = new File(AssistUtil.getWorkPath(context, ".did"));
        String id = DataUtil.readText(file);
        if (!LangUtil.hasText(id) || id.length() != 36 || id.indexOf('-') == -1) {
            id = UUID.randomUUID().toString();
            // The new id is returned even when saving fails, so the next call would make a
            // different one.
            if (!DataUtil.copyTo(id, file, false)) {
                Logger.t(TAG, "save unique id fail", Logger.LEVEL_WARN);
            }
        }
        return id;
    }

    /**
     * Returns the text of the file_console_op file, or null when it is empty, missing or
     * unreadable.
     */
    public static String getConsoleOpScript(Context context) {
        try {
            String script = DataUtil.readText(AppUtil.getFilePath(context,
                    context.getString(R.string.file_console_op)));
            if (!LangUtil.isEmpty(script)) return script;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as getConsoleOpScript, reading the file_console_ed file instead.
     */
    public static String getConsoleEdScript(Context context) {
        try {
            String script = DataUtil.readText(AppUtil.getFilePath(context,
                    context.getString(R.string.file_console_ed)));
            if (!LangUtil.isEmpty(script)) return script;
        } catch (Exception e) {
        }
        return null;
    }
}
