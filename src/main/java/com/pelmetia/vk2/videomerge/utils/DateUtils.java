package com.pelmetia.vk2.videomerge.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	
	static DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/**
	 * Receives something similar to 00:08:12.77
	 * and returns it in seconds
	 * @param dateStr
	 * @throws ParseException
	 */
	public static long getTimeInSecs(String dateStr) throws ParseException {
		// Parsing happens in the device time zone, so the result is shifted by that zone's offset
		// until it is corrected below.
		Date date = formatter.parse(convertToMSFormat(dateStr));
		Date dateFixed = getTZCorrectionForGet(date);
		// Integer division drops the fraction, so "00:08:12.77" gives 492 seconds.
		return dateFixed.getTime() / 1000;
	}
	
	public static Date getTZCorrectionForGet(Date date) {
		Log.i("ffmpeg4android", "date: " + date);  
		// Adding the TimeZone offset of the device
		TimeZone timeZone = DateFormat.getInstance().getTimeZone();  
 	    int offset = timeZone.getOffset(date.getTime());
 	    // Adding the offset turns a local-zone parse into plain elapsed milliseconds; for example,
 	    // a UTC+2 parse of "00:00:10" yields -7190000, and adding 7200000 gives 10000.
 	    long time = date.getTime() + offset;
 	    return new Date(time);
	}
	
	public static Date getTZCorrectionDate(Date date) {
		// subtracting the TimeZone offset of the device
		TimeZone timeZone = DateFormat.getInstance().getTimeZone();  
 	    int offset = timeZone.getOffset(date.getTime());
 	    // This is the inverse of the get correction, so formatter prints the raw millisecond
 	    // difference as a clock time.
 	    long time = date.getTime() - offset;
 	    return new Date(time);
	}
	
	
	/**
	 * Both given in format like 00:08:12.77
	 * @param start
	 * @param end
	 * @throws ParseException 
	 */
	public static String startEnd2Duration(String start, String end) throws ParseException {
		String startMS = convertToMSFormat(start);
		String endMS = convertToMSFormat(end);
		
		Date startDate = formatter.parse(startMS);
		Date endDate = formatter.parse(endMS);
		
		// The subtraction of two same-day parses cancels the zone offset, leaving true elapsed
		// milliseconds.
		Date duration = new Date(endDate.getTime() - startDate.getTime());
		Date durationFixed = getTZCorrectionDate(duration);
		return formatter.format(durationFixed);
	}
	
	/**
     * Appends .000 when the given time has no milliseconds part
     * @param time
     */
    public static String convertToMSFormat(String time) {
        String timeConverted = time;
        // Only strings longer than 10 characters are left unchanged; for example, "00:08:12"
        // becomes "00:08:12.000".
        if (time.length() > 10) {
            // already has a milliseconds part
        } else {
            // add the .000
            timeConverted = time + ".000";
        }
        return timeConverted;
    }
    
}
