package com.pelmetia.vk2.videomerge.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File and path helpers. Folder paths end with "/", so a file name can be appended directly.
 */
public class FileUtils {

	private static final String TAG = "ffmpeg4android";

	/**
	 * (?si) makes the match case-insensitive and lets "." cross line breaks; matches() must cover
	 * the whole path.
	 */
	private static final String VIDEO_EXT = "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|asf|rm|swf|vob|mkv|wmv|ts)$";
	private static final String AUDIO_EXT = "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a|amr)$";
	private static final String PIC_EXT = "(?si).*\\.(jpg|jpeg|png|bmp)$";

	/** The curve files the effects wizard loads by name from the demo folder. */
	public static final String[] CURVE_FILES = { "color_negative.acv", "matrix.acv", "darken_midtones_1.acv",
			"darken_midtones_2.acv", "lighten_midtones_1.acv", "lighten_midtones_2.acv", "sepia.acv" };

	/** Returns the file's size, or 0 when it does not exist. */
	public static long checkIfFileExistAndNotEmptyReturnSize(String path) {
		File file = new File(path);
		// Directories and missing paths give 0, and so does an existing empty file.
		return file.isFile() ? file.length() : 0;
	}

	public static boolean checkIfFileExistAndNotEmpty(String path) {
		return checkIfFileExistAndNotEmptyReturnSize(path) > 0;
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static boolean isFileContainSpaces(String path) {
		// Only the plain space character counts.
		return path.contains(" ");
	}

	public static boolean isValidVideoExtension(String path) {
		return path.matches(VIDEO_EXT);
	}

	public static boolean isValidMp4Extension(String path) {
		return path.toLowerCase().endsWith(".mp4");
	}

	public static boolean isValidAudioExtension(String path) {
		return path.matches(AUDIO_EXT);
	}

	public static boolean isValidPicExtension(String path) {
		return path.matches(PIC_EXT);
	}

	/** 0 video, 1 audio, 2 picture. */
	public static int getFileTypeFromFile(String path) {
		// Pictures are tested before audio; anything unmatched, including unknown extensions,
		// counts as video.
		if (isValidPicExtension(path)) {
			return 2;
		}
		if (path.matches(AUDIO_EXT)) {
			return 1;
		}
		return 0;
	}

	/** The folder of the path, with its trailing "/". */
	public static String getInputFolderFromFilePath(String path) {
		// With no "/" this gives an empty string.
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static String getFileNameFromFilePath(String path) {
		// With no "/" this gives the whole path.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The text after the last dot, from offset chars past it (1 leaves the dot out). */
	public static String getExtentionFromFilePath(String path, int offset) {
		// A dot in a folder name counts too; with no dot at all and offset 1 the whole path comes
		// back.
		return path.substring(path.lastIndexOf('.') + offset);
	}

	/** "/a/b.mp4" with "_rotated" gives "/a/b_rotated.mp4". */
	public static String getNewPathNameAddedBeforeLastDot(String path, String added) {
		int dot = path.lastIndexOf('.');
		// A dot at or before the last "/" belongs to a folder, so the text goes at the end:
		// "/a.b/c" with "_x" gives "/a.b/c_x".
		if (dot <= path.lastIndexOf('/')) {
			return path + added;
		}
		return path.substring(0, dot) + added + path.substring(dot);
	}

	/** Where a file whose name has spaces is copied to: the folder, and the name without spaces. */
	public static String getCopyValidFilePath(String path, String folder) {
		// Only spaces are replaced; folder must end with "/".
		return folder + getFileNameFromFilePath(path).replace(" ", "_");
	}

	/** The MediaStore content uri of the video at path, or null when the store has none. */
	public static String getVideoContentUriFromFilePath(Context ctx, String path) {
		String[] projection = { MediaStore.Video.Media._ID };
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Uses the first row only, e.g. "<EXTERNAL_CONTENT_URI>/42".
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getLong(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no media store entry for " + path + ": " + e.getMessage());
		} finally {
			// Runs on every path, including the return inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static void appendToFile(String path, String text) {
		try {
			// true opens in append mode, so earlier lines are kept.
			FileWriter writer = new FileWriter(path, true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			Log.w(TAG, "failed to append to " + path, e);
		}
	}

	public static boolean checkIfCurveFilesCopyNeeded(String folder) {
		for (String name : CURVE_FILES) {
			// Only presence is checked; an empty file counts as present.
			if (!new File(folder + name).exists()) {
				return true;
			}
		}
		return false;
	}

	/** Copies the demo media and the curve files that the folder does not hold yet. */
	public static void copyDemosFromAssetsToSDIfNeeded(Context ctx, String folder) {
		copyAssetsIfNeeded(ctx, folder, "in.mp4", "in.mp3");
		copyAssetsIfNeeded(ctx, folder, CURVE_FILES);
	}

	public static void copyAssetsIfNeeded(Context ctx, String folder, String... names) {
		// An already existing folder is fine here.
		new File(folder).mkdirs();
		for (String name : names) {
			File target = new File(folder + name);
			try {
				// Existing files are never overwritten. Each name is tried on its own, so one
				// failure does not stop the rest.
				if (!target.exists()) {
					Files.copy(ctx.getAssets().open(name), target.toPath());
					Log.d(TAG, "copied asset " + name + " to " + target);
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to copy " + name + " to " + folder, e);
			}
		}
	}
}
