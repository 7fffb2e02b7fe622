/*
 * Stand-in for the ffmpeg library's background copy, which no registry serves:
 * execute(source, folder) copies into the folder under the name FileUtils.getCopyValidFilePath gives;
 * execute(source, targetPath, "fileCopy") copies to that exact path.
 */
package com.netcompss.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.pelmetia.vk2.videomerge.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFileBackground extends AsyncTask<String, Integer, Integer> {

	private final Activity act;

	public CopyFileBackground(Activity act) {
		this.act = act;
	}

	@Override
	protected Integer doInBackground(String... params) {
		File source = new File(params[0]);
		File target = params.length > 2 && "fileCopy".equals(params[2]) ? new File(params[1])
				: new File(FileUtils.getCopyValidFilePath(params[0], params[1]));
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Log.d("ffmpeg4android", "copied " + source + " to " + target + " for " + act.getLocalClassName());
			return 0;
		} catch (IOException e) {
			Log.e("ffmpeg4android", "copy of " + source + " failed", e);
			return -1;
		}
	}
}
