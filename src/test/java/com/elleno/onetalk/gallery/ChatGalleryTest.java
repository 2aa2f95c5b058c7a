package com.elleno.onetalk.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPost;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A gallery pick as the page asks for it (ChatGallery.matisse): the picker lists the device's
 * images, the picked ones come back to the page, scaled down unless the original was asked for;
 * leaving the picker without a pick gives the page null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatGalleryTest {
    static class Page implements AuxiPost {
        String data = "none", action;

        @Override
        public void onMessage(View view, String data, String action) {
            this.data = data;
            this.action = action;
        }
    }

    /** The device's media store: the rows the picker and the path lookups ask for. */
    public static class MediaStoreProvider extends ContentProvider {
        static final Map<Uri, MatrixCursor> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return ROWS.get(uri);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private TaskActivity task;
    private Page page;

    @Before
    public void setUp() {
        MediaStoreProvider.ROWS.clear();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        task = Robolectric.buildActivity(TaskActivity.class).setup().get();
        page = new Page();
        AuxiLayout layout = new AuxiLayout(task);
        layout.setAgency(page);
        task.baseLayout.addView(layout, new FrameLayout.LayoutParams(-1, -1));
    }

    /** A photo-like (noisy) PNG of the given size. */
    private String photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(task.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private void media(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(AlbumFactory.ALBUM_MEDIA_COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(new Object[]{row[0], new File((String) row[1]).getName(), row[2], 1000, 0});
            MatrixCursor path = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            path.addRow(new Object[]{row[1]});
            Uri uri = Uri.withAppendedPath(((String) row[2]).startsWith("video")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(row[0]));
            MediaStoreProvider.ROWS.put(uri, path);
        }
        MediaStoreProvider.ROWS.put(MediaStore.Files.getContentUri("external"), cursor);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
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
    public void pickedImagesReachThePageScaledDown() throws Exception {
        String big = photo("big.png", 2400, 1200), small = photo("small.png", 200, 100);
        media(new Object[]{11L, big, "image/png"}, new Object[]{12L, small, "image/png"},
                new Object[]{13L, new File(task.getCacheDir(), "clip.mp4").getPath(), "video/mp4"});
        ChatGallery.matisse(task, 9, false);
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, started.intent).setup().get();
        assertEquals("images only", 2, picker.getItems().size());

        GridView grid = find(picker.getWindow().getDecorView(), GridView.class, null);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        find(picker.getWindow().getDecorView(), TextView.class, "使用(2)").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(ChatGallery.MSG_GALLERY, page.action);
        String[] paths = page.data.split("\t");
        assertEquals(2, paths.length);
        assertNotEquals(big, paths[0]);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(paths[0], options);
        assertEquals(1200, options.outWidth);
        assertTrue(new File(paths[0]).length() < new File(big).length());
    }

    @Test
    public void leavingWithoutPickGivesNull() {
        media();
        ChatGallery.matisse(task, 1, true);
        ShadowActivity.IntentForResult started = shadowOf(task).getNextStartedActivityForResult();
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, started.intent).setup().get();
        assertEquals(0, picker.getItems().size());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        shadowOf(task).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ChatGallery.MSG_GALLERY, page.action);
        assertNull(page.data);
    }
}
