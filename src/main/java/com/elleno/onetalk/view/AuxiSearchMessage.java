/*
 * Drives a search overlay in which an edit box feeds one of three search strategies: contacts, map
 * places, or chat messages. onLoad picks the strategy from its config, and each strategy fills a
 * shared result list through the outer append helpers. Typing runs a short live search (mode 2),
 * the editor action runs a full one (mode 1), and emptying the box after a search calls the
 * strategy's onCancel. Tappable rows carry a tag, either an Integer action code or the row's data,
 * and onClick routes the tag back to the active strategy. The list field is shared state: the
 * contact strategy can swap it for a page of a ViewPager, so the helpers that take no layout
 * append to whichever page list currently points at. Results leave the overlay through core.post
 * to the configured entry or through the page openers.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LatLonApi;
import com.elleno.map.SearchApi;
import com.elleno.map.SearchClient;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.ClauseUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;
import com.elleno.view.WebCoreMock;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The class is its own touch, click, key, editor and text listener. Every row built by the append
 * helpers, and the edit box itself, report back here and are routed to the active OnSearchEvent.
 */
public class AuxiSearchMessage implements CoreFree, AuxiPort,
        OnSizeEvent, View.OnTouchListener, View.OnClickListener,
        View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Hosting activity, used as the Context for every view built here and for the input method
     * service.
     */
    private CoreActivity main;
    private CoreModal core;
    private EditText edit;
    private LinearLayout list;
    /**
     * Target handed to core.post when a result, the keyword or a cancel leaves the overlay; it may
     * be missing from the config.
     */
    private String entry;
    /**
     * Active strategy, assigned only in onLoad from the config mode.
     */
    private OnSearchEvent event;
    /**
     * Set when a non-empty search runs and cleared by cancel, so erasing the text calls onCancel
     * once per search and never when nothing was searched.
     */
    private boolean isCancel;

    /**
     * Row metrics and colors are read from resources in onLoad and reused by every append helper.
     */
    private int itemHeight;
    private int itemLeft;
    private int itemTop;
    private int itemColor;
    private float itemSize;
    private int descColor;
    private float descSize;
    private Drawable lineDrawable;
    private int lineHeight;
    /**
     * Maximum ems for row titles, derived on the first layout in onSizeChanged; it stays 0 until
     * then.
     */
    private int maxEms;

    /**
     * Builds the overlay from the scaled layout, wires the edit box, caches styling and picks the
     * strategy. Mode 1 is contacts without an entry, mode 2 is contacts posting to entry, mode 3
     * is map places, and any other value is message search limited to chat_id. Returns the
     * inflated view to the host.
     */
    @Override
    public View onLoad(Object _core, int w, int h, JsonModal cp) {
        // The cache must exist before any contact row asks it for an avatar; destroy releases it.
        bitmapCache = new BitmapCache();
        core = new CoreModal(_core);

        entry = cp.optString("entry");
        main = core.getMain();
        AuxiLayout view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_search_message);
        view.setAgency(this);
        view.setOnTouchListener(this);

        edit = (EditText) view.findViewById(R.id.search_edit);
        edit.setOnEditorActionListener(this);
        edit.addTextChangedListener(this);
        edit.setOnKeyListener(this);

        list = (LinearLayout) view.findViewById(R.id.search_result);
        // The watermark goes on the list's parent pane, the same pane the tab code later moves
        // down and refills.
        View root = (View) list.getParent();
        WatermarkDrawable.setView(root);

        Resources res = view.getResources();
        edit.setHintTextColor(AppUtil.getResColor(res, R.color.title_edit_hint));

        itemHeight = (int)res.getDimension(R.dimen.alert_item_height);
        itemLeft = (int)res.getDimension(R.dimen.title_edit_margin_r);
        itemTop = (int)res.getDimension(R.dimen.desc_text_padding);
        itemColor = AppUtil.getResColor(res, R.color.alert_text_normal);
        itemSize = res.getDimension(R.dimen.alert_text_size);

        descColor = AppUtil.getResColor(res, R.color.alert_text_negative);
        descSize = res.getDimension(R.dimen.desc_text_size);

        lineDrawable = AppUtil.getResDrawable(res, R.color.alert_line);
        lineHeight = (int)res.getDimension(R.dimen.alert_line_size);

        String text = cp.optString("text");
        // The hint is replaced only when the config supplies a text value.
        if (text != null) edit.setHint(text);
        TextView tvc = (TextView) view.findViewById(R.id.search_cancel);
        tvc.setOnClickListener(this);

        int mode = cp.optInt("mode");
        if(mode == 1) {
            // Mode 1 passes a null entry, so a tapped person opens the profile instead of posting
            // the uid. netPri defaults to true, which sends typed searches to the network.
            event = new OnSearchContact(null, cp.optBoolean("noOthers"),
                    cp.optBoolean("withChats"),
                    cp.optBoolean("netPri", true),
                    cp.optString("noJump"),
                    cp.optBoolean("withOrgs")
            );
        }else if(mode == 2) {
            // Same options as mode 1 but keeps entry, so a tapped person or chat is posted back as
            // a quoted id.
            event = new OnSearchContact(entry,
                    cp.optBoolean("noOthers"),
                    cp.optBoolean("withChats"),
                    cp.optBoolean("netPri", true),
                    cp.optString("noJump"),
                    cp.optBoolean("withOrgs")
            );
        }else if(mode == 3) {
            event = new OnSearchLocation();
        }else {
            // Any mode other than 1 to 3 searches stored messages. A null chat_id searches all
            // chats and adds contact and chat results.
            event = new OnSearchMessage(cp.optString("chat_id"));
        }
        // When the title bar takes the themed color, the edit box gets the light editor style as
        // well.
        if (MainRootRender.setTitleColor(main, (FrameLayout) view.getChildAt(0))) {
            MainRootRender.setEditorLight(edit);
        }
        return view;
    }

    /**
     * Releases cached avatars; the null check lets destroy run more than once.
     */
    @Override
    public void destroy() {
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * Consumes every touch on the overlay, so views beneath it do not react.
     */
    @Override // OnTouchListener
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Runs only on the first layout, when the old size is 0x0. It sets maxEms to the width in
     * pixels divided by the text size, e.g. 1080 / 45 = 24, then focuses the edit box and forces
     * the keyboard up. Later size changes, such as the keyboard resizing the window, leave maxEms
     * unchanged.
     */
    @Override // OnSizeEvent
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(oldw == 0 && oldh == 0) {
            maxEms = (int)Math.floor(w / itemSize);
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) main
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Rows built by the append helpers carry a tag and go to the strategy. The untagged view
     * registered here is the cancel text view from onLoad; it hides the keyboard and posts null to
     * the entry.
     */
    @Override // OnClickListener
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            event.onClick(tag);
        } else {
            hideSoftInput();
            core.post(null, entry);
        }
    }

    /**
     * Any editor action, whatever its id, hides the keyboard and runs the full search (mode 1).
     * Returning true stops the default action from also running.
     */
    @Override // OnEditorActionListener
    public boolean onEditorAction(TextView tv, int ar, KeyEvent kv) {
        hideSoftInput();
        search(1);
        return true;
    }

    @Override // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Live search while typing. A single character searches only when its code is above 255: one
     * Latin letter waits for a second character, while one Chinese character searches at once. Two
     * or more characters search in mode 2 unless they trim to nothing. Emptying the box after a
     * search clears the results through cancel.
     */
    @Override // TextWatcher
    public void afterTextChanged(Editable s) {
        int len = s.length();
        if(len == 0) {
            if(isCancel) cancel();
        }else if(len == 1) {
            char fc = s.charAt(0);
            if(fc > 255) search(2);
        }else {
            search(2);
        }
    }

    /**
     * Back is consumed in every case. It first tries to close the keyboard by moving focus to the
     * front view; only when that focus request fails does it leave through core.post with null,
     * like the cancel button.
     */
    @Override // OnKeyListener
    public boolean onKey(View v, int key, KeyEvent ev) {
        boolean take = false;
        if(key == KeyEvent.KEYCODE_BACK) {
            if (!hideSoftInput()) {
                core.post(null, entry);
            }
            take = true;
        }
        return take;
    }

    /**
     * Returns whether the front view accepted focus; onKey uses this to tell a keyboard dismissal
     * from a request to leave.
     */
    private boolean hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) main
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        return core.getFront().requestFocus();
    }

    private String getKeyword() {
        return edit.getText().toString().trim();
    }

    /**
     * The strategies see these modes: 1 for the full search from the editor action, 2 for the live
     * search while typing, and -1 for the contact strategy's local fallback. A keyword that trims
     * to nothing is ignored and leaves isCancel untouched.
     */
    private void search(int mode) {
        String key = getKeyword();
        if(LangUtil.hasLength(key)) {
            isCancel = true;
            event.onSearch(mode, key);
        }
    }

    /**
     * The flag is cleared before the strategy is notified, so a later empty text does not cancel
     * again.
     */
    private void cancel() {
        isCancel = false;
        event.onCancel();
    }

    /**
     * Frames the list when the contact tabs appear. The padding is the truncated text size halved,
     * e.g. 45 px gives 22.
     */
    public void showBorder() {
        int padding = (int) itemSize / 2;
        list.setPadding(padding, padding, padding, padding);
        list.setBackgroundResource(R.drawable.search_list_border);
    }

    public void hideBorder() {
        list.setPadding(0, 0, 0, 0);
        list.setBackground(null);
    }

    /**
     * pos -1 draws the thick separator between sections, colored and half the text size tall; any
     * other pos draws the thin row divider.
     */
    public void appendLine(LinearLayout ll, int pos) {
        View line = new View(main);
        if (pos == -1) {
            line.setBackgroundColor(main.getResColor(R.color.alert_line));
            ll.addView(line, -1, (int) (itemSize / 2));
        }else {
            AppUtil.setBackgroundDrawable(line, lineDrawable);
            ll.addView(line, -1, lineHeight);
        }
    }

    public void appendLine(int pos) {
        appendLine(list, pos);
    }

    /**
     * Adds a single-line row followed by its divider, so every row made here takes two children;
     * code that removes or rewrites the trailing tip relies on that pair. A positive pos centers
     * the text. Values 2 and -2 add a light gray background, and 2, -1 and -2 use twice the text
     * size as height, while other values use the resource item height. A non-null click becomes
     * the tag that onClick hands to the strategy.
     */
    public void appendText(LinearLayout ll, CharSequence text, int pos, Object click) {
        TextView item = new TextView(main);
        item.setGravity(pos > 0 ? Gravity.CENTER :
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        item.setPadding(itemLeft, 0, itemLeft, 0);
        item.setTextColor(itemColor);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        item.setSingleLine(true);
        item.setMaxEms(maxEms);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setText(text);

        if (click != null) {
            item.setTag(click);
            item.setOnClickListener(this);
        }

        if (pos == 2) {
            item.setBackgroundColor(0xfff6f6f6);
            ll.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemSize * 2));
        }else if (pos == -1) {
            ll.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemSize * 2));
        }else if (pos == -2) {
            item.setBackgroundColor(0xfff6f6f6);
            ll.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemSize * 2));
        }else {
            ll.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        }

        View line = new View(main);
        AppUtil.setBackgroundDrawable(line, lineDrawable);
        ll.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
    }

    public void appendText(CharSequence text, int pos, Object click) {
        appendText(list, text, pos, click);
    }

    /**
     * Two-line entry with a title and a smaller description. The divider sits inside the wrapper,
     * so the whole entry is one child of ll and one click target.
     */
    public void appendText(LinearLayout ll, CharSequence text, CharSequence desc, Object click) {
        LinearLayout wrap = new LinearLayout(main);
        wrap.setOrientation(LinearLayout.VERTICAL);

        TextView item = new TextView(main);
        item.setPadding(itemLeft, itemTop, itemLeft, 0);
        item.setTextColor(itemColor);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        item.setSingleLine(true);
        item.setMaxEms(maxEms);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setText(text);
        wrap.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView descItem = new TextView(main);
        descItem.setPadding(itemLeft, itemTop / 3, itemLeft, itemTop);
        descItem.setTextColor(descColor);
        descItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        descItem.setText(desc);
        wrap.addView(descItem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View line = new View(main);
        AppUtil.setBackgroundDrawable(line, lineDrawable);
        wrap.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);

        if (click != null) {
            wrap.setTag(click);
            wrap.setOnClickListener(this);
        }
        ll.addView(wrap, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void appendText(CharSequence text, CharSequence desc, Object click) {
        appendText(list, text, desc, click);
    }

    /**
     * Same two-line entry with an avatar on the left, wrapped so it is one child of ll. A Bitmap
     * is shown as is, an Integer is a drawable resource id, and anything else, null included,
     * shows the default avatar.
     */
    public void appendTextWithAvatar(LinearLayout ll,
               CharSequence text, CharSequence desc, Object avatar, Object click) {
        LinearLayout wrapAll = new LinearLayout(main);
        wrapAll.setOrientation(LinearLayout.HORIZONTAL);

        ImageView ivAvatar = new ImageView(main);
        if (avatar instanceof Bitmap) {
            ivAvatar.setImageBitmap((Bitmap)avatar);
        }else if (avatar instanceof Integer) {
            ivAvatar.setImageResource((Integer)avatar);
        }else {
            ivAvatar.setImageResource(R.drawable.default_avatar_40dp);
        }
        ivAvatar.setPadding(itemLeft, itemTop * 2, 0, 0);
        // The avatar side length is head_size, read through the resources of a freshly inflated
        // scaled layout.
        View layout = core.getScaledLayout(R.layout.auxi_search_message);
        int wh = (int) layout.getResources().getDimension(R.dimen.head_size);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh,wh);
        wrapAll.addView(ivAvatar, lp);

        LinearLayout wrap = new LinearLayout(main);
        wrap.setOrientation(LinearLayout.VERTICAL);

        TextView item = new TextView(main);
        item.setPadding(itemLeft, itemTop, itemLeft, 0);
        item.setTextColor(itemColor);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        item.setSingleLine(true);
        item.setMaxEms(maxEms);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setText(text);
        wrap.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView descItem = new TextView(main);
        descItem.setPadding(itemLeft, itemTop / 3, itemLeft, itemTop);
        descItem.setTextColor(descColor);
        descItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        descItem.setText(desc);
        wrap.addView(descItem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View line = new View(main);
        AppUtil.setBackgroundDrawable(line, lineDrawable);
        wrap.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);

        if (click != null) {
            wrapAll.setTag(click);
            wrapAll.setOnClickListener(this);
        }
        wrapAll.addView(wrap, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(wrapAll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void appendTextWithAvatar(CharSequence text, CharSequence desc, Object avatar, Object click) {
        appendTextWithAvatar(list, text, desc, avatar, click);
    }

    /**
     * Avatar cache created in onLoad and released in destroy; contact rows look avatars up here by
     * uid.
     */
    private BitmapCache bitmapCache;

    /**
     * Strategy contract. onSearch gets a search mode and the trimmed keyword, onCancel clears
     * results, and onClick gets the tag of a tapped row, either an Integer action code or the row
     * data.
     */
    private interface OnSearchEvent {
        void onSearch(int mode, String keyword);
        void onCancel();
        void onClick(Object view);
    }

    /**
     * Searches contacts locally through SQLite and remotely through contact tasks, with optional
     * chat matches and organisation results. With netPri set, modes 1 and 2 go to the network and
     * replies come back in onSearch(Object), onSearchOrgs or onSearchUsers. Without netPri, or
     * when a first network page returns no data, the local tables are used. When organisations
     * come back as well, the results are split into tabs held in a ViewPager.
     */
    private class OnSearchContact implements OnSearchEvent {
        /**
         * Callback target; when null, taps open pages instead of posting ids.
         */
        private String entry;
        /**
         * Chat entries built once from the user's chats and searched in memory by nickname. It is
         * null when chats are not wanted or none pass the filter.
         */
        private JsonModal selChats;
        /**
         * WHERE template for the contact table, with one format argument repeated through %<s.
         */
        private String selection;
        /**
         * WHERE template for the org_c table; null when noOthers was requested.
         */
        private String selOthers;
        private boolean netPri;
        private CharSequence noJump;
        private boolean withOrgs;
        /**
         * True while the tab strip and ViewPager are installed; set by showTabsList and cleared by
         * clearTabsList.
         */
        private boolean multiple;
        /**
         * Paging cursor for persons from the last network reply; a null cursor makes the next
         * reply a first page.
         */
        private String cursor;
        /**
         * Page size of the last network request; a reply with at least this many rows is treated
         * as having more to load.
         */
        private int pageCount;
        private int total;
        /**
         * Paging cursor and match count for the organisation list, kept apart from the person
         * paging.
         */
        private String orgCursor;
        private int orgTotal;

        @Deprecated
        private CharSequence fromHtml(String text) {
            return Html.fromHtml(text);
        }

        /**
         * withOrgs takes effect only when netPri is also set. noJump is HTML shown as the
         * empty-result tip when the keyword looks like a phone number; tapping that tip (action 3)
         * posts the keyword to entry.
         */
        private OnSearchContact(String entry, boolean noOthers, boolean withChats, boolean netPri, String noJump, boolean withOrgs) {
            this.entry = entry;
            this.netPri = netPri;
            this.withOrgs = netPri && withOrgs;
            if(noJump != null) this.noJump = fromHtml(noJump);

            CoreInfo info = (CoreInfo) main.getSetting();
            // After String.format each %% becomes a literal %, so the keyword abc yields nickname
            // like '%abc%'; %<s repeats the same argument for alias and org_title.
            String where = "(nickname like '%%%s%%' or alias like '%%%<s%%' or org_title like '%%%<s%%')";
            this.selection = "uid='" + info.getUid() + "' and relation=1 and " + where;

            // Each chat is copied into selChats under the field names that appendResult reads:
            // bs_t becomes the nickname, and a label chosen by whether type is 1 goes into
            // org_title.
            if (withChats) {
                JsonModal modal = info.getUserChats();
                if (modal != null) {
                    modal = ChatHandler.filterChatGroup(modal);
                    if (modal.length() > 0) {
                        selChats = new JsonModal(true);
                        int size = modal.length();
                        for (int i = 0; i < size; i++) {
                            // Each ofModal or push in this loop is closed by a pop before the next
                            // index.
                            modal.ofModal(i);
                            selChats.push(false);
                            selChats.putNotCast("nickname", modal.opt("bs_t"));
                            selChats.putNotCast("search", modal.optString("bs_t").toLowerCase());
                            int type = modal.optInt("type");
                            selChats.putNotCast("chat_id", modal.opt("chat_id"));
                            selChats.putNotCast("type", type);
                            selChats.putNotCast("org_title", type == 1 ? "(群聊)" : "(服务号)");
                            selChats.pop();
                            modal.pop();
                        }
                    }
                }
            }

            if (!noOthers) {
                where = "(nickname like '%%%s%%' or mobile like '%<s%%' or org_title like '%%%<s%%')";
                selOthers = "uid='" + info.getUid() + "' and " + where;
            }
        }

        /**
         * Case-insensitive substring match on chat nicknames; matching entries are appended to
         * matchs, which the caller creates.
         */
        public void searchChats(String keyword, JsonModal matchs) {
            if (selChats != null) {
                keyword = keyword.toLowerCase();
                int size = selChats.length();
                for (int i = 0; i < size; i++) {
                    selChats.ofModal(i);
                    String name = selChats.optString("nickname").toLowerCase();
                    if (name.contains(keyword)) matchs.putNotCast(selChats.toGeneric());
                    selChats.pop();
                }
            }
        }

        /**
         * The split limit of 2 keeps everything after the first whitespace run together, so abc
         * sales rep puts abc in the template and sales rep in the added clause. %<s does not
         * advance the argument index, so the appended %s receives parts[1].
         */
        private String splitWhere(String where, String key) {
            String[] parts = key.split("\\s+", 2);
            if(parts.length == 2) {
                // first word matches the name columns, the rest matches the job title
                String title = where + " and job_title like '%%%s%%'";
                where = String.format(Locale.US, title, parts[0], parts[1]);
            }else {
                where = String.format(Locale.US, where, key);
            }
            return where;
        }

        /**
         * Local contact search: the contact table is queried with a limit of 30 for full searches
         * and 5 otherwise. When selOthers exists, org_c is queried with the same limit, and its
         * rows are appended only if their rel_uid is not already present. The result can therefore
         * reach twice the limit, e.g. 5 + 5 = 10.
         */
        public JsonModal searchUsers(int mode, String keyword) {
            String where;
            if(keyword.indexOf(' ') != -1) {
                where = splitWhere(selection, keyword);
            }else {
                where = String.format(Locale.US, selection, keyword);
            }
            String size = mode == 1 ? "30" : "5";
            JsonModal result = SQLiteHelper.queryMap("contact", null,
                    where, null, null, size);

            if(selOthers != null) {
                if(keyword.indexOf(' ') != -1) {
                    where = splitWhere(selOthers, keyword);
                }else {
                    where = String.format(Locale.US, selOthers, keyword);
                }
                JsonModal others = SQLiteHelper.queryMap("org_c",
                        null, where, null, null, size);
                if(others.length() > 0) {
                    ArrayList<String> list = new ArrayList<String>();
                    int item = result.length();
                    if(item > 0) {
                        for (int i = 0; i < item; i++) {
                            result.ofModal(i);
                            list.add(result.optString("rel_uid"));
                            result.pop();
                        }
                    }
                    int count = others.length();
                    for(int i = 0; i < count; i++){
                        others.ofModal(i);
                        String uid = others.optString("rel_uid");
                        if(!list.contains(uid)) {
                            list.add(uid);
                            result.putNotCast(others.toGeneric());
                        }
                        others.pop();
                    }
                }
            }
            return result;
        }

        /**
         * Network person search used by the message strategy. The reply goes to next, and a kept
         * cursor continues from the last reply. The prefix before @ in the task name matches the
         * onSearch(Object) method on next.
         */
        public void searchUsers(int size, String key, Object next) {
            pageCount = size;
            JsonModal local = new JsonModal(false);
            local.put("keywords", key);
            local.put("count", size);
            local.put("format", 1);
            if (cursor != null) {
                local.put("cursor", cursor);
            }
            AjwxUtil.runAjwxTask(main, "onSearch@contact.corpSearch", local, next);
        }

        /**
         * Renders rows shaped like contact records. The title is the nickname plus the alias in
         * parentheses when present. The description joins org and job titles with a dash, falls
         * back to either one alone, and finally to a fixed placeholder. With cat set and a
         * rel_uid, the row gets an avatar, fetched from the cache only when avatar_type is
         * positive; chat matches pass cat false and get plain rows.
         */
        public void appendResult(JsonModal result, boolean cat) {
            int size = result.length();
            for(int i=0;i<size;i+=1) {
                result.ofModal(i);
                String oldTitle = result.getString("nickname");
                String uid;
                if(cat) {
                    uid = result.optString("rel_uid");
                }else {
                    uid = null;
                }
                String title = result.optString("alias");
                if(LangUtil.hasLength(title)) {
                    title = oldTitle + " (" + title + ")";
                }else {
                    title = oldTitle;
                }
                String desc = result.optString("org_title");
                if(LangUtil.hasLength(desc)) {
                    String temp = result.optString("job_title");
                    if(LangUtil.hasLength(temp)) {
                        desc += "-" + temp;
                    }
                }else {
                    String temp = result.optString("job_title");
                    if(LangUtil.hasLength(temp)) {
                        desc = temp;
                    }else {
                        desc = "暂时没有职位信息";
                    }
                }
                if(cat && uid != null) {
                    Bitmap image = null;
                    int type = result.optInt("avatar_type");
                    if(type > 0) {
                        image = bitmapCache.getAvatar(uid, true);
                    }
                    appendTextWithAvatar(title, desc, image, result.toGeneric());
                }else {
                    appendText(title, desc, result.toGeneric());
                }
                result.pop();
            }
        }

        /**
         * Renders organisation rows from index from up to size. A govArea longer than 2 characters
         * loses its first and last character, so a 5-character value keeps its middle 3. Type 1
         * and other types get different icons.
         */
        public void appendOrgResult(JsonModal result, int from, int size) {
            while (from < size) {
                result.ofModal(from);
                String desc = result.optString("govArea");
                if(desc != null && desc.length() > 2) {
                    desc = desc.substring(1, desc.length() - 1);
                }
                appendTextWithAvatar(result.getString("title"), desc, result.optInt("type") ==
                        1 ? R.drawable.contact_unit : R.drawable.contact_ent, result.toGeneric());
                result.pop();
                from += 1;
            }
        }

        private void searchNetwork(int size, int onlyUser){ // -1: with orgs, 0: new search, 1: next page, 2: orgs, 3: users
            pageCount = size;
            // Paged requests (1 to 3) keep the list and turn the trailing tip, the second child
            // from the end because each row adds a divider, into a loading text tagged 2, so
            // repeated taps do nothing. New searches reset counts and cursors, remove the tabs and
            // show a searching tip.
            if (onlyUser > 0) {
                TextView txt = (TextView) list.getChildAt(list.getChildCount() - 2);
                txt.setText("正在加载...");
                txt.setTag(2);
            }else {
                total = 0;
                cursor = null;
                if (withOrgs) {
                    orgTotal = 0;
                    orgCursor = null;
                    if (multiple) {
                        clearTabsList();
                    }
                }
                list.removeAllViews();
                appendText("正在搜索...", 1, 2);
            }
            JsonModal local = new JsonModal(false);
            // Organisation requests use the key keyword plus the limited flag, person requests use
            // keywords, and each kind continues from its own cursor.
            local.put(onlyUser == 2 ? "keyword" : "keywords", getKeyword());
            local.put("count", size);
            local.put("format", 1);
            if (onlyUser == 2) {
                local.put("limited", true);
                if (orgCursor != null) {
                    local.put("cursor", orgCursor);
                }
            }else if (cursor != null) {
                local.put("cursor", cursor);
            }
            // The combined request nests an org object with its own query, so one reply carries
            // both persons and organisations. The name before @ in each task name, onSearch,
            // onSearchOrgs or onSearchUsers, matches the method below that handles that reply.
            if (onlyUser == -1) {
                local.push("org", false);
                local.put("keyword", getKeyword());
                local.put("count", size);
                local.put("format", 1);
                local.put("limited", true);
                local.pop();
                AjwxUtil.runAjwxTask(main, "onSearch@contact.corpSearch3", local, this);
            }else if (onlyUser == 2) {
                AjwxUtil.runAjwxTask(main, "onSearchOrgs@contact.corpSearch2", local, this);
            }else if(onlyUser == 3) {
                AjwxUtil.runAjwxTask(main, "onSearchUsers@contact.corpSearch", local, this);
            }else {
                AjwxUtil.runAjwxTask(main, "onSearch@contact.corpSearch", local, this);
            }
        }

        /**
         * True for exactly eleven characters, all digits.
         */
        private boolean isPhone(String s) {
            return s.length() == 11 && s.matches("^\\d+$");
        }

        /**
         * With netPri, full and live searches go to the network with 30 and 5 rows. Mode -1, or
         * any mode without netPri, falls through to the local tables.
         */
        @Override // OnSearchEvent
        public void onSearch(int mode, String key) {
            if(netPri) {
                if(mode == 1) {
                    searchNetwork(30, withOrgs ? -1 : 0);
                    return;
                }else if(mode == 2) {
                    searchNetwork(5, withOrgs ? -1 : 0);
                    return;
                }
            }

            // Removes %, ' and square brackets before the keyword is formatted into the LIKE
            // templates; a keyword made only of these leaves the list empty.
            key = key.replaceAll("[%'\\[\\]]","");
            if(key.length() == 0) {
                list.removeAllViews();
                return;
            }
            JsonModal result = searchUsers(mode, key);
            JsonModal matchs = null;
            if(selChats != null) {
                matchs = new JsonModal(true);
                searchChats(key, matchs);
            }

            list.removeAllViews();
            CharSequence title;
            // Empty-result tips appear only when selChats is null and selOthers is set. Without
            // netPri the tip is tagged 1, so tapping it starts a network search. With netPri, a
            // phone-like keyword and a noJump text show the noJump tip tagged 3.
            if(result.length() <= 0 && (matchs == null || matchs.length() <= 0)) {
                if(selChats == null && selOthers != null) {
                    if(netPri) {
                        if(noJump != null && isPhone(key)) {
                            appendText(noJump, 1, 3);
                        }else {
                            title = "搜索结果为空，请更换搜索词试试";
                            appendText(title, 1, 2);
                        }
                    }else{
                        title = "找不到联系人，试试<font color=\"#2b95eb\">“搜索其他部门”</font>";
                        title = fromHtml(title.toString());
                        appendText(title, 1, 1);
                    }
                }
                return;
            }

            // Mode -1 is the fallback after the network returned no data, so a banner tagged 0
            // comes first and tapping it reruns the full search. Avatars are drawn only in this
            // fallback, through cat.
            if(mode == -1) {
                title = "网络不可用，只显示本地通讯录搜索结果";
                appendText(title, 2, 0);
            }
            // Chat matches come first under a gray header, with a thick separator before the
            // contacts when both exist.
            if(matchs != null && matchs.length() > 0) {
                appendText("聊天", -2, null);
                appendResult(matchs, false);
                if(result.length() > 0) {
                    appendLine(-1);
                }
            }
            if(result.length() > 0) {
                appendResult(result, mode == -1);
            }
            // A live search that filled its limit of 5 offers the full search through a row tagged
            // 0.
            if(mode == 2 && result.length() >= 5) {
                appendText("加载更多", 1, 0);
            }
        }

        /**
         * With tabs installed, the whole tab setup is torn down, which also empties the first
         * page; otherwise only the list is emptied.
         */
        @Override // OnSearchEvent
        public void onCancel() {
            if (withOrgs && multiple) {
                clearTabsList();
            }else {
                list.removeAllViews();
            }
        }

        /**
         * Integer tags are action codes. 0 runs the full search, 1 a network search, 3 posts the
         * keyword to entry, and 4 loads the next person page. 5 and 6 switch to the organisation
         * or person tab and load it when empty, and 7 and 8 load the next page on those tabs. Tag
         * 2, used for loading and final tips, has no case and does nothing.
         */
        @Override // OnSearchEvent
        public void onClick(Object click) {
            if(click instanceof Integer) {
                switch (((Integer) click)){
                    case 0:
                        onEditorAction(edit, 0, null);
                        break;
                    case 1:
                        searchNetwork(30, withOrgs ? -1 : 0);
                        break;
                    case 3:
                        // The posted text is null followed by the quoted keyword, e.g. null,'abc'.
                        String def = "null,'" + getKeyword() + "'";
                        core.post(def, entry);
                        break;
                    case 4:
                        searchNetwork(30, 1);
                        break;
                    case 5:
                        showTabsList(2);
                        if (list.getChildCount() == 0) {
                            orgCursor = null;
                            appendText("", 1, 2);
                            searchNetwork(30, 2);
                        }
                        break;
                    case 6:
                        showTabsList(1);
                        if (list.getChildCount() == 0) {
                            cursor = null;
                            appendText("", 1, 2);
                            searchNetwork(30, 3);
                        }
                        break;
                    case 7:
                        searchNetwork(30, 2);
                        break;
                    case 8:
                        searchNetwork(30, 3);
                        break;

                }
                return;
            }
            // Data tags: a row with rel_uid is a person, opened as a profile or posted as a quoted
            // uid. Otherwise the row is an organisation when withOrgs is set, or a chat from
            // selChats.
            hideSoftInput();
            JsonModal data = new JsonModal(click);
            String uid = data.optString("rel_uid");
            if (uid != null) {
                if (entry == null) {
                    // Whether other departments are searched decides the last two openPerson
                    // arguments: 0 with no data, or 2 with the row data.
                    FixUtil.openPerson(core.getWeb(), uid, true, false,
                            selOthers == null ? 0 : 2,
                            selOthers != null ? data : null);
                }else {
                    core.post("'"+uid+"'", entry);
                }
            }else {
                if (withOrgs) {
                    String id = data.getString("id");
                    String title = data.getString("title");
                    FixUtil.openContact(core.getWeb(), id, title);
                }else {
                    uid = data.getString("chat_id");
                    if (entry == null) {
                        FixUtil.openChatting(core.getWeb(), null, uid, 1);
                    }else {
                        core.post("'"+uid+"'", entry);
                    }
                }
            }
        }

        /**
         * Copies the first size network person items into local-style records. It renames
         * avatarType, uid, orgTitle and jobTitle to the column names appendResult reads, so
         * network and local rows render alike.
         */
        private JsonModal mapPersons(JsonModal modal, int size) {
            JsonModal result = new JsonModal(true);
            for (int i = 0; i < size; i++) {
                result.push(false);
                modal.ofModal(i);
                result.putNotCast("avatar_type", modal.opt("avatarType"));
                result.putNotCast("rel_uid", modal.opt("uid"));
                result.putNotCast("nickname", modal.opt("nickname"));
                result.putNotCast("org_title", modal.opt("orgTitle"));
                result.putNotCast("job_title", modal.opt("jobTitle"));
                result.putNotCast("mobile", modal.opt("mobile"));
                result.putNotCast("mobiles", modal.opt("mobiles"));
                modal.pop();
                result.pop();
            }
            return result;
        }

        /**
         * Reply handler for the first combined or person request and for next-page requests. A
         * null cursor means a first page, so the list is rebuilt starting with chat matches;
         * otherwise only the trailing tip and its divider are removed before new rows are
         * appended.
         */
        public void onSearch(Object data) {
            if (cursor == null) {
                list.removeAllViews();
                if (selChats != null) {
                    JsonModal matchs = new JsonModal(true);
                    searchChats(getKeyword(), matchs);
                    if (matchs.length() > 0) {
                        appendText("聊天", -2, null);
                        appendResult(matchs, false);
                        appendLine(-1);
                    }
                }
            }else {
                list.removeViews(list.getChildCount() - 2, 2);
            }

            JsonModal dataMap = (JsonModal) data;
            int splitOff = -1;
            if(dataMap != null) {
                // With orgs, the reply's person items move under a top-level person list and the
                // nested org items are appended to the same list. The items and org keys are then
                // removed.
                if (withOrgs) {
                    total = dataMap.optInt("total");
                    cursor = dataMap.optString("cursor");
                    JsonModal items = dataMap.asModal("items");
                    if(items != null) {
                        JsonModal page = new JsonModal(dataMap.toFirstGeneric());
                        page.putNotCast("person", dataMap.toGeneric());
                        dataMap.pop();
                        dataMap.remove("items");
                    }
                    JsonModal org = dataMap.asModal("org");
                    if (org != null) {
                        orgTotal = dataMap.optInt("total");
                        orgCursor = dataMap.optString("cursor");
                        items = dataMap.asModal("items");
                        if (items != null) {
                            // append the org items after the persons, remembering where they start
                            JsonModal page = new JsonModal(dataMap.toFirstGeneric());
                            if (page.asModal("person") == null) {
                                page.push("person", true);
                            }
                            // splitOff is the person count before the organisations are added; it
                            // is 0 when the reply had no persons.
                            splitOff = page.length();
                            int size = dataMap.length();
                            for (int i = 0; i < size; i++) {
                                page.putNotCast(dataMap.get(i));
                            }
                            page.pop();
                            dataMap.pop();
                        }
                        dataMap.pop();
                        dataMap.remove("org");
                    }
                }else {
                    total = dataMap.optInt("total");
                    cursor = dataMap.optString("cursor");
                    dataMap.putNotCast("person", dataMap.remove("items"));
                }
            }

            // No usable rows. When netPri is set and no data came back, a paged request keeps a
            // full-page tip (tag 4) so it can be tapped again, while a first page falls back to
            // the local search as mode -1. Otherwise a positive total shows the count without a
            // link, and a zero total shows an empty-result tip.
            if (dataMap == null || dataMap.asModal("person") == null || dataMap.length() == 0) {
                if (netPri && dataMap == null) {
                    if (cursor != null) {
                        addMoreTip(pageCount);
                    }else {
                        onSearch(-1, getKeyword());
                    }
                    return;
                }else {
                    if(total > 0) {
                        addMoreTip(0);
                    }else {
                        CharSequence tip;
                        if(noJump != null && isPhone(getKeyword())) {
                            tip = noJump;
                            appendText(tip, 1, 3);
                        }else {
                            tip = "搜索结果为空，请更换搜索词试试";
                            appendText(tip, 1, 2);
                        }
                    }
                    return;
                }
            }

            int listSize = dataMap.length();
            // Worked cases: 3 persons and 2 organisations give splitOff 3 of 5, so both sections
            // appear with headers, a separator and the tabs. 0 persons and 2 organisations give
            // splitOff 0, so only the organisation section appears. 3 persons and no organisations
            // make splitOff equal listSize, so it becomes -1 and one unheaded person list is
            // shown.
            if (splitOff > 0 && splitOff == listSize) {
                splitOff = -1;
            }
            if (splitOff == -1 || splitOff > 0) {
                if (splitOff > 0) {
                    appendText("联系人", -1, null);
                }
                int personSize = splitOff == -1 ? listSize: splitOff;
                JsonModal persons = mapPersons(dataMap, personSize);
                appendResult(persons, true);
                // Without organisations a full page links to the next page (tag 4); with them it
                // links to the person tab (tag 6).
                addMoreTip(personSize, total, splitOff == -1 ? null : "联系人", splitOff == -1 ? 0 : 6);
            }
            if (splitOff != -1 && splitOff < listSize) {
                if (splitOff > 0) {
                    appendLine(-1);
                }
                appendText("单位", -1, null);
                int orgSize = listSize - splitOff;
                // Organisation rows start at splitOff in the same list the persons came from.
                appendOrgResult(dataMap, splitOff, listSize);
                addMoreTip(listSize - splitOff, orgTotal, "单位", 5);
                // Installs or updates the tab strip, with the combined list as the selected page.
                showTabsList(0);
            }
        }

        private void addMoreTip(LinearLayout ll, int size) {
            addMoreTip(ll, size, this.total, null, 0);
        }

        private void addMoreTip(int size) {
            addMoreTip(list, size);
        }

        /**
         * The tip offers more only when this page was full, e.g. 30 rows for a page count of 30; a
         * short page gets tag 2 and no link. A null desc means the plain paged list, whose link is
         * action 4; otherwise next keeps the tab code passed in. The count text comes from
         * getCountStr.
         */
        private void addMoreTip(LinearLayout ll, int size, int total, String desc, int next) {
            String more = "";
            boolean has = size >= pageCount;
            if (has) {
                if (desc == null) {
                    next = 4;
                }
                more = "，<font color=\"#2b95eb\">查看更多&gt;&gt;</font>";
            }else {
                next = 2;
            }
            CharSequence tip = "约有" + this.getCountStr(total) + "条匹配的" + (desc != null ? desc : "记录") + more;
            tip = fromHtml(tip.toString());
            appendText(ll, tip, 1, next);
        }

        private void addMoreTip(int size, int total, String desc, int next) {
            addMoreTip(list, size, total, desc, next);
        }

        /**
         * Finds the pager by the id that showTabsList gives it; returns null before the tabs
         * exist.
         */
        private ViewPager getViewPager() {
            return (ViewPager) main.findViewById(R.id.pager);
        }

        /**
         * The first call builds the tab strip, moves the result pane down by the tab height, and
         * replaces the pane's list with a ViewPager of three pages: the current list with all
         * results, a person list and an organisation list. Later calls only move the highlight and
         * switch pages. In both cases list ends up pointing at the selected page, so later appends
         * and tips go there, and root's tag stores the selected index.
         */
        private void showTabsList(int idx) {
            ViewGroup root;
            if (!multiple) {
                multiple = true;
                showBorder();
                String[] TXTS = { "全部", "联系人", "单位" };

                int tabHeight = main.getResDimensionPixelSize(
                        R.dimen.tabs_height_small);

                final LinearLayout tabsList = new LinearLayout(main);
                int textSize = WebCoreMock.getGlobalSize(14);
                int lineSize = WebCoreMock.getGlobalSize(1);
                LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // The reflex listener invokes onClickTab by name; each tab's tag is its index, 0,
                // 1 or 2.
                EventReflex tClick = new EventReflex(this, "onClickTab");
                for (int i = 0; i < TXTS.length; i += 1) {
                    BoxTextView tv = new BoxTextView(main);
                    CascadeStyle style = new CascadeStyle();
                    if (i == idx) {
                        style.setBorderBottom(lineSize, 0xff1c82d3);
                        tv.setTextColor(0xff1c82d3);
                    }else {
                        style.setBorderBottom(lineSize, 0xffdddddd);
                        tv.setTextColor(0xff222222);
                    }
                    tv.setCascadeStyle(style);
                    tv.setText(TXTS[i]);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    tv.setOnClickListener(tClick);
                    tv.setTag(i);

                    ButtonColor btnColor = new ButtonColor(0xffffffff, 0xfff3f3f3);
                    AppUtil.setBackgroundDrawable(tv, btnColor);
                    tabsList.addView(tv, tParams);
                }

                // The strip is inserted just before the pane at the pane's old top margin, and the
                // pager is added last, so root ends with strip, pane, pager. The later branch and
                // clearTabsList find views by those positions.
                ViewGroup pane = (ViewGroup) list.getParent();
                root = (ViewGroup) pane.getParent();
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) pane.getLayoutParams();
                int oldTop = flp.topMargin;
                flp.topMargin += tabHeight;
                pane.setLayoutParams(flp);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabHeight);
                lp.topMargin = oldTop;
                root.addView(tabsList, root.getChildCount() - 1, lp);
                root.setTag(idx);

                LinearLayout pListPane = new LinearLayout(main);
                pListPane.setOrientation(LinearLayout.VERTICAL);
                LinearLayout rListPane = new LinearLayout(main);
                rListPane.setOrientation(LinearLayout.VERTICAL);
                // list leaves the pane and becomes page 0, so the adapter can place it in a new
                // ScrollView.
                pane.removeView(list);
                final ArrayList<LinearLayout> pages = new ArrayList<LinearLayout>();
                pages.add(list);
                pages.add(pListPane);
                pages.add(rListPane);

                ViewPager pager = new ViewPager(main);
                pager.setAdapter(new PagerAdapter() {
                    @Override
                    public boolean isViewFromObject(View v, Object o) {
                        return v == o;
                    }

                    @Override
                    public int getCount() {
                        return pages.size();
                    }

                    @Override
                    public Object instantiateItem(ViewGroup cp, int idx) {
                        ScrollView sv = new ScrollView(main);
                        sv.addView(pages.get(idx));
                        cp.addView(sv, -1, -1);
                        return sv;
                    }

                    @Override
                    public void destroyItem(ViewGroup cp, int pos, Object item) {
                        ScrollView sv = (ScrollView) item;
                        sv.removeAllViews();
                        cp.removeView(sv);
                    }
                });
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int idx) {}

                    @Override
                    public void onPageScrolled(int idx, float offset, int offsetPixels) {}

                    // Swiping to a page other than the current list acts like tapping its tab,
                    // which also loads that page if it is empty.
                    @Override
                    public void onPageSelected(int idx) {
                        if (idx < pages.size() && pages.get(idx) != list) {
                            View cp = tabsList.findViewWithTag(idx);
                            if (cp != null) {
                                onClickTab(cp);
                            }
                        }
                    }
                });
                // The page list is stored on the pager's tag for the later branch and for
                // clearTabsList.
                pager.setTag(pages);
                pager.setId(R.id.pager);

                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                flp.topMargin = oldTop + tabHeight;
                root.addView(pager, flp);
                // Opening straight on the person or organisation tab points list at that page and
                // shows it.
                if (idx != 0) {
                    list = pages.get(idx);
                    pager.setCurrentItem(idx);
                }
            }else {
                ViewPager pager = getViewPager();
                if (pager == null) return;
                root = (ViewGroup) pager.getParent();
                // Root's tag holds the selected index, so selecting the same tab again does
                // nothing.
                int cur = (Integer) root.getTag();
                if (cur == idx) return;
                root.setTag(idx);
                // The third child from the end is the tab strip, as placed on the first call.
                LinearLayout ll = (LinearLayout) root.getChildAt(root.getChildCount() - 3);
                BoxTextView tv;
                tv = (BoxTextView) ll.getChildAt(cur);
                if (tv != null) {
                    tv.setTextColor(0xff222222);
                    tv.getCascadeStyle().setBorderBottomColor(0xffdddddd);
                }
                tv = (BoxTextView) ll.getChildAt(idx);
                if (tv != null) {
                    tv.setTextColor(0xff1c82d3);
                    tv.getCascadeStyle().setBorderBottomColor(0xff1c82d3);
                }

                ArrayList<?> pages = (ArrayList<?>) pager.getTag();
                list = (LinearLayout) pages.get(idx);
                pager.setCurrentItem(idx);
            }
        }

        /**
         * Undoes showTabsList. Page 0 becomes list again and is emptied, and the pager and its
         * listeners are dropped. The list goes back into the pane, now root's last child, and the
         * strip, now second to last, is removed. The top margin drops by the tab height and the
         * border goes away; if no pager is found, nothing happens.
         */
        private void clearTabsList() {
            ViewPager pager = getViewPager();
            if (pager == null) return;
            ViewGroup root = (ViewGroup) pager.getParent();
            ArrayList<?> pages = (ArrayList<?>) pager.getTag();
            list = (LinearLayout) pages.get(0);
            list.removeAllViews();
            pages.clear();
            pager.setTag(null);
            pager.clearOnPageChangeListeners();
            pager.setAdapter(null);
            root.removeView(pager);

            ViewGroup pane = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pane.addView(list, lp);
            root.removeViewAt(root.getChildCount() - 2);
            root.setTag(null);

            lp = (FrameLayout.LayoutParams) pane.getLayoutParams();
            int tabHeight = main.getResDimensionPixelSize(R.dimen.tabs_height_small);
            lp.topMargin -= tabHeight;
            pane.setLayoutParams(lp);
            hideBorder();
            multiple = false;
        }

        /**
         * Switches tab, then loads the page if it has no rows: tab 1 requests persons from a fresh
         * cursor, and any other index requests organisations.
         */
        public void onClickTab(View v) {
            int idx = (Integer) v.getTag();
            showTabsList(idx);
            if (list.getChildCount() == 0) {
                appendText("", 1, 2);
                if (idx == 1) {
                    cursor = null;
                    searchNetwork(30, 3);
                }else {
                    orgCursor = null;
                    searchNetwork(30, 2);
                }
            }
        }

        /**
         * Reply handler for organisation pages. A null orgCursor means a first page, which empties
         * the tab; otherwise the trailing tip pair is removed. The items list moves under person
         * so the check below can read it.
         */
        public void onSearchOrgs(Object data) {
            if (orgCursor == null) {
                list.removeAllViews();
            }else {
                list.removeViews(list.getChildCount() - 2, 2);
            }

            JsonModal dataMap = (JsonModal) data;
            if(dataMap != null) {
                orgTotal = dataMap.optInt("total");
                orgCursor = dataMap.optString("cursor");
                dataMap.putNotCast("person", dataMap.remove("items"));
            }

            // No data gives a tip as if the page were full, so it stays tappable (tag 7) and
            // retries the request; an empty reply gives a plain count.
            if (dataMap == null || dataMap.asModal("person") == null || dataMap.length() == 0) {
                addRemainTip(dataMap == null ? pageCount : 0, orgTotal, "单位", 7);
                return;
            }

            appendOrgResult(dataMap, 0, dataMap.length());
            addRemainTip(dataMap.length(), orgTotal, "单位", 7);
        }

        /**
         * Same flow as onSearchOrgs for the person tab, with records mapped through mapPersons and
         * retries tagged 8.
         */
        public void onSearchUsers(Object data) {
            if (cursor == null) {
                list.removeAllViews();
            }else {
                list.removeViews(list.getChildCount() - 2, 2);
            }

            JsonModal dataMap = (JsonModal) data;
            if(dataMap != null) {
                total = dataMap.optInt("total");
                cursor = dataMap.optString("cursor");
                dataMap.putNotCast("person", dataMap.remove("items"));
            }

            if (dataMap == null || dataMap.asModal("person") == null || dataMap.length() == 0) {
                addRemainTip(dataMap == null ? pageCount : 0, total, "联系人", 8);
                return;
            }

            int size = dataMap.length();
            JsonModal persons = mapPersons(dataMap, size);
            appendResult(persons, true);
            addRemainTip(size, total, "联系人", 8);
        }

        /**
         * Like addMoreTip, but it counts what is left: remain is total minus the list's child
         * count, floored at 0, e.g. total 100 with 40 children gives 60. When remain is 0 the text
         * shows the total with the first prefix; otherwise it shows the remaining count with the
         * second prefix.
         */
        private void addRemainTip(int pageSize, int total, String desc, int type) {
            int remain = total - list.getChildCount();
            if (remain < 0) remain = 0;
            boolean has = pageSize >= pageCount;
            String more = "";
            if (has) {
                if (desc == null) {
                    type = 4;
                }
                more = "，<font color=\"#2b95eb\">查看更多&gt;&gt;</font>";
            }else {
                type = 2;
            }
            CharSequence tip = (remain == 0 ? "约有" : "还有") +
                    this.getCountStr(remain == 0 ? total : remain) +
                    "条匹配的" + (desc != null ? desc : "记录") + more;
            tip = fromHtml(tip.toString());
            appendText(tip, 1, type);
        }

        /**
         * Counts of 10000 and above are shown in units of 10000 with a W suffix: 20000 gives 2W,
         * 12000 gives 1.2W, and 15500 gives 1.55W. Smaller counts are plain numbers, e.g. 9999.
         */
        private String getCountStr(int count) {
            String ex;
            if (count >= 10000) {
                if (count % 10000 == 0) {
                    ex = (count / 10000) + "W";
                } else if (count % 1000 == 0) {
                    ex = String.format("%.1f", count / 10000.0) + "W";
                } else {
                    ex = String.format("%.2f", count / 10000.0) + "W";
                }
            } else {
                ex = count + "";
            }
            return ex;
        }
    }

    /**
     * Place search through the map SearchClient. Each query clears the list and requests page 1
     * asynchronously, and onPoiSearched then appends one row per place, tagged with its
     * coordinates.
     */
    private class OnSearchLocation implements OnSearchEvent, SearchApi.SearchListener {

        private OnSearchLocation() {
        }

        @Override // OnSearchEvent
        public void onSearch(int mode, String key) {
            list.removeAllViews();

            SearchClient client = new SearchClient();
            client.setQuery(main, this, key, "","");
            client.setPageNum(1);
            // Full searches ask for 30 places, live searches for 5.
            client.setPageSize(mode == 1 ? 30 : 5);
            client.searchPOIAsyn();
        }

        /**
         * Posts the coordinates to entry as lat,lon text; without an entry, a tap only hides the
         * keyboard.
         */
        @Override // OnSearchEvent
        public void onClick(Object click) {
            hideSoftInput();
            if(entry != null) {
                LatLonApi llp = (LatLonApi) click;
                double lat = llp.getLatitude();
                double lon = llp.getLongitude();
                core.post(lat + "," + lon, entry);
            }
        }

        @Override // OnSearchEvent
        public void onCancel() {
            list.removeAllViews();
        }

        /**
         * Only result code 1000 produces rows; other codes leave the list as onSearch cleared it.
         * The description joins province, omitted when it equals the city, then city and ad, with
         * no separators.
         */
        @Override // SearchApi.SearchListener
        public void onPoiSearched(JsonModal result, int code) {
            if(code == 1000) {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i<result.length(); i+=1) {
                    result.ofModal(i);

                    sb.setLength(0);
                    Object prov = result.opt("province");
                    if(!prov.equals(result.opt("city"))) {
                        sb.append(prov);
                    }
                    sb.append(result.opt("city"));
                    sb.append(result.opt("ad"));

                    String title = result.optString("title");
                    double lat = result.optDouble("latitude");
                    double lon = result.optDouble("longitude");
                    LatLonApi llp = new LatLonApi(lat, lon);

                    appendText(title, sb.toString(), llp);
                    result.pop();
                }
            }
        }
    }

    /**
     * Searches the local message table, either within one chat or across all chats. The cross-chat
     * form also uses an embedded OnSearchContact for a network contact search, shown as a block
     * with id 1 at the top of the list, and for in-memory chat matches.
     */
    private class OnSearchMessage implements OnSearchEvent {
        private String chat;
        private CoreInfo info;
        private String desc;
        private String selection;
        private OnSearchContact searchContact;
        /**
         * isResetBlock tells updateBloack to replace the block's rows instead of appending to
         * them; cachedBlock holds the contact block across the list rebuild of a full search.
         */
        private boolean isResetBlock;
        private View cachedBlock;

        private OnSearchMessage(String chat) {
            this.chat = chat;
            this.info = (CoreInfo) main.getSetting();
            // LIKE template on content for the current user, narrowed to one chat when chat_id is
            // set. Without a chat, searchContact is built with other departments and chats on, and
            // with netPri and withOrgs off.
            this.selection = "uid='" + info.getUid() + "' and content like '%%%s%%'";
            if(chat != null) {
               this.selection = "chat_id='" +chat + "' and " + this.selection;
            }else {
               this.searchContact = new OnSearchContact(null, false, true, false, null, false);
            }
            // Clause passed as the ordering argument of the message query.
            this.desc = ClauseUtil.getClause("desc_modified");
        }

        /**
         * Each message row is titled by the sender's nickname, or by the chat title when no
         * nickname is found, followed by the message content. The description is the modified time
         * as date then time (%tF, %tT). An exception while finding the title leaves it null and
         * skips the message. Rows are tappable only in cross-chat search.
         */
        private void appendResult(JsonModal result) {
            int size = result.length();
            for(int i=0;i<size;i+=1) {
                result.ofModal(i);
                String title = null;
                try {
                    String from = result.getString("from_uid");
                    title = ChatHandler.getUserNick(info, info.getUid(), from);
                    if(title == null) {
                        from = result.optString("chat_id");
                        JsonModal chat = info.getChat(from);
                        if(chat != null) title = ChatAdapter.getBestTitle(chat);
                    }
                }catch (Exception e) {}
                if(title != null) {
                    title = title + "：" +
                            ChatHandler.getBestContent(result);
                    String desc = String.format("%tF %<tT", result.getLong("modified"));
                    appendText(title , desc, this.chat == null ?
                            result.toGeneric() : null);
                }
                result.pop();
            }
        }

        @Override // OnSearchEvent
        public void onSearch(int mode, String key) {
            // Same character removal as the contact strategy, before the keyword is formatted into
            // the template.
            key = key.replaceAll("[%'\\[\\]]","");
            if(key.length() == 0) {
                list.removeAllViews();
                return;
            }
            // The keyword devlab shows a special row linked to a page url instead of searching.
            // The first time, it also sets a shared flag under that key; this method only ever
            // sets the flag to TRUE.
            if(key.equals("devlab")) {
                JsonModal data = new JsonModal(false);
                data.put("title", "实验室");
                data.put("url", "setting-c.html");
                Object it = main.getShared(key, true);
                if(it != Boolean.TRUE) {
                    main.setShared(key, Boolean.TRUE);
                    appendText("DEV LAB", "It has been open!", data.toGeneric());
                }else {
                    appendText("DEV LAB", "It has been closed!", data.toGeneric());
                }
                return;
            }

            String where = String.format(Locale.US, selection, key);
            // Live searches keep 5 messages, full searches 30.
            String size = mode == 2 ? "5" : "30";
            JsonModal result = SQLiteHelper.queryMap("message", null,
                    where, null, this.desc, size);

            list.removeAllViews();
            // A full search reached through action 0 gets back the contact block saved before the
            // list was cleared; any other search starts a new network contact search into a fresh
            // block.
            if(searchContact != null) {
                if (cachedBlock == null) {
                    searchUsers(mode, key, false);
                } else {
                    restoreBlock();
                }
                JsonModal matchs = new JsonModal(true);
                searchContact.searchChats(key, matchs);
                if (matchs.length() > 0) {
                    appendText("聊天", -2, null);
                    searchContact.appendResult(matchs, false);
                }
            }
            // The section header appears only when contact and chat sections may come before the
            // messages.
            if(result.length() > 0) {
                if(searchContact != null) {
                    appendText("聊天记录", -2, null);
                }
                appendResult(result);
            }
            // A live search that filled its 5-row message limit, or built ten children, offers a full search.
            if(mode == 2 && (result.length() >= 5 || list.getChildCount() >= 10)) {
                appendText("加载更多", 1, 0);
            }
        }

        @Override // OnSearchEvent
        public void onCancel() {
            list.removeAllViews();
        }

        /**
         * Action 0 saves the contact block before rerunning as a full search, so the block
         * survives the rebuild. Action 4, from the contact block's tip, loads more contacts with
         * the full page size. Data rows open a chat, a person, or the url of the devlab row,
         * checked in that order.
         */
        @Override // OnSearchEvent
        public void onClick(Object click) {
            if(click instanceof Integer) {
                switch (((Integer)click)) {
                    case 0:
                        if(searchContact != null) {
                            saveBlock(1);
                        }
                        onEditorAction(edit, 0, null);
                        break;
                    case 4:
                        searchUsers(1, getKeyword(), true);
                        break;
                }
                return;
            }
            hideSoftInput();
            JsonModal data = new JsonModal(click);
            String chat = data.optString("chat_id");
            if(chat != null) {
                int tp = data.optInt("type");
                FixUtil.openChatting(core.getWeb(), null, chat, tp);
            }else {
                chat = data.optString("rel_uid");
                if(chat != null) {
                    FixUtil.openPerson(core.getWeb(), chat, true, false, 2, data);
                }else {
                    chat = data.optString("url");
                    if(chat != null) {
                        FixUtil.openWebPage(core.getWeb(), chat, data.optString("title"), null);
                    }
                }
            }
        }

        /**
         * Keeps the block view itself; restoreBlock reinserts it at the top of the rebuilt list
         * and then forgets it.
         */
        private void saveBlock(int id) {
            LinearLayout ll = (LinearLayout) list.findViewById(id);
            if (ll != null) {
                cachedBlock = ll;
            }
        }

        private void restoreBlock() {
            if (cachedBlock != null) {
                list.addView(cachedBlock, 0);
                cachedBlock = null;
            }
        }

        /**
         * Prepares block id. In an existing block with more than two children, the tip, third from
         * the end before its divider and the thick separator, becomes a loading text tagged 2. A
         * missing block is created empty at the end of the list with match-parent width and
         * wrap-content height.
         */
        private void appendBlock(int id) {
            LinearLayout ll = (LinearLayout) list.findViewById(id);
            if (ll != null) {
                if (ll.getChildCount() > 2) {
                    TextView txt = (TextView) ll.getChildAt(ll.getChildCount() - 3);
                    txt.setText("正在加载...");
                    txt.setTag(2);
                }
            }else {
                ll = new LinearLayout(main);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setId(id);
                list.addView(ll, -1, -2);
            }
        }

        /**
         * Fills block id from a reply; the block holds a header and its divider, then the entries,
         * then a tip, its divider and a thick separator. With no rows, an existing block swaps its
         * last three children for a count tip without a link, and an empty block is removed. With
         * rows, a reset keeps only the header pair, otherwise only the last three children are
         * dropped, and a new block first gets its header.
         */
        private void updateBloack(int id, JsonModal result) {
            LinearLayout ll = (LinearLayout) list.findViewById(id);
            if (ll != null) {
                if (result == null) {
                    if (ll.getChildCount() > 0) {
                        ll.removeViews(ll.getChildCount() - 3, 3);
                        searchContact.addMoreTip(ll, 0);
                        appendLine(ll, -1);
                    }else {
                        list.removeView(ll);
                    }
                }else {
                    boolean has = ll.getChildCount() > 0;
                    if (has) {
                        if (isResetBlock) {
                            ll.removeViews(2, ll.getChildCount() - 2);
                        }else {
                            ll.removeViews(ll.getChildCount() - 3, 3);
                        }
                    }else {
                        appendText(ll, "通讯录", -2, null);
                    }

                    int size = result.length();
                    for (int i = 0; i < size; i += 1) {
                        result.ofModal(i);
                        String title = result.getString("nickname");
                        String uid = result.optString("rel_uid");
                        String temp = result.optString("alias");
                        if (LangUtil.hasLength(temp)) {
                            title = title + " (" + temp + ")";
                        }
                        String desc = result.optString("org_title");
                        if (LangUtil.hasLength(desc)) {
                            temp = result.optString("job_title");
                            if (LangUtil.hasLength(temp)) {
                                desc += "-" + temp;
                            }
                        }else {
                            temp = result.optString("job_title");
                            if (LangUtil.hasLength(temp)) {
                                desc = temp;
                            }else {
                                desc = "暂时没有职位信息";
                            }
                        }
                        Bitmap avatar = null;
                        int avatarType = result.optInt("avatar_type");
                        if (avatarType > 0) {
                            avatar = bitmapCache.getAvatar(uid, true);
                        }
                        appendTextWithAvatar(ll, title, desc, avatar, result.toGeneric());
                        result.pop();
                    }
                    searchContact.addMoreTip(ll, size);
                    appendLine(ll, -1);
                }
            }
        }

        /**
         * Page size is 5 for live searches and 30 otherwise, and a new search clears the cursor. A
         * load-more (resetCursor) keeps the cursor when the page size matches and appends the next
         * page. When the block was filled by a live search of 5 and now asks for 30, the cursor is
         * dropped and the block's rows are replaced.
         */
        private void searchUsers(int mode, String key, boolean resetCursor) {
            int pageCount = mode == 2 ? 5 : 30;
            if (resetCursor) {
                if (searchContact.pageCount != pageCount) {
                    searchContact.cursor = null;
                    isResetBlock = true;
                }else {
                    isResetBlock = false;
                }
            }else {
                isResetBlock = false;
                searchContact.cursor = null;
            }
            appendBlock(1);
            searchContact.searchUsers(pageCount, key, this);
        }

        /**
         * Reply for the contact block: stores total and cursor on searchContact, so its tips and
         * paging use them, then moves items under person.
         */
        public void onSearch(Object data) {
            JsonModal dataMap = (JsonModal) data;
            if(dataMap != null) {
                searchContact.total = dataMap.optInt("total");
                searchContact.cursor = dataMap.optString("cursor");
                dataMap.putNotCast("person", dataMap.remove("items"));
            }

            // No rows updates the block with null, which shows a count tip or removes the block.
            if (dataMap == null || dataMap.asModal("person") == null || dataMap.length() == 0) {
                updateBloack(1, null);
                return;
            }

            int size = dataMap.length();
            JsonModal persons = searchContact.mapPersons(dataMap, size);
            updateBloack(1, persons);
        }
    }
}
