package de.almelor.project.android.smingo_docscan.detection.live.cam2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.commonsware.cwac.cam2.Facing;
import com.commonsware.cwac.cam2.FlashMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.commonsware.cwac.cam2.OrientationLockMode;
import com.commonsware.cwac.cam2.ZoomStyle;
import com.commonsware.cwac.cam2.util.Utils;

/**
 * Base class for customizing a camera Intent
 *
 * @param <T> As the methods in subclasses call methods here but
 *            need them to return the subclass, for ease of chaining
 *            builder methods, we use generics-hackery to maintain
 *            the type in this base class. The subclass is expected
 *            to provide itself as the generic type T.
 */
public abstract class CameraIntentBuilder<T extends CameraIntentBuilder> {
    protected final Intent intent;
    private final Context appContext;

    /**
     * Constructor
     *
     * @param ctxt  a Context (typically an Activity)
     * @param clazz the Java class of the implementation of this
     *              Intent pattern
     */
    public CameraIntentBuilder(Context ctxt,
                               Class clazz) {
        // Only the application context is kept, so the builder does not hold the Activity; it is
        // used only for the permission check in build().
        appContext = ctxt.getApplicationContext();
        intent = new Intent(ctxt, clazz);
    }

    /**
     * Call this to allow the user to toggle flash modes
     */
    public T enableFlashModeSwitch() {
        intent.putExtra("cwac_cam2_allow_switch_flash_mode", true);
        // Unchecked cast; it is only correct when the subclass passes itself as T.
        return ((T) this);
    }

    /**
     * Checks the permissions and returns the Intent made via this builder
     *
     * @return the Intent to be used
     */
    public Intent build() {
        // The extra is read back from the intent and counts as true when no one has put it. None
        // of the setters shown here set it.
        Utils.validateEnvironment(appContext, intent.getBooleanExtra("cwac_cam2_fail_if_no_permission",
                true));

        return (intent);
    }

    /**
     * Call this with the camera facing to determine the default device
     *
     * @param facing FRONT or BACK
     */
    public T setFacing(Facing facing) {
        intent.putExtra("cwac_cam2_facing", facing);

        return ((T) this);
    }

    /**
     * Call this to request custom flash modes
     * <p>
     * Calling this twice will wipe out any modes supplied in the past.
     *
     * @param flashModes the flash modes to request
     */
    public T setFlashModes(List<FlashMode> flashModes) {
        // Copied into an ArrayList, so later changes to the caller's list do not reach the intent.
        // A null list throws here.
        intent.putExtra("cwac_cam2_flash_modes",
                new ArrayList<FlashMode>(
                        flashModes));

        return ((T) this);
    }

    /**
     * Call this to override the method used to take the picture or video.
     * Typically you will not do this.
     *
     * @param type the type of engine to use
     */
    public T setForceEngine(com.commonsware.cwac.cam2.CameraEngine.ID type) {
        intent.putExtra("cwac_cam2_force_engine", type);

        return ((T) this);
    }

    /**
     * Call this to simple lock the orientation of the activity while
     * it is active.
     *
     * @param lockMode a lock mode or null
     */
    public T setOlockMode(OrientationLockMode lockMode) {
        // Null is accepted and stored as the extra's value.
        intent.putExtra("cwac_cam2_olock_mode", lockMode);

        return ((T) this);
    }

    /**
     * A good predefined video quality.
     *
     * @param quality a predetermined quality
     */
    public T setVideoQuality(SO_DSLivePreviewActivity2.VideoQuality quality) {
        // Stores the result of getValue(), not the enum itself. A null quality throws here.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality.getValue());

        return ((T) this);
    }

    /**
     * Call this to set where the picture or video is recorded.
     *
     * @param output Uri pointing to a file
     */
    public T setOutput(Uri output) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        return ((T) this);
    }

    /**
     * Call this to set where the picture or video is recorded.
     *
     * @param output a File to store the picture or video.
     */
    public T setOutputFile(File output) {
        // Ends up in the same EXTRA_OUTPUT extra as setOutput, so whichever of the two is called
        // last wins.
        return (setOutput(Uri.fromFile(output)));
    }

    /**
     * Call this to customize zoom functionality.
     *
     * @param zoomStyle ZoomStyle to use
     */
    public T setZoomStyle(ZoomStyle zoomStyle) {
        intent.putExtra("cwac_cam2_zoom_style", zoomStyle);

        return ((T) this);
    }
}
