// Stand-in for CWAC-Cam2's FlashMode (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central.
package com.commonsware.cwac.cam2;

/**
 * A flash mode the camera screen may offer.
 */
public enum FlashMode {
    OFF,
    ALWAYS,
    AUTO,
    TORCH
}
