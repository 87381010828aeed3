// Stand-in for AndroidPdfViewer's OnTapListener (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    /**
     * @return true when the tap was consumed
     */
    boolean onTap(MotionEvent e);
}
