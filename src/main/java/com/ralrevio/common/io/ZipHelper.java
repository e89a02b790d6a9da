/*
 * Compresses and extracts files on the device: it expands gzip files, reads a gzip's stored
 * uncompressed size, unpacks zip archives into a directory, and builds zip archives from a list of
 * files or from a folder tree. All methods are static and share only the logger. The
 * listener-based zipFiles overloads run the blocking zipFiles on AsyncTask's thread pool and
 * report the result through onPostExecute. unzipFile(File) derives an output directory and
 * delegates to unzipFile(File, File). zipFolder recurses through zipSubFolder, which names entries
 * relative to the folder's parent.
 */
package com.ralrevio.common.io;

import android.os.AsyncTask;

import com.ralrevio.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

	private static final Logger L = new Logger("ZipHelper");

	/**
	 * Extract a gz file
	 * 
	 * @return whether it succeeded
	 */
	public static boolean expandGZIPFile(File inFile, File outFile) {
		boolean success = false;
		GZIPInputStream inStream = null;
		FileOutputStream outStream = null;
		File outFileDir = outFile.getParentFile();
		// mkdirs returns false when the directory already exists, so isDirectory separates an
		// existing directory from a real failure.
		if (!outFileDir.mkdirs() && !outFileDir.isDirectory()) {
			L.e("Failed to create outfile directory", outFile);
			return false;
		}
		byte[] data = new byte[8192];
		try {
			inStream = new GZIPInputStream(new FileInputStream(inFile));
			outStream = new FileOutputStream(outFile);
			int numBytesRead = 0;
			// read returns -1 only at end of stream, and the inner check keeps that -1 from being
			// passed to write as a length.
			while (numBytesRead != -1) {
				numBytesRead = inStream.read(data);
				if (numBytesRead != -1) {
					outStream.write(data, 0, numBytesRead);
				}
			}
			success = true;
		} catch (Exception ex) {
			L.e("Failed to unzip map file", ex.getStackTrace());
		} finally {
			FileHelper.closeQuietly(inStream);
			FileHelper.closeQuietly(outStream);
		}

		if (success) {
			return true;
		}

		// On failure a partly written output is removed, so callers never find a truncated file
		// where they expect a complete one.
		if (outFile.exists() && !outFile.delete()) {
			L.e(" - Failed to delete outFile");
		}

		return false;
	}

	/**
	 * @return the uncompressed size, or 0 if it couldn't be read
	 */
	public static long getGZIPFileSize(File file) {
		long size = 0;
		RandomAccessFile raf = null;

		// Read the last 4 bytes of the file and interpret them as the size.
		try {
			raf = new RandomAccessFile(file, "r");
			int s0, s1, s2, s3;
			// Per the gzip format, the last four bytes hold the uncompressed size modulo 2^32,
			// little-endian. A file shorter than four bytes gives a negative seek, which throws
			// and leaves size at 0.
			raf.seek(raf.length() - 4);
			s0 = raf.read();
			s1 = raf.read();
			s2 = raf.read();
			s3 = raf.read();
			// Example: trailing bytes 0x10, 0x27, 0x00, 0x00 give s0=16 and s1=39, so size is 16 +
			// 39*256 = 10000.
			size = (long) ((s3 << 24) + (s2 << 16) + (s1 << 8) + (s0));
			raf.close();
		} catch (Exception ex) {
			L.e("Failed to read the uncompressed size", ex);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception ex) {
					L.e("Failed to close file when reading uncompressed size", ex);
				}
			}
		}
		return size;
	}

	/**
	 * @return output file or null if it failed
	 */
	public static File unzipFile(File zipFile) {
		if (!zipFile.exists()) {
			L.e("unzipFile input file doesn't exist", zipFile);
			return null;
		}

		String fileAbsPath = zipFile.getAbsolutePath();

		// Only a trailing ".zip" is stripped. Example: /maps/area.zip becomes /maps/area_unzip,
		// and /maps/data becomes /maps/data_unzip.
		String outFileAbsPath = fileAbsPath.replaceAll("\\.zip$", "") + "_unzip";

		File outDir = new File(outFileAbsPath);
		// A plain file at the derived path would block directory creation, so the call gives up
		// early.
		if (outDir.isFile()) {
			L.e("unzipFile output directory already exists as a file");
			return null;
		}

		return unzipFile(zipFile, outDir);
	}

	/**
	 * Unzips the zipFile into the specified outDir overwriting any conflicting files.
	 * 
	 * @return outDir if succeeded, null if not
	 */
	public static File unzipFile(File zipFile, File outDir) {
		FileHelper.deleteFolder(outDir);

		// A failed mkdirs is only logged, and extraction still goes ahead.
		if (!outDir.mkdirs()) {
			L.e("unzipFile mkdirs FAILED", outDir);
		}

		if (!zipFile.exists()) {
			L.e("unzipFile input file doesn't exist", zipFile);
			// Removes the directory just created, since there is nothing to extract into it.
			if (!outDir.delete()) {
				L.e("unzipFile delete FAILED", outDir);
			}

			return null;
		}

		// The trailing separator lets entry names be appended directly to form output paths.
		String outputDir = outDir.getAbsolutePath() + "/"; // ensure folder separator on end

		ZipInputStream zipInStream = null;

		try {
			FileInputStream fileInStream = new FileInputStream(zipFile);
			zipInStream = new ZipInputStream(new BufferedInputStream(fileInStream));
			ZipEntry entry = null;

			final byte data[] = new byte[1024];
			while ((entry = zipInStream.getNextEntry()) != null) {
				String curEntryName = entry.getName();

				// skip entries that would be written outside the output directory
				String entryPath = new File(outputDir + curEntryName).getCanonicalPath();
				if (!entryPath.startsWith(outDir.getCanonicalPath() + File.separator)) {
					L.e("unzipFile entry outside output directory", curEntryName);
					continue;
				}

				if (entry.isDirectory()) {
					// don't extract the folder... just create it
					File d = new File(outputDir + curEntryName);
					if (!d.mkdirs()) {
						L.e("unzipFile mkdirs", d);
					}
				} else {
					FileOutputStream newFileOutStream = new FileOutputStream(outputDir + curEntryName);
					int currentByte = -1;
					// zipInStream.read returns -1 at the end of the current entry, not the end of
					// the archive.
					while ((currentByte = zipInStream.read(data)) != -1) {
						newFileOutStream.write(data, 0, currentByte);
					}
					try {
						newFileOutStream.close();
					} catch (IOException ioe) {
						L.e("unzipFile IOException (close newFileOutStream)", ioe.getMessage());
						ioe.printStackTrace();
					}
					zipInStream.closeEntry();
				}
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			if (!outDir.delete()) {
				L.e("unzipFile delete FAILED", outDir);
			}
			return null;

		} finally {
			if (zipInStream != null) {
				try {
					zipInStream.close();
				} catch (IOException ioe) {
					L.e("unzipFile IOException (close zipInStream)", ioe.getMessage());
					ioe.printStackTrace();
				}
			}
		}

		return outDir;
	}

	/**
	 * doInBackground runs on a pool thread and onPostExecute on the main thread. The listener gets
	 * outZipFile on success or null on failure. A null listener makes the call fire-and-forget.
	 */
	public static void zipFiles(File[] inFiles, File outZipFile, Listener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return zipFiles(inFiles, outZipFile);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (listener != null) {
					if (success)
						listener.onZipComplete(outZipFile);
					else
						listener.onZipComplete(null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same as the array overload; the collection goes through the blocking collection overload,
	 * which turns it into an array.
	 */
	public static void zipFiles(Collection<File> inFiles, File outZipFile, Listener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return zipFiles(inFiles, outZipFile);
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				if (listener != null) {
					if (success)
						listener.onZipComplete(outZipFile);
					else
						listener.onZipComplete(null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static boolean zipFiles(Collection<File> inFiles, File outZipFile) {
		File[] tmp = inFiles.toArray(new File[inFiles.size()]);
		return zipFiles(tmp, outZipFile);
	}
				
	/**
	 * Each input becomes a top-level entry named by its file name alone. Two inputs with the same
	 * name make putNextEntry throw a ZipException, so the method returns false.
	 */
	public static boolean zipFiles(File[] inFiles, File outZipFile) {
		FileInputStream fis = null;
		ZipOutputStream zos = null;

		try {
			FileOutputStream dest = new FileOutputStream(outZipFile);
			zos = new ZipOutputStream(dest);

			L.i("zipFiles zipping", inFiles.length, "files");

			for (File inFile : inFiles) {
				L.i("zipFiles zipping", inFile);

				byte data[] = new byte[1024];

				FileInputStream fi = new FileInputStream(inFile);
				// fis tracks the currently open input so that finally can close it if copying
				// aborts mid-file. It is reset to null after a normal close, so it is not closed
				// twice.
				fis = fi;
				ZipEntry entry = new ZipEntry(inFile.getName());
				zos.putNextEntry(entry);
				int count;
				while ((count = fi.read(data)) > 0) {
					zos.write(data, 0, count);
				}
				zos.closeEntry();
				fi.close();
				fis = null;

				L.i("zipFiles zip done", inFile);
			}
			return true;

		} catch (IOException ioe) {
			L.e("zipFiles IOException", ioe.getMessage());
			ioe.printStackTrace();
			return false;

		} finally {
			if (fis != null) {
				try {
					fis.close();

				} catch (IOException ioe) {
					L.e("zipFiles IOException closing fis", ioe.getMessage());
					ioe.printStackTrace();
				}
			}

			if (zos != null) {
				try {
					// Closing the ZipOutputStream writes the archive's central directory, and a
					// zip cannot be read without it.
					zos.close();

				} catch (IOException ioe) {
					L.e("zipFiles IOException closing zos", ioe.getMessage());
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives the finished archive, or null if zipping failed, on the main thread.
	 */
	public interface Listener {
		public void onZipComplete(File zipFile);
	}

	/**
	 * Compress directory into zip file.
	 * This operation may take a while.
	 * 
	 * @param folder
	 *          - folder to compress
	 * @param zipFile
	 *          - output path to zip file
	 * @return zipped files count, or -1 on failure
	 */
	public static int zipFolder(File folder, File zipFile) {
		return zipFolder(folder, zipFile, null);
	}

	/**
	 * Compress directory into zip file.
	 * This operation may take a while.
	 * 
	 * @param folder
	 *          - folder to compress
	 * @param zipFile
	 *          - output path to zip file
	 * @param filter
	 *          - any files that do NOT match the filter ARE skipped.
	 * @return zipped files count, or -1 on failure
	 */
	public static int zipFolder(File folder, File zipFile, FileFilter filter) {
		String folderPath = folder.getPath();
		String zipFilePath = zipFile.getPath();

		File folderFile = new File(folderPath);
		try {
			FileOutputStream dest = new FileOutputStream(zipFilePath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			int cnt = 0;

			// A non-directory is zipped as one entry named by its last path component and counts
			// as 1. The filter is not applied in this case.
			if (!folderFile.isDirectory()) {
				byte data[] = new byte[2048];

				FileInputStream fi = new FileInputStream(folderPath);
				BufferedInputStream origin = new BufferedInputStream(fi, 2048);

				ZipEntry entry = new ZipEntry(getLastPathComponent(folderPath));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
				
				cnt++;
			} else {
				// Entry names are file paths with the parent's path length cut off. Example: for
				// folder /sdcard/logs the parent /sdcard has length 7, so /sdcard/logs/a.txt
				// becomes the entry "/logs/a.txt".
				String subfolderPath = folderFile.getParent();
				cnt += zipSubFolder(out, folderFile, filter, subfolderPath.length());
			}

			out.close();

			return cnt;
			
		} catch (Exception e) {
			L.e("zipFolder Exception", e);
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Example: "a/b/c.txt" gives "c.txt". split drops trailing empty strings, so "a/b/" gives "b".
	 */
	private static String getLastPathComponent(String filePath) {
		String[] segments = filePath.split("/");
		String lastPathComponent = segments[segments.length - 1];
		return lastPathComponent;
	}

	/**
	 * Only regular files get entries, so empty folders do not appear in the archive. Because the
	 * filter is passed to listFiles, a directory it rejects is never descended into.
	 */
	private static int zipSubFolder(ZipOutputStream out, File folder, FileFilter filter, int basePathLength) throws IOException {
		L.v("zipSubFolder zipping folder", folder);
		
		File[] files = filter != null ? folder.listFiles(filter) : folder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			L.v("zipSubFolder listFiles() returned null", folder);
			return 0;
		}
		
		int totalCount = 0;

		for (File file : files) {
			// If its a folder call recursively
			if (file.isDirectory()) {
				// The same basePathLength is passed down, so nested entries keep their full path
				// below the root folder's parent.
				totalCount += zipSubFolder(out, file, filter, basePathLength);
				continue;
			}

			L.v("zipSubFolder zipping file", file);

			byte data[] = new byte[2048];

			String unmodifiedFilePath = file.getPath();

			// Truncate data path for archiving (to the name of root folder)
			String relativePath = unmodifiedFilePath.substring(basePathLength);

			FileInputStream fi;
			// A file that cannot be opened is logged and skipped, and it is left out of the
			// returned count.
			try {
				fi = new FileInputStream(unmodifiedFilePath);
			} catch (Exception e) {
				L.e("zipSubFolder Exception", e);
				fi = null;
			}
			
			if (fi != null) {
				BufferedInputStream origin = new BufferedInputStream(fi, 2048);

				ZipEntry entry = new ZipEntry(relativePath);
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
				
				totalCount++;
			}
		}
		
		L.v("zipSubFolder folder complete", folder);
		
		return totalCount;
	}
}
