/*
 * Extracts a zip archive into a directory and deletes file trees. unzip writes each entry under
 * destDir, rejects entries whose canonical path leaves destDir, and reports throttled progress to
 * an UnzipListener. On any failure it wipes destDir through delete, which walks the tree
 * breadth-first and removes directories deepest-first.
 */
package com.elrotro.mgarden.utils.classcache;

import com.badlogic.gdx.Gdx;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	static void closeQuietly(Closeable closeable) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On success the listener gets onProgress(1.0) and then onFinish; if destDir cannot be created
	 * it gets only onError and nothing is extracted.
	 */
	public static void unzip(File file, File destDir, boolean deleteDestIfExist, UnzipListener listener) {
		if (deleteDestIfExist) {
			FileUtils.delete(destDir);
		}
		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				if (listener != null) {
					listener.onError("创建目录失败");
				}
				return;
			}
		}
		String destPath = destDir.getAbsolutePath() + File.separator;
		ZipFile zipFile = null;
		try {
			String destCanonicalPath = destDir.getCanonicalPath();
			String destCanonicalPrefix = destCanonicalPath + File.separator;
			zipFile = new ZipFile(file);
			Enumeration<?> entries = zipFile.entries();
			int f = 0;
			int size = zipFile.size();
			long lastFeed = 0;
			ZipEntry entry;
			String fileName;
			File tempFile;
			byte[] buf = new byte[2048];
			int len;
			while (entries.hasMoreElements()) {
				f++;
				entry = (ZipEntry) entries.nextElement();
				fileName = destPath + entry.getName();
				tempFile = new File(fileName);
				// The canonical form resolves ".." segments, so an entry such as "../x" lands
				// outside destCanonicalPrefix and aborts the whole extraction.
				String entryCanonicalPath = tempFile.getCanonicalPath();
				if (!entryCanonicalPath.equals(destCanonicalPath) && !entryCanonicalPath.startsWith(destCanonicalPrefix)) {
					throw new IOException("zip entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!tempFile.exists()) {
						if (!tempFile.mkdirs()) {
							throw new IOException("create dir error");
						}
					}
					// directories do not report progress
					continue;
				} else {
					InputStream inputStream = null;
					FileOutputStream fileOutputStream = null;
					try {
						if (!tempFile.exists()) {
							tempFile.createNewFile();
						}
						fileOutputStream = new FileOutputStream(tempFile);
						inputStream = zipFile.getInputStream(entry);
						while ((len = inputStream.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, len);
						}
						fileOutputStream.flush();
					} finally {
						FileUtils.closeQuietly(fileOutputStream);
						FileUtils.closeQuietly(inputStream);
					}
				}
				// f counts every entry, directories included, so progress is f/size; with 50
				// entries the tenth gives 0.2. Reports within 18 ms of the previous one are
				// skipped.
				if (listener != null && (System.currentTimeMillis() - lastFeed > 18)) {
					listener.onProgress((1.0f * f) / size);
					lastFeed = System.currentTimeMillis();
				}
			}

			if (listener != null) {
				listener.onProgress(1.0f);
				listener.onFinish();
			}
		} catch (Exception e) {
			// Partly extracted output is removed, so a failed unzip leaves no destDir, even one
			// that existed before.
			FileUtils.delete(destDir);
			Gdx.app.log("解压失败", file.getAbsolutePath() + ": " + e.toString());
			if (listener != null) {
				listener.onError("解压失败");
			}
		} finally {
			// The check is false while zipFile is still null, for example when the ZipFile
			// constructor threw.
			if (zipFile instanceof Closeable) {
				FileUtils.closeQuietly(zipFile);
			}
		}
	}

	public static boolean deleteRecursively(File file) {
		try {
			if (file == null) {
				return true;
			}
			// list holds the root and every subdirectory in breadth-first order; it grows during
			// the index loop, so directories appended mid-walk are visited too, while files are
			// deleted as soon as they are found.
			LinkedList<File> list = new LinkedList<File>();
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					list.add(file);
					for (int i = 0; i < list.size(); i++) {
						File[] fs = list.get(i).listFiles();
						if (fs != null) {
							for (File f : fs) {
								if (f.isFile()) {
									f.delete();
								} else if (f.isDirectory()) {
									list.add(f);
								}
							}
						}
					}
				}
			}
			if (list.size() > 0) {
				// Subdirectories are appended after their parents, so walking backwards deletes
				// children before parents.
				for (int i = list.size() - 1; i >= 0; i--) {
					File fileToDelete = list.get(i);
					fileToDelete.delete();
				}
			}
			list.clear();
			// The result is true for a null or missing file; false means something remained or an
			// exception was raised.
			return !file.exists();
		} catch (Exception e) {
		}
		return false;
	}

	public static void delete(File file) {
		FileUtils.deleteRecursively(file);
	}

	public abstract static class UnzipListener {

		public void onProgress(float progress) {
		}

		public void onError(String msg) {
		}

		public abstract void onFinish();
	}
}
