package pl.com.norveno.android.libs.commons.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Locks the screen orientation while long work holds a reference to an activity, so a rotation
 * does not recreate the activity in the middle of it.
 */
public final class ScreenOrientationHelper {

    private ScreenOrientationHelper() {
    }

    /**
     * Locks the activity to the orientation it is shown in now, including the reversed variants.
     * The change is made on the UI thread; when called from another thread it is posted there.
     * A null activity is ignored.
     */
    public static void lockScreenOrientation(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(getCurrentOrientation(activity));
            }
        });
    }

    /**
     * Releases the lock, letting the system choose the orientation again
     * ({@link ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED}). The change is made on the UI thread.
     * A null activity is ignored.
     */
    public static void unlockScreenOrientation(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /**
     * Combines the configuration orientation with the display rotation, which works both for
     * devices whose natural orientation is portrait (phones) and landscape (some tablets).
     */
    @SuppressWarnings("deprecation")
    private static int getCurrentOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean rotatedBy0Or90 = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90;
        boolean rotatedBy0Or270 = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return rotatedBy0Or90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return rotatedBy0Or270 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // Unknown orientation: keep whatever is shown now.
        return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
    }
}
