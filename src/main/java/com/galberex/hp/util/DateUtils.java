/*
 * Date helpers that create a new SimpleDateFormat on each call, so no formatter is shared between
 * calls or threads. Patterns use the default locale, and every method except formatInZone uses the
 * default time zone. Parse failures are logged and replaced by a fallback value instead of being
 * thrown.
 */
package com.galberex.hp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
	
	/**
	 * 将时间戳按指定日期格式转为字符串
	 */
	public static String formatTime(long time, String format) {
		Date date = new Date(time);
		SimpleDateFormat df = new SimpleDateFormat(format);
        String dateForString = df.format(date);
        return dateForString;
	}
	
	/**
	 * 根据指定日期格式获取当前时间字符串
	 */
	public static String formatNow(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
        Date now = new Date();
        String dateForString = df.format(now);
		
		return dateForString;		
	}

	/**
	 * Parses yyyy-MM-dd and adds one calendar day, so the last day of a month rolls into the next
	 * month or year. Any failure is logged and null is returned.
	 */
	public static String addOneDay(String today){
		String nextDate = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");    
		try {    
		  Date date  = dateFormat.parse(today);    
		  Calendar cal = new GregorianCalendar();    
		  cal.setTime(date);    
		  cal.add(Calendar.DATE, 1);    
		  nextDate = dateFormat.format(cal.getTime());
		 } 
		 catch(Exception e) {
			 Logger.printThrowable("DateUtils", e);
		 }
		
		 return nextDate;
	}

	public static String formatCurrent(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
        Date now = new Date();
        String dateForString = df.format(now);
		
		return dateForString;	
	}
	
	public static String formatInZone(long time, 
    									TimeZone zone, 
    									String format) {
    	// The Calendar round trip keeps the same instant; only the formatter's zone changes how
    	// that instant is printed.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(time);
		Date date = calendar.getTime();
				
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(zone);
        String dateForString = df.format(date);
		
		return dateForString;	
	}
	
	/**
	 * Reformats eight-digit yyyyMMdd text as yyyy-MM-dd. On a ParseException, the original string
	 * is returned unchanged.
	 */
	public static String convertCompactDate(String originTime) {
		String replacedTime = originTime;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			
		Date d;
		try {
			d = sdf.parse(originTime);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
			replacedTime = sdf1.format(d);
		} catch (ParseException e) {
			Logger.printThrowable("DateUtils", e);
		}
		
		return replacedTime;
	}
}
