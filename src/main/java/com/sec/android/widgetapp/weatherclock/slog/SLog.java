/*
 * Wraps android.util.Log, prefixing each message with the caller's file and line and splitting
 * long messages into 128-character chunks under one tag. setContext loads an on/off switch from
 * the "prefs_slog" preferences and replaces the tag with the last segment of the package name.
 * Until setContext runs, logging is on and the default tag applies. d and e delegate to println,
 * which returns the message length, or 0 when logging is off.
 */
package com.sec.android.widgetapp.weatherclock.slog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class SLog {

    public static boolean log_on = true;
    static String TAG_APP = "com.samsung.app";
    public static Context appContext;

    public static int d(String tag, String msg) {
        return println(Log.DEBUG, tag, msg);
    }

    public static int e(String tag, String msg) {
        return println(Log.ERROR, tag, msg);
    }
    
    public static void setContext(Context context) {

        appContext = context;
        SharedPreferences setting = appContext.getSharedPreferences("prefs_slog", Context.MODE_PRIVATE);
        // The current log_on value is only the default, used when "slog_on" has never been stored.
        log_on = setting.getBoolean("slog_on", log_on);        
        
        PackageManager pm = appContext.getPackageManager();        
        
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(appContext.getPackageName(), 0);

            Log.d("com.samsung.log","[MSC]>>> ====================================================================================================================");
            Log.d("com.samsung.log","[MSC]>>> PackageName : "+packageInfo.packageName+" [Version : "+packageInfo.versionName+" ] [ "+packageInfo.versionCode+" ] ");
            // For example, "com.sec.android.widgetapp.weatherclock" splits on dots and sets the
            // tag to "weatherclock".
            String[] segments = packageInfo.packageName.split("[.]");
            TAG_APP = segments[segments.length-1];       
            Log.d("com.samsung.log","[MSC]>>> Header set to : ===> "+"\""+TAG_APP+"\""+" <===");
            Log.d("com.samsung.log","[MSC]>>> ====================================================================================================================");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static int println(int priority, String tag, String msg) {
        int res = 0;
        if (log_on) {
            int chunkSize = 128, start = 0;        
            // An empty message skips the loop, logs nothing and returns 0.
            res = msg.length();
            int chunk = 0;

            // Caller's frame: [0] println, [1] d/e, [2] the calling code
            StackTraceElement[] stack = new Exception().getStackTrace();
            // Index 2 is the caller only when println is reached through d or e. A direct call to
            // println reports the frame one level above its caller.
            StackTraceElement stackInfo = stack[2];        
            String filename = stackInfo.getFileName();
            int lineNumber = stackInfo.getLineNumber();

            String header = "[MSC]>>> "+filename+":"+lineNumber;
            // Log in chunks of at most 128 characters
            while (res > start) {
                // A 300-character message is logged as [0:0] 128 characters, [1:128] 128
                // characters and [2:256] 44 characters. The substring end is start plus the
                // smaller of the remaining length and 128.
                Log.println(priority, TAG_APP, header+" ["+(chunk++)+":"+(start)+"] "+msg.substring(start, Math.min(res - start, chunkSize) + start));
                start += chunkSize;
            }
        }
        return res;
    }
}
