package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * Receives the local path of a file that GetFromDropboxDialog's download task fetched.
 */
public interface AsyncDropboxDownloadFileResult {
	void processFinish(String path);
}
