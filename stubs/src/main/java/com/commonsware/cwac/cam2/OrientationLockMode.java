// Stand-in for CWAC-Cam2's OrientationLockMode (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central.
package com.commonsware.cwac.cam2;

/**
 * How the camera screen locks its orientation while it is open.
 */
public enum OrientationLockMode {
    DEFAULT,
    PORTRAIT,
    LANDSCAPE
}
