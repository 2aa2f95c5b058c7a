/*
 * Screen that loads the image named by the launching intent, hands it to IMGView for editing and
 * writes the result as a JPEG. onCreate decodes a downsampled copy and wires the buttons and the
 * two radio groups. Clicks switch IMGView's mode or clip actions and flip the ViewSwitcher between
 * the main toolbar (child 0) and the clip toolbar (child 1). Done writes the view's bitmap to the
 * save path and finishes with RESULT_OK only if compression succeeded; cancel, a missing path or a
 * write error give RESULT_CANCELED.
 */
package com.elleno.imageeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elleno.imageeditor.core.IMGMode;
import com.elleno.imageeditor.view.IMGView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the image of extra IMAGE_URI (doodle, arrow, rectangle, circle, mosaic, clip and rotate)
 * and saves it as JPEG to extra IMAGE_SAVE_PATH; the result is RESULT_OK once the file is written.
 */
public class IMGEditActivity extends Activity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    public static final String EXTRA_IMAGE_URI = "IMAGE_URI";
    public static final String EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH";
    /**
     * Longest side allowed after decoding; larger images are halved by powers of two until they
     * fit.
     */
    private static final int MAX_SIDE = 2048;

    private IMGView imgView;
    private ViewSwitcher opSwitcher;
    private View opSub;
    private RadioGroup modeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = getBitmap();
        // An unreadable image ends the screen before any layout is set, so none of the view fields
        // are assigned.
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_open_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.image_edit_activity);
        imgView = (IMGView) findViewById(R.id.image_canvas);
        imgView.setImageBitmap(bitmap);
        opSwitcher = (ViewSwitcher) findViewById(R.id.vs_op);
        opSub = findViewById(R.id.layout_op_sub);
        modeGroup = (RadioGroup) findViewById(R.id.rg_modes);
        modeGroup.setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.cg_colors)).setOnCheckedChangeListener(this);
        int[] clicks = {R.id.tv_cancel, R.id.tv_done, R.id.btn_clip, R.id.btn_undo,
                R.id.ib_clip_cancel, R.id.ib_clip_done, R.id.ib_clip_rotate, R.id.tv_clip_reset};
        for (int id : clicks) findViewById(id).setOnClickListener(this);
        // The pen starts red until the colour group reports a change.
        imgView.setPenColor(getResources().getColor(R.color.image_color_red));
    }

    private Bitmap getBitmap() {
        Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        if (uri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions; no pixels are allocated.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For a 5000-pixel side, 5000/1 and then 5000/2=2500 are still over 2048, and
            // 5000/4=1250 fits, so inSampleSize ends at 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(uri, options);
            // Copied into an immutable ARGB_8888 bitmap, so the editor gets one known pixel format
            // whatever the decoder produced.
            return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            // Any exception gives null, which onCreate treats as an unreadable image.
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        // file Uris are decoded straight from their path; every other scheme is opened through the
        // ContentResolver.
        if ("file".equals(uri.getScheme())) return BitmapFactory.decodeFile(uri.getPath(), options);
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed after each pass, because the bounds pass and the pixel pass each open their
            // own stream.
            if (in != null) in.close();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.tv_done) {
            onDone();
        } else if (id == R.id.btn_clip) {
            // Clearing the mode group can fire onCheckedChanged, which sets mode NONE; this must
            // run before setMode(CLIP), or NONE would overwrite CLIP.
            modeGroup.clearCheck();
            imgView.setMode(IMGMode.CLIP);
            opSwitcher.setDisplayedChild(1);
        } else if (id == R.id.btn_undo) {
            imgView.undo();
        } else if (id == R.id.ib_clip_cancel) {
            imgView.cancelClip();
            // Both clip exits switch back to the main toolbar (child 0).
            opSwitcher.setDisplayedChild(0);
        } else if (id == R.id.ib_clip_done) {
            imgView.doClip();
            opSwitcher.setDisplayedChild(0);
        } else if (id == R.id.ib_clip_rotate) {
            imgView.rotate();
        } else if (id == R.id.tv_clip_reset) {
            imgView.resetClip();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this listener, so the group id tells a colour change from a mode
        // change; any colour other than white means red.
        if (group.getId() == R.id.cg_colors) {
            imgView.setPenColor(getResources().getColor(checkedId == R.id.cr_white
                    ? R.color.image_color_white : R.color.image_color_red));
            return;
        }
        // An unknown id, or -1 from clearCheck, leaves the mode at NONE.
        IMGMode mode = IMGMode.NONE;
        if (checkedId == R.id.rb_doodle) mode = IMGMode.DOODLE;
        else if (checkedId == R.id.rb_arrow) mode = IMGMode.ARROW;
        else if (checkedId == R.id.rb_rect) mode = IMGMode.RECT;
        else if (checkedId == R.id.rb_round) mode = IMGMode.ROUND;
        else if (checkedId == R.id.rb_mosaic) mode = IMGMode.MOSAIC;
        imgView.setMode(mode);
        // The sub-options panel shows only for doodle, arrow, rectangle and round, and hides for
        // NONE and mosaic.
        opSub.setVisibility(mode != IMGMode.NONE && mode != IMGMode.MOSAIC ? View.VISIBLE : View.GONE);
    }

    private void onDone() {
        String path = getIntent().getStringExtra(EXTRA_IMAGE_SAVE_PATH);
        boolean saved = false;
        // Without a save path nothing is written and the result is RESULT_CANCELED.
        if (path != null) {
            Bitmap bitmap = imgView.saveBitmap();
            OutputStream out = null;
            try {
                out = new FileOutputStream(path);
                // JPEG quality 90; compress returning false also counts as not saved.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                saved = false;
            } finally {
                // Close errors are ignored and leave saved unchanged.
                try {
                    if (out != null) out.close();
                } catch (Exception e) { }
            }
        }
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
