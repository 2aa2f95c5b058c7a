/*
 * Builds AudioRecordingActivity with Robolectric, inflates the recording page by class name into
 * its base layout at 320×480, then drives it with clicks and dialog buttons. The statics set in
 * setUp let getView find the page under the app's view package, and resetApp puts them back after
 * each test. The permission is granted or denied on the application before open, because the page
 * checks it once shown.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.AudioRecordingActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.WaveLineView;
import com.elleno.util.JsonModal;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The voice recording page opened by name in AudioRecordingActivity records once shown, and a
 * tap on the status button pauses it into a segment with cancel/done offered; without the
 * microphone permission it asks, and "no" closes the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuxiAudioRecordPageTest {
    /**
     * The activity from the last open, checked for finishing.
     */
    private AudioRecordingActivity main;

    @Before
    public void setUp() {
        // as MainActivity.createApp sets them
        CoreActivity.VIEW_PREFIX = "com.elleno.onetalk.view";
        CoreActivity.MAIN_PREF_OBJ = null;
        CoreActivity.MAIN_PREF_NAME = "main_prefs";
    }

    private View open() {
        // setup runs create, start and resume.
        main = Robolectric.buildActivity(AudioRecordingActivity.class).setup().get();
        View page = main.getView("AuxiAudioRecordPage", main.baseLayout, 320, 480, new JsonModal("{}"));
        main.baseLayout.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // Runs the posted work, so the page counts as shown and starts recording.
        ShadowLooper.idleMainLooper();
        return page;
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
    public void recordsOnceShownAndPausesIntoASegment() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View page = open();
        WaveLineView wave = page.findViewById(R.id.wave_line);
        assertTrue(wave.isRunning());
        // While recording, done stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.iv_ok).getVisibility());

        // One tap pauses: the take becomes a segment, cancel and done appear, and close is hidden.
        page.findViewById(R.id.iv_status).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_ok).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_cancel).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_close).getVisibility());

        // Cancel on a paused recording finishes the activity.
        page.findViewById(R.id.iv_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * getButton is called by reflection because Dialog itself does not declare it; the negative
     * button it returns is clicked.
     */
    private static void pressNo(Dialog dialog) throws Exception {
        ((View) dialog.getClass().getMethod("getButton", int.class)
                .invoke(dialog, DialogInterface.BUTTON_NEGATIVE)).performClick();
    }

    @Test
    public void missingMicrophonePermissionAsksAndNoCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        // the page explains why it asks first; the user declines, then declines the settings too
        Dialog rationale = ShadowDialog.getLatestDialog();
        // The rationale dialog is already showing right after open.
        assertTrue(rationale != null && rationale.isShowing());
        pressNo(rationale);
        ShadowLooper.idleMainLooper();
        Dialog settings = ShadowDialog.getLatestDialog();
        // A second, different dialog follows, and the page stays open until that one is declined
        // too.
        assertTrue(settings != rationale && settings.isShowing());
        assertFalse(main.isFinishing());
        pressNo(settings);
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }
}
