/*
 * Displays a watermark text over a view and can burn it into a saved image. setOptions builds a
 * template with ${...} placeholders from the chosen fields and free text. It records which fields
 * were used in typesFlag and applies position, size and color. updateContent and onLocationChanged
 * later fill the placeholders from the stored template, with a location request for address or
 * coordinates. drawToBitmap scales the view's rendered text onto the image file at the matching
 * gravity and overwrites the file.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreMock;

import java.io.FileOutputStream;

public class WatermarkView extends TextView implements LocateApi.LocationListener{
    /**
     * Template with ${date}, ${address}, ${longitude} and ${latitude} left unreplaced, so every
     * refresh substitutes fresh values into the same base text.
     */
    private String      content;
    /**
     * Bit set of requested fields: 0x04 date, 0x02 address, 0x01 coordinates. Bits are only ever
     * OR'd in, so repeated setOptions calls accumulate them.
     */
    private int         typesFlag;
    /**
     * Non-null only while a location request is pending; onLocationChanged closes it and sets it
     * back to null.
     */
    private LocateClient client;
    public WatermarkView(Context context) {
        super(context);
    }

    /**
     * Unknown type names append nothing and set no bit.
     */
    private void appendType(StringBuilder map,String type){
        if ("date".equals(type)) {
            map.append("时间：${date}\n");
            typesFlag |= 0x04;
        } else if ("address".equals(type)) {
            map.append("地点：${address}\n");
            typesFlag |= 0x02;
        } else if ("location".equals(type)) {
            map.append("经度：${longitude}\n");
            map.append("纬度：${latitude}\n");
            typesFlag |= 0x01;
        }
    }
    /*
      * options:
      *
      * text : String ''
      * types: String[]
      *     date: 时间
      *     address: 地点
      *     location: 经纬度
      * position: 'center|top|top-left|top-right|left|bottom|bottom-left|bottom-right|right'
      * offsetX: Number 0
      * offsetY: Number 0
      * fontSize: Number 12
      * color: String '#fff'
      * opacity: Number 1
      * */
    public void setOptions(JsonModal options){
        StringBuilder map = new StringBuilder();
        if (options.asModal("types") != null) {
            // Reads the types array by index, relying on asModal having moved the cursor into it.
            for (int i = 0;i < options.length();i++) {
                String name = options.optString(i);
                appendType(map,name);
            }
            options.pop();//返回上级，以便读取其余选项
        }

        String text = options.optString("text");
        if (text != null) map.append(text);
        // With neither types nor text, it defaults to date plus address: typesFlag becomes 0x06
        // and the template has two label lines.
        if (map.length() == 0) {
            appendType(map,"date");
            appendType(map,"address");
        }
        // trim drops the trailing newline that every label line ends with.
        content = map.toString().trim();
        text = content;
        // Only the date is filled in at once; address and coordinate placeholders stay visible
        // until a location result arrives.
        if ((typesFlag & 0x04) != 0){
            String date = String.format("%tF %<tT",System.currentTimeMillis());
            text = text.replace("${date}",date);
        }

        setText(text);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Matched by substring, so "top-left" gives TOP|LEFT with topMargin=offsetY and
        // leftMargin=offsetX, while "top" alone sets only TOP; "center" ignores both offsets.
        text = options.optString("position","bottom-left");
        if ("center".equals(text)){
            p.gravity = Gravity.CENTER;
        }
        else{
            int offsetX = WebCoreMock.getGlobalSize(options.optInt("offsetX"));
            int offsetY = WebCoreMock.getGlobalSize(options.optInt("offsetY"));
            p.gravity = 0;
            if (text.contains("top")){
                p.gravity |= Gravity.TOP;
                p.topMargin = offsetY;
            }
            if (text.contains("bottom")){
                p.gravity |= Gravity.BOTTOM;
                p.bottomMargin = offsetY;
            }
            if (text.contains("left")){
                p.gravity |= Gravity.LEFT;
                p.leftMargin = offsetX;
            }
            if (text.contains("right")){
                p.gravity |= Gravity.RIGHT;
                p.rightMargin = offsetX;
            }
        }
        setLayoutParams(p);

        // TextView.setTextSize(float) takes scaled pixels; default 12.
        float fontSize = options.optFloat("fontSize",12);
        setTextSize(fontSize);

        text = options.optString("color");
        int color;
        if (text == null) color = 0xffffffff;
        else color = Color.parseColor(text);
        float opacity = options.optFloat("opacity",1f);
        // Any alpha in the parsed color is replaced by opacity: 0.5 gives (int)127.5 = 0x7F, so
        // default white becomes 0x7FFFFFFF.
        color &= 0x00ffffff;
        color |= ((int)(opacity * 0xff)) << 24;
        setTextColor(color);
    }

    public void updateContent(){
        // Address or coordinates take precedence; in that case the date is refreshed in
        // onLocationChanged. The null check keeps to one request at a time.
        if ((typesFlag & 0x03) != 0){
            if (client == null) {
                client = new LocateClient();
                boolean isAddr = (typesFlag & 0x02) != 0;
                client.start(getContext(),this,isAddr);
            }
        }
        else if ((typesFlag & 0x04) != 0){
            String date = content;
            date = date.replace("${date}", String.format("%tF %<tT",System.currentTimeMillis()));
            setText(date);
        }
    }
    @Override
    public void onLocationChanged(JsonModal data,int errCode,String errMsg,long repMs){
        // On error the text is left as is, but the client is still closed and cleared, so the next
        // updateContent starts a new request.
        if (errCode == 0){
            String text = content;
            if ((typesFlag & 0x01) != 0){
                text = text.replace("${longitude}",String.format("%.6f",data.optDouble("longitude")));
                text = text.replace("${latitude}",String.format("%.6f",data.optDouble("latitude")));
            }
            if ((typesFlag & 0x02) != 0){
                text = text.replace("${address}",data.optString("title",""));
            }
            if ((typesFlag & 0x04) != 0){
                text = text.replace("${date}",String.format("%tF %<tT",System.currentTimeMillis()));
            }
            setText(text);
        }
        client.close();
        client = null;
    }

    /**把水印画面绘制到图片文件上，并覆盖保存*/
    public void drawToBitmap(String src){
        // Needs the view laid out inside a parent View, because its drawing cache and the parent's
        // size set the scale.
        Bitmap bitmap = null,watermark = null;
        FileOutputStream out = null;
        try {
            bitmap = BitmapFactory.decodeFile(src);
            if (bitmap == null) return;//无法解析图像文件

            // A mutable copy is needed because Canvas can only draw into a mutable bitmap.
            watermark = bitmap.copy(bitmap.getConfig(),true);
            Canvas canvas = new Canvas(watermark);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            setDrawingCacheEnabled(true);
            Bitmap textMap = getDrawingCache();

            View parent = (View)getParent();
            int pMin = Math.min(parent.getWidth(),parent.getHeight());
            int pMax = Math.max(parent.getWidth(),parent.getHeight());
            int bMin = Math.min(bitmap.getWidth(),bitmap.getHeight());
            int bMax = Math.max(bitmap.getWidth(),bitmap.getHeight());
            // Example: parent 1080x1920 and photo 3024x4032 give s1=2.8 and s2=2.1, so scale=2.8
            // and the text and its margins grow 2.8 times.
            float s1 = bMin / (float)pMin;
            float s2 = bMax / (float)pMax;
            float scale = Math.max(s1,s2);//根据View和截图的放大比
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
            Rect dst = new Rect(0,0,(int)(textMap.getWidth() * scale),(int)(textMap.getHeight() * scale));
            Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
            // Margins of each axis are summed and scaled, then passed to Gravity.apply as offsets
            // from the gravity edge inside the full image bounds.
            int l = (int)((p.leftMargin + p.rightMargin) * scale);
            int t = (int)((p.topMargin + p.bottomMargin) * scale);
            Gravity.apply(p.gravity,dst.width(),dst.height(),rect,l,t,dst);
            canvas.drawBitmap(textMap,null,dst,paint);

            setDrawingCacheEnabled(false);
            destroyDrawingCache();

            out = new FileOutputStream(src);
            watermark.compress(Bitmap.CompressFormat.JPEG,95,out);
        }
        catch(Exception err){}
        finally {
            if (bitmap != null) bitmap.recycle();
            if (watermark != null) watermark.recycle();
            if (out != null) try {out.close();} catch(Exception e ){}
        }
    }
}
