// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album as a grid; a tap selects an item (or opens it when the spec just previews), "预览"
 * shows the selection in a pager with the editor's and the factory's controls, "使用" returns it.
 */
public class MatisseActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";

    private static Album previewAlbum;
    private static Item previewItem;

    private SelectionSpec spec;
    private final ArrayList<Item> items = new ArrayList<>();
    private final ArrayList<Item> selected = new ArrayList<>();
    private BaseAdapter gridAdapter;
    private TextView applyView;
    private CheckBox originalView;
    private FrameLayout root;
    private RelativeLayout previewLayout;
    private ViewPager pager;
    private boolean previewOnly;

    public static void setPreview(Album album, Item item) {
        previewAlbum = album;
        previewItem = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // spec.orientation is never applied here, unlike Matisse, which calls
        // setRequestedOrientation when a restriction was set.
        spec = SelectionSpec.getInstance();
        // A theme is set only when one was given, while Matisse's activity always applies the
        // spec's theme.
        if (spec.themeId != 0) setTheme(spec.themeId);
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        Item preview = previewItem;
        previewItem = null;
        previewAlbum = null;
        if (preview != null) {
            previewOnly = true;
            openPreview(Collections.singletonList(preview), 0);
            return;
        }
        loadItems();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(spec.gridExpectedSize > 0 ? spec.gridExpectedSize : 240);
        gridAdapter = new GridAdapter();
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(this);
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        if (!spec.justPreview) {
            TextView previewView = newText("预览");
            previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.isEmpty()) openPreview(new ArrayList<>(selected), 0);
                }
            });
            bar.addView(previewView, new LinearLayout.LayoutParams(0, -2, 1));
            originalView = new CheckBox(this);
            originalView.setText("原图");
            originalView.setTextColor(Color.WHITE);
            originalView.setVisibility(spec.originalable ? View.VISIBLE : View.GONE);
            bar.addView(originalView);
            applyView = newText("使用");
            applyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apply();
                }
            });
            bar.addView(applyView, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        if (spec.albumFactory != null) spec.albumFactory.onCreateMatisse(grid);
        updateApply();
    }

    private TextView newText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    public List<Item> getItems() {
        return items;
    }

    /** The media of the factory's album, or else the device's images (and videos) newest first. */
    private void loadItems() {
        Cursor cursor;
        AlbumFactory factory = spec.albumFactory;
        if (factory != null) {
            AsyncTaskLoader<Cursor> loader = (AsyncTaskLoader<Cursor>) factory.newInstance(this,
                    new Album(Album.ALBUM_ID_ALL, "", "All", 0), false);
            // Runs the loader synchronously on the main thread, unlike Matisse, which loads album
            // media in the background through a LoaderManager.
            cursor = loader.loadInBackground();
        } else {
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            if (!spec.onlyShowImages()) selection = "(" + selection + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    AlbumFactory.ALBUM_MEDIA_COLUMNS, selection + " AND " + MediaStore.MediaColumns.SIZE + ">0",
                    null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        }
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                Item item = Item.valueOf(cursor);
                // Capture rows are dropped, so no camera cell appears, unlike Matisse, which adds
                // one when capture is enabled.
                if (!item.isCapture() && accepts(item.mimeType)) items.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    private boolean accepts(String mimeType) {
        for (MimeType type : spec.mimeTypeSet) if (type.toString().equals(mimeType)) return true;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap toggles selection here, while in Matisse a tap on the thumbnail opens the album
        // preview by default and the check box selects.
        Item item = items.get(position);
        if (spec.justPreview) {
            openPreview(items, position);
            return;
        }
        if (selected.remove(item)) {
            updateApply();
            return;
        }
        if (selected.size() >= spec.maxSelectable) {
            Toast.makeText(this, "最多只能选择 " + spec.maxSelectable + " 个文件", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(item);
        updateApply();
    }

    private void updateApply() {
        if (applyView != null) applyView.setText(selected.isEmpty() ? "使用" : "使用(" + selected.size() + ")");
        if (applyView != null) applyView.setEnabled(!selected.isEmpty());
        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
    }

    /**
     * The preview is an overlay inside this activity, unlike Matisse, which opens separate preview
     * activities.
     */
    private void openPreview(List<Item> list, int position) {
        previewLayout = new RelativeLayout(this);
        previewLayout.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        final PreviewPagerAdapter adapter = new PreviewPagerAdapter(this);
        adapter.addAll(list);
        pager.setAdapter(adapter);
        previewLayout.addView(pager, new RelativeLayout.LayoutParams(-1, -1));
        FrameLayout bottomBar = new FrameLayout(this);
        bottomBar.setId(R.id.bottom_toolbar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        previewLayout.addView(bottomBar, params);
        if (!spec.justPreview && !previewOnly) {
            TextView apply = newText("使用");
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apply();
                }
            });
            bottomBar.addView(apply, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
        root.addView(previewLayout, new FrameLayout.LayoutParams(-1, -1));
        if (spec.albumEditor != null) spec.albumEditor.onCreatePreview(pager);
        if (spec.albumFactory != null) spec.albumFactory.onCreatePreview(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPreview(adapter.getMediaItem(position));
            }
        });
        pager.setCurrentItem(position, false);
        onPreview(adapter.getMediaItem(position));
    }

    private void onPreview(Item item) {
        if (spec.albumEditor != null) spec.albumEditor.onUpdatePreview(pager, item);
        if (spec.albumFactory != null) spec.albumFactory.onUpdatePreview(pager, item);
        if (!item.isVideo()) return;
        pager.post(new Runnable() {
            @Override
            public void run() {
                View page = pager.findViewWithTag(item);
                if (!(page instanceof VideoView)) return;
                boolean handled = spec.albumEditor != null && spec.albumEditor.onPlayVideo(page, item);
                if (!handled && spec.albumFactory != null) handled = spec.albumFactory.onPlayVideo(page, item);
                if (!handled) {
                    ((VideoView) page).setVideoURI(item.uri);
                    ((VideoView) page).start();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the album editor sees results here, while Matisse's activity also handles its
        // camera capture and preview results.
        if (pager != null && spec.albumEditor != null) spec.albumEditor.onPreviewResult(pager, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (previewLayout != null && !previewOnly) {
            root.removeView(previewLayout);
            previewLayout = null;
            pager = null;
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void apply() {
        if (selected.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : selected) {
            if (spec.albumEditor != null) spec.albumEditor.onUpdateMedia(item);
            uris.add(item.uri);
            paths.add(getPath(item.uri));
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, uris);
        result.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths);
        result.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, originalView != null && originalView.isChecked());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Paths come only from a file uri or the DATA column, unlike Matisse's PathUtils, which also
     * resolves document-provider uris.
     */
    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MatisseActivity.this);
                int side = spec.gridExpectedSize > 0 ? spec.gridExpectedSize : 240;
                cell.setLayoutParams(new AbsListViewParams(side));
                ImageView image = new ImageView(MatisseActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
                TextView check = newText("");
                cell.addView(check, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP));
            }
            Item item = items.get(position);
            // Thumbnails are decoded on the main thread at every bind, unlike Matisse, which hands
            // them to its image engine with a resize.
            int side = (int) ((spec.gridExpectedSize > 0 ? spec.gridExpectedSize : 240) * spec.thumbnailScale);
            ((ImageView) cell.getChildAt(0)).setImageBitmap(item.isImage()
                    ? PreviewPagerAdapter.decode(MatisseActivity.this, item.uri, side) : null);
            int index = selected.indexOf(item);
            String mark = item.isVideo() ? "▶" : "";
            if (index >= 0) mark = spec.countable ? String.valueOf(index + 1) : "✓";
            ((TextView) cell.getChildAt(1)).setText(mark);
            return cell;
        }
    }

    private static class AbsListViewParams extends android.widget.AbsListView.LayoutParams {
        AbsListViewParams(int side) {
            super(-1, side);
        }
    }
}
