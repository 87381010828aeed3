// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer), because its renderer is native (pdfium) with no desktop build; this view renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a file as a PDF without drawing it: a file starting with "%PDF-" is reported to onLoad with
 * its page count, anything else (or a read failure) to onError. A single tap goes to onTap.
 */
public class PDFView extends RelativeLayout {
    // A page object, but not the "/Pages" tree nodes.
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final GestureDetector gestureDetector;
    private OnTapListener onTapListener;
    private ScrollHandle scrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTapListener != null && onTapListener.onTap(e);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void load(Configurator configurator) {
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
        }
        onTapListener = configurator.onTapListener;
        scrollHandle = configurator.scrollHandle;
        int pages;
        try {
            pages = countPages(configurator.file);
        } catch (IOException e) {
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(e);
            }
            return;
        }
        if (scrollHandle != null) {
            scrollHandle.setupLayout(this);
            scrollHandle.setPageNum(1);
        }
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pages);
        }
    }

    /**
     * Counts the page objects; a PDF whose pages are hidden in compressed object streams counts as
     * one page.
     */
    private static int countPages(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!content.startsWith("%PDF-")) {
            throw new IOException("Not a PDF file: " + file.getName());
        }
        int pages = 0;
        Matcher matcher = PAGE_OBJECT.matcher(content);
        while (matcher.find()) {
            pages++;
        }
        return Math.max(1, pages);
    }

    public class Configurator {
        private final File file;
        private boolean annotationRendering;
        private int spacing;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnTapListener onTapListener;
        private ScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Kept for the caller; there is no renderer to draw annotations.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        /**
         * Kept for the caller; there is no renderer to space pages.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
