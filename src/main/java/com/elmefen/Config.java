/*
 * Holds process-wide mutable settings (debug switch, server URLs, timeout and version strings)
 * together with an in-memory debug log. LogDebug always writes to logcat, and while DEBUG is true
 * it also appends a timestamped line to debugList. initDebug starts a thread that posts a task
 * through the given Handler every 500 ms. That task trims debugList to debugPoolSize and shows the
 * entries newest-first in an EditText.
 */
package com.elmefen;

import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Config {
    public static final String mainVERSION = "4.0";
    public static final String subVERSION = "0.4";

    // return more debug info if true
    public static boolean DEBUG = true;
    public static String debugText = "";

    // server addresses; an app or a test may point them elsewhere, as it sets DEBUG
    public static String URL_ADJXML = "https://adserver.example/adjxml.php";
    public static String URL_PRECACHE = "https://adserver.example/precache.php";
    public static String snap_selfie_url = "http://selfie.example/api/snap/1/";
    public static String snap_fb_selfie_url = "http://selfie.example/api/fb/1/";
    static final int CONNECTION_TIME_OUT = 10000;

    /**
     * mainVERSION + "." + subVERSION, sent as banner_sdk in the feed request.
     */
    public static final String VERSION() {
        return mainVERSION + "." + subVERSION;
    }

    public static final boolean AUTOMATION_TEST_DEBUG_MODE = true;

    public static int MediaLoginTimeStamp = 0;

    /**
     * Filled by LogDebug and trimmed from the front by the initDebug task, which keeps the newest
     * debugPoolSize entries.
     */
    public static ArrayList<String> debugList = new ArrayList<String>();
    public static final int debugPoolSize = 30;


    /**
     * Entries look like "[14:05:09@Tag] message". Any exception while logging is printed rather
     * than thrown, so it does not reach the caller.
     */
    public static final void LogDebug(final String className, final String message) {

        try {
            Log.d(className, message);
            if (Config.DEBUG) {
                DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                Date date = new Date();
                debugList.add("[" + dateFormat.format(date) + "@" + className + "] " + message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public enum Language {
        TRADITIONAL_CHINESE, SIMPIFIED_CHINESE, ENGLISH
    }

    /**
     * Forces DEBUG on so LogDebug starts filling debugList, and adds the no-suggestions flag to
     * the field's existing input type. The loop has no exit, so each call adds another thread that
     * posts forever.
     */
    static final void initDebug(final TextView timerText, final EditText debugText, final Handler handler) {
        Config.DEBUG = true;
        debugText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | debugText.getInputType());
        Thread debugerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        handler.post(new Runnable() {

                            @Override
                            public synchronized void run() {
                                try {
                                    if (timerText != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        timerText.setText(sdf.format(new Date()));
                                    }
                                    String _debugString = "";
                                    // Drops the oldest entries until at most debugPoolSize (30)
                                    // remain. Prepending each entry builds the text newest first,
                                    // so entries A, B, C show as C, B, A, one per line.
                                    while (Config.debugList.size() > Config.debugPoolSize)
                                        Config.debugList.remove(0);
                                    for (int i = 0; i < Config.debugList.size(); i++)
                                        _debugString = Config.debugList.get(i) + "\n" + _debugString;
                                    // setText runs only when the text changed, so an unchanged log
                                    // does not reset the field every half second.
                                    if (!debugText.getText().toString().equals(_debugString)) {
                                        Config.debugText = _debugString;
                                        debugText.setText(_debugString);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        debugerThread.start();
    }
}
