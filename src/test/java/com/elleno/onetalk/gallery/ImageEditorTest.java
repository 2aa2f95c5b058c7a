package com.elleno.onetalk.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.imageeditor.IMGEditActivity;
import com.elleno.imageeditor.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPost;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A picked image goes through ImageEditor to the editor activity, is drawn on, clipped and
 * saved, and the page that waits on the "camera" message gets the saved path (or null).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    /** The page of the task activity, as the web page that asked for the edit. */
    static class Page implements AuxiPost {
        String data, action;

        @Override
        public void onMessage(View view, String data, String action) {
            this.data = data;
            this.action = action;
        }
    }

    private TaskActivity task;
    private Page page;

    @Before
    public void setUp() {
        task = Robolectric.buildActivity(TaskActivity.class).setup().get();
        page = new Page();
        AuxiLayout layout = new AuxiLayout(task);
        layout.setAgency(page);
        task.baseLayout.addView(layout, new FrameLayout.LayoutParams(-1, -1));
    }

    private String photo(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(task.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The app's statics go back to how a fresh process has them. */
    @After
    public void resetApp() {
        CoreActivity.MAIN_PREF_OBJ = null;
        CoreActivity.MAIN_PREF_NAME = null;
        CoreActivity.CORE_LIST = null;
        CoreActivity.VIEW_PREFIX = "com.elleno.view";
    }

    @Test
    public void editedAndClippedImageReachesThePage() throws Exception {
        String src = photo("pick.png");
        ImageEditor.launch(task, src);
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(IMGEditActivity.class.getName(), started.intent.getComponent().getClassName());

        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, started.intent).setup().get();
        View canvas = editor.findViewById(R.id.image_canvas);
        int w = canvas.getWidth(), h = canvas.getHeight();
        // every mode fits the phone's width (马赛克 was 0 px): a user can pick it, and it takes no pen colour
        View mosaic = editor.findViewById(R.id.rb_mosaic);
        assertTrue("马赛克 can be tapped", mosaic.isShown() && mosaic.getWidth() > 0);
        mosaic.performClick();
        assertFalse(editor.findViewById(R.id.cr_red).isShown());
        editor.findViewById(R.id.rb_doodle).performClick();
        assertTrue("the pen colours show", editor.findViewById(R.id.cr_red).isShown());
        drag(canvas, w * 0.3f, h * 0.5f, w * 0.7f, h * 0.5f);
        editor.findViewById(R.id.btn_clip).performClick();
        drag(canvas, 0, 0, w / 2f, h);
        editor.findViewById(R.id.ib_clip_done).performClick();
        editor.findViewById(R.id.tv_done).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, null);
        String edited = src.substring(0, src.lastIndexOf('.')) + "_crop.jpg";
        assertEquals("camera", page.action);
        assertEquals(edited, page.data);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(edited, options);
        assertTrue("clipped: " + options.outWidth, options.outWidth > 0 && options.outWidth < 400);
    }

    @Test
    public void unreadableImageEndsWithoutPath() throws Exception {
        File text = new File(task.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        ImageEditor.launch(task, text.getAbsolutePath());
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, started.intent).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.image_open_error), ShadowToast.getTextOfLatestToast());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("camera", page.action);
        assertNull(page.data);
    }
    /** a clip dragged from the right edge to a left edge that falls on half a pixel is cut and saved */
    @Test
    public void clipFromTheRightEdgeToHalfAPixelIsSaved() throws Exception {
        String src = photo("half.png");
        ImageEditor.launch(task, src);
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, started.intent).setup().get();
        View canvas = editor.findViewById(R.id.image_canvas);
        int w = canvas.getWidth(), h = canvas.getHeight();
        // the point of the view that the editor takes as x = 2.5 of the 400 x 300 picture
        android.graphics.Matrix fit = new android.graphics.Matrix(), back = new android.graphics.Matrix();
        fit.setRectToRect(new android.graphics.RectF(0, 0, 400, 300), new android.graphics.RectF(0, 0, w, h),
                android.graphics.Matrix.ScaleToFit.CENTER);
        fit.invert(back);
        float[] p = {2.5f, 0};
        fit.mapPoints(p);
        float x = p[0];
        for (int i = 0; i < 64; i++) {
            float[] q = {x, 0};
            back.mapPoints(q);
            if (q[0] >= 2.5f) break;
            x = Math.nextUp(x);
        }
        editor.findViewById(R.id.btn_clip).performClick();
        drag(canvas, w, 0, x, h);
        editor.findViewById(R.id.ib_clip_done).performClick();
        editor.findViewById(R.id.tv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.data, options);
        assertEquals(397, options.outWidth);
    }
}
