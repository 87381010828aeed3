// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
