// Stand-in for the live scan camera screen (a device camera) that CameraIntentBuilder targets: a plain Activity; only its VideoQuality is used.
package de.almelor.project.android.smingo_docscan.detection.live.cam2;

import android.app.Activity;

public class SO_DSLivePreviewActivity2 extends Activity {
    /**
     * The values of MediaStore.EXTRA_VIDEO_QUALITY: 0 is low, 1 is high.
     */
    public enum VideoQuality {
        LOW(0),
        HIGH(1);

        private final int value;

        VideoQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
