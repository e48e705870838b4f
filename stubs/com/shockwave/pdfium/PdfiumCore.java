// Stand-in for pdfium-android's PdfiumCore, doing the work with android.graphics.pdf.PdfRenderer.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    /** A host without PdfRenderer's native side (Robolectric) fails here as an unreadable file would. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try {
            return new PdfDocument(new PdfRenderer(fd));
        } catch (LinkageError e) {
            throw new IOException(e);
        }
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        page(doc, pageIndex);
        return pageIndex;
    }

    /** In points, as PdfRenderer gives it. */
    public int getPageWidthPoint(PdfDocument doc, int pageIndex) { return page(doc, pageIndex).getWidth(); }

    /** In points, as PdfRenderer gives it. */
    public int getPageHeightPoint(PdfDocument doc, int pageIndex) { return page(doc, pageIndex).getHeight(); }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        page(doc, pageIndex).render(bitmap, new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY), null,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    public int getPageCount(PdfDocument doc) { return doc.renderer.getPageCount(); }

    /** PdfRenderer keeps one page open at a time. */
    private static PdfRenderer.Page page(PdfDocument doc, int pageIndex) {
        if (doc.page == null || doc.page.getIndex() != pageIndex) {
            if (doc.page != null) doc.page.close();
            doc.page = doc.renderer.openPage(pageIndex);
        }
        return doc.page;
    }
}
