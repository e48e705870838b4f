// Stand-in for pdfium-android's PdfDocument: an open android.graphics.pdf.PdfRenderer and its open page.
package com.shockwave.pdfium;

import android.graphics.pdf.PdfRenderer;

public class PdfDocument {
    final PdfRenderer renderer;
    PdfRenderer.Page page;

    PdfDocument(PdfRenderer renderer) { this.renderer = renderer; }
}
