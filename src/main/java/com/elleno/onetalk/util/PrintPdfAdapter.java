/*
 * Prints an existing PDF file through the Android print framework by passing its bytes along
 * unchanged. onStart opens the file once with PdfRenderer only to count its pages into a field.
 * onLayout reports that count, or fails when it is still zero, which also covers a failed open.
 * onWrite copies the whole file to the print destination whatever page ranges were asked for.
 * onFinish only forwards to the optional finish callback.
 */
package com.elleno.onetalk.util;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.support.v4.print.PrintHelper;

import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 打印 PDF 文件
 */
public class PrintPdfAdapter extends PrintDocumentAdapter {
    private File file;
    private PrintHelper.OnPrintFinishCallback callback;
    /**
     * Stays 0 when onStart could not open or count the file, and onLayout then fails on every
     * call.
     */
    private int pages;
    /**
     * Lets the first layout report the content as changed and every later one as unchanged, since
     * the output never depends on the print attributes.
     */
    private boolean isLayout;

    public PrintPdfAdapter(File file, PrintHelper.OnPrintFinishCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        try {
            PdfRenderer render = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            pages = render.getPageCount();
            Logger.t("pdf", "page count: " + pages, Logger.LEVEL_INFO);
            render.close();
        } catch (Exception ex) {
            Logger.t("pdf", "open error", ex);
        }
    }

    @Override
    public void onFinish() {
        Logger.t("pdf", "print finish", Logger.LEVEL_INFO);
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttr, PrintAttributes newAttr, CancellationSignal signal, LayoutResultCallback callback, Bundle meta) {
        if (meta != null) {
            meta.size();
        }
        Logger.t("pdf", "print layout: " + oldAttr + " -> " + newAttr + (meta != null ? " " + meta : ""), Logger.LEVEL_INFO);
        // For example, a 3-page file gives a document info with page count 3, while a count of 0
        // makes the framework drop the job.
        if (pages > 0) {
            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages)
                    .build();
            // The second argument is the changed flag, true only on the first successful layout.
            callback.onLayoutFinished(pdi, !isLayout);
            isLayout = true;
        } else {
            callback.onLayoutFailed("Page count calculation failed.");
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
        Logger.t("pdf", "print write: " + Arrays.toString(pageRanges), Logger.LEVEL_INFO);
        InputStream in = null;
        boolean sussess = false;

        try {
            in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(destination.getFileDescriptor());
            // The copy result alone decides success; clearing in afterwards means the close block
            // below closes the input only when an exception left it set.
            sussess = DataUtil.copyTo(in, out);
            in = null;
        } catch (Exception ex) {
            Logger.t("pdf", "write error", ex);
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {
                Logger.t("pdf", "close error", ex);
            }
        }
        // The destination is closed on every path before the result is reported.
        if (destination != null) {
            try {
                destination.close();
            } catch (Exception ex) {
                Logger.t("pdf", "close error", ex);
            }
        }

        if (sussess) {
            // Reports all pages because the full file is written no matter which ranges were
            // requested.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } else {
            callback.onWriteFailed("Content writing failed.");
        }
    }
}
