package com.elleno.onetalk.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

/** G3 from the start: a document previewed, as FixUtil.openDocument opens the office page by name. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class DocumentJobsTest {

    private static void openDocument(Launcher l, String path, boolean print) throws Exception {
        l.ajwx("open", "{\"url\":\"auxi://x5.AuxiOfficePage\",\"intent\":\"AuxiActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT1\","
                + "\"text\":\"预案\"},\"path\":\"" + path + "\",\"print\":" + print + "}}", 1000);
    }

    /**
     * G3: a document the app holds opens in the system's viewer, the page naming where it is
     * kept, or goes to the system's printing; one the server does not have ends in the download
     * failure
     */
    @Test
    public void documentPreview() throws Exception {
        final Launcher l = Started.started();
        final Activity home = l.main;
        File pdf = new File(CdnUploadTask.getCachePath(Launcher.app(), "plan.pdf"));
        pdf.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        }
        openDocument(l, pdf.getAbsolutePath(), false);
        assertTrue(l.until(() -> l.tree().contains("文档保存路径"), 5000));
        assertTrue(l.tree().contains("\"预案\""));
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().endsWith("/plan.pdf"));

        // to print, the PDF goes to the system's print manager (PrintPdfAdapter), not to a viewer
        l.main = home;
        int asked = l.started.size();
        openDocument(l, pdf.getAbsolutePath(), true);
        assertTrue(l.until(() -> l.main != home && l.tree().contains("文档保存路径"), 5000));
        assertEquals(asked, l.started.size());

        l.main = home;
        openDocument(l, l.server.baseUrl() + "/api/cdn.file/missing.pdf", false);
        assertTrue(l.until(() -> l.tree().contains("文档下载失败"), 10000));
    }
}
