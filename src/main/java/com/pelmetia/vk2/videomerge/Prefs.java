/*
 * Plays two roles. As a PreferenceActivity it shows the settings screen, loaded from an XML
 * resource chosen by platform level. As a plain object, and through static methods, it reads and
 * writes app settings in the default SharedPreferences. The instance getters getOutFolder and
 * getExpirationDate read through mContext, so setContext must come first: getOutFolder falls back
 * to the default folder without it, while getExpirationDate throws. Static fields hold shared run
 * state and file-name selectors, a multi-process preferences file carries the input file count,
 * and first-use detection combines a preference flag with a private marker file.
 */
package com.pelmetia.vk2.videomerge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class Prefs extends PreferenceActivity {

	public enum Status {
		STATUS_IDLE, STATUS_WORKING, STATUS_FINISHED_OK, STATUS_FINISHED_FAIL, STATUS_NA, STATUS_TRIAL_FINISHED
	}

	public static final int NOTIFICATION_ID = 5326;
	public static final int FILE_TYPE_VIDEO = 0;
	public static final int FILE_TYPE_AUDIO = 1;
	public static final int FILE_TYPE_PIC = 2;
	public static boolean isFolderSelection = false;
	public static boolean isFolderSelectionWorkingFolder = false;
	public static boolean transcodingIsRunning = false;
	public static boolean forceStopFlag = false;
	/**
	 * -1 marks a size that is not known yet.
	 */
	public static long inputFileSize = -1;
	public static long outputFileSize = -1;
	public static final String TAG = "ffmpeg4android";
	public static final String OUT_FOLDER_NAME = "vk2_out";
	public static final String DEMO_VIDEO_FOLDER_NAME = "vk2";
	public static String durationOfCurrent = null;
	/**
	 * The (?si) flags make the match case-insensitive and let . cross line breaks, and the pattern
	 * is anchored at the end of the whole name, so movie.MP4 matches while movie.mp4.txt does not.
	 */
	public static final String SELECTOR_VID_STR = "(?si).*\\.(mp4|webm|h264|m4v|mts|m2ts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
	/**
	 * Same anchored, case-insensitive extension match as the video selector, here for audio files,
	 * so song.WAV matches.
	 */
	public static final String SELECTOR_SOUND_STR = "(?si).*\\.(mp3|wav|ogg|aac|aax|wma|m4a|amr)$";
	public static final String SELECTOR_CURVES_STR = "(?si).*\\.(acv)$";
	public static final int NUMBER_OF_CURVE_FILES = 12;
	public static boolean seconderySelectorFlag = false;
	public static String workingFolderSoundReplace = null;
	public static String inputFileSoundReplace = null;
	
	public static final String firstTimeActivationFile = "firstTimeActivationFile.bin";
	
	public static final int BITRATE_LOW = 150;
	public static final int BITRATE_HIGH = 15496;
	public static final int BITRATE_DEFAULT = 2097;
	
	/**
	 * The same string serves as the preferences file name and as the key inside that file.
	 */
	private static final String EXPIRATION_DATE_KEY = "expiration_date223";

	// 15 days
	private final static int TRIAL_MINUTES = 21600;
	
	
	/**
	 * Kept only in memory: setIsInSoundReplace and getIsInSoundReplace ignore their Context, so
	 * the value is shared by all callers in the process and resets when the process restarts.
	 */
	private static boolean _isInSoundReplace = false;

	
	// for debug
	public static boolean noFfmpeg4androidLog = false;
	
	public static boolean interfaceSimple = true;
	
	/**
	 * Names a preferences file opened with MODE_MULTI_PROCESS, so that a value committed in one
	 * process of the app can be read in another.
	 */
	private static final String INTER_PROC_PREFS = "INTER_PROC_PREFS";
	
	/**
	 * Set by setContext and null until then; getOutFolder and getExpirationDate depend on it.
	 */
	private Context mContext;

	/**
	 * Built in the constructor from the external storage root plus OUT_FOLDER_NAME, ending with a
	 * slash.
	 */
	protected String defaultOutFolder = null;

	public Prefs() {
		defaultOutFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+OUT_FOLDER_NAME+"/";
	}


	/**
	 * This method gets the Shared Preferences
	 * 
	 * @param ctx
	 *            - the context
	 * @return the Shared perferences
	 */
	static SharedPreferences getSharedPreferences(Context ctx) {
		// Uses the app's default preferences file, which is also where the settings screen stores
		// its values.
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}


	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// Only logs the clicked key and the selector setting, then leaves all handling to the
		// framework.
		Log.d(Prefs.TAG, "Key: " + preference.getKey());
		Log.d(Prefs.TAG, "IsAndroidSelector: " + isAndroidSelector(this));

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	
	public static String getPname(Context ctx) {
		String pName = "";
		try {
			// An empty string is returned when the package lookup fails.
			pName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "No version code found, returning -1");
		}

		return pName;
	}



	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ICS and above load prefs_ics, older levels prefs_froyo; with readAgain set to true,
		// setDefaultValues writes each declared default that has no stored value yet, without
		// overwriting values already saved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			addPreferencesFromResource(R.xml.prefs_ics);
			PreferenceManager.setDefaultValues(this, R.xml.prefs_ics, true);

		} else {
			addPreferencesFromResource(R.xml.prefs_froyo);
			PreferenceManager.setDefaultValues(this, R.xml.prefs_froyo, true);
		}

	}


	/**
	 * This method set the context of the app for the saved prefs. <br>
	 * must be set before any other setter and getter. <br>
	 * 
	 * @param ctx
	 */
	public void setContext(Context ctx) {
		mContext = ctx;

	}



	static public void createFirstTimeActivationFile(Context ctx) {
		try {

			// MODE_PRIVATE creates or truncates the file in app-internal storage; the bytes
			// written do not matter, since only the file's existence is checked later.
			FileOutputStream fos = ctx.openFileOutput(firstTimeActivationFile, Context.MODE_PRIVATE);
			try {
				fos.write("hello".getBytes());
			} finally {
				// finally closes the stream even when the write fails; any failure is only logged.
				fos.close();
			}
			Log.d(TAG, "FirstTimeActivationFile created");

		} catch (FileNotFoundException e) {
			Log.e(TAG, "FirstTimeActivationFile not created");
		} catch (IOException e) {
			Log.e(TAG, "FirstTimeActivationFile not created");
		}
	}


	public static boolean isFirstTimeActivationFile(Context ctx) {

		FileInputStream fis = null;
		boolean isFirstTime = false;

		try {
			// Opening the file is the existence test: a missing file means first use, and the file
			// is created then, so the next call returns false. An IOException on close leaves the
			// result false.
			fis = ctx.openFileInput(firstTimeActivationFile);
			fis.close();


		} catch (FileNotFoundException e) {

			Log.i(TAG, "failed to find firstTimeActivationFile.bin its the first time the app is used.");
			isFirstTime = true;
			createFirstTimeActivationFile(ctx);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return isFirstTime;
	}

	
	public static boolean isFirstTimeUseApp(Context ctx) {

		boolean isFirstTimeFromMem = getSharedPreferences(ctx).getBoolean(Prefs.class.getPackage()
				.getName()
				+ ".isFirstTimeUseApp",
				true);

		boolean isFirstTime = false;

		// When the flag reads true, the marker file decides the result: true on the call that
		// finds it missing and creates it, false on calls after that.
		if (isFirstTimeFromMem) {

			SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
			editor.putBoolean("Prefs.isFirstTimeUseApp", false);
			editor.commit();

			isFirstTime = isFirstTimeActivationFile(ctx);

		}

		Log.i(Prefs.TAG, "isFirstTimeUseApp: " + isFirstTime);
		return isFirstTime;

	}


	public static final boolean isAndroidVersionKitkatOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	
	public String getOutFolder() {

		// Recomputes the default path locally, shadowing the field of the same name.
		String defaultOutFolder = Environment.getExternalStorageDirectory()
		.getAbsolutePath()
		+ "/" + Prefs.OUT_FOLDER_NAME + "/";
				
		String outFolder = defaultOutFolder;

		if (mContext != null) {
			// A stored OutputFolder setting wins; the default is used only when none is stored.
			outFolder = getSharedPreferences(mContext).getString("OutputFolder", defaultOutFolder);	
		} else {
			Log.i(Prefs.TAG, "==context is null, getting default out folder==");
		}
		return outFolder;
	}


	public void setOutFolder(Context ctx, String outFolder) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString("OutputFolder", outFolder);
		editor.commit();
	}


	/**
	 * The first call stores the current time plus TRIAL_MINUTES in milliseconds and returns it;
	 * later calls return that stored value, so the trial is fixed from the first call. A stored 0
	 * counts as unset.
	 */
	public Long getExpirationDate() {
		SharedPreferences preferences = mContext.getSharedPreferences(EXPIRATION_DATE_KEY, Context.MODE_PRIVATE);
		Long dateSaved = preferences.getLong(EXPIRATION_DATE_KEY, 0);
		if (dateSaved == 0) {
			Calendar cal2DaysToTheFuture = Calendar.getInstance();
			cal2DaysToTheFuture.add(Calendar.MINUTE, TRIAL_MINUTES);
			SharedPreferences.Editor editor = preferences.edit();
	        editor.putLong(EXPIRATION_DATE_KEY, new Long(cal2DaysToTheFuture.getTimeInMillis()));
	        editor.commit();
			dateSaved = cal2DaysToTheFuture.getTimeInMillis();
		}
		return dateSaved; 
	}

	public boolean isTrialExpired() {
		Calendar calendar = Calendar.getInstance(); 
		boolean trialExpired = false;
		// Only a time strictly later than the expiry counts as expired; if no expiry is stored
		// yet, this call starts the trial through getExpirationDate.
		if (calendar.getTimeInMillis() > this.getExpirationDate()) {
			trialExpired = true;
		} else {
			Log.d(Prefs.TAG, "Trial license will expire at: " + new Date(this.getExpirationDate()));
		}
		return trialExpired;
	}

	
	public static String getVersionName(Context ctx) {
		String versionName = "";
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "No version code found, returning -1");
		}

		return versionName;
	}


	public static boolean isAndroidSelector(Context ctx) {
		// Defaults to true when the setting has never been saved.
		return getSharedPreferences(ctx).getBoolean("IsAndroidSelector",
				true);

	}


	public static void setLastPickPath(Context ctx, String PickPath) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString("PickPath", PickPath);
		editor.commit();
	}


	public static String getLastPickPath(Context ctx) {
		// Returns null when no path has ever been stored.
		return getSharedPreferences(ctx).getString("PickPath", null);
	}

	
	public static void setNumberOfInputFiles(Context ctx, int numberOfInputFiles) {
		
		// MODE_MULTI_PROCESS makes the file be reloaded on each getSharedPreferences call, so a
		// value committed by another process is seen.
		SharedPreferences preferences = ctx.getSharedPreferences(INTER_PROC_PREFS, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putInt("numberOfInputFiles", numberOfInputFiles);
		editor.commit();
	}


	public static int getNumberOfInputFiles(Context ctx) {
		
		SharedPreferences preferences = ctx.getSharedPreferences(INTER_PROC_PREFS, Context.MODE_MULTI_PROCESS); 
		
		// Returns -1 when no count has ever been set.
		int num = preferences.getInt("numberOfInputFiles", -1);
				
		return num;
	} 



	public static void setIsInSoundReplace(Context ctx, boolean isInSoundReplace) {
		Log.i(Prefs.TAG, "setIsInSoundReplace: " + isInSoundReplace);
		_isInSoundReplace = isInSoundReplace;
	}


	public static boolean getIsInSoundReplace(Context ctx) {
		return _isInSoundReplace;
	}


	/** get true if the android version is ICS or above,<br>
	 * utilized to prevent exceptions when trying to show ICS features on older platforms<br>
	 * @return true for ICS or above */
	public static boolean isICSOrAbove() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return true;
		else
			return false;
	}
	
}
