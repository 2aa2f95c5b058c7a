/*
 * Describes one tag (a tab or page) that can be serialized through JsonClass, together with
 * runtime bindings to its view and icons. The pager methods act only when the bound wrap is a
 * MainRootPager; for any other wrap, or none, they do nothing or return null. Icons come from
 * decoded bitmaps when the bitmap array exists, and from local resource ids otherwise. clear
 * releases the view, widgets and icon references and recycles the bitmaps, so the tag must not be
 * drawn from its bitmaps afterwards. Equality depends only on the tag string.
 */
package com.elleno.onetalk.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elleno.onetalk.view.MainRootPager;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.WebRootWrap;

import java.util.ArrayList;

public class TagInfo extends JsonClass {

    private String name, tag, url;
    // 名称，标识，地址
    private String entry;
    private int type;
    /**
     * View wrapper this tag is bound to; the pager methods cast it to MainRootPager after an
     * instanceof check.
     */
    private WebRootWrap wrap;
    /**
     * Indexed in parallel with icons by useBestIcon; an entry of 0 means no resource for that
     * slot.
     */
    private int [] tagRes;
    // 本地资源图标
    private Boolean webPage;
    /**
     * When non-null, it takes priority over tagRes for every index, even where the slot itself is
     * null.
     */
    private Bitmap [] icons;
    // 图标
    private String title;
    // 显示的标题，==null时使用name
    private JsonModal titleStyle;
    private Integer height;
    private JsonModal style;
    private ArrayList<TagInfo> widgets;
    /**
     * Marked transient, unlike the fields above, so they are left out of serialization that honors
     * that modifier.
     */
    private transient ArrayList<TagInfo> order;
    private transient Integer home;
    private transient Integer show;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getEntry() {
        return entry;
    }
    public void setEntry(String entry) {
        this.entry = entry;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public WebRootWrap getWrap() {
        return wrap;
    }
    public void setWrap(WebRootWrap wrap) {
        this.wrap = wrap;
    }
    /**
     * A null wrap fails the instanceof test, so it yields null just like a wrap of another type.
     */
    public JsonModal getPager(){
        if(wrap instanceof MainRootPager) {
            MainRootPager rp = (MainRootPager) wrap;
            return rp.getTabsData();
        } else
            return null;
    }
    /**
     * Passes this tag's url along with the data, so the pager receives the tabs keyed by this
     * tag's address.
     */
    public void setPager(JsonModal data){
        if(wrap instanceof MainRootPager) {
            MainRootPager rp = (MainRootPager) wrap;
            rp.setTabsData(url,data);
        }
    }
    /**
     * select is the tab index handed to the pager; nothing happens unless the wrap is a
     * MainRootPager.
     */
    public void setPager(int select){
        if(wrap instanceof MainRootPager) {
            MainRootPager rp = (MainRootPager) wrap;
            rp.activateTab(select);
        }
    }
    public int [] getTagRes() {
        return tagRes;
    }
    public void setTagRes(int [] tagRes) {
        this.tagRes = tagRes;
    }
    public Boolean getWebPage() {
        return webPage;
    }
    public void setWebPage(Boolean webPage) {
        this.webPage = webPage;
    }
    public Bitmap [] getIcons() {
        return icons;
    }
    public void setIcons(Bitmap [] icons) {
        this.icons = icons;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public JsonModal getTitleStyle() {
        return titleStyle;
    }
    public void setTitleStyle(JsonModal titleStyle) {
        this.titleStyle = titleStyle;
    }
    public Integer getHeight() {
        return height;
    }
    public void setHeight(Integer height) {
        this.height = height;
    }
    public JsonModal getStyle() {
        return style;
    }
    public void setStyle(JsonModal style) {
        this.style = style;
    }
    public ArrayList<TagInfo> getWidgets() {
        return widgets;
    }
    public void setWidgets(ArrayList<TagInfo> widgets) {
        this.widgets = widgets;
    }
    public ArrayList<TagInfo> getOrder() {
        return order;
    }
    public void setOrder(ArrayList<TagInfo> order) {
        this.order = order;
    }
    public Integer getHome() {
        return home;
    }
    public void setHome(Integer home) {
        this.home = home;
    }
    public Integer getShow() {
        return show;
    }
    public void setShow(Integer show) {
        this.show = show;
    }

    @Override
    public boolean equals(Object o) {
        // Two tags with the same tag string are equal whatever their name, url or icons; the tag
        // of this instance must be set, or the call throws.
        if(o instanceof TagInfo){
            TagInfo i = (TagInfo)o;
            return this.tag.equals(i.getTag());
        }
        return false;
    }
    @Override
    public String toString() {
        return this.name;
    }
    /**
     * Example: with title null and name "Home" this returns "Home"; a non-null title always wins,
     * even when it is empty.
     */
    public String getBestTitle(){
        return title != null ? title : name;
    }
    /**
     * i must lie within whichever array is used. If icons exists but icons[i] is null, tagRes is
     * not consulted and the view keeps its current image.
     */
    public void useBestIcon(ImageView view, int i) {
        if (icons != null) {
            if (icons[i] != null) {
                view.setImageBitmap(icons[i]);
            }
        } else if (tagRes != null && tagRes[i] != 0) {
            view.setImageResource(tagRes[i]);
        }
    }
    /**
     * Bitmaps are recycled before the array is dropped, because they cannot be reached afterwards.
     * name, tag, url and the styles stay as they are. After this call useBestIcon does nothing,
     * because both icons and tagRes are null.
     */
    public void clear() {
        this.wrap = null;
        this.tagRes = null;
        this.widgets = null;
        if (this.icons != null) {
            for (Bitmap b : this.icons) {
                if (b != null) {
                    b.recycle();
                }
            }
            this.icons = null;
        }
    }
}
