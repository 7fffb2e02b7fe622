/*
 * Stand-in for the ffmpeg library's helpers, which no registry serves: command splitting,
 * the exit code from the log, folder and file helpers, and a licence check that always refuses.
 */
package com.netcompss.ffmpeg4android;

import android.content.Context;
import android.util.Log;

import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class GeneralUtils {

	/** The licence check's answer here: never valid. */
	public static final int LICENSE_NOT_VALID = -1;

	public static String[] utilConvertToComplex(String command) {
		return command.trim().split(" +");
	}

	/** The exit code written at the end of the log, or null while ffmpeg runs or without a log. */
	public static String getReturnCodeFromLog(String logPath) {
		try {
			String log = new String(Files.readAllBytes(Paths.get(logPath)));
			int at = log.lastIndexOf(LoadJNI.EXIT_CODE_LINE);
			return at < 0 ? null : log.substring(at + LoadJNI.EXIT_CODE_LINE.length()).trim();
		} catch (IOException e) {
			return null;
		}
	}

	public static void copyFileToFolder(String filePath, String folderPath) {
		File source = new File(filePath);
		try {
			Files.copy(source.toPath(), new File(folderPath, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Log.w("ffmpeg4android", "copy of " + filePath + " failed: " + e.getMessage());
		}
	}

	public static boolean checkIfFolderExists(String folderPath) {
		return new File(folderPath).isDirectory();
	}

	public static boolean createFolder(String folderPath) {
		return new File(folderPath).mkdirs();
	}

	/** Copies a licence file (*.lic) from the assets to the work folder; the assets hold none. */
	public static void copyLicenseFromAssetsToSDIfNeeded(Context ctx, String workFolder) {
		try {
			for (String name : ctx.getAssets().list("")) {
				if (name.endsWith(".lic") && !new File(workFolder, name).exists()) {
					Files.copy(ctx.getAssets().open(name), new File(workFolder, name).toPath());
				}
			}
		} catch (IOException e) {
			Log.w("ffmpeg4android", "licence copy failed: " + e.getMessage());
		}
	}

	/** No licence server is here: the check always refuses. */
	public static int isLicenseValid(Context ctx, String workFolder) {
		Log.w("ffmpeg4android", "License not valid");
		return LICENSE_NOT_VALID;
	}
}
