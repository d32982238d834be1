package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

/**
 * Locates the application's own data folders.
 */
public final class ContextFileHelper {

    private ContextFileHelper() {
    }

    /**
     * Returns the application's root data folder.
     *
     * @param external true for the app-specific folder on external storage
     *                 ({@link Context#getExternalFilesDir(String)} with a null type), which the user
     *                 can reach over USB, e.g. to copy the tracklog database; when that storage is
     *                 not available, the internal files folder is returned instead. false for the
     *                 internal, private files folder ({@link Context#getFilesDir()}).
     * @return the folder; never null
     */
    public static File getRootDir(Context context, boolean external) {
        if (external) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                return externalDir;
            }
        }
        return context.getFilesDir();
    }
}
