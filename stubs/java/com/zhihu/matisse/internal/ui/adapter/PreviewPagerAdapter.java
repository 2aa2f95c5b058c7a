// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zhihu.matisse.internal.entity.Item;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter of plain views, unlike Matisse's FragmentPagerAdapter of preview fragments whose
 * images load through the configured image engine.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<Item> items = new ArrayList<>();

    public PreviewPagerAdapter(Context context) {
        this.context = context;
    }

    public void addAll(List<Item> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public Item getMediaItem(int position) {
        return items.get(position);
    }

    /** Puts the new item where the old one was, and shows it. */
    public void updateItem(Item oldItem, Item newItem) {
        int index = items.indexOf(oldItem);
        if (index < 0) return;
        items.set(index, newItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Item item = items.get(position);
        View view;
        if (item.isVideo()) {
            // A video page is an empty VideoView until the activity gives it a uri, unlike
            // Matisse, which shows a play button that hands the video to another app.
            view = new VideoView(context);
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(decode(context, item.uri, 1080));
            view = image;
        }
        view.setTag(item);
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** The image of a file or content uri, scaled down to about the given side; null if unreadable. */
    public static Bitmap decode(Context context, Uri uri, int side) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > side * 2) {
                options.inSampleSize *= 2;
            }
            return decode(context, uri, options);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        if ("file".equals(uri.getScheme())) return BitmapFactory.decodeFile(uri.getPath(), options);
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
    }
}
