// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.ui.MatisseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public final class Matisse {
    private final WeakReference<Activity> context;

    private Matisse(Activity activity) {
        context = new WeakReference<>(activity);
    }

    /**
     * Only an Activity can open the picker here, while the real Matisse also has from(Fragment).
     */
    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes, mediaTypeExclusive);
    }

    Activity getActivity() {
        return context.get();
    }

    /** Lets the editor and the factory drop their state and clears the selection spec. */
    public static void reset() {
        SelectionSpec spec = SelectionSpec.getInstance();
        if (spec.albumEditor != null) spec.albumEditor.reset();
        if (spec.albumFactory != null) spec.albumFactory.reset();
        SelectionSpec.getCleanInstance();
    }

    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION);
    }

    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH);
    }

    public static boolean obtainOriginalState(Intent data) {
        return data.getBooleanExtra(MatisseActivity.EXTRA_RESULT_ORIGINAL_ENABLE, false);
    }
}
