// Stand-in for AndroidPdfViewer's ScrollHandle (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * A view that PDFView puts into its layout once a document is loaded and that shows the page
 * number.
 */
public interface ScrollHandle {
    void setupLayout(PDFView pdfView);

    void destroyLayout();

    void setPageNum(int pageNum);
}
