package pl.com.norveno.android.libs.commons.zip;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip and unpacks a zip into a folder.
 */
public class ZipPacker {

	/**
	 * Packs the files under the folder (paths relative to it, '/' separated) into the zip, which is
	 * replaced when it exists.
	 */
	public static ZipPackerResult pack(File folder, File zipFile) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (File file : FileUtils.listFiles(folder, null, true)) {
				String name = folder.toURI().relativize(file.toURI()).getPath();
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			out.close();
			return ZipPackerResult.SUCCESS;
		} catch (IOException e) {
			IOUtils.closeQuietly(out);
			zipFile.delete();
			return ZipPackerResult.FAILED;
		}
	}

	/**
	 * Told after each entry that unpack has written.
	 */
	public interface UnpackProgress {
		void onEntryUnpacked(int entryNumber, int entriesCount);
	}

	/**
	 * Unpacks the zip into the folder, creating it; entries that would lie outside it are refused.
	 */
	public static void unpack(File zipFile, File folder) throws IOException {
		unpack(zipFile, folder, null);
	}

	/**
	 * As unpack(zipFile, folder), telling the progress (when not null) after each entry.
	 */
	public static void unpack(File zipFile, File folder, UnpackProgress progress) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			int count = zip.size();
			int number = 0;
			String root = folder.getCanonicalPath() + File.separator;
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						IOUtils.copy(in, out);
					} finally {
						out.close();
						in.close();
					}
				}
				if (progress != null) {
					progress.onEntryUnpacked(++number, count);
				}
			}
		} finally {
			zip.close();
		}
	}
}
