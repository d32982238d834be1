package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The multimedia folder of the current project, <project folder>/<R.string.multimedia_dir>,
 * created when it is missing. registerInstance must run after the project is opened.
 */
public class MultimediaStorage {
	private static MultimediaStorage instance;

	private final Context context;
	private File multimediaDir;

	private MultimediaStorage(Context context) {
		this.context = context.getApplicationContext();
		reinitMultimediaStorage();
	}

	public static synchronized void registerInstance(Context context) {
		instance = new MultimediaStorage(context);
	}

	public static MultimediaStorage getInstance() {
		return instance;
	}

	public File getMultimediaDir() {
		return multimediaDir;
	}

	/**
	 * Resolves the folder again, e.g. after the project's data moved.
	 */
	public void reinitMultimediaStorage() {
		multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
				context.getString(R.string.multimedia_dir));
		multimediaDir.mkdirs();
	}
}
