// Stand-in for OpenCV's Android Utils (org.opencv.android), because the OpenCV Java package on Maven Central (org.openpnp:opencv) is the desktop build without it.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /**
     * Copies the pixels of an 8-bit Mat into a bitmap of the same size. One channel is grey, three
     * channels are R, G, B, four are R, G, B, A (not premultiplied).
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Mat is " + width + "x" + height + " but the bitmap is "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        int type = mat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not " + CvType.typeToString(type));
        }
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int r = data[p] & 0xff;
            int g = channels == 1 ? r : data[p + 1] & 0xff;
            int b = channels == 1 ? r : data[p + 2] & 0xff;
            int a = channels == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
