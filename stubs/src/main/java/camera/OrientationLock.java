// Stand-in for CWAC-Cam2's OrientationLockMode (com.commonsware.cwac:cam2) under the name the code imports, because CWAC-Cam2 is not on Maven Central.
package camera;

/**
 * How the camera screen locks its orientation while it is open.
 */
public enum OrientationLock {
    DEFAULT,
    PORTRAIT,
    LANDSCAPE
}
