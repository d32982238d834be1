/*
 * Checks that registering MultimediaStorage after a project is opened creates a folder named
 * multimedia directly under the AppProperties base path. The project is opened first, so the
 * expected path and the created folder both follow that project's base path.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultimediaStorageTest {

    @Test
    public void registeringCreatesTheProjectsMultimediaFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // Opened before registration so that the base path is set when the storage resolves its
        // folder.
        MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);

        MultimediaStorage.registerInstance(context);

        File dir = MultimediaStorage.getInstance().getMultimediaDir();
        assertEquals(new File(AppProperties.getInstance().getBaseFilePath(), "multimedia"), dir);
        assertTrue(dir.isDirectory());
    }
}
