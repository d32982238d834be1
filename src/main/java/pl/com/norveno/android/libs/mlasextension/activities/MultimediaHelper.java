package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * Starts the camera, the video camera, the sound recorder or a file picker for a survey's
 * multimedia attribute. The result comes back to the activity under the request codes below; the
 * camera and video camera write straight into the target file, the others are copied there.
 */
public class MultimediaHelper {
	public static final int TAKE_PHOTO_REQUEST = 100;
	public static final int PICK_PHOTO_REQUEST = 150;
	public static final int TAKE_MOVIE_REQUEST = 200;
	public static final int PICK_MOVIE_REQUEST = 250;
	public static final int RECORD_SOUND_REQUEST = 300;
	public static final int PICK_SOUND_REQUEST = 350;
	/**
	 * The file could not be added to the attribute.
	 */
	public static final int ADD_FAILED = 999;

	/**
	 * @return the file URI the new photo, movie or recording goes to
	 */
	public static Uri createNewMultimedia(Activity activity, String uuid, SaveSurveyActivity.MultimediaType type) {
		Uri target = Uri.fromFile(createTargetFile(uuid, type));
		Intent intent;
		int requestCode;
		switch (type) {
			case PHOTO:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target);
				requestCode = TAKE_PHOTO_REQUEST;
				break;
			case MOVIE:
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target);
				requestCode = TAKE_MOVIE_REQUEST;
				break;
			default:
				// The recorder keeps its own file, which is copied to the target.
				intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				requestCode = RECORD_SOUND_REQUEST;
				break;
		}
		start(activity, intent, requestCode);
		return target;
	}

	/**
	 * @return the file URI the picked file is copied to
	 */
	public static Uri addExistingMultimedia(Activity activity, String uuid, SaveSurveyActivity.MultimediaType type) {
		Uri target = Uri.fromFile(createTargetFile(uuid, type));
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
		int requestCode;
		switch (type) {
			case PHOTO:
				intent.setType("image/*");
				requestCode = PICK_PHOTO_REQUEST;
				break;
			case MOVIE:
				intent.setType("video/*");
				requestCode = PICK_MOVIE_REQUEST;
				break;
			default:
				intent.setType("audio/*");
				requestCode = PICK_SOUND_REQUEST;
				break;
		}
		start(activity, intent, requestCode);
		return target;
	}

	public static void showToastOnResultFailed(Context context, int code) {
		Toast.makeText(context, code == ADD_FAILED ? R.string.multimedia_add_failed : R.string.multimedia_request_failed,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * A new file name in the multimedia folder: the object's uuid, the time and the type's
	 * extension.
	 */
	private static File createTargetFile(String uuid, SaveSurveyActivity.MultimediaType type) {
		String extension;
		switch (type) {
			case PHOTO:
				extension = ".jpg";
				break;
			case MOVIE:
				extension = ".mp4";
				break;
			default:
				extension = ".3gp";
				break;
		}
		return new File(MultimediaStorage.getInstance().getMultimediaDir(),
				uuid + "_" + System.currentTimeMillis() + extension);
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showToastOnResultFailed(activity, ADD_FAILED);
		}
	}
}
