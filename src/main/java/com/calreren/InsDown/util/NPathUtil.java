/*
 * Small path helpers plus file copy and recursive delete. The string helpers treat "/" as the only
 * separator and return an empty string instead of null for bad input. Both delete methods remove
 * children before their directory, and the Context variant also asks the media scanner to drop
 * each file deleted directly inside the path.
 */
package com.calreren.InsDown.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class NPathUtil {
	/**
	 * Ensures a trailing slash, e.g. "a/b" becomes "a/b/" and "a/b/" is returned as is.
	 */
	public static String checkAndAddDirtoryPath(String workpath) {
		
		if( workpath == null || workpath.length() <= 0)
        {
			Log.e("workpath is null or lenth is <= 0");
			return "";
		}
		
		if( !workpath.endsWith("/") )
			workpath += "/";  //add / keyword
        
		return workpath;
	}
	
	/**
	 * Returns the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg" and a name without
	 * slashes comes back whole; a trailing slash counts as a directory and gives "".
	 */
	public static String getLastFileName(String workpath) {
		
		
		if( workpath == null || workpath.length() <= 0)
        {
			Log.e("workpath is null or lenth is <= 0");
			return "";
		}
		
		if( workpath.endsWith("/") )
		{
			Log.e("workpath is directory");
			return "";
		}
		
		String[] split = workpath.split("/");
		
		if( split == null || split.length <= 0 )
		{
			Log.e("workpath is split is null or lenth is <= 0");
			return "";
		}
			
		
		
		return split[split.length - 1] ;
	}

	public static boolean isNinePatch(String filename) {

		// Matches ".9" anywhere in the name, e.g. "icon.9.png"; a null name throws.
		return filename.contains(".9");
	}


	/**
	 * Copies the file through channels and overwrites the destination; false on any error, and the
	 * streams are closed either way.
	 */
	public static boolean copyFile( String ori, String dest ) {

		boolean ret;
		File from = new File( ori );
		File to = new File(dest);

		try (
				FileInputStream inputStream = new FileInputStream(from);
				FileOutputStream outputStream = new FileOutputStream(to) ) {
				FileChannel fcin =  inputStream.getChannel();
				FileChannel fcout = outputStream.getChannel();

				long size = fcin.size();
				// transferTo copies from position 0 of the source for the size read just before.
				fcin.transferTo(0, size, fcout);

				fcout.close();
				fcin.close();

				outputStream.close();
				inputStream.close();

				ret = true;

		} catch (Exception e) {
				ret = false;
				e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Depth-first: each subdirectory is emptied before its own delete, since File.delete fails on
	 * a non-empty directory, and delete results are ignored. For a plain file path listFiles
	 * returns null and the file is simply deleted.
	 */
	public static void deleteDir( String path ) {

		File file = new File(path);
		File[] childFileList = null;
		if (file != null && file.exists() ) {


			childFileList = file.listFiles();
			if (childFileList != null) {
				for (File childFile : childFileList) {
					if (childFile.isDirectory()) {
						deleteDir(childFile.getAbsolutePath());
					}
					else {
						childFile.delete();
					}
				}
			}
			file.delete();
		}

	}

	public static void deleteDir( String path, Context c ) {

		File file = new File(path);
		File[] childFileList = null;
		if (file != null && file.exists() ) {


			childFileList = file.listFiles();
			if (childFileList != null) {
				for (File childFile : childFileList) {
					if (childFile.isDirectory()) {
						// Nested directories go through the variant without Context, so files
						// below the first level get no media-scan broadcast.
						deleteDir(childFile.getAbsolutePath());
					}
					else {
						childFile.delete();
						try {
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(childFile);
							mediaScanIntent.setData(contentUri);
							// The scan broadcast lets the media index drop the deleted file; a
							// failure is only logged.
							c.sendBroadcast(mediaScanIntent);
						} catch (Exception e) {
							android.util.Log.e("tae", e.toString());
						}
					}
				}
			}
			file.delete();
		}

	}
}
