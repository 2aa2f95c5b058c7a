/*
 * Builds the home screen: a bottom tab bar plus one page wrap with a title bar per tab, driven by
 * the CoreInfo setting and an optional user app configuration held in a JsonModal.
 * onRender(BaseLayout) is the entry point. It either shows only a login page through renderLogin,
 * or it restores the saved tag data, merges user-configured pages through joinTags, getTagTitle
 * and newWidgets, picks title and tab colors, builds each tab with its MainRootWrap (a
 * MainRootPager for the fourth tab), and then hides, reorders or appends tabs to match the user
 * order. Title colors persist in the activity's shared value under the title_color key, where a
 * leading '*' marks the dark-foreground variant, and several static helpers read that same value.
 * Other static helpers show or hide a tip on the home wrap and rebuild the home layout through
 * TaskDispatcher.
 */
package com.elleno.onetalk.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.social.AccountUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.BaseLayout;
import com.elleno.view.BaseRender;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.PressImageView;
import com.elleno.view.QuickRender;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebQuickView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A default home view,
 * include title bar, tabs bar and web views.
 */
public class MainRootRender implements BaseRender, QuickRender {

    //A main root view, loaded into the home tab if set
    private MainRootView root;
    /**
     * When root is given, both the home tab in onRender and the login page in renderLogin load
     * this view instead of loading a URL.
     */
    public MainRootRender(MainRootView root) {this.root = root;}
    /**
     * Leaves root null, so the home tab loads the home URL and the login page loads the login URL.
     */
    public MainRootRender() {}

    /**
     * Shared key for the stored title color string that Color.parseColor reads. A leading '*'
     * flags the variant with a dark foreground and a light status bar. keepTheme, onRender and
     * setThemeBlue write it; the static setTitleColor overloads, isTitleLight and setButtonLight
     * read it.
     */
    static private final String KEY_TITLE_COLOR = "title_color";
    /**
     * Shared key set to "1" when the window config turns the navigation bar off; nothing in this
     * class clears it.
     */
    static private final String KEY_TITLE_HIDE = "title_hide";

