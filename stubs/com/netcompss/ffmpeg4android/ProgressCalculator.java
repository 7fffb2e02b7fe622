/*
 * Stand-in for the ffmpeg library's progress calculator, which no registry serves: it reads the
 * run's log, the inputs' "Duration:" lines and ffmpeg's latest "time=", and gives a percentage.
 */
package com.netcompss.ffmpeg4android;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.?\\d*)");
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.?\\d*)");

	private final String logPath;

	public ProgressCalculator(String logPath) {
		this.logPath = logPath;
	}

	/**
	 * 0 while nothing is known, 1 to 99 while ffmpeg runs (the output time against the duration
	 * of the first numOfInputs inputs), and exactly 100 once the run has ended.
	 */
	public int calcProgress(int numOfInputs) {
		String log;
		try {
			log = new String(Files.readAllBytes(Paths.get(logPath)));
		} catch (IOException e) {
			return 0;
		}
		if (GeneralUtils.getReturnCodeFromLog(logPath) != null) {
			return 100;
		}
		double duration = 0;
		Matcher m = DURATION.matcher(log);
		for (int i = 0; i < Math.max(1, numOfInputs) && m.find(); i++) {
			duration += seconds(m);
		}
		double time = 0;
		m = TIME.matcher(log);
		while (m.find()) {
			time = seconds(m);
		}
		if (duration <= 0) {
			return 0;
		}
		return (int) Math.max(1, Math.min(99, time * 100 / duration));
	}

	/** Nothing is kept between runs: each call reads the log afresh. */
	public void initCalcParamsForNextInter() {
	}

	private static double seconds(Matcher m) {
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
	}
}
