/*
 * Keeps a fixed-size in-memory ring of recent log lines, and can also append them to a file on
 * external storage, while passing each message on to Android's Log. On an uncaught exception, the
 * ring is drained into a database record through BwLogDbHelper, an activity restart is scheduled,
 * and the process exits. A later call to ProcessLogs posts each stored record as a multipart
 * request, and mIhcApplicationLogUploadHandler deletes a record once its upload succeeds. Init
 * must run first so that the context and metadata callback used by the crash path are set.
 */
package com.zennerex.supportlib.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennerex.supportlib.MetaData;
import com.zennerex.supportlib.Network.BwHttpConnection;
import com.zennerex.supportlib.Network.BwNetworkInterface;
import com.zennerex.supportlib.OnMetaReadEvntHlr;
import com.zennerex.supportlib.debug.BwLogDbHelper.LogData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class BwLogger {
    /**
     * When true, AppendLog opens, appends to and closes the log file on every call, so each line
     * costs a file open.
     */
    public static Boolean ToFile = false;
    public static Boolean ToMemory = true;
    public static int LogSize = 100;
    /**
     * LogContent is allocated once with the LogSize value in force when the class loads, and every
     * index into it is taken modulo LogSize.
     */
    static String[] LogContent = new String[LogSize];
    /**
     * Next slot to write, always kept in the range 0 to LogSize-1; once the ring has wrapped, it
     * also points at the oldest entry.
     */
    private static int LogIndex = 0;
    /**
     * Shared monitor for the ring and the file; AppendLog locks it again inside callers that
     * already hold it, which Java's reentrant monitors allow.
     */
    public static Object lock = new Object();
    public static String TraceLogKey = "TraceLogKey";
    public static String LogUploadURL = "https://203.0.113.10:8080/BwService/api/crashlogentries/add";
    static WeakReference<Context> mClientApplicationWkRef = null;
    /**
     * Number of uploads sent but not yet answered; ProcessLogs refuses to start a new batch while
     * it is above zero.
     */
    public static Integer mLogUploadCount = 0;
    private static final Object mLogUploadLock = new Object();
    private static final String LOCAL_TAG = "BwLogger";
    /**
     * Supplies the MetaData (restart activity class and username) that the crash path reads.
     */
    static OnMetaReadEvntHlr mOnMetaReadEvntHlr = null;

    /**
     * Builds a zero-padded local-time string from epoch milliseconds, for example "2015-03-07
     * 09:05:02"; Calendar months are zero-based, hence the +1.
     */
    public static String GetTSString(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        int year = cal.get(Calendar.YEAR);
        if (year <= 1900)
            year = 1900 + year;
        StringBuffer tgtbfr = new StringBuffer();
        Formatter frmtr = new Formatter(tgtbfr, Locale.US);
        frmtr.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        String tsstr = frmtr.toString();
        frmtr.close();
        return tsstr;
    }

    public static void printStackTrace(String tag, Exception e) {
        synchronized (lock) {
            StackTraceElement[] stackArray = e.getStackTrace();
            // Walks from the deepest frame down to frame 0, so the call site is written last, just
            // before the summary line below it.
            for (int i = stackArray.length - 1; i >= 0; i--) {
                AppendLog("[EXCEP{" + i + "}" + "]:" + "[File:" + stackArray[i].getFileName() + "] "
                        + "[Class:" + stackArray[i].getClassName() + "] " + "[Line:" + stackArray[i].getLineNumber() + "] "
                        + "[Method:" + stackArray[i].getMethodName() + "] " + "[ToStr:" + stackArray[i].toString() + "] ");
            }
            e.printStackTrace();
            // Written after the frames so that the exception message and class name are the newest
            // entries in the ring.
            AppendLog("[__WTF]:[" + tag + "]" + " : " + " ExcepMsg:" + e.getMessage() + " ExcepName:" + e.getClass().getName());
            Log.e(tag, " EXCEPTION:" + e.getMessage());
        }
    }

    /**
     * v, i, d, w and e differ only in the level prefix and the Log method; holding lock keeps the
     * ring write and the logcat write together.
     */
    public static void v(String tag, String content) {
        synchronized (lock) {
            AppendLog("[VERBS]:[" + tag + "]" + " : " + content);
            Log.v(tag, content);
        }
    }

    public static void i(String tag, String content) {
        synchronized (lock) {
            AppendLog("[_INFO]:[" + tag + "]" + " : " + content);
            Log.i(tag, content);
        }
    }

    public static void d(String tag, String content) {
        synchronized (lock) {
            AppendLog("[DEBUG]:[" + tag + "]" + " : " + content);
            Log.d(tag, content);
        }
    }

    public static void w(String tag, String content) {
        synchronized (lock) {
            AppendLog("[WARNING]:[" + tag + "]" + " : " + content);
            Log.w(tag, content);
        }
    }

    public static void e(String tag, String content) {
        synchronized (lock) {
            AppendLog("[ERROR]:[" + tag + "]" + " : " + content);
            Log.e(tag, content);
        }
    }

    /**
     * Used from the crash path; it writes the frames, then the exception summary, then the
     * caller's content, so the content line ends up newest.
     */
    public static void wtfUploadLog(String tag, String content, Throwable e) {
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = stackArray.length - 1; i >= 0; i--) {
            AppendLog("[EXCEP{" + i + "}" + "]:" + "[File:" + stackArray[i].getFileName() + "] "
                    + "[Class:" + stackArray[i].getClassName() + "] " + "[Line:" + stackArray[i].getLineNumber() + "] "
                    + "[Method:" + stackArray[i].getMethodName() + "] " + "[ToStr:" + stackArray[i].toString() + "] ");
        }
        e.printStackTrace();
        AppendLog("[__WTF]:[" + tag + "]" + " : " + " ExcepMsg:" + e.getMessage() + " ExceptionName:" + e.getClass().getName());
        AppendLog("[__WTF]:[" + tag + "]" + " : " + content);
        Log.e(tag, " EXCEPTION:" + e.getMessage());
        Log.e(tag, content);
    }

    private static void AppendLog(String content) {
        synchronized (lock) {
            if (ToFile) {
                // The file path is fixed under the external storage root; if creation fails, the
                // append below still tries and logs its own IOException.
                File logFile = new File(Environment.getExternalStorageDirectory() + "/IhcApp.txt");
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        Log.e("PaLog", "Exception  e:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // BufferedWriter for performance, true to set
                // append to file flag
                try {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    // Only the file copy carries a timestamp; the memory copy below stores the
                    // bare content.
                    buf.append("[" + GetTSString(System.currentTimeMillis()) + "]" + content);
                    buf.newLine();
                    buf.close();
                } catch (IOException e) {
                    Log.e("PaLog", "Exception  e:" + e.getMessage());
                    e.printStackTrace();
                }
            }
            if (ToMemory) {
                // Overwrites the oldest entry once full; for example, with LogSize 100, the 101st
                // line replaces slot 0.
                LogContent[LogIndex % LogSize] = content;
                LogIndex = (LogIndex + 1);
                // Wrapping here keeps LogIndex small, so it never overflows however many lines are
                // logged.
                LogIndex = LogIndex % LogSize;
            }
        }
    }

    /**
     * Returns entries oldest first and empties the ring, so a second call returns only lines
     * logged since the first.
     */
    public static ArrayList<String> GetMemoryLog() {
        synchronized (lock) {
            ArrayList<String> allLogs = new ArrayList<String>();
            // start from the oldest entry
            for (int i = LogIndex; i < LogSize; i++) {
                // With LogIndex 5 after 105 lines, this pass collects slots 5 to 99; the next loop
                // adds 0 to 4. Before any wrap, the slots from LogIndex up are null and are
                // skipped.
                if (LogContent[i] != null) {
                    allLogs.add(LogContent[i] + "\n");
                }
            }
            for (int i = 0; i < LogIndex; i++) {
                if (LogContent[i] != null) {
                    allLogs.add(LogContent[i] + "\n");
                }
            }
            // clear
            for (int i = 0; i < LogSize; i++) {
                LogContent[i] = null;
            }
            // Reset so the next line goes to slot 0 and the null checks above hold again.
            LogIndex = 0;
            return allLogs;
        }
    }

    /**
     * Sends one POST per unsent database record, each carrying the project, device and credential
     * fields plus the record's log text and timestamp.
     */
    public static void ProcessLogs(Context context, String projName, String projVersion, String deviceId, String userName, String password) {
        synchronized (mLogUploadLock) {
            // Skips the whole call while an earlier batch still has replies pending, so the same
            // record is not sent twice at once.
            if (mLogUploadCount > 0) {
                return;
            }

            // Refreshed so the handler can reach a live context when replies arrive.
            mClientApplicationWkRef = new WeakReference<Context>(context);
            ArrayList<LogData> LogsList = BwLogDbHelper.getInstance(context).getUnuploadedLogRecords();
            if (LogsList != null && LogsList.size() > 0) {
                Log.e("IhcApplication", " LogsList: Size : " + LogsList.size());
                int count = 0;
                for (LogData oneRec : LogsList) {
                    Log.e("IhcApplication", "SizeOf[" + count + "]:" + oneRec.getLog().length());
                    BwNetworkInterface nwkIntf = BwNetworkInterface.getInstance();
                    //Upload the log record
                    MultipartEntity multiPart = new MultipartEntity();
                    try {
                        StringBody typeString = new StringBody(projName);
                        multiPart.addPart("projectName", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(projVersion);
                        multiPart.addPart("projectVersion", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(deviceId);
                        multiPart.addPart("deviceId", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(userName);
                        multiPart.addPart("username", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(password);
                        multiPart.addPart("password", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(oneRec.getLog());
                        multiPart.addPart("debugLog", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody typeString = new StringBody(String.valueOf(oneRec.getLogTs()));
                        multiPart.addPart("ts", typeString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Counted before sending, so a fast reply cannot drive the counter below zero.
                    mLogUploadCount++;
                    // The record itself is passed along as the user object and comes back in
                    // msg.obj at index 2, where the success branch uses it to find what to delete.
                    nwkIntf.sendPostWithUserObj(LogUploadURL, null, false, mIhcApplicationLogUploadHandler, multiPart, null, null, null, BwHttpConnection.PostType.kMultipartType, oneRec, null);

                    count++;
                }
            } else if(LogsList != null) {
                Log.e("IhcApplication", " LogsList: Size : " + LogsList.size());
            }
            else {
                Log.e("IhcApplication", " LogsList IS NULL");
            }
        }
    }//ProcessLogs

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first loads this class.
     */
    public static Handler mIhcApplicationLogUploadHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Without a live context the database cannot be reached, so the reply is dropped and
            // mLogUploadCount is left as is.
            if (mClientApplicationWkRef == null || mClientApplicationWkRef.get() == null) {
                d(LOCAL_TAG, "Ihc Application is already destroyed");
                return;
            }

            Context context = mClientApplicationWkRef.get();
            switch (msg.what) {
                case BwHttpConnection.DID_START:
                    d(LOCAL_TAG, "DID_START" + " mIhcApplicationLogUploadHandler ");
                    break;
                // A failed upload keeps its database record, so the next ProcessLogs call retries
                // it.
                case BwHttpConnection.DID_ERROR:
                    d(LOCAL_TAG, "DID_ERROR" + " mIhcApplicationLogUploadHandler " + " of msg=" + ((Object[]) msg.obj)[1].toString());
                    synchronized (mLogUploadLock) {
                        mLogUploadCount--;
                    }
                    break;
                case BwHttpConnection.DID_SUCCEED:
                    d(LOCAL_TAG, "DID_SUCCEED" + " mIhcApplicationLogUploadHandler" + ((Object[]) msg.obj)[1]);

                    Object[] retVal = (Object[]) msg.obj;
                    LogData thisOne = (LogData) retVal[2];
                    // Records are removed by their timestamp, the same value sent as "ts" in the
                    // upload.
                    BwLogDbHelper.getInstance(context).removeLogRecord(thisOne.getLogTs());
                    synchronized (mLogUploadLock) {
                        mLogUploadCount--;
                    }
                    break;
            }
        }
    };//mIhcApplicationLogUploadHandler

    /**
     * Stores the context weakly, so the logger does not keep it alive, and replaces the
     * process-wide default handler for uncaught exceptions.
     */
    public static void Init(Context context, OnMetaReadEvntHlr metaReadEvntHandler) {
        //Attach Handle
        mClientApplicationWkRef = new WeakReference<Context>(context);
        mOnMetaReadEvntHlr = metaReadEvntHandler;

        //Set Default Handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    public static void handleUncaughtException(Thread thread, Throwable ex) {
        // Logged first, so the stack trace is in the ring even if one of the early returns below
        // is taken.
        wtfUploadLog(LOCAL_TAG, "UNCAUGHT EXCEPTION", ex);
        if (mClientApplicationWkRef == null || mClientApplicationWkRef.get() == null) {
            d(LOCAL_TAG, "Ihc Application is already destroyed");
            return;
        }
        Context context = mClientApplicationWkRef.get();

        //Schedule a restart of the application
        if (mOnMetaReadEvntHlr == null) {
            return;
        }

        // The handler must return non-null MetaData; both the restart class and the username come
        // from it.
        MetaData metaData = mOnMetaReadEvntHlr.MetaDataRead();

        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires once, 5000 ms after the crash, starting the activity class given by the metadata
        // after this process has exited.
        alm.set(AlarmManager.RTC, System.currentTimeMillis() + 5000,
                PendingIntent.getActivity(context, 0, new Intent(context, metaData.getClassType()), 0));

        // Draining the ring here captures the lines leading up to the crash, including the stack
        // trace just written.
        ArrayList<String> logTrace = GetMemoryLog();
        String username = metaData.getUsername();

        String OneString = "";
        for (String string : logTrace) {
            OneString += string;
        }
        // The current time doubles as the record key that the upload handler later uses for
        // deletion.
        LogData oneRecord = new LogData(System.currentTimeMillis(), username, OneString);
        BwLogDbHelper.getInstance(context).addDatabaseRecord(oneRecord.ToContentValues());
        // Exits only after the record is written, so the next ProcessLogs call can find it.
        System.exit(1);
    }
}