    /**
     * Maps a page URL to a tab type. The values 0 to 4 index the preset tags array, 6 marks a
     * widget page, 5 marks any other URL containing "://", and -1 means the URL is not used. For
     * example, "app:contacts" gives 2 and "app:other" gives -1. The url must be non-null; joinTags
     * checks this before calling.
     */
    private int getTagType(String url) {
        if("app:chats".equals(url)) return 0;
        if("app:works".equals(url)) return 1;
        if("app:contacts".equals(url)) return 2;
        if("app:news".equals(url)) return 3;
        if("app:my".equals(url)) return 4;
        if("app:page".equals(url)) return 6;
        if(url.contains("://")) return 5;
        return -1;
    }
    /**
     * Walks window, then navigationBar, then columns, and returns the text of the first item of
     * the first column when that item's type is "label", otherwise null. As a side effect it
     * stores a clone of the columns node as the tag's title style, which setTagTitle later reads.
     * Every asModal or ofModal that succeeds is matched by a pop, so the caller's cursor ends up
     * back where it started.
     */
    private String getTagTitle(JsonModal app, TagInfo tag) {
        String ret = null;
        if(app.asModal("window") != null) {
            if(app.asModal("navigationBar") != null) {
                if(app.asModal("columns") != null) {
                    if(app.length() > 0) {
                        app.ofModal(0);
                        if(app.asModal("items") != null) {
                            if(app.length() > 0) {
                                app.ofModal(0);
                                if("label".equals(app.optString("type"))) {
                                    ret = app.optString("text");
                                }
                                app.pop();//items.c
                            }
                            app.pop();//items
                        }
                        app.pop();//item.c
                    }
                    // The clone is taken after the column has been popped, so it starts at the
                    // columns array. An empty columns array gives a style of length 0, which
                    // setTagTitle takes as the signal to hide the title bar.
                    tag.setTitleStyle(app.clone());
                    app.pop();//columns
                }
                app.pop();//nav
            }
            app.pop();//win
        }
        return ret;
    }
    /**
     * Any icon containing "://" is loaded by Glide into the view. The single named resource key
     * maps to a local drawable. Every other value, including null, falls back to the default
     * "more" drawable.
     */
    private void setButtonImage(ImageView ib, String icon) {
        if(icon != null && icon.contains("://")) {
            Glide.with(ib.getContext()).load(icon).into(ib);
        } else if("res:search-white".equals(icon)) {
            ib.setImageResource(R.drawable.home_edit3);
        } else {
            ib.setImageResource(R.drawable.navi_more_p);
        }
    }
    /**
     * Lays out one wrap's title bar from the title style that getTagTitle stored. A null style
     * leaves the layout as it is, and an empty one hides the bar and removes the top margin.
     * Otherwise a leading label column can left-align the title, and the items of the next column
     * become buttons on the right. first is true only for the home tab, and only then is a search
     * button possible.
     */
    private void setTagTitle(TagInfo tag, MainRootWrap rw, boolean first) {
        JsonModal titleStyle = tag.getTitleStyle();
        if(titleStyle == null) return;
        if(titleStyle.length() == 0) {//no columns, hide the title bar
            FrameLayout tf = (FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent();
            tf.setVisibility(View.INVISIBLE);
            rw.setTopMargin(0);
            return;
        }
        // idx counts the columns already used. It stays 0 when the first column does not start
        // with a label, and that same column is then read as the button column.
        int idx = 0;
        //first column: title label and its alignment
        if(titleStyle.asModal(idx) != null) {
            boolean set = false;
            if(titleStyle.asModal("items") != null) {
                if(titleStyle.length() > 0) {
                    titleStyle.ofModal(0);
                    if("label".equals(titleStyle.optString("type"))) {
                        set = true;
                    }
                    titleStyle.pop();//items.c
                }
                titleStyle.pop();//items
            }
            if(set) {
                idx ++;
                if(titleStyle.asModal("style") != null) {
                    if("left".equals(titleStyle.optString("align"))) {
                        TextView rt = (TextView) rw.findViewById(R.id.root_title_t1_text);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rt.getLayoutParams();
                        // Left margin of 14 density-independent pixels, scaled by the device
                        // density.
                        lp.leftMargin = (int) (CoreActivity.DEVICE_DENSITY * 14.0F);
                        rt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                    titleStyle.pop();//style
                }
            }
            titleStyle.pop();//column
        }
        //next column: right buttons
        if(titleStyle.asModal(idx) != null) {
            if(titleStyle.asModal("items") != null) {
                if(titleStyle.length() > 0) {
                    boolean isSearch = false;
                    // Only the home tab checks whether its last button item points to
                    // "app:search-chats". When it does, that last slot gets a dedicated search
                    // button instead of the stock btn1.
                    if(first) {
                        titleStyle.ofModal(titleStyle.length() - 1);
                        isSearch = "app:search-chats".equals(titleStyle.optString("url"));
                        titleStyle.pop();
                    }
                    int i = 0;
                    // l is the index of the last item. Items 0 to l-1 each get a new ImageView
                    // placed (l - i) title heights from the right edge, and item l goes to the
                    // right-most slot. Example with three items and a 48px title: item 0 sits at
                    // 96px, item 1 at 48px, and item 2 at the edge.
                    int l = titleStyle.length() - 1;
                    for(; i < l; i ++) {
                        titleStyle.ofModal(i);
                        ImageView ib = new ImageView(rw.getContext());
                        AppUtil.setBackgroundDrawable(ib, new ButtonColor(Color.TRANSPARENT));
                        int th = rw.getResources().getDimensionPixelSize(R.dimen.title_height);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(th, th);
                        lp.gravity = Gravity.RIGHT;
                        lp.rightMargin = (l - i) * th;
                        // A tag with a non-zero type keeps its stock btn1 at the right edge when a
                        // search button is added, so every generated button moves one more slot to
                        // the left.
                        if(isSearch && tag.getType() != 0) {
                            lp.rightMargin += th;
                        }
                        // Each button gets its own clone of its item node, so the click calls
                        // rw.openUrl with that item's data no matter where the cursor moves
                        // afterwards.
                        ib.setOnClickListener(new EventReflex(rw, "openUrl", JsonModal.class, titleStyle.clone()));
                        setButtonImage(ib, titleStyle.optString("icon"));
                        ((FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent()).addView(ib, lp);
                        titleStyle.pop();
                    }
                    //last item
                    titleStyle.ofModal(i);
                    // Search case: a new view tagged "2" handled by the wrap's own click listener,
                    // moved one slot left when btn1 stays visible for a non-zero type.
                    if(isSearch) {
                        ImageView ib = new ImageView(rw.getContext());
                        ib.setTag("2");
                        ib.setImageResource(R.drawable.home_edit3);
                        AppUtil.setBackgroundDrawable(ib, new ButtonColor(Color.TRANSPARENT));
                        int th = rw.getResources().getDimensionPixelSize(R.dimen.title_height);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(th, th);
                        lp.gravity = Gravity.RIGHT;
                        if(tag.getType() != 0) {
                            lp.rightMargin = th;
                        }
                        // Adding 10 to the type records that a search button was built; onRender
                        // only inspects the widgets of a tag whose type is still below 10.
                        tag.setType(tag.getType() + 10);
                        ib.setOnClickListener(rw);
                        FrameLayout tf = (FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent();
                        tf.addView(ib, lp);
                    } else {
                        // Without a search button the layout's btn1 takes the last item. Its tag
                        // and the long-click listener that onRender may have set on the home tab
                        // are cleared, so only the openUrl handler remains.
                        ImageView ib = (ImageView) rw.findViewById(R.id.root_title_t1_btn1);
                        ib.setVisibility(View.VISIBLE);
                        ib.setOnClickListener(new EventReflex(rw, "openUrl", JsonModal.class, titleStyle.clone()));
                        ib.setTag(null);
                        ib.setOnLongClickListener(null);
                        setButtonImage(ib, titleStyle.optString("icon"));
                    }
                    // Matches the ofModal(i) for the last item above.
                    titleStyle.pop();//items.c
                }
                titleStyle.pop();//items
            }
            titleStyle.pop();//column
        }
    }

    /**
     * Widget type names that newWidgets accepts; entries of any other type are dropped.
     */
    private static final String[] WIDGET_TYPE = {"image", "video", "webview",
            "slides", "article", "toolbar", "search-chats", "todo", "recentapp", "myapp", "topic", "menu", "recentWithCollectApp"};
    /**
     * Flat widget keys that newWidget copies into a "style" child for widgets that have no url,
     * slides or items.
     */
    private static final String[] WIDGET_STYLE = {"supportCollect", "maxLine", "navTabsMinCount"};
    /**
     * Builds a TagInfo from the widget node at the cursor. With a url present, s_url becomes the
     * entry. Without a url there are three cases: slides become child TagInfos, an items array is
     * moved into style.items, and otherwise the topic value becomes the url and any WIDGET_STYLE
     * keys are copied into style. The resulting style node always ends up as the tag's style.
     */
    public static TagInfo newWidget(JsonModal app) {
        TagInfo ti = new TagInfo();
        ti.setTag(app.optString("type"));
        ti.setHeight((Integer) app.opt("height"));
        ti.setName(ti.getTag());
        ti.setUrl(app.optString("url"));
        if(ti.getUrl() == null) {
            if(app.asModal("slides") != null) {
                ArrayList<TagInfo> ta = new ArrayList<TagInfo>();
                // Each slide becomes a child tag carrying its own type, url and s_url entry, kept
                // in source order.
                for(int i = 0, l = app.length(); i < l; i ++) {
                    app.ofModal(i);
                    TagInfo tt = new TagInfo();
                    tt.setTag(app.optString("type"));
                    tt.setName(tt.getTag());
                    tt.setUrl(app.optString("url"));
                    tt.setEntry(app.optString("s_url"));
                    ta.add(tt);
                    app.pop();
                }
                app.pop();
                ti.setWidgets(ta);
            }else if(app.asModal("items") != null) {
                // A generic copy of items is taken before leaving the node, and is then
                // re-inserted under style. push creates and enters a style object when none
                // exists, so in both cases the cursor is inside style for putNotCast and the pop
                // below.
                Object items = app.toGeneric();
                app.pop();
                if(app.asModal("style") == null) {
                    app.push("style", false);
                }
                app.putNotCast("items", items);
                app.pop();
            } else {
                // Topic widgets reuse url for the topic value; topicTitle is read only when a
                // topic is present.
                ti.setUrl(app.optString("topic"));
                if (ti.getUrl() != null) {
                    ti.setTitle(app.optString("topicTitle"));
                }
                // Each present key is copied into style. The style object is created the first
                // time it is needed, and each copy is followed by a pop back to the widget node.
                for(int i=0; i<WIDGET_STYLE.length; i++){
                    Object val = app.opt(WIDGET_STYLE[i]);
                    if(val != null) {
                        if (app.asModal("style") == null) {
                            app.push("style", false);
                        }
                        app.putNotCast(WIDGET_STYLE[i], val);
                        app.pop();
                    }
                }
            }
        } else {
            ti.setEntry(app.optString("s_url"));
        }
        ti.setStyle(app.optModal("style"));
        return ti;
    }
    /**
     * Walks the array at the cursor and keeps, in order, only the entries whose type appears in
     * WIDGET_TYPE. For example, types image, foo and menu give two tags. A missing type never
     * matches, because equals(null) is false.
     */
    public static ArrayList<TagInfo> newWidgets(JsonModal apps) {
        ArrayList<TagInfo> wa = new ArrayList<TagInfo>();
        for(int j=0, wl=apps.length(); j<wl; j++) {
            apps.ofModal(j);
            String type = apps.optString("type");
            boolean matched = false;
            for(int k=0; k<WIDGET_TYPE.length; k++) {
                if(WIDGET_TYPE[k].equals(type)) {
                    matched = true;
                    break;
                }
            }
            if(matched) {
                wa.add(newWidget(apps));
            }
            apps.pop();
        }
        return wa;
    }
    /**
     * Reads at most the first five page entries. Built-in URLs map to the existing tags[type]
     * objects, so title, widget and icon changes apply to the preset tags themselves. Other URLs
     * create new web-page tags. The accepted tabs, in config order, together with the home and
     * default positions inside that order, are stored on tags[0]; the array itself is returned
     * unchanged.
     */
    private TagInfo[] joinTags(TagInfo[] tags, JsonModal apps, CoreActivity main) {
        String str;
        ArrayList<TagInfo> order = new ArrayList<TagInfo>();
        // Skipped entries (null or unknown url) still use up one of the five slots; with seven
        // entries, only entries 0 to 4 are ever looked at.
        int len = Math.min(apps.length(), 5);
        int home = -1, show = -1;
        for(int i=0; i<len; i++) {
            apps.ofModal(i);
            str = apps.optString("url");
            if(str == null) {
                apps.pop();
                continue;
            }
            int type = getTagType(str);
            if(type == -1) {
                apps.pop();
                continue;
            }
            TagInfo tag;
            // Types 0 to 4 reuse a preset tag, and home records where the chats tab sits in the
            // order. Types 5 and 6 get a fresh tag flagged as a web page, which onRender step 5.2
            // turns into an extra tab. A built-in URL listed twice adds the same object twice.
            if(type < 5) {
                tag = tags[type];
                if(type == 0) {
                    home = order.size();
                }
            } else {
                tag = new TagInfo();
                tag.setWebPage(Boolean.TRUE);
                tag.setTag(apps.optString("title"));
                tag.setUrl(apps.optString("url"));
            }
            // When several entries are marked default, the last one wins.
            if(apps.optBoolean("default")) {
                show = order.size();
            }
            str = apps.optString("title");
            if(str != null) {
                tag.setName(str);
            }
            // Inside config: the title from getTagTitle, the widget list, and, for the chats tab,
            // the chatsAssit value, which is copied into the tag's style (an empty style is
            // created when missing).
            if(apps.asModal("config") != null) {
                str = getTagTitle(apps, tag);
                if(str != null) {
                    tag.setTitle(str);
                }
                if(apps.asModal("widgets") != null) {
                    tag.setWidgets(newWidgets(apps));
                    apps.pop();
                }
                if(type == 0) {
                    JsonModal style = tag.getStyle();
                    if(style == null) {
                        style = new JsonModal(false);
                        tag.setStyle(style);
                    }
                    style.put("chatsAssit", apps.opt("chatsAssit"));
                }
                apps.pop();
            }
            order.add(tag);
            // Read after config has been popped, so avatarType and id come from the page entry
            // itself; only positive types load icons.
            type = apps.optInt("avatarType");
            if(type > 0) {
                str = apps.optString("id");
                tag.setIcons(AccountUtil.loadAppIcons(main, str, type));
            }
            apps.pop();
        }
        // tags[0] carries the order, home and show values; onRender reads the order and then
        // clears it.
        tags[0].setOrder(order);
        tags[0].setHome(home);
        tags[0].setShow(show);
        return tags;
    }
    /**
     * Swaps two children of linear. The higher index is removed first so the lower index still
     * points at the right child; the views are then put back at swapped positions. Example: with
     * children A, B, C, D, swapping 1 and 3 removes D, then B, and gives A, D, C, B.
     */
    private void switchTab(LinearLayout linear, int from, int to) {
        if(from > to) {
            int t = from; from = to; to = t;
        }
        View vb = linear.getChildAt(to);
        linear.removeViewAt(to);
        View va = linear.getChildAt(from);
        linear.removeViewAt(from);
        linear.addView(vb, from);
        linear.addView(va, to);
    }

    /**
     * The background is always set. A foreground of 0 leaves child colors as they are; otherwise
     * the TextViews and ImageViews directly in the bar, and one level deep inside any
     * LinearLayout, get the foreground.
     */
    private static void setTitleColor(FrameLayout titleBar, int background, int foreground) {
        if(foreground == 0) {
            titleBar.setBackgroundColor(background);
            return;
        }
        titleBar.setBackgroundColor(background);
        View v;
        for(int i=0; i<titleBar.getChildCount(); i++) {
            v = titleBar.getChildAt(i);
            if(v instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout)v;
                for (int k = 0; k < ll.getChildCount(); k ++) {
                    v = ll.getChildAt(k);
                    setColor(foreground, v);
                }
            } else {
                setColor(foreground, v);
            }
        }
    }
    /**
     * Text views get a text color and image views get a color filter; any other view is left
     * alone.
     */
    private static void setColor(int foreground, View v) {
        if(v instanceof TextView) {
                ((TextView)v).setTextColor(foreground);
        } else if(v instanceof ImageView) {
            ((ImageView)v).setColorFilter(foreground);
        }
    }
    /**
     * Reads the stored title color. A '*' value parses the rest as the background, gives the bar
     * the fixed dark foreground, switches the status bar to light mode and returns true. A plain
     * value sets only the background, and both that case and the case with nothing stored return
     * false.
     */
    public static boolean setTitleColor(CoreActivity main, FrameLayout view) {
        boolean shown = false;
        String color = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(color != null) {
            if(color.charAt(0) == '*') {
                int background = Color.parseColor(color.substring(1));
                setTitleColor(view, background, -14540254);
                SystemBarTintManager.setStatusBarLightMode(main, true);
                shown = true;
            } else {
                int background = Color.parseColor(color);
                setTitleColor(view, background, 0);
            }
        }
        return shown;
    }

    /**
     * Same parsing without touching any view: returns the stored background, or 0 when nothing is
     * stored, and switches the status bar to light mode for '*' values.
     */
    public static int setTitleColor(CoreActivity main) {
        int background = 0;
        String color = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(color != null) {
            if(color.charAt(0) == '*') {
                SystemBarTintManager.setStatusBarLightMode(main, true);
                background = Color.parseColor(color.substring(1));
            } else {
                background = Color.parseColor(color);
            }
        }
        return background;
    }
    /**
     * Returns the same fixed dark foreground used elsewhere in this class for '*' values, and 0
     * otherwise.
     */
    public static int isTitleLight(CoreActivity main) {
        String color = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(color != null) {
            if(color.charAt(0) == '*') {
                return -14540254;
            }
        }
        return 0;
    }
    /**
     * Tints v with the dark foreground only for '*' themes; otherwise v is left unchanged.
     */
    public static void setButtonLight(CoreActivity main, View v) {
        int foreground = 0;
        String color = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(color != null) {
            if(color.charAt(0) == '*') {
                foreground = -14540254;
                setColor(foreground, v);
            }
        }
    }
    /**
     * Gives the parent a light background drawable and the text a fixed dark color. It then sets
     * the cursor drawable through reflection on TextView's private field; if that field cannot be
     * found or set, the exception is swallowed and the cursor keeps its default.
     */
    public static void setEditorLight(EditText view) {
        int resId = R.drawable.edit_wrap_bg_light;
        AppUtil.setBackgroundDrawable((View) view.getParent(),
                AppUtil.getResDrawable(view.getResources(), resId));
        view.setTextColor(-13421773);
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(view, R.drawable.edit_cursor_light);
        } catch (Exception ignored) {}
    }
    /**
     * Stores a fixed light title background and the dark foreground in info. The tint uses the
     * background when light status bar mode succeeds, and the dark foreground when it does not.
     */
    public static void setThemeLight(BaseLayout layout, CoreInfo info) {
        int titleBackground = -1, titleForeground = -14540254;
        if (SystemBarTintManager.setStatusBarLightMode(layout.main, true)) {
            layout.setTintColor(titleBackground);
        } else {
            layout.setTintColor(titleForeground);
        }
        info.setTitleBackground(titleBackground);
        info.setTitleForeground(titleForeground);
    }
    /**
     * Leaves light status bar mode if it is on, sets the fixed tint unless that is already the
     * default tint, and clears the stored title color, so the static readers above fall back to
     * their defaults.
     */
    public static void setThemeBlue(BaseLayout layout) {
        if(SystemBarTintManager.getStatusBarLightMode(layout.main) == 1) {
            SystemBarTintManager.setStatusBarLightMode(layout.main, false);
        }
        int blue = -14908717;
        if (SystemBarTintManager.DEFAULT_TINT_COLOR != blue) {
            layout.setTintColor(blue);
        }
        layout.main.setShared(KEY_TITLE_COLOR, null);
    }
    /**
     * Writes the stored color in the format the readers expect. Integer.toHexString of an opaque
     * color gives eight digits, for example 0xff16203e gives "#ff16203e", which parseColor reads
     * as alpha plus RGB; a non-zero foreground adds the '*' prefix.
     */
    public static void keepTheme(CoreActivity main, int background, int foreground) {
        if(foreground == 0) {
            main.setShared(KEY_TITLE_COLOR, "#" + Integer.toHexString(background));
        } else {
            main.setShared(KEY_TITLE_COLOR, "*#" + Integer.toHexString(background));
        }
    }
    /**
     * True if has user custom window style.
     */
    public static boolean hasUserTheme(JsonModal userApps) {
        // True only when window.style.backgroundColor exists and, as a plain string, differs from
        // the one excluded value, so other spellings of the same color still count. Null input
        // returns false, and the pops restore the cursor.
        boolean hasTheme = false;
        if(userApps != null && userApps.asModal("window") != null) {
            if(userApps.asModal("style") != null) {
                String bgColor = userApps.optString("backgroundColor");
                if(bgColor != null) {
                    if (!bgColor.equals("#1c82d3")) {
                        hasTheme = true;
                    }
                }
                userApps.pop();
            }
            userApps.pop();
        }
        return hasTheme;
    }

    /**
     * With flag true, the decor view gets a hardware layer whose paint has a zero-saturation color
     * matrix, which draws it in grayscale; nothing changes if a hardware layer is already set.
     * With flag false, any hardware layer is removed, including one set elsewhere.
     */
    private void setGrayness(View decor, boolean flag) {
        if(flag) {
            if (decor.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                Paint paint = new Paint();
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                decor.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            }
        } else {
            if (decor.getLayerType() == View.LAYER_TYPE_HARDWARE) {
                decor.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Entry point of the home render. It exits when there is no setting, and puts only root when
     * there are no tags. It then follows the login branch or the numbered steps below, whose order
     * matters: joinTags must run before the tab width is computed, and tags appended in step 5.2
     * must exist before the title colors are applied.
     */
    @Override
    public void onRender(BaseLayout layout) {
        CoreActivity main = layout.main;
        CoreInfo info = (CoreInfo) main.getSetting();
        if(info == null) return;

        TagInfo[] tags = info.getTagInfo();
        if(tags == null) {
            layout.putView(root, null);
            return;
        }

        // A login URL with registration status 0 shows only the login page and skips the tabs.
        if(info.getLoginUrl() != null && info.getRegStatus() == 0) {
            MainTabsClick.setCurrentPage(info.getLoginUrl());
            renderLogin(layout, info, tags);
            return;
        }
        // On the first render the home tag's title becomes the app name and the tags are saved as
        // tag data. Later renders take the tags back from that saved data and store them in info
        // again.
        if(info.getTagData() == null) {//初始化的导航图标
            tags[0].setTitle(main.getString(R.string.app_name));
            info.setTagData(new JsonModal(tags));
        } else {
            tags = (TagInfo[]) info.getTagData().toArray(TagInfo.class);
            info.setTagInfo(tags);
        }
        JsonModal userApps = info.getUserApps();
        // tagCount sets the tab width below. It stays the preset count unless a non-empty user
        // order replaces it.
        int tagCount = tags.length;
        //region step 1: join user page to tabs
        if(userApps != null && userApps.asModal("pages") != null) {
        // An empty pages array leaves the tags as they are. The pop below still runs because
        // asModal entered pages.
        if(userApps.length() > 0) {
            // joinTags keeps tags as they are but fills the order on tags[0]. A non-empty order
            // sets the visible tab count, which is used for tab width; an empty one is dropped.
            tags = joinTags(tags, userApps, main);
            ArrayList<TagInfo> order = tags[0].getOrder();
            if(order.isEmpty()) {
                tags[0].setOrder(null);
            } else {
                tagCount = order.size();
            }
        }
        userApps.pop();
        }
        //endregion

        //region step 2: grayness
        if(userApps != null) {
            // Read from the top level of the user config. A missing key gives false, which removes
            // any hardware layer on the decor view.
            setGrayness(main.getWindow().getDecorView(), userApps.optBoolean("grayness"));
        }
        //endregion

        //region step 3: new style if not exist
        if(userApps == null) userApps = new JsonModal(false);
        // Guarantees that window.style.backgroundColor exists. Because this default differs from
        // the value hasUserTheme excludes, any theme-0 render goes through the user-theme branch
        // below.
        if(userApps.asModal("window") == null) userApps.push("window", false);
        if(userApps.asModal("style") == null) userApps.push("style", false);
        if(userApps.optString("backgroundColor") == null) userApps.put("backgroundColor", "#16203e");
        userApps.pop();//style
        userApps.pop();//window
        //endregion

        //region step 3.1: window style only, if not exist use default
        boolean hasNavigationBar = true;//设置默认的top
        int tabBackground = 0, tabForeground = 0;//设置默认的bottom
        // navigationBar defaults to true, so only an explicit false hides the title bar and sets
        // the hide flag.
        if(userApps != null && userApps.asModal("window") != null) {
            if(!userApps.optBoolean("navigationBar", true)) {
                hasNavigationBar = false;
                //set title hide
                main.setShared(KEY_TITLE_HIDE, "1");
            }
            userApps.pop();//window
        }
        //endregion
        if(info.getTheme() == 2) {
            // Theme 2 stores a '*' light value, applies setThemeLight and uses fixed tab colors,
            // ignoring the user config.
            main.setShared(KEY_TITLE_COLOR, "*#ffffff");
            setThemeLight(layout, info);
            tabBackground = -526345;
            tabForeground = -14540254;
        }
        else if(info.getTheme() == 0 && hasUserTheme(userApps))
        {//设置系统栏的颜色和tint背景
            // Re-enters window.style; hasUserTheme has already popped back to the top, and it
            // returned true only because backgroundColor is present, so parseColor gets a value.
            userApps.asModal("window");
            userApps.asModal("style");
            String bgColor = userApps.optString("backgroundColor");
            int titleBackground = Color.parseColor(bgColor);
            int titleForeground = 0;
            // A "black" text style stores the '*' value with the dark foreground and tints like
            // setThemeLight. Any other style leaves light status bar mode and stores the plain
            // color with foreground 0.
            if ("black".equals(userApps.optString("textStyle"))) {
                main.setShared(KEY_TITLE_COLOR, "*" + bgColor);
                titleForeground = -14540254;
                if (SystemBarTintManager.setStatusBarLightMode(main, true)) {
                    layout.setTintColor(titleBackground);
                } else {
                    layout.setTintColor(titleForeground);
                }
            } else {
                if (SystemBarTintManager.getStatusBarLightMode(main) == 1) {
                    SystemBarTintManager.setStatusBarLightMode(main, false);
                }
                main.setShared(KEY_TITLE_COLOR, bgColor);
                layout.setTintColor(titleBackground);
            }
            info.setTitleBackground(titleBackground);
            info.setTitleForeground(titleForeground);
            // Pops only style and stays inside window, so tabBar is read as its sibling.
            userApps.pop();//style
            //tabBar可能配置也可能完全缺失
            if (userApps.asModal("tabBar") != null) {
                if (userApps.asModal("style") != null) {
                    // Tab colors are set only when tabBar.style.backgroundColor exists; otherwise
                    // tabBackground stays 0 and the resource defaults apply below.
                    bgColor = userApps.optString("backgroundColor");//backgroundColor
                    if (bgColor != null) {
                        tabBackground = Color.parseColor(bgColor);
                        if ("black".equals(userApps.optString("textStyle"))) {//textStyle
                            tabForeground = -14540254;//dark-title-foreground
                        } else {
                            tabForeground = -1;//light
                        }
                    }
                    userApps.pop();//style
                }
                userApps.pop();//tabBar
            }
            userApps.pop();//window
        }
        //region step 5.1: render tabs and binding
        MainTabsClick.setCurrentPage(info.getHomeUrl());
        final Resources res = layout.getResources();
        final int width = main.getScreenWidth();
        // wp is shared by every page wrap: it fills the parent minus the tab bar height at the
        // bottom. When the navigation bar is hidden, a negative top margin of one title height
        // pushes the title bar off the top.
        RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if(!hasNavigationBar) {
            wp.topMargin = -res.getDimensionPixelSize(R.dimen.title_height);
        } else {
            wp.topMargin = 0;
        }
        wp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wp.bottomMargin = 0;
        int tabHeight = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_height);
        final RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tabHeight);
        tp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wp.bottomMargin += tabHeight;
        // Integer division. For example, a 1080px screen gives 216px per tab for five tabs and
        // 270px for four ordered tabs; any remainder stays empty.
        final int tabWidth = width / tagCount;
        AuxiLayout tabWrap = new AuxiLayout(main);
        LinearLayout tabList = new LinearLayout(main);//底部导航
        MainTabsClick event = new MainTabsClick(main, tabList);
        tabWrap.setAgency(event);
        event.setSelected(tags[0]);
        // Without a tab background the normal and selected colors come from resources. With one,
        // the selected color is tabForeground, and the normal color is a fixed value when the
        // foreground is the "light" value and the resource default otherwise.
        if (tabBackground == 0) {//default
            event.setColorNormal(AppUtil.getResColor(res, R.color.bottom_tabs_normal));
            event.setColorSelect(AppUtil.getResColor(res, R.color.bottom_tabs_select));
        } else {
            event.setColorNormal(tabForeground == -1 ? -10066330 : AppUtil.getResColor(res, R.color.bottom_tabs_normal));
            event.setColorSelect(tabForeground);
        }
        TextView text;
        FrameLayout textAndIcon;
        int tts = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_text_size);
        int ttp = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_text_padding);
        int tis = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_icon_size);
        // Vertical padding splits the height left after the text, text padding and icon equally.
        // For example, height 150, text 36, padding 12 and icon 72 give (150-36-12-72)/2 = 15px
        // above and below.
        int tip = (tabHeight - tts - ttp - tis) / 2;
        int rwt = (int) WebCoreMock.getGlobalDimension(main, R.dimen.title_height);

        MainRootWrap rw;
        MainRootPager rp;
        ImageView ib;
        TextView rt;
        // Tab child i is built from tags[i] here, so the child index equals the tag index; step
        // 5.2's oldOrder starts from that.
        for(int i=0; i<tags.length; i++){
            //region step 5.1.1: add bottom tab item
            textAndIcon = new FrameLayout(main);
            textAndIcon.setPadding(0, tip, 0, tip);
            text = new TextView(main);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, tts);
            text.setText(tags[i].getName());
            textAndIcon.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM));
            // Icon resources are looked up by name as "<tag>_n" and "<tag>_s".
            tags[i].setTagRes(AppUtil.getResource(main,
                    new String[]{"drawable." + tags[i].getTag() + "_n", "drawable." + tags[i].getTag() + "_s"}));
            ImageView icon = new ImageView(main);
            textAndIcon.addView(icon, new FrameLayout.LayoutParams(tis, tis, Gravity.CENTER_HORIZONTAL));
            textAndIcon.setTag(tags[i]);
            textAndIcon.setOnClickListener(event);
            //region bubble on first tab, dot on tabs with entry
            if(i == 0) {
                TextView bub = new TextView(main);
                bub.setTextSize(TypedValue.COMPLEX_UNIT_PX, WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_text_size));
                bub.setTextColor(AppUtil.getResColor(res, R.color.title_text_select));
                bub.setGravity(Gravity.CENTER);
                bub.setVisibility(View.INVISIBLE);
                bub.setTag("bubble");
                int bus = (int) WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_size);
                bub.setBackgroundResource(R.drawable.alert_circle_bg);
                FrameLayout.LayoutParams bul = new FrameLayout.LayoutParams(bus, bus);
                bul.leftMargin = tabWidth / 2 + tis / 4;
                bul.topMargin = -bus / 3;
                textAndIcon.addView(bub, bul);
                textAndIcon.setClipToPadding(false);
            } else if(tags[i].getEntry() != null) {
                View dot = new View(main);
                dot.setVisibility(View.INVISIBLE);
                dot.setTag(tags[i].getEntry());
                int dos = (int) WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_text_size);
                dot.setBackgroundResource(R.drawable.alert_circle_bg);
                FrameLayout.LayoutParams bul = new FrameLayout.LayoutParams(dos, dos);
                bul.leftMargin = tabWidth / 2 + tis / 4;
                bul.topMargin = -dos / 2;
                textAndIcon.addView(dot, bul);
                textAndIcon.setClipToPadding(false);
            }
            //endregion
            tabList.addView(textAndIcon, tabWidth, -1);
            //endregion
            if(i == 3) {
                //region render pager
                String[] ta = new String[]{"推荐","全部"};
                // The fourth tab becomes a pager with two fixed labels, whose pages load the tab
                // URL with "?RE" appended and the plain tab URL.
                String[] tu = new String[]{tags[i].getUrl() + "?RE", tags[i].getUrl()};
                rp = renderPager(main, width, rwt, ta, tu, tags[0].getEntry(), tags[i].getName());
                text.setTextColor(event.getColorNormal());
                tags[i].useBestIcon(icon, 0);
                tags[i].setWrap(rp);
                //endregion
            } else {
                //region render wrap
                rw = (MainRootWrap) WebCoreMock.trim(main, R.layout.root_wrap_t1);
                tags[i].setWrap(rw);
                rw.setTopMargin(rwt);
                rt = (TextView) rw.findViewById(R.id.root_title_t1_text);
                rt.setText(tags[i].getBestTitle());
                rw.setEntry(tags[0].getEntry());
                ib = (ImageView) rw.findViewById(R.id.root_title_t1_btn1);
                // A non-zero type shows btn1 with the drawable "home_edit" plus the type, for
                // example type 2 gives home_edit2; only the home tab also gets the long click.
                // Type 0 hides btn1.
                if(tags[i].getType() != 0) {
                    ib.setImageResource(AppUtil.getResource(main, "drawable.home_edit" + tags[i].getType()));
                    ib.setOnClickListener(rw);
                    if(i == 0) {
                        ib.setOnLongClickListener(rw);
                    }
                } else {
                    ib.setVisibility(View.INVISIBLE);
                }
                // The home tab starts selected, lays out its title with first=true, and loads root
                // or the home URL.
                if(i == 0) {
                    text.setTextColor(event.getColorSelect());
                    tags[i].useBestIcon(icon, 1);
                    setTagTitle(tags[i], rw, true);
                    if (root != null) {
                        rw.load(root);
                    } else {
                        rw.load(info.getHomeUrl());
                    }
                    // Runs only when setTagTitle did not already add 10. A leading search-chats
                    // widget is removed; any other first widget adds 10 instead.
                    if(tags[i].getType() < 10&& tags[i].getWidgets() != null &&tags[i].getWidgets() .size() > 0) {
                        if ("search-chats".equals(tags[i].getWidgets().get(0).getTag())) {
                            tags[i].getWidgets().remove(0);//delete searching
                        } else {
                            tags[i].setType(tags[i].getType() + 10);
                        }
                    }
                } else {
                    // The other preset tabs start unselected, and their wraps start hidden.
                    text.setTextColor(event.getColorNormal());
                    tags[i].useBestIcon(icon, 0);
                    setTagTitle(tags[i], rw, false);
                    rw.setVisibility(View.INVISIBLE);
                }
                //endregion
            }
        }
        // The tab bar holds the tab row, then a split line of the configured thickness, over the
        // configured or default background.
        tabWrap.addView(tabList);
        View line = new View(main);
        line.setBackgroundColor(AppUtil.getResColor(res, R.color.split_line));
        tabWrap.addView(line, -1, (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_split_size));
        tabWrap.setBackgroundColor(tabBackground == 0? AppUtil.getResColor(res, R.color.bottom_tabs_wrap):tabBackground);
        layout.putView(tabWrap, tp);
        // Only the preset wraps are added here; the web-page wraps are added in step 5.2 with the
        // same params.
        for(int i=0; i<tags.length; i++){
            layout.putView(tags[i].getWrap(), wp);
        }
        //endregion: step 5.1
        //region step 5.2: select defined tab
        ArrayList<TagInfo> order = tags[0].getOrder();
        if(order != null) {
            tags[0].setOrder(null);
            // oldOrder[i] is the current child index of preset tag i; it starts as identity
            // because the loop above added the tabs in order.
            int[] oldOrder = new int[]{0,1,2,3,4};
            int idx;
            for(int i=0; i<tags.length; i++) {
                idx = order.indexOf(tags[i]);
                // Tags missing from the order are set to GONE but keep their slot. Any other tag
                // is swapped to its order position, and the tag that sat there records the vacated
                // slot. Example with order tag2, tag0: the first swap gives tag1, tag0, tag2; tag1
                // is hidden; the second swap gives tag2, tag0, tag1.
                if(idx == -1) {
                    tabList.getChildAt(oldOrder[i]).setVisibility(View.GONE);
                } else if(idx != oldOrder[i]) {
                    switchTab(tabList, oldOrder[i], idx);
                    for (int j = 0; j < oldOrder.length; j++) {
                        if (oldOrder[j] == idx) {
                            oldOrder[j] = oldOrder[i];
                            break;
                        }
                    }
                    oldOrder[i] = idx;
                }
            }
            int pi;
            // Each web-page tag in the order gets a tab built like a preset tab, with tags[1]'s
            // icon resources. It is appended at the end and swapped into position i, so the tab
            // that held i moves to the end.
            for(int i=0; i<order.size(); i++) {
                TagInfo tag = order.get(i);
                if(tag.getWebPage() != null) {
                    textAndIcon = new FrameLayout(main);
                    textAndIcon.setPadding(0, tip, 0, tip);
                    text = new TextView(main);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, tts);
                    text.setText(tag.getName());
                    textAndIcon.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM));
                    tag.setTagRes(tags[1].getTagRes());
                    ImageView icon = new ImageView(main);
                    textAndIcon.addView(icon, new FrameLayout.LayoutParams(tis, tis, Gravity.CENTER_HORIZONTAL));
                    textAndIcon.setTag(tag);
                    textAndIcon.setOnClickListener(event);
                    text.setTextColor(event.getColorNormal());
                    tag.useBestIcon(icon, 0);

                    tabList.addView(textAndIcon, tabWidth, -1);//底部图标
                    pi = tabList.getChildCount() - 1;
                    switchTab(tabList, i, pi);

                    // Its wrap hides btn1, takes the title style as a non-home tab, starts hidden
                    // and uses the shared params.
                    rw = (MainRootWrap) WebCoreMock.trim(main, R.layout.root_wrap_t1);
                    tag.setWrap(rw);
                    rw.setTopMargin(rwt);
                    rt = (TextView) rw.findViewById(R.id.root_title_t1_text);
                    rt.setText(tag.getBestTitle());
                    rw.setEntry(tags[0].getEntry());

                    ib = (ImageView) rw.findViewById(R.id.root_title_t1_btn1);
                    ib.setVisibility(View.INVISIBLE);
                    setTagTitle(tag, rw, false);
                    rw.setVisibility(View.INVISIBLE);
                    layout.putView(rw, wp);//顶部标签

                    // An app:page tab builds its URL from its widgets. A leading topic widget
                    // opens the market page with that topic and the fourth tab's icons; other
                    // widgets are serialized to JSON and URL-encoded into widget.html; without
                    // widgets it opens plain widget.html.
                    if ("app:page".equals(tag.getUrl())) {
                        String url;
                        if(tag.getWidgets()!=null && tag.getWidgets().size()>0){
                            if("topic".equals(tag.getWidgets().get(0).getTag())){
                                url = "tab-market.html?" + tag.getWidgets().get(0).getUrl();
                                tag.setTagRes(tags[3].getTagRes());
                                tag.setIcons(tags[3].getIcons());
                                tag.useBestIcon(icon, 0);
                            }else{
                                url = "widget.html?data=" + NetA2Mapper.encodeUrl(new JsonModal(tag.getWidgets()).toString());
                            }
                        }else{
                            url = "widget.html";
                        }
                        tag.setUrl(url);
                    } else {
                        // Other web tabs replace the {uid}, {mobile} and {email} placeholders; a
                        // missing mobile or email becomes an empty string; the wrap is marked as
                        // third.
                        String url = tag.getUrl().replace("{uid}", info.getUid());
                        JsonModal userInfo = info.getUserInfo();
                        if(userInfo != null) {
                            url = url.replace("{mobile}", userInfo.optString("mobile", ""));
                            url = url.replace("{email}", userInfo.optString("email", ""));
                        }
                        tag.setUrl(url);
                        rw.setThird(true);
                    }
                    //append tag to tags
                    TagInfo[] ta = new TagInfo[tags.length + 1];
                    System.arraycopy(tags, 0, ta, 0, tags.length);
                    ta[ta.length - 1] = tag;
                    tags = ta;
                    info.setTagInfo(tags);
                }
            }
            // Long click on the first tab is enabled only for experiment mode or when a log URL is
            // set.
            if (info.isExperiment() || info.getLogUrl() != null) {
                tabList.getChildAt(0).setOnLongClickListener(event);//longClick
            }
        }
        //endregion

        if (info.getTitleBackground() != 0) {
            // Each wrap's first child is cast to FrameLayout as its title bar and recolored,
            // including the appended web tabs.
            for(int i=0; i<tags.length; i++){
                setTitleColor((FrameLayout) tags[i].getWrap().getChildAt(0), info.getTitleBackground(), info.getTitleForeground());
            }
        } else {
            // Without a title background, the blue theme resets the status bar and clears the
            // stored title color.
            setThemeBlue(layout);//设置状态栏
        }
            // With a configured tab background, every tab icon, which is child 1 because the text
            // was added first, is tinted with the tab foreground.
            if(tabBackground != 0) {
                for(int i=0; i<tabList.getChildCount(); i++){
                    FrameLayout fl = (FrameLayout) tabList.getChildAt(i);
                    ((ImageView)fl.getChildAt(1)).setColorFilter(tabForeground);
                }
            }
    }
    /**
     * Inflates the pager layout, sets its title and a top margin of one small tab height plus one
     * title height, and uses the first two BoxTextViews as templates for the selected and normal
     * style. Labels beyond two copy the normal template's style. Each label gets one screen-wide
     * MainRootWrap page, and the pager starts hidden with both title buttons handled by it.
     */
    private MainRootPager renderPager(CoreActivity main, int width, int rwt, String[] ta, String[] tu, String entry, String title) {
        MainRootPager rp = (MainRootPager) WebCoreMock.trim(main, R.layout.root_wrap_t3i);
        TextView tvTitle = (TextView) rp.findViewById(R.id.root_title_t3_text);
        tvTitle.setText(title);
        rp.setTopMargin((int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_height_small) + rwt);
        LinearLayout list = (LinearLayout) rp.findViewById(R.id.root_title_t3_tabs);
        ((HorizontalScrollView) list.getParent()).setHorizontalScrollBarEnabled(false);
        // Horizontal label padding is half the title text size; for example, 48px text gives 24px
        // on each side.
        int tpd = (int) WebCoreMock.getGlobalDimension(main, R.dimen.title_text_size) / 2;
        BoxTextView tvs = (BoxTextView) list.getChildAt(0);
        BoxTextView tvn = (BoxTextView) list.getChildAt(1);
        rp.setColorSelect(tvs.getCurrentTextColor());
        rp.setColorNormal(tvn.getCurrentTextColor());
        rp.setTextSizeSelect(tvs.getTextSize());
        rp.setTextSizeNormal(tvn.getTextSize());
        rp.setTabsList(list);
        rp.setUrlsList(tu);
        rp.load();
        for(int j=0; j<ta.length; j++) {//tabs
            if(j == 0) {
                tvs.setPadding(tpd, 0, tpd, 0);
                tvs.setText(ta[j]);
                tvs.setOnClickListener(rp);
            } else if(j == 1) {
                tvn.setPadding(tpd, 0, tpd, 0);
                tvn.setText(ta[j]);
                tvn.setOnClickListener(rp);
            } else {
                BoxTextView tv = new BoxTextView(main);
                tv.setPadding(tpd, 0, tpd, 0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvn.getTextSize());
                tv.setGravity(tvn.getGravity());
                tv.setTextColor(tvn.getCurrentTextColor());
                tv.setText(ta[j]);
                tv.setOnClickListener(rp);
                list.addView(tv, tvn.getLayoutParams());
            }
            // One page per label, each as wide as the screen, so the pager row is ta.length
            // screens wide.
            MainRootWrap rw = new MainRootWrap(main);
            rw.setEntry(entry);
            rp.getPagerWrap().linear.addView(rw, width, -1);
        }
        rp.setVisibility(View.INVISIBLE);
        rp.findViewById(R.id.root_title_t3_btn1).setOnClickListener(rp);
        rp.findViewById(R.id.root_title_t3_btn2).setOnClickListener(rp);
        return rp;
    }
    /**
     * Shows a single wrap on tags[0] with the app name and the "more" button, loading root or the
     * login URL, then applies the theme the same way as the end of onRender.
     */
    private void renderLogin(BaseLayout layout, CoreInfo info, TagInfo[] tags) {
        int rwt = (int) WebCoreMock.getGlobalDimension(layout.main, R.dimen.title_height);
        MainRootWrap rw = (MainRootWrap) WebCoreMock.trim(layout.main, R.layout.root_wrap_t1);
        rw.setTopMargin(rwt);
        rw.setEntry(tags[0].getEntry());
        tags[0].setWrap(rw);
        TextView rt = (TextView) rw.findViewById(R.id.root_title_t1_text);
        rt.setText(layout.main.getString(R.string.app_name));
        ImageView ib = (ImageView) rw.findViewById(R.id.root_title_t1_btn1);
        ib.setImageResource(R.drawable.navi_more);
        ib.setOnClickListener(rw);
        if(root != null) {
            rw.load(root);
        } else{
            rw.load(info.getLoginUrl());
        }
        // A theme-0 login with no title background gets the same dark blue that onRender uses as
        // its default backgroundColor.
        if (info.getTheme() == 0 && info.getTitleBackground() == 0) {
            info.setTitleBackground(0xff16203e);
        }
        layout.putView(rw, null);
        FrameLayout cover = new FrameLayout(layout.main);
        cover.setBackgroundColor(Color.WHITE);
        // A clickable white cover, added as the wrap's last child, receives the touches meant for
        // the content beneath it.
        cover.setClickable(true);
        rw.addView(cover);
        if (info.getTheme() == 2) {
            setThemeLight(layout, info);
        }
        if (info.getTitleBackground() != 0) {//设置标题栏的颜色
            setTitleColor((FrameLayout) rw.getChildAt(0), info.getTitleBackground(), info.getTitleForeground());
        } else {
            setThemeBlue(layout);//恢复状态栏的颜色
        }
    }

    //region static methods

    public static void setTopTip(CoreActivity main, MainRootWrap rw, boolean show) {
        // The tip is created on the first call that asks to show it, placed one title height down,
        // with a close button that hides the tip. Later calls only toggle between VISIBLE and
        // INVISIBLE; a hide request before creation does nothing.
        FrameLayout l = (FrameLayout) rw.findViewById(R.id.top_tip);
        if(l == null) {
            if(show) {
                l = (FrameLayout) AppUtil.loadTrimLayout(main, R.layout.view_top_tip);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        main.getResources().getDimensionPixelSize(R.dimen.top_tip_height));
                lp.topMargin = main.getResources().getDimensionPixelSize(R.dimen.title_height);
                l.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((View)v.getParent()).setVisibility(View.INVISIBLE);
                    }
                });
                rw.addView(l, lp);
            }
        } else {
            if(show) {
                if(l.getVisibility() == View.INVISIBLE) {
                    l.setVisibility(View.VISIBLE);
                }
            } else {
                if(l.getVisibility() != View.INVISIBLE) {
                    l.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    /**
     * Finds activity 0 and its home wrap, returns quietly when any of them is missing, and
     * otherwise posts the three-argument overload through TaskDispatcher by reflection instead of
     * calling it directly.
     */
    public static void setTopTip(boolean show) {
        CoreActivity main = CoreActivity.getActivity(0);
        if(main == null || main.baseLayout == null) return;
        CoreInfo info = (CoreInfo) main.getSetting();
        if(info == null || info.getTagInfo() == null) return;
        TagInfo[] tags = info.getTagInfo();
        if(tags.length == 0 || tags[0].getWrap() == null) return;
        TaskDispatcher.postReflex(MainRootRender.class, "setTopTip",
                new Class[]{CoreActivity.class, MainRootWrap.class, boolean.class},
                new Object[]{main, tags[0].getWrap(), show});
    }

    /**
     * shown is always false, so only the network state decides: no active network shows the tip,
     * and an active one hides it.
     */
    public static void wakenHome(CoreActivity main) {
        boolean shown = false;
        CoreInfo info = (CoreInfo) main.getSetting();
        if(info == null || info.getTagInfo() == null) return;
        TagInfo[] tags = info.getTagInfo();
        if(tags != null && tags.length > 0 && tags[0].getWrap() != null) {
            boolean hasNetwork = AppUtil.hasActiveNetwork(main);
            setTopTip(main, (MainRootWrap) tags[0].getWrap(), !hasNetwork || shown);
        }
    }

    /**
     * Posted through TaskDispatcher. Only a MainActivity with a login URL gets a new BaseLayout
     * using a render without root, which runs onRender again from the start.
     */
    public static void showHome() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                CoreActivity main = CoreActivity.getActivity(0);
                if(main == null) return;
                CoreInfo info = (CoreInfo) main.getSetting();
                if(info == null) return;
                if(info.getLoginUrl()!=null &&main instanceof MainActivity){
                    main.clearBaseLayout();
                    main.baseLayout = new BaseLayout(main);
                    main.baseLayout.useRender(new MainRootRender(null));
                    main.setContentView(main.baseLayout, main.getFitsLayoutParams());
                }
            }
        });

    }

    //endregion

    @Override
    public void onRender(BaseLayout layout, WebQuickView view, RelativeLayout.LayoutParams params, JsonModal extra) {
        // Standalone pager for tags[3], so it needs a setting and at least four tags. It adds a
        // title-height back button tagged "close", saves the top wrap, puts the pager with the
        // caller's params and then destroys the passed view.
        CoreActivity main = layout.main;
        CoreInfo info = (CoreInfo) main.getSetting();
        TagInfo[] tags = info.getTagInfo();
        int width = main.getScreenWidth();
        int rwt = (int) WebCoreMock.getGlobalDimension(main, R.dimen.title_height);
        String[] ta = new String[]{"推荐","全部"};
        String[] tu = new String[]{tags[3].getUrl() + "?RE", tags[3].getUrl()};
        MainRootPager rp = renderPager(main, width, rwt, ta, tu, tags[0].getEntry(), tags[3].getName());

        PressImageView mBack = new PressImageView(rp.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rwt, rwt);
        mBack.setImageDrawable(main.getResDrawable(R.drawable.navi_back));
        mBack.setBackgroundColor(Color.TRANSPARENT);
        mBack.setTag("close");
        mBack.setOnClickListener(rp);
        rp.saveTopWrap();
        layout.putView(rp, params);
        layout.addView(mBack, lp);
        view.destroy();//remove blank view
    }
}
