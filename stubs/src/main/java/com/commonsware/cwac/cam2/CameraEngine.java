// Stand-in for CWAC-Cam2's CameraEngine (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central; only its ID enum is used.
package com.commonsware.cwac.cam2;

public abstract class CameraEngine {
    /**
     * The camera API the engine runs on: the old android.hardware.Camera or camera2.
     */
    public enum ID {
        CLASSIC,
        CAMERA2
    }
}
