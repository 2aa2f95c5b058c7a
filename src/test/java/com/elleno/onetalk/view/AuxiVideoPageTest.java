/*
 * Inflates the video page by name into a FullScreenActivity with a path in its JsonModal, then
 * lets the main looper run. It checks the path and state of the shadow VideoView and that the back
 * button finishes the activity. resetApp restores the statics the test changes.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.FullScreenActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The video page opened by name, as auxi://AuxiVideoPage does, plays the file it is given
 * once shown, and its back button closes the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuxiVideoPageTest {
    /** The app's statics go back to how a fresh process has them. */
    @After
    public void resetApp() {
        CoreActivity.MAIN_PREF_OBJ = null;
        CoreActivity.MAIN_PREF_NAME = null;
        CoreActivity.CORE_LIST = null;
        CoreActivity.VIEW_PREFIX = "com.elleno.view";
    }

    @Test
    public void videoPagePlaysTheFileAndGoesBack() {
        // as MainActivity.createApp sets it
        CoreActivity.VIEW_PREFIX = "com.elleno.onetalk.view";
        FullScreenActivity main = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        // Nothing is written at this path; only the path handed to the player is checked.
        String path = main.getCacheDir() + "/clip.mp4";
        View page = main.getView("AuxiVideoPage", main.baseLayout, 320, 480,
                new JsonModal("{\"path\":\"" + path + "\"}"));
        main.baseLayout.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // Idling lets the page's posted playback start run.
        ShadowLooper.idleMainLooper();

        VideoView player = page.findViewById(R.id.player);
        assertEquals("file://" + path, shadowOf(player).getVideoPath());
        // START is the shadow's state once start() has been called.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        page.findViewById(R.id.zoom_back).performClick();
        assertTrue(main.isFinishing());
    }
}
