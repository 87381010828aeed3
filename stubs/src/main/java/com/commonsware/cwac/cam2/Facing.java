// Stand-in for CWAC-Cam2's Facing (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central.
package com.commonsware.cwac.cam2;

/**
 * Which camera to open: the one on the screen side or the one on the back.
 */
public enum Facing {
    FRONT,
    BACK
}
