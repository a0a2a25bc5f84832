/*
 * Catches crashes and restarts the app. The constructor installs this object as the process-wide
 * handler for uncaught exceptions, which are logged to a text file with their stack trace.
 * onNativeCrashed handles crashes reported from native code and, for signal 0, saves a logcat dump
 * instead. Both paths show a toast from a helper thread, wait so it can be seen, schedule an alarm
 * that relaunches IndoorAct, and then kill the process.
 */
package com.obvatec.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obvatec.indoor.IndoorAct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    String TAG = "CrashHandler";
    /**
     * Crash entries are appended to this file, never overwritten, and its parent directories are
     * created when missing.
     */
    public String LOG_NAME = "/sdcard/indoor/crash.txt";
    /**
     * Added to the current time, after the toast wait, to set when the alarm relaunches the
     * activity.
     */
    public int restartIntervalInMSec = 1000;
    public int showToastTimeInMsec = 3000;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    Activity application;
    public CrashHandler(Activity application) {
        // The previous default handler is kept before this one replaces it, so it remains
        // available to forward to.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.application= application;
        Log.i(TAG, "CrashHandler ctor.");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(TAG, "uncaughtException ctor.");
        // handleException returns true in every case, so the saved default handler is not called
        // and every uncaught exception ends in restartApp.
        if (!handleException(ex) && mDefaultHandler != null) {
            Log.i(TAG, "!handleException(ex) && mDefaultHandler != null");
            mDefaultHandler.uncaughtException(thread, ex);
        }
        else{
            restartApp(restartIntervalInMSec);
        }
    }
    private boolean handleException(Throwable ex) {

        if (ex == null) {
            Log.i(TAG, "ex == null");
        } else {
            Log.i(TAG, "handleException called");
            ex.printStackTrace();
            tipRestart();
            saveCrashInfoToFile(ex);
        }
        return true;
    }
    void tipRestart(){
        new Thread() {
            @Override
            public void run() {
                // A toast needs a thread with a Looper. loop() then blocks this thread, so the
                // toast stays up until the process is killed.
                Looper.prepare();
                Toast.makeText(application.getApplicationContext(),
                        application.getString(application.getApplicationContext().getResources().getIdentifier("appcrashquittip", "string", application.getApplicationContext().getPackageName())),
                        Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
    }
    private void saveCrashInfoToFile (Throwable ex) {

        Log.i(TAG, "saveCrashInfoToFile called");

        StackTraceElement[] stack = ex.getStackTrace();
        String message = ex.getMessage();
        File logFile = new File(LOG_NAME);
        if(!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
        FileWriter fw = null;
        try {
            fw = new FileWriter(logFile,true);
            Date nowTime = new Date();
            System.out.println(nowTime);
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strtime = time.format(nowTime);
            Log.i(TAG, "time: " + strtime);
            fw.write(strtime + " ===vvv\r\n          ===    vvv\r\n");
            // A null message is written as the text null. Only the top-level exception's frames
            // follow, one per line, and a blank line ends the entry.
            fw.write(message +"\r\n");
            for(int i=0; i<stack.length; i++){
                fw.write(stack[i].toString() +"\r\n");
            }
            fw.write("\r\n");
            fw.flush();
        } catch (IOException e) {
            Log.i(TAG, "saveCrashInfoToFile IOException: " +e.getMessage());
            e.printStackTrace();
        }finally{
            if(fw!= null){
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.i(TAG, "saveCrashInfoToFile IOException-2: " +e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
    public void onNativeCrashed(int signal){
        tipRestart();
        // Only signal 0 saves a log: logcat -d dumps the buffered log in threadtime format and
        // exits, and its whole output is appended under a timestamp header. Any other value goes
        // straight to the restart.
        if(signal ==0) {
            File logFile = new File(LOG_NAME);
            if(!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
            FileWriter fw = null;
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
                String log = readAllOf(process.getInputStream());

                fw = new FileWriter(logFile, true);
                Date nowTime = new Date();
                System.out.println(nowTime);
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strtime = time.format(nowTime);
                Log.i(TAG, "time: " + strtime);
                fw.write(strtime + " ===vvv\r\n          ===    vvv\r\n");
                fw.write(log + "\r\n\r\n");
                fw.flush();
            } catch (IOException e) {
                Log.i(TAG, "saveCrashInfoToFile IOException-3: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        Log.i(TAG, "saveCrashInfoToFile IOException-4: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        restartApp(restartIntervalInMSec);
    }
    void restartApp(int msec){
        try {
            Log.i(TAG, "exit start");
            // Waits first so the toast from tipRestart can be seen. It then schedules the relaunch
            // msec after the current time with an RTC alarm and kills the process; System.exit
            // runs only if killProcess has not already ended it.
            Thread.sleep(showToastTimeInMsec);
            Intent intent= new Intent(application.getApplicationContext(),IndoorAct.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent restartIntent= PendingIntent.getActivity(application.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr=(AlarmManager)application.getSystemService(application.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,System.currentTimeMillis()+msec, restartIntent);
            Log.i(TAG, "exit end");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i(TAG, "restartApp: "+e.getMessage());
        }
    }
    String readAllOf(InputStream stream) throws IOException{
        // Reads line by line with an 8096-character buffer and rejoins the lines with a newline,
        // so every line terminator becomes a single newline.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(stream),8096);
        StringBuilder log = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append("\n");
        }
        return log.toString();
    }
}
