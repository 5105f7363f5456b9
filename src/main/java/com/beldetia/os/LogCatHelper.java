/*
 * Captures this device's logcat output into hourly text files and offers static log wrappers
 * filtered by one global level. setContext must come before the first getInstance, which builds
 * the single instance and creates the log directory. start then launches a LogRecordThread running
 * logcat and schedules a timer at each hour boundary. Each timer run queues a new file through
 * updateFile and prunes the directory to the newest LOG_FILE_MAX_NUM files. Only the reader thread
 * writes and swaps the file streams, and stop ends it when the next line is read.
 */
package com.beldetia.os;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.beldetia.sdk.XDeviceApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**包装实现的Android系统的打印日志类。高容量的日志记录类，记录到本地的Application data writable外部存储上。*/
public class LogCatHelper {
    public static final String TAG = "LogCatHelper";

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int OFF = 5;

    protected Timer timer = new Timer();
    /**
     * Runs hourly on the Timer thread: builds the file name for the current hour, hands it to the
     * reader thread and then prunes old files.
     */
    protected TimerTask task = new TimerTask() {
        @Override
        public void run() {
            LogCatHelper.LOGI(TAG, "TimerTask start");
            String fileName;
            if (sFileName == null) {
                // Named Device_<device version>_yyyyMMddHH.txt, or <sFileName>_yyyyMMddHH.txt when
                // a name was set.
                fileName = dirPath + "/" + "Device" + "_" + XDeviceApi.sDeviceVersion.toString() + "_" + FormatDate.getFormatDate() + ".txt";
            } else {
                fileName = dirPath + "/" + sFileName + "_" + FormatDate.getFormatDate() + ".txt";
            }
            if (mLogRecordThread != null) {
                mLogRecordThread.updateFile(fileName);
            }
            clearOldLogFile();
        }
    };

    /**
     * Each method makes its own SimpleDateFormat, so no formatter is shared between the timer
     * thread and other callers.
     */
    @SuppressLint("SimpleDateFormat")
    private static class FormatDate {
        public static String getFormatDate() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
            return dateFormat.format(System.currentTimeMillis());
        }

