/*
 * Turns resource names into ids at run time through Resources.getIdentifier on the host package,
 * then inflates layouts or looks up views with those ids. The find methods build on getResId.
 */
package com.garvira.comm.app;

import android.content.Context;
import android.view.View;

/** Finds the SDK's resources by name in the host app's package, as the SDK ships without R. */
public final class SPResourseKit {

    /**
     * Returns 0 when no resource of that type and name exists.
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static View inflateByName(Context context, String layoutName) {
        return View.inflate(context, getResId(context, "layout", layoutName), null);
    }

    /** The view with the id of that name under root, or null. */
    public static View findViewByName(View root, String idName) {
        int id = getResId(root.getContext(), "id", idName);
        // An id of 0 means the name is unknown, so the lookup is skipped. A known id that is not
        // under root also gives null.
        return id != 0 ? root.findViewById(id) : null;
    }

    /** As findViewByName, but fails loudly when the layout lacks the view. */
    public static View findViewByNameEx(View root, String idName) {
        View view = findViewByName(root, idName);
        if (view == null) throw new IllegalArgumentException("view not found: " + idName);
        return view;
    }
}
