/*
 * Turns links in chat text views into clickable AutoLinkSpans. updateUrlSpan widens spans the
 * TextView already holds to cover trailing Latin characters, and also marks custom-scheme links
 * (app:, rtc:, chat:, pkg:, live:). A tap either opens the link as a lite page inside a live
 * screen or opens it through AssistUtil, depending on the front port's tag.
 */
package com.elleno.onetalk.fix.chat;

import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.Logger;
import com.elleno.view.AuxiPost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkSpan extends URLSpan {

    public AutoLinkSpan(String url, boolean isSend) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        // TextView 有setOnLongClickListener的时候该方法不会立即执行, 但会抢占URLSpan的点击事件
        //  故外层需要再套一个ViewGroup, 其设置setOnLongClickListener, 在长按时执行相应处理, 比如贴子详情中的评论长按、群聊的消息长按
        if (widget.getTag(R.id.chat_url_long_click) != null) {
            widget.setTag(R.id.chat_url_long_click, null);
            return;
        }

        String url = getURL();
        CoreActivity main = CoreActivity.getActivity(-1);
        AjwxPort port = (AjwxPort) main.baseLayout.getFrontPort();

        // Inside a live screen, an AuxiPost port is told first, and the link then opens as a lite
        // page.
        if (((View) port).getTag() instanceof LiveUtil) {
            if (port instanceof AuxiPost) {
                ((AuxiPost) port).onMessage((View) port, null, "open_lite_app");
            }
            FixUtil.openLitePage(port, url, null, false, "close_lite_app");
            main.log.d("open url: " + url, Logger.LEVEL_INFO);
        } else {
            AssistUtil.openExtUrl(port, main, url);
            main.log.d("open url: " + url, Logger.LEVEL_INFO);
        }
    }

    // extends a url up to the first whitespace or non-latin character
    private static int getMaxUrl(String content, int i) {
        // Stops at the first char above 255 or any whitespace, so "app:abc def" scanned from index
        // 4 ends at 7.
        while (i < content.length() && (int) content.charAt(i) <= 255 && !Character.isWhitespace(content.charAt(i))) {
            i ++;
        }
        return i;
    }

    private static boolean hasCustomUrl(String s) {
        // Strings of five chars or fewer never match; a longer one matches if any prefix appears
        // anywhere in it.
        if (s == null || s.length() <= 5) return false;

        final String regex = "app:|rtc:|chat:|pkg:|live:";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        return m.find();
    }

    private static void updateCustomUrl(Spannable spannable, String key, boolean isSend) {
        String content = spannable.toString();
        // Only the first occurrence of each key gets a span: for "see app:abc def" the key is
        // found at 4, the scan starts at 8, and the span covers 4 to 11.
        int index = content.indexOf(key);
        if (index == -1) return;

        int e = getMaxUrl(content, index + key.length());
        String newUrl = content.substring(index, e);
        spannable.setSpan(new AutoLinkSpan(newUrl, isSend), index, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private static void updateCustomUrl(Spannable text, boolean isSend) {
        updateCustomUrl(text, "app:", isSend);
        updateCustomUrl(text, "rtc:", isSend);
        updateCustomUrl(text, "chat:", isSend);
        updateCustomUrl(text, "pkg:", isSend);
        updateCustomUrl(text, "live:", isSend);
    }

    public static void updateUrlSpan(TextView t, boolean isSend) {
        // Plain text is re-set as spannable only when a custom prefix is present, and
        // LinkMovementMethod is what lets the spans receive taps.
        if (!(t.getText() instanceof Spannable)) {
            String newUrl = t.getText().toString();
            if (!hasCustomUrl(newUrl)) return;
            t.setText(newUrl, TextView.BufferType.SPANNABLE);
            Spannable sc = (Spannable) t.getText();
            updateCustomUrl(sc, isSend);
            t.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }

        Spannable sc = (Spannable) t.getText();
        URLSpan[] span = sc.getSpans(0, sc.length(), URLSpan.class);

        for (URLSpan item : span) {
            String url = item.getURL();
            String content = sc.toString();
            // A span is located by the first place its URL text occurs, not by the span's own
            // start.
            int index = content.indexOf(url);
            int e = index + url.length();

            // The scheme may not appear in the visible text, so it is stripped and the search is
            // retried; a URL with none of these schemes stays unfound and is skipped.
            if (index == -1) {
                if (url.contains("http://"))
                    url = url.replace("http://", "");
                else if (url.contains("https://"))
                    url = url.replace("https://", "");
                else if (url.contains("rtsp://"))
                    url = url.replace("rtsp://", "");
                index = content.indexOf(url);
                e = index + url.length();
            }

            if(index != -1) {
                int es = getMaxUrl(content, e);
                if (es > e) {
                    url = item.getURL() + content.substring(e, es);
                    e = es;
                } else {
                    url = item.getURL();
                }
                sc.removeSpan(item);
                sc.setSpan(new AutoLinkSpan(url, isSend), index, e, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                CoreActivity main = CoreActivity.getActivity(-1);
                if (main.baseLayout.getFrontPort().getTag() instanceof LiveUtil) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(main.getResColor(R.color.page_cell_value_blue));
                    // es never falls below e here, so the colour covers the same range as the new
                    // link span.
                    sc.setSpan(span1, index, es, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        String newUrl = sc.toString();
        // The custom-prefix pass runs after the existing spans are rebuilt, and only when some
        // prefix is present.
        if (!hasCustomUrl(newUrl)) return;

        updateCustomUrl(sc, isSend);
    }
}
