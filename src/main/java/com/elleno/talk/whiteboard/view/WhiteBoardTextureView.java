/*
 * Keeps every stroke as a Path plus a Paint in one list and redraws the whole list on each onDraw.
 * Remote messages from onMessage and local touches from onTouch both append to that list. Remote
 * points are scaled from board units to view pixels once, on arrival; touch points are stored as
 * given. pause only stops message-driven redraws: the list still changes, and resume redraws it.
 * destroy drops the list and the post, so created and changed events stop.
 */
package com.elleno.talk.whiteboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.elleno.talk.whiteboard.message.PenType;
import com.elleno.view.AuxiPost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing surface of a meeting whiteboard. Lines arrive as whiteboard messages (type 1:
 * {"type":1,"c":rgb,"w":width,"pen":"OPAQUE","p":[x0,y0,x1,y1,...]} in whiteboard units, type 2
 * clears); local strokes are drawn with the selected pen and colour. The post hears "created" when
 * the surface is attached and "changed" when its size changes.
 */
public class WhiteBoardTextureView extends View {

    /**
     * One stroke. Its paint is fixed at creation, so later colour or pen changes do not affect
     * strokes already in the list.
     */
    private static class Line {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private final List<Line> lines = new ArrayList<>();
    private Line current;
    private AuxiPost post;
    private int localColor = 0x2081BF;
    private PenType penType = PenType.OPAQUE;
    private int bigPencilWidth = 12;
    private int boardWidth = 1280;
    private int boardHeight = 720;
    private boolean notTranslucent;
    private boolean paused;

    public WhiteBoardTextureView(Context context) {
        super(context);
        // A software layer gives the view its own bitmap, so the eraser's CLEAR paint wipes pixels
        // within that bitmap.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setPost(AuxiPost post) {
        this.post = post;
    }

    public void setLocalColor(int rgb) {
        this.localColor = rgb;
    }

    public void setCurrentLocalPenType(PenType penType) {
        this.penType = penType;
    }

    public void setBigPencilWidth(int width) {
        this.bigPencilWidth = width;
    }

    public void setWhiteBoardSize(int width, int height) {
        this.boardWidth = width;
        this.boardHeight = height;
        invalidate();
    }

    /**
     * Read only by newLine, so it affects only strokes created afterwards.
     */
    public void setNotTranslucent(boolean notTranslucent) {
        this.notTranslucent = notTranslucent;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    public void destroy() {
        lines.clear();
        current = null;
        post = null;
    }

    public void clear() {
        lines.clear();
        invalidate();
    }

    public void onMessages(ArrayList<String> messages) {
        for (String message : messages) onMessage(message);
    }

    /**
     * Unknown or malformed messages are ignored.
     */
    public void onMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            int type = json.optInt("type", -1);
            if (type == 2) {
                lines.clear();
            } else if (type == 1) {
                // A pen name that PenType does not know makes valueOf throw, and a missing "p"
                // array throws at getJSONArray. Either way, the catch drops the whole message
                // before the line is added.
                Line line = newLine(json.optInt("c", localColor), json.optInt("w", bigPencilWidth),
                        PenType.valueOf(json.optString("pen", PenType.OPAQUE.name())));
                JSONArray p = json.getJSONArray("p");
                // Coordinates come as x,y pairs, and an odd final value is skipped. The first pair
                // starts the path with moveTo.
                for (int i = 0; i + 1 < p.length(); i += 2) {
                    addPoint(line, (float) p.getDouble(i) * getScale(), (float) p.getDouble(i + 1) * getScale(), i == 0);
                }
                lines.add(line);
            }
            if (!paused) invalidate();
        } catch (Exception ignore) {
        }
    }

    public void onTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // A local opaque pen draws at half the big pencil width, for example 12 becomes 6.
            // Translucent and eraser pens use the full width.
            current = newLine(localColor, penType == PenType.OPAQUE ? bigPencilWidth / 2 : bigPencilWidth, penType);
            lines.add(current);
            addPoint(current, x, y, true);
        } else if (current != null) {
            addPoint(current, x, y, false);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) current = null;
        }
        invalidate();
    }

    public Bitmap onCapture() {
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        // DST_OVER paints white only behind what is already drawn, so transparent and erased areas
        // come out white.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Line line : lines) {
            canvas.drawPath(line.path, line.paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (post != null) post.onMessage(this, null, "created");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text is the new size, for example "1280x720".
        if (post != null) post.onMessage(this, w + "x" + h, "changed");
    }

    private float getScale() {
        // Both axes use width divided by board width. Example: a view 640 wide with board 1280
        // gives 0.5, mapping (100, 200) to (50, 100). Before layout the width is 0, and points are
        // used unscaled.
        return getWidth() > 0 ? (float) getWidth() / boardWidth : 1f;
    }

    private Line newLine(int rgb, int width, PenType type) {
        Line line = new Line();
        line.paint.setStyle(Paint.Style.STROKE);
        line.paint.setStrokeCap(Paint.Cap.ROUND);
        line.paint.setStrokeWidth(width);
        if (type == PenType.ERASER) {
            line.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            // The incoming alpha byte is replaced. Colour 0x2081BF becomes 0x802081BF with the
            // translucent pen and 0xFF2081BF when opaque. An eraser gets no colour.
            int alpha = type == PenType.TRANSLUCENT && !notTranslucent ? 0x80 : 0xFF;
            line.paint.setColor((alpha << 24) | (rgb & 0xFFFFFF));
        }
        return line;
    }

    private void addPoint(Line line, float x, float y, boolean first) {
        if (first) line.path.moveTo(x, y);
        else line.path.lineTo(x, y);
    }
}
