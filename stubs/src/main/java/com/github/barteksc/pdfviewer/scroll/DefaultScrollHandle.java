// Stand-in for AndroidPdfViewer's DefaultScrollHandle (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * A page-number label at the top edge of the PDFView: on the right, or on the left when inverted.
 * setTextColor is TextView's.
 */
public class DefaultScrollHandle extends TextView implements ScrollHandle {
    private final boolean inverted;
    private PDFView pdfView;

    public DefaultScrollHandle(Context context, boolean inverted) {
        super(context);
        this.inverted = inverted;
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(inverted ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pdfView.addView(this, params);
        this.pdfView = pdfView;
    }

    @Override
    public void destroyLayout() {
        if (pdfView != null) {
            pdfView.removeView(this);
            pdfView = null;
        }
    }

    @Override
    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
