/*
 * Stand-in for the native ffmpeg loader, which no registry serves: it runs Debian's ffmpeg
 * program with the same arguments, blocking, and writes its console output to vk.log.
 */
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class LoadJNI {

	/** The line that ends every log, with the exit code after it. */
	public static final String EXIT_CODE_LINE = "ffmpeg exit code: ";

	private volatile Process process;

	/** Runs args (args[0] is "ffmpeg") and returns when ffmpeg has ended. */
	public void run(String[] args, String workFolder, Context ctx) throws IOException, InterruptedException {
		File log = new File(workFolder, "vk.log");
		String[] command = args.clone();
		command[0] = "ffmpeg";
		Log.i("ffmpeg4android", "running: " + Arrays.toString(command));
		int rc = -1;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectInput(new File("/dev/null")).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
			rc = process.waitFor();
		} finally {
			process = null;
			FileWriter writer = new FileWriter(log, true);
			writer.write("\n" + EXIT_CODE_LINE + rc + "\n");
			writer.close();
		}
	}

	/** Ends the running ffmpeg, so run returns. */
	public void fExit(Context ctx) {
		Process running = process;
		if (running != null) {
			running.destroy();
		}
	}
}
