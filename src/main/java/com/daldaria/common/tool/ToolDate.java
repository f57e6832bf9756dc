/*
 * Converts between strings and java.util.Date, and does calendar arithmetic and field extraction.
 * Free-form parsing tries a shared list of patterns in order, under the class lock, and
 * doAddDateFormat can extend that list. Every other method builds its own SimpleDateFormat or
 * Calendar per call, in the JVM's default time zone. The reqDate(year, ...) builders and
 * reqDateByMerge clamp or replace out-of-range fields before setting them on a cleared Calendar.
 */
package com.daldaria.common.tool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ToolDate {

  public static final String FORMAT_ISO = "yyyy-MM-dd HH:mm:ss";
  public static final String FORMAT_ISO_NO_SS = "yyyy-MM-dd HH:mm";
  public static final String FORMAT_ISO_SHORT = "yyyy-MM-dd";
  public static final String FORMAT_EN = "M/dd/yyyy HH:mm:ss";
  public static final String FORMAT_EN_NO_SS = "M/dd/yyyy HH:mm";
  public static final String FORMAT_EN_SHORT = "M/dd/yyyy";
  
  public static final String FORMAT_FR = "dd/MM/yyyy HH:mm:ss";
  public static final String FORMAT_FR_NO_SS = "dd/MM/yyyy HH:mm";
  public static final String FORMAT_FR_SHORT = "dd/MM/yyyy";
   
  public static final String FORMAT_VN = "dd/MM/yyyy HH:mm:ss";
  public static final String FORMAT_VN_NO_SS = "dd/MM/yyyy HH:mm";
  public static final String FORMAT_VN_SHORT = "dd/MM/yyyy";

  public static final String FORMAT_SERVER_EMAIL = "EEE MMM dd HH:mm:ss zzz yyyy";
  
  /**
   * This order is the try order of reqDate(String). Full patterns come before shorter ones because
   * parse accepts a match on a leading part of the text, so "2013-03-18 13:14:15" must meet
   * FORMAT_ISO before FORMAT_ISO_SHORT could take it and drop the time. EN also comes before FR,
   * so "05/06/2013" reads as May 6, while "18/03/2013" fails EN (strict mode has no month 18) and
   * falls through to FR.
   */
  private static final String[] formatPatterns = { FORMAT_ISO, FORMAT_EN,  FORMAT_FR,
                                                   FORMAT_VN,  
                                                   FORMAT_ISO_NO_SS, FORMAT_EN_NO_SS,
                                                   FORMAT_FR_NO_SS,
                                                   FORMAT_VN_NO_SS,
                                                   FORMAT_ISO_SHORT,
                                                   FORMAT_EN_SHORT,
                                                   FORMAT_FR_SHORT,
                                                   
                                                   FORMAT_VN_SHORT,
                                                   FORMAT_SERVER_EMAIL
                                                 };
  
  /**
   * Shared instances, built once with Locale.US so the month and day names in FORMAT_SERVER_EMAIL
   * parse as English. SimpleDateFormat is not thread-safe, so they are only used under the class
   * lock.
   */
  private static List<SimpleDateFormat> parseFormats = new ArrayList<>();
  
  static {
    // One instance per pattern, in the same order as formatPatterns.
    for(String s : formatPatterns) parseFormats.add(new SimpleDateFormat(s, Locale.US));
  }
  
/**
 * Synchronized like reqDate(String), so the list is never changed while it is being iterated; the
 * new pattern goes last and is tried only after all earlier ones.
 */
public static synchronized void doAddDateFormat(String dteFormat){
    try{
         ToolDate.parseFormats.add(new SimpleDateFormat(dteFormat, Locale.US ));
    }catch(Exception e){
      // An invalid pattern throws from the SimpleDateFormat constructor, so nothing is added and
      // only the trace is printed.
      e.printStackTrace();
    }   	
}

/**
 * Returns the result of the first pattern that parses the text, or null when input is null or
 * every pattern fails; the class lock keeps the shared, stateful formats to one thread at a time.
 */
public static synchronized Date reqDate(String input){
    if(input == null) return null;
    Date date = null;
    for(SimpleDateFormat format : parseFormats){
      try {
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them over,
        // which is what lets a failed pattern pass the text on to the next one.
        format.setLenient(false);
        date = format.parse(input);
      } catch (Exception e) {
      // ignore
      }
      // Stops at the first success; date stays null after a failure because the assignment never
      // completes.
      if(date != null) break;
    }
    return date;
  }
  
  /**
   * Use static method with propery format
   * reqDate("2013-03-18 13:14:15", ToolDate.FORMAT_ISO);
   */
  public static Date reqDate(String input, String formatInp){
    // Builds a fresh format per call with the default locale, so English month or day names may
    // not parse on a JVM with another locale; a failure is logged and gives null.
    if(input == null) return null;

    SimpleDateFormat format = new SimpleDateFormat(formatInp);
        try {
          format.setLenient(false);
          return format.parse(input);
        } catch (Exception e) {
          ToolLogServer.doLogErr("-- Cannot parse " + input + " with format "+ formatInp);
          return null;
        }
  }

  // = reqDate(String)
  public static Date reqDateFromString(String input){
    return reqDate(input);
  }
  
  // = reqDate(String, String)
  public static Date reqDateFromString(String input, String formatInp){
    return reqDate(input, formatInp);
  }

  public static String reqString(Date oDate, String format){
    try{
       // A null or empty pattern returns null without logging; any exception while building the
       // format or formatting is logged and also gives null.
       if(format == null || format.length() == 0) return null;
       SimpleDateFormat f= new SimpleDateFormat(format);
       return f.format(oDate);
    }catch(Exception e){
      ToolLogServer.doLogErr("-- Cannot parse " + oDate + " with format "+ format); 
      return null;
    }catch(java.lang.StackOverflowError e){
      ToolLogServer.doLogErr("-- Cannot parse " + oDate + " with format "+ format); 
      return null;
    }
  }

  public static String reqStringFromDate(Date oDate, String format){
    return reqString(oDate, format);
  }
  
  /**
   * Steps back days, then months, then years; a month step past the target month's last day lands
   * on that last day, so March 31 minus one month gives the end of February.
   */
  private static Date reqDateBySubtractingDMY(Date d, Integer nbD, Integer nbM, Integer nbY){
     Calendar cal = Calendar.getInstance();
     cal.setTime(d);
     if(nbD != null) cal.add(Calendar.DAY_OF_MONTH, - nbD);
     if(nbM != null) cal.add(Calendar.MONTH, - nbM);
     if(nbY != null) cal.add(Calendar.YEAR, - nbY);
     return cal.getTime();
  }
  
  /**
   * Same order as the subtracting variant but forward; null counts are skipped.
   */
  private static Date reqDateByAddingDMY(Date d, Integer nbD, Integer nbM, Integer nbY){
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    if(nbD != null) cal.add(Calendar.DAY_OF_MONTH, nbD);
    if(nbM != null) cal.add(Calendar.MONTH, nbM);
    if(nbY != null) cal.add(Calendar.YEAR, nbY);
    return cal.getTime();
  }
   
   /**
    * Applies days, months and years in that order whatever the parameter order, then hours,
    * minutes and seconds. Order changes results near month ends: January 30 2013 plus one day and
    * one month gives January 31, then February 28, whereas adding the month first would give
    * February 28, then March 1.
    */
   public static Date reqDateByAdding(Date d, Integer nbY, Integer nbM, Integer nbD, Integer nbH, Integer nbMi, Integer nbS ){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        if(nbD != null) cal.add(Calendar.DAY_OF_MONTH, nbD);
        if(nbM != null) cal.add(Calendar.MONTH, nbM);
        if(nbY != null) cal.add(Calendar.YEAR, nbY);
        if(nbH != null) cal.add(Calendar.HOUR_OF_DAY, nbH);
        if(nbMi != null) cal.add(Calendar.MINUTE, nbMi);
        if(nbS != null) cal.add(Calendar.SECOND, nbS);
        return cal.getTime();
   }

  /**
   * Parses a server email style date with Locale.US and prints the current time in the same
   * pattern.
   */
  public static void main(String[] args) throws Exception {
    DateFormat dateFormat = new SimpleDateFormat(ToolDate.FORMAT_SERVER_EMAIL, Locale.US );
    Date d = dateFormat.parse("Fri Dec 09 13:03:02 CET 2016");//locale US

    
    SimpleDateFormat s  = new SimpleDateFormat(ToolDate.FORMAT_SERVER_EMAIL, Locale.US);
    d = s.parse("Fri Dec 09 13:03:02 CET 2016");

    System.out.println(dateFormat.format(new Date()));
  }
  
  
  /**
   * Reads the field in the default time zone; the other field readers below work the same way.
   */
  public static int reqHour(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.HOUR_OF_DAY);
  }
  
  public static int reqMinute(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.MINUTE);
  }
  
  public static int reqSecond(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.SECOND);
  }
 
  public static int reqYear(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.YEAR);
  }
  
  public static int reqMonth(Date date) { // 0 -> 11
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.MONTH);
  }
  
  /**
   * 1 is Calendar.SUNDAY and 7 is Calendar.SATURDAY.
   */
  public static int reqDayOfWeek(Date date){ // 1 -> 7
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.DAY_OF_WEEK);
  }
  
  public static int reqDayOfMonth(Date date) { // 1 -> 31 (28, 29, 30)
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.DAY_OF_MONTH);
  }
  
  public static int reqDayOfYear(Date date) {  // 1 -> 365/366
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.DAY_OF_YEAR);
  }
  
  /**
   * Uses the actual maximum for the date's month and year, so any date in February 2016 gives 29.
   */
  public static int reqNbDayOfMonth(Date date) {  // 28 -> 31
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }
  
  /**
   * Null or out-of-range arguments are clamped to the nearest bound rather than rejected; month is
   * zero-based. Day is bounded only by 31, and the default Calendar is lenient, so reqDate(2013,
   * 1, 31, ...) rolls over to March 3 2013.
   */
  public static Date reqDate(Integer year, Integer month, Integer day, Integer hh, Integer mn, Integer ss, Integer ms){
    Calendar cal = Calendar.getInstance();
    // Clearing first makes any field not set below start at zero instead of at the current time.
    cal.clear();
    if(year == null || year < 1970) year = 1970;
    if(year > 9999) year = 9999;
    
    if(month == null || month < 0) month = 0;
    if(month > 11) month = 11;
    
    if(day == null || day <= 0) day = 1;
    if(day > 31) day = 31;
    
    if(hh == null || hh < 0) hh = 0;
    if(hh > 23) hh = 23;
    
    if(mn == null || mn < 0) mn = 0;
    if(mn > 59) mn = 59;
    
    if(ss == null || ss < 0) ss = 0;
    if(ss > 59) ss = 59;
    
    if(ms == null || ms < 0) ms = 0;
    if(ms > 999) ms = 999;
    
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    cal.set(Calendar.HOUR_OF_DAY, hh);
    cal.set(Calendar.MINUTE, mn);
    cal.set(Calendar.SECOND, ss);
    cal.set(Calendar.MILLISECOND, ms);
    return cal.getTime();
  }
  
  /**
   * Same clamping as the seven-argument version; milliseconds stay zero because of clear().
   */
  public static Date reqDate(Integer year, Integer month, Integer day, Integer hh, Integer mn, Integer ss){
    Calendar cal = Calendar.getInstance();
    cal.clear();
    if(year == null || year < 1970) year = 1970;
    if(year > 9999) year = 9999;
    
    if(month == null || month < 0) month = 0;
    if(month > 11) month = 11;
    
    if(day == null || day <= 0) day = 1;
    if(day > 31) day = 31;
    
    if(hh == null || hh < 0) hh = 0;
    if(hh > 23) hh = 23;
    
    if(mn == null || mn < 0) mn = 0;
    if(mn > 59) mn = 59;
    
    if(ss == null || ss < 0) ss = 0;
    if(ss > 59) ss = 59;
   
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    cal.set(Calendar.HOUR_OF_DAY, hh);
    cal.set(Calendar.MINUTE, mn);
    cal.set(Calendar.SECOND, ss);
   
    return cal.getTime();
  }
  
  /**
   * Same clamping for the date part; the time is midnight in the default time zone.
   */
  public static Date reqDate(Integer year, Integer month, Integer day){
    Calendar cal = Calendar.getInstance();
    cal.clear();
    if(year == null || year < 1970) year = 1970;
    if(year > 9999) year = 9999;
    
    if(month == null || month < 0) month = 0;
    if(month > 11) month = 11;
    
    if(day == null || day <= 0) day = 1;
    if(day > 31) day = 31;
  
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);

    return cal.getTime();
  }
  
  
  /**
   * Each field that is null or outside its range is taken from d instead. For example, (d, null,
   * 5, null, ...) keeps d's year and day and moves it to June. Milliseconds are not copied from d
   * and come out zero.
   */
  public static Date reqDateByMerge(Date d, Integer year, Integer month, Integer day, Integer hh, Integer mn, Integer ss){
    Calendar calD = Calendar.getInstance();
    calD.setTime(d);
    Calendar cal = Calendar.getInstance();
    cal.clear();
    if(year == null || year < 1970) year = calD.get(Calendar.YEAR);
    if(year > 9999) year = calD.get(Calendar.YEAR);
    
    if(month == null || month < 0) month = calD.get(Calendar.MONTH);
    if(month > 11) month = calD.get(Calendar.MONTH);
    
    if(day == null || day <= 0) day = calD.get(Calendar.DATE);
    if(day > 31) day = calD.get(Calendar.DATE);
    
    if(hh == null || hh < 0) hh = calD.get(Calendar.HOUR_OF_DAY);
    if(hh > 23) hh = calD.get(Calendar.HOUR_OF_DAY);
    
    if(mn == null || mn < 0) mn = calD.get(Calendar.MINUTE);
    if(mn > 59) mn = calD.get(Calendar.MINUTE);
    
    if(ss == null || ss < 0) ss = calD.get(Calendar.SECOND);
    if(ss > 59) ss = calD.get(Calendar.SECOND);
    
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    cal.set(Calendar.HOUR_OF_DAY, hh);
    cal.set(Calendar.MINUTE, mn);
    cal.set(Calendar.SECOND, ss);
   
    return cal.getTime();
  }
 
}