        public static String getFormatTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.format(System.currentTimeMillis());
        }

        public static String getFormatDateHoursAgo(int hoursAgo) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
            return dateFormat.format(System.currentTimeMillis() - hoursAgo * 1000 * 60 * 60);
        }

        public static String getLogcatFormatDate() {
            // This prefix is compared with the start of each logcat threadtime line, so only lines
            // from the hour captured here are written; updateFile renews it with each new file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:");
            return dateFormat.format(System.currentTimeMillis());
        }
    }

    private static LogCatHelper instance = null;
    protected static String sFileName = null;
    protected static Context mContext = null;
    protected static String sPath = null;
    /**
     * Number of the newest hour files that clearOldLogFile keeps.
     */
    public static int LOG_FILE_MAX_NUM = 10;

    /**
     * Field initializers run before this body, so appid already holds the process id when the
     * context is null.
     */
    private LogCatHelper(Context context, String path) {

        String appName;
        if (context == null) {
            Log.e(TAG, "mContext is null");
            appName = "" + appid;
        } else {
            appName = context.getPackageName();
        }
        // A null or empty path gives external storage /Beldetia/TraceLog/<package name>; otherwise
        // the directory is <path>/Beldetia/TraceLog/.
        if (TextUtils.isEmpty(path)) {
            dirPath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/" + "TraceLog" + "/" + appName;
        } else {
            dirPath = path + "/Beldetia" + "/TraceLog/";
        }
        File file = new File(dirPath);
        File parent1 = file.getParentFile();
        File parent2 = parent1.getParentFile();

        try {
            // Creates the grandparent, the parent and the log directory in that order, stops at
            // the first that cannot be made, and logs which one failed.
            if (!parent2.exists() && !parent2.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path2:" + parent2);
            } else if (!parent1.exists() && !parent1.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path1:" + parent1);
            } else if (!file.exists() && !file.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path0:" + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each wrapper prints only when logLevel is at or below its own level: the default INFO hides
     * LOGD and LOGV, and OFF (5) hides everything because ERROR is 4.
     */
    public static void LOGD(String tag, String msg) {
        if (logLevel <= DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void LOGE(String tag, String msg) {
        if (logLevel <= ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void LOGI(String tag, String msg) {
        if (logLevel <= INFO) {
            Log.i(tag, msg);
        }
    }

    public static void LOGV(String tag, String msg) {
        // Verbose messages are written at Android debug priority.
        if (logLevel <= VERBOSE) {
            Log.d(tag, msg);
        }
    }

    public static void LOGW(String tag, String msg) {
        if (logLevel <= WARN) {
            Log.w(tag, msg);
        }
    }

    private void clearOldLogFile() {
        LinkedList<String> logs = getLogFileList(dirPath);
        if (logs == null) { return;}
        // The list comes back oldest first; reversed, it runs newest first, and every entry from
        // index LOG_FILE_MAX_NUM on is deleted. With 12 files and a limit of 10 the two oldest go;
        // with exactly 10 nothing is deleted.
        if (logs.size() >= LOG_FILE_MAX_NUM) {
            Collections.reverse(logs);
            for (int i = LOG_FILE_MAX_NUM; i < logs.size(); i++) {
                File file = new File(dirPath, logs.get(i));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Reads mContext and sPath only on the first call; later setContext calls do not change an
     * instance that already exists.
     */
    public synchronized static LogCatHelper getInstance() {

        if (instance == null) {
            instance = new LogCatHelper(mContext, sPath);
        }

        return instance;
    }

    public static void setContext(Context context, String path) {
        LogCatHelper.mContext = context;
        LogCatHelper.sPath = path;
    }

    public static void setFileName(String fileName) {
        LogCatHelper.sFileName = fileName;
    }

    public static void setLevel(int level) {
        logLevel = level;
    }

    /**
     * Static and shared by all wrappers; setLevel changes it for the whole process.
     */
    protected static int logLevel = INFO;

    private int appid = android.os.Process.myPid();
    private String dirPath;

    /**
     * Returns null when the directory is missing, is not a directory or cannot be listed, and
     * clearOldLogFile then prunes nothing.
     */
    LinkedList<String> getLogFileList(String dirPath) {
        LinkedList<String> list = new LinkedList<String>();

        File fileDir = new File(dirPath);
        if (!fileDir.exists()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not exists");
            return null;
        }
        if (!fileDir.isDirectory()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not isDirectory");
            return null;
        }

        File[] files = fileDir.listFiles();//Fetch all files under a directory.
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {

                // Only names ending in an underscore, a ten-digit hour stamp and .txt count. Their
                // last 14 characters (the stamp plus .txt) are what the sort compares, so
                // different prefixes still order by hour.
                if (files[i].getName().matches(".*_\\d{4}[0,1][0-9][0-3][0-9][0-2][0-9]\\.txt")) {
                    list.add(files[i].getName());
                }
            }
        }
        // Oldest first, by the hour stamp that ends each name.
        Collections.sort(list, (a, b) -> a.substring(a.length() - 14).compareTo(b.substring(b.length() - 14)));
        return list;
    }

    public void start() {

        String fileName;

        if (sFileName == null) {
            fileName = dirPath + "/" + "Device" + "_" + XDeviceApi.sDeviceVersion.toString() + "_" + FormatDate.getFormatDate() + ".txt";
        } else {
            fileName = dirPath + "/" + sFileName + "_" + FormatDate.getFormatDate() + ".txt";
        }
        // The first call starts the reader and the timer; later calls only queue a switch to the
        // current hour's file.
        if (mLogRecordThread == null) {
            mLogRecordThread = new LogRecordThread(appid, fileName);
            mLogRecordThread.start();

            long interval = 1000 * 60 * 60;
            long outTime = System.currentTimeMillis();
            // Delay to the next whole hour of the epoch clock: at 42 minutes past, 3,600,000 -
            // 2,520,000 = 1,080,000 ms, then every hour after that.
            long time = (interval - outTime % interval);
            timer.schedule(task, time, interval);
        } else {
            mLogRecordThread.updateFile(fileName);
        }
    }

    public void stop() {
        if (mLogRecordThread != null) {
            mLogRecordThread.stopThread();
        }
    }

    private LogRecordThread mLogRecordThread;

    static class LogRecordThread extends Thread {
        private Process mProcess;
        private BufferedReader mReader;
        private FileOutputStream fileStream;
        /**
         * Set by updateFile on another thread and taken by the reader thread, which alone closes
         * and replaces fileStream.
         */
        private volatile FileOutputStream nextFileStream = null;
        private volatile String mLogcatFormatDate;
        private String mPid;
        volatile boolean mWorking;
        private String cmds;
        private String mClearCmd;

        public LogRecordThread(int appid, String fileName) {
            LOGI(TAG, "LogRecordThread " + appid + " " + fileName);
            mPid = "" + appid;
            try {
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opened in append mode, so a restart within the same hour adds to that hour's
                // file.
                fileStream = new FileOutputStream(file, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLogcatFormatDate = FormatDate.getLogcatFormatDate();
            LOGE(TAG, "mLogcatFormatDate " + mLogcatFormatDate);
            // Captures every priority in threadtime format, whose lines begin with the month, day
            // and time that mLogcatFormatDate is matched against.
            cmds = "logcat *:v -v threadtime";
            mClearCmd = "logcat -c";
            mWorking = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // execute cmd
                mProcess = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()), 1024);

                String line;
                while ((line = mReader.readLine()) != null) {
                    // mWorking is checked only after a line arrives, so stopThread takes effect
                    // when logcat next prints.
                    if (!mWorking) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Lines from other hours, such as older entries logcat prints first from its
                    // buffer, are skipped.
                    if (fileStream != null && line.startsWith(mLogcatFormatDate)) {
                        fileStream.write((line + "\r\n").getBytes());
                    }
                    // Switch to the file queued by updateFile()
                    if (nextFileStream != null) {
                        // The swap comes after the current line is written, so that line still
                        // goes to the old file.
                        if (fileStream != null) fileStream.close();
                        fileStream = nextFileStream;
                        nextFileStream = null;
                    }
                }

            } catch (Exception e) {
                LOGE(TAG, "e:" + e.toString());
            } finally {
                // The logcat process is destroyed on every exit path: stop, end of stream or
                // error.
                if (mProcess != null) {
                    mProcess.destroy();
                    mProcess = null;
                }
                try {
                    if (mReader != null) {
                        mReader.close();
                        mReader = null;
                    }
                    if (fileStream != null) {
                        fileStream.close();
                        fileStream = null;
                    }
                } catch (Exception e) {
                    LOGE(TAG, "e2:" + e.toString());
                }
            }
        }

        public void stopThread() {
            if (mWorking) {
                mWorking = false;
                LOGI(TAG, "stopThread");
            }
        }

        public void updateFile(String fileName) {
            try {
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Not applied here; the reader thread swaps it in after its next line.
                // mLogcatFormatDate changes at once, so the first line read after this call is
                // still written to the old file.
                nextFileStream = new FileOutputStream(file, true);
                mLogcatFormatDate = FormatDate.getLogcatFormatDate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
