/*
 * Passes messages to a java.util.logging Logger only when their level is on, using four flags in a
 * static array indexed by the LEVEL_ constants. The flags start all on. They can be changed with
 * doOnAll/doOffAll, per level, or by parsing a list of level numbers from a string or from the
 * first line of a file. As a servlet context listener, it applies the SVLogConfig context
 * parameter first and then WEB-INF/conf/LogConfig.csv, so the file wins when it exists and has a
 * first line. The flags are plain static state shared by all threads, with no locking.
 */
package com.daldaria.common.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ToolLogServer 
implements ServletContextListener {
  
  /**
   * Named "ToolLogServer", so handlers and levels configured for that logger name apply to all
   * output here.
   */
  private static Logger logger;
  
  private static String appRealPath = "";
  
  /**
   * The index is a LEVEL_ constant; a value outside 0..3 passed to doOnLevel or doOffLevel throws
   * ArrayIndexOutOfBoundsException.
   */
  private static boolean[] levelEnabled;
  
  static{
    logger = Logger.getLogger("ToolLogServer");
    
    // all levels by default
    levelEnabled = new boolean[]{true, true, true, true};
  }
  
  /* available levels */
  public static final int LEVEL_DEBUG = 0;
  public static final int LEVEL_INFO = 1;
  public static final int LEVEL_WARN = 2;
  public static final int LEVEL_ERROR = 3;
  
  
  public static void doOffAll(){
     // A new boolean array starts all false, so every level is off.
     levelEnabled = new boolean[LEVEL_ERROR+1];
  }
  
  public static void doOnAll(){
    levelEnabled = new boolean[]{true, true, true, true};
  }
  
  public static void doOnLevel(int l){
    levelEnabled[l] = true;
  }
  
  public static void doOffLevel(int l){
    levelEnabled[l] = false;
  }
  
  /**
   * Logged at FINEST, which the logger publishes only if its configuration lets that level
   * through.
   */
  public static void doLogDebug(String msg) {
    if (levelEnabled[LEVEL_DEBUG]) {
      logger.log(Level.FINEST, msg);
    }
  }
  
  public static void doLogInf(String msg) {
    if (levelEnabled[LEVEL_INFO]) {
      logger.log(Level.INFO, msg);
    }
  }
  
  public static void doLogWarn(String msg) {
    if (levelEnabled[LEVEL_WARN]) {
      logger.log(Level.WARNING, msg);
    }
  }
  
  public static void doLogErr(String msg) {
    if (levelEnabled[LEVEL_ERROR]) {
      logger.log(Level.SEVERE, msg);
    }
  }
  /**
   * Logs only the exception message, which may be null; the boolean overload adds the stack trace.
   */
  public static void doLogErr(Exception e) {
    if (levelEnabled[LEVEL_ERROR]) {
      logger.log(Level.SEVERE, e.getMessage());
    }
  }
  public static void doLogErr(Exception e, boolean stackTrack) {
    if (levelEnabled[LEVEL_ERROR]) {
      logger.log(Level.SEVERE, e.getMessage());
      // The trace goes out as a second SEVERE record after the message.
      if (stackTrack) logger.log(Level.SEVERE, getStackTraceString(e));
    }
  }
  
  public static void doLogDebug(String msg, String module, String classe, String method) {
    // Builds "module|classe|method:msg"; the string is built even when the level is off.
    String s = module + "|" + classe + "|" + method + ":" + msg;
    if (levelEnabled[LEVEL_DEBUG]) {
      logger.log(Level.FINEST, s);
    }
  }
  
  public static void doLogInf(String msg, String module, String classe, String method) {
    String s = module + "|" + classe + "|" + method + ":" + msg;
    if (levelEnabled[LEVEL_INFO]) {
      logger.log(Level.INFO, s);
    }
  }
  
  public static void doLogWarn(String msg, String module, String classe, String method) {
    String s = module + "|" + classe + "|" + method + ":" + msg;
    if (levelEnabled[LEVEL_WARN]) {
      logger.log(Level.WARNING, s);
    }
  }
  
  public static void doLogErr(String msg, String module, String classe, String method) {
    String s = module + "|" + classe + "|" + method + ":" + msg;
    if (levelEnabled[LEVEL_ERROR]) {
      logger.log(Level.SEVERE, s);
    }
  }
  public static void doLogErr(Exception e, String module, String classe, String method) {
    String s = module + "|" + classe + "|" + method + ":" + e.getMessage();
    if (levelEnabled[LEVEL_ERROR]) {
      logger.log(Level.SEVERE, s);
    }
  }
  public static void doLogErr(Exception e, boolean stackTrack, String module, String classe, String method) {
    if (levelEnabled[LEVEL_ERROR]) {
      String s = module + "|" + classe + "|" + method + ":" + e.getMessage();
      logger.log(Level.SEVERE, s);
      if (stackTrack) logger.log(Level.SEVERE, getStackTraceString(e));
    }
  }
  
  public static void doLog(int level, String msg, String module, String classe, String method) {
    // The separator here is ": " with a space; a level value that matches no case drops the
    // message.
    String s = module + "|" + classe + "|"+method + ": " + msg;
    switch (level){
    case LEVEL_DEBUG:
      doLogDebug(s);
      break;
     case LEVEL_INFO:
       doLogInf(s);
        break;
      case LEVEL_WARN:
        doLogWarn(s);
        break;
      case LEVEL_ERROR:
        doLogErr(s);
        break;
    }
  }
  
  
  private static String getStackTraceString(Exception e){
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // Prints the full trace, causes included, into an in-memory buffer so it can be returned as
    // text.
    e.printStackTrace(pw);
    return sw.toString();
  }

  public static void doLoadConfigFile(String path){
    File f = new File(path);
    // A missing file leaves the current flags unchanged.
    if(f.exists() == false) return;
    try {
      InputStream ips = new FileInputStream(path);
      InputStreamReader ipsr = new InputStreamReader(ips);
      BufferedReader br = new BufferedReader(ipsr);
      // first line holds the enabled levels
      String line = br.readLine();
      // An empty file also leaves the flags unchanged; otherwise all levels are reset to off and
      // only the listed ones are turned on.
      if(line != null) {
         try{
            levelEnabled = new boolean[LEVEL_ERROR+1];
             // Tokens split on tab, newline, comma, semicolon or space, so "2,3" or "2 3" turns on
             // only WARN and ERROR.
             StringTokenizer tok = new StringTokenizer(line, "\t\n,; ");
              while(tok.hasMoreElements()) {
                 String lev = tok.nextToken();
                 int l = Integer.parseInt(lev);
                 // Numbers of 4 or more are ignored; a negative or non-numeric token throws and
                 // ends the loop, leaving on only the levels read before it.
                 if(l < levelEnabled.length) levelEnabled[l] = true;
              }
         }catch(Exception e) {
            e.printStackTrace();
         }
      }
      //Close the input stream
      br.close();
     }
   catch (Exception e){
      // A read error is only reported on standard output, and the flags keep whatever state they
      // had reached.
      System.out.println("------- Cannot load file " + path +" ----------------" );
 }
  }
  
  public static void doLoadConfigString(String line){
    // Parses the same way as the first line in doLoadConfigFile; null leaves the flags unchanged.
    if(line != null) {
      try{
         levelEnabled = new boolean[LEVEL_ERROR+1];
          StringTokenizer tok = new StringTokenizer(line, "\t\n,; ");
           while(tok.hasMoreElements()) {
              String lev = tok.nextToken();
              int l = Integer.parseInt(lev);
              if(l < levelEnabled.length) levelEnabled[l] = true;
           }
           
      }catch(Exception e) {
          e.printStackTrace();
      }
    }
  }
  
  public void contextDestroyed(ServletContextEvent sce) {
  }

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    ServletContext context = sce.getServletContext();
     
    // init from the SVLogConfig context parameter
    String sConfig = context.getInitParameter("SVLogConfig");
    // The parameter is applied before the file, so the file overrides it.
    if(sConfig != null) doLoadConfigString(sConfig);
     
    appRealPath = context.getRealPath("");
    String cPath = context.getRealPath("/WEB-INF/conf");
     
    // getRealPath returns null when the application is not deployed as an expanded directory; in
    // that case the file step is skipped and the parameter setting stays.
    if(cPath != null){
      doLoadConfigFile(cPath + File.separatorChar + "LogConfig.csv");
    }
  }
  
}
