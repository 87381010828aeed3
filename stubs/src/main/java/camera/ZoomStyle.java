// Stand-in for CWAC-Cam2's ZoomStyle (com.commonsware.cwac:cam2) under the name the code imports, because CWAC-Cam2 is not on Maven Central.
package camera;

/**
 * How the user zooms on the camera screen.
 */
public enum ZoomStyle {
    NONE,
    PINCH,
    SEEKBAR
}
