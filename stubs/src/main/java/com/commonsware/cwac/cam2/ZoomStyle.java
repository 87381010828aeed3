// Stand-in for CWAC-Cam2's ZoomStyle (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central.
package com.commonsware.cwac.cam2;

/**
 * How the user zooms on the camera screen.
 */
public enum ZoomStyle {
    NONE,
    PINCH,
    SEEKBAR
}
