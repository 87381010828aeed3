// Stand-in for CWAC-Cam2's Utils.validateEnvironment (com.commonsware.cwac:cam2), because CWAC-Cam2 is not on Maven Central.
package com.commonsware.cwac.cam2.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Utils {
    /**
     * Refuses with IllegalStateException when the CAMERA permission is not granted and
     * failIfNoPermission is true; otherwise returns quietly.
     */
    public static void validateEnvironment(Context context, boolean failIfNoPermission) {
        if (failIfNoPermission
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("The CAMERA permission is not granted");
        }
    }
}
