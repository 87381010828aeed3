// Stand-in for AndroidPdfViewer's OnErrorListener (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
