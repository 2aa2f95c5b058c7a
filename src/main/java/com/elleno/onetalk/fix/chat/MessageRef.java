/*
 * Builds and shows a quoted-message reference for chat. getRef condenses a ChatInfo into a small
 * map of sender, id, type, best text and, for images or app cards, a thumbnail address. merge
 * turns that map plus a reply into one quoted string, and render fills a name line, a text line, a
 * type icon or a thumbnail from the same map. Thumbnails missing from ImageCacheManager are
 * fetched through TaskDispatcher, with onImageDownload and onImageRender as the two steps, and the
 * ImageView tag holds the address hash so a reused view is not painted with another message's
 * image.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

public class MessageRef
{
    /**
     * The keys written here ("from", "cid", "ctype", "msg", "img") are the ones merge and render
     * read back.
     */
    public static JsonModal getRef(ChatInfo info)
    {
        JsonModal data = new JsonModal(false); // map
        data.put("from", info.getFrom_uid()); // 消息的发出者
        data.put("cid", info.getCid());      // 消息 ID
        data.put("ctype", info.getCtype()); // 消息类型
        JsonModal json = new JsonModal(info);
        data.put("msg", (Object)ChatHandler.getBestContent(json));
        // For images the small "s_url" is preferred, and if it is empty the full "url" is stored
        // instead, so every image message gets an "img" entry.
        if (info.getCtype() == ChatInfo.C_TYPE_IMG) { // 图像
            JsonModal extra = info.getExtras();
            String s_url = extra.optString("s_url");
            if (TextUtils.isEmpty(s_url)) {
                s_url = extra.optString("url");
            }
            data.put("img", s_url);
        } else if (info.getCtype() == 10) { // 应用卡片
            String s_url = info.getExtras().optString("s_url");
            data.put("img", s_url);
        }
        return data;
    }
    /**
     * For who "A", a plain-text map and msg "ok", the result is a quote mark, "A:" and a newline,
     * the quoted text, a closing quote, a newline, six dashes, a newline, then "ok".
     */
    public static String merge(JsonModal data, String who, String msg)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(who).append(":\n");
        int s = 0;
        // s picks the body form: 2 when an image or card has "img", 1 for the other typed
        // messages, 0 for plain text; an image or card without "img" falls through into the case-2
        // group and gets s = 1.
        switch (data.optInt("ctype")) {
            case 1: // 照片
            case 10: // 应用卡片
                if (data.exist("img")) {
                    s = 2;
                    break;
                }
            case 2: // 文件
            case 3: // 名片
            case 4: // 地点
            case 5: // 语音
            case 6: // 日历
                s = 1;
                break;
        }
        String text = data.optString("msg");
        if (text != null) {
            // Only s = 1 puts the output of getBestContent on the map before the stored text; with
            // s = 0 or 2 just the stored text is quoted.
            if (s == 1) sb.append(ChatHandler.getBestContent(data));
            sb.append(text);
        }
        sb.append('"').append("\n------\n").append((Object)msg);
        return sb.toString();
    }

    /**
     * This is the work step of the thumbnail task: it downloads first, then checks the view again,
     * because by then the list may have scrolled or reused it.
     */
    public static Object onImageDownload(ImageView ivImg, String s_url) {
        boolean ok;
        // An address containing "://" is fetched as a full URL, and anything else is passed as a
        // CDN path.
        if (s_url.indexOf("://") != -1) { // 外部图片
            ok = (CdnDownloadTask.downloadAbsolute(CoreActivity.getActivity(0), s_url) != null);
        } else { // CDN图片
            ok = (CdnDownloadTask.download(CoreActivity.getActivity(0), s_url) != null);
        }
        // Null is returned when the download gave nothing, the view is not on screen, or its tag
        // no longer matches this address's hash as set by render and reset by clear.
        if (!ok || !ivImg.isShown()) return null;
        int tag = s_url.hashCode();
        if (!Integer.valueOf(tag).equals(ivImg.getTag())) return null;
        // The two elements match the ImageView and String parameters declared for onImageRender.
        return new Object[] {ivImg, s_url};
    }
    /**
     * Reads the bitmap back from the cache rather than taking it from the download step; if it is
     * not there, the view keeps its current drawable.
     */
    public static void onImageRender(ImageView ivImg, String s_url) {
        Bitmap bitmap = ImageCacheManager.getBitmapFromCache(s_url);
        if (bitmap != null) ivImg.setImageBitmap(bitmap);
    }

    /**
     * A type of 1 selects the sent icon set and any other value selects the received set; content
     * text is shown unless s is 2, the icon only for s = 1, and the image only for s = 2.
     */
    public static void render(int type, JsonModal data, String who, TextView tvName, TextView tvContent, ImageView ivIcon, ImageView ivImg)
    {
        tvName.setText(who + ":");
        int s = 0;
        switch (data.optInt("ctype")) {
            case 1: // 照片
            case 10: // 应用卡片
                if (data.exist("img")) {
                    s = 2;
                    break;
                }
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_img_send :
                        R.drawable.chat_content_img_receive);
                break;
            case 2: // 文件
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_file_send :
                        R.drawable.chat_content_file_receive);
                break;
            case 3: // 名片
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_cv_send :
                        R.drawable.chat_content_cv_receive);
                break;
            case 4: // 地点
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_location_send :
                        R.drawable.chat_content_location_receive);
                break;
            case 5: // 语音
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_audio_send :
                        R.drawable.chat_content_audio_receive);
                break;
            case 6: // 日历
                s = 1;
                ivIcon.setImageResource(type == 1 ?
                        R.drawable.chat_content_calendar_send :
                        R.drawable.chat_content_calendar_receive);
                break;
        }
        tvContent.setVisibility(s != 2 ? View.VISIBLE : View.GONE);
        ivIcon.setVisibility(s == 1 ? View.VISIBLE : View.GONE);
        ivImg.setVisibility(s == 2 ? View.VISIBLE : View.GONE);
        String text = data.optString("msg");
        // For received typed messages, everything up to the first ']' is cut, so "[File]a.pdf"
        // becomes "a.pdf"; the cut text is also written back into data, so later reads of "msg"
        // see it.
        if (type == 0 && s == 1 && text != null) { // 是别人的消息
            int i = text.indexOf(']');
            if (i != -1) {
                text = text.substring(i + 1);
                data.put("msg", text);
            }
        }
        if (s == 2) { // 图片
            String url = data.optString("img");
            // The hash is stored as a boxed Integer, and onImageDownload compares it with equals
            // after boxing, so both sides must stay the same kind of value.
            int tag = url.hashCode();
            ivImg.setTag(tag); // 以地址为标识
            Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
            if (bitmap != null) {
                ivImg.setImageBitmap(bitmap);
            } else {
                // A download is queued only when isNotLock allows it for this address; otherwise
                // this call starts nothing and the view keeps its current image.
                if (ImageCacheManager.isNotLock(url)) {
                    TaskDispatcher.pushSafeRef(MessageRef.class, "onImageDownload", new Class[]{
                                    ImageView.class, String.class
                            }, new Object[]{
                                    ivImg, url
                            }, "onImageRender", new Class[]{
                                    ImageView.class, String.class});
                }
            }
        } else { // 文本
            tvContent.setText(text);
        }
    }
    /**
     * Clearing the tag makes any download still in flight fail the tag check in onImageDownload;
     * the icon view is left as it is.
     */
    public static void clear(TextView tvName, TextView tvContent, ImageView ivIcon, ImageView ivImg) {
        tvName.setText(null);
        tvContent.setText(null);
        ivImg.setImageDrawable(null);
        ivImg.setTag(null);
    }

    ////////////////////// blinks //////////////////
    // 消息闪烁
    public static void onBlink(ChatContentAdapter adapter, int position) {
        // findViewByPos may give null, for example for a row off screen, and then no flash
        // happens.
        View view = adapter.findViewByPos(position);
        if (view == null) return;
        final View container = view.findViewById(R.id.container);
        if (container == null) return;
        // The container goes from full to half opacity over 350 ms and repeats 5 times in reverse
        // mode, which gives 6 runs of about 2.1 s in all and ends on a reverse run back at full
        // opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1F, 0.5F);
        alphaAnimation.setDuration((long)350);
        alphaAnimation.setRepeatCount(5);
        alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation anim){
            }
            public void onAnimationRepeat(Animation anim){
            }
            public void onAnimationEnd(Animation anim){
                container.clearAnimation();
            }
        });
        container.startAnimation(alphaAnimation);
    }
    /**
     * 消息闪烁
     *
     * @param position 位置
     */
    public static void blink(ChatContentAdapter adapter, final int position) {
        // The row is looked up only when the task runs 100 ms later, so position must still point
        // at the same row then.
        TaskReflex reflex = new TaskReflex(MessageRef.class, "onBlink", new Class[]{
                ChatContentAdapter.class, int.class}, new Object[] {adapter, position});
        TaskDispatcher.post(reflex, 100);
    }

    /**
     * Strips the bubble look from a content TextView (no background, no minimum height, no
     * padding, left gravity) and fixes its width to chat_max_bubble_width.
     */
    public static void setContentLayout(TextView content) {
        AppUtil.setBackgroundDrawable(content, null);
        content.setMinimumHeight(0);
        content.setMinHeight(0);
        content.setPadding(0, 0, 0, 0);
        content.setGravity(Gravity.LEFT);
        int width = AppUtil.getResDimensionPixelSize(content.getResources(), R.dimen.chat_max_bubble_width);
        content.setWidth(width);
    }

}
