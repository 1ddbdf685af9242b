/*
 * Logs app messages to Logcat and, on request, appends them to a per-day CSV file in app-private
 * storage. init() must run first: it stores the context, builds the singleton holding the app
 * version, app name and a single-thread executor, prunes old files and sets logFile to today's
 * file. Every public log method funnels into writeLog, which prints to Logcat, can echo into a
 * TextView and queues the file append on the executor. The first append to a new file writes
 * device and app header lines. Other helpers rewrite the current file to recent lines or zip the
 * whole log folder for sharing.
 */
package com.torteno.updatedDesign.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torteno.CommonMethods;

import ir.mahdi.mzip.zip.ZipArchive;

import org.joda.time.LocalDate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Logger {

    public static final String TAG = "Logger";
    /**
     * writeDetailedLog passes this as the write-to-file flag, so detailed logs always reach the
     * file.
     */
    private static final boolean shouldLogDetails = true;
    /**
     * Used twice in deleteOldLogFile: as the file count that must be exceeded before pruning
     * starts, and as the age in days at which a file is deleted.
     */
    private static final int DELETE_OLDER_FILES = 7;
    private static final String T_LogFileFolder = "/TorteNoLog";
    /**
     * Null until init() runs setTodayLogFileName; writeTextToFile, getLogFilePath() and
     * deleteLogFile dereference it directly.
     */
    public static File logFile;
    /**
     * Scratch file built by erase7DaysOlderData; it is renamed over logFile once filtering
     * finishes.
     */
    public static File logFileTemp;
    public static Logger instance;
    /**
     * These prefixes label the header lines of a new file, and erase7DaysOlderData matches them to
     * keep those lines.
     */
    public static String APP_VERSION = "App Version: ";
    public static String PACKAGE_NAME = "Package Name: ";
    public static String MANUFECTURER = "Manufacturer: ";
    public static String MODEL = "Model: ";
    public static String BRAND = "Brand: ";
    public static String ANDROID_VERSION = "Android Version: ";
    /**
     * Set once writeInitialInformation has written the header lines without throwing.
     */
    public static boolean isLogFileCreatedforFirstTime;
    private static Context myContext;
    private String appVersion = null;
    private String appName = null;
    /**
     * A single thread runs queued appends one at a time in the order they were submitted, so lines
     * from concurrent callers do not interleave.
     */
    private Executor singleThreadedExecutor;

    private Logger() {
        singleThreadedExecutor = Executors.newSingleThreadExecutor();
    }

    public static void init(Context context) {
        myContext = context;
        // On a repeat call only the context is replaced and the file is pruned and re-picked,
        // which moves logging onto a new day's file.
        if (instance != null) {
            initLogs();
            return;
        }

        instance = new Logger();
        try {
            instance.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            instance.appName = getApplicationName();
        } catch (Exception ex) {
            // If the lookup throws, appName stays null and the header line becomes "Package Name:
            // null".
            instance.appVersion = "<Package name not found>";
            ex.printStackTrace();
        }

        initLogs();
    }

    public static void initLogs() {
        // Pruning runs before today's name is chosen, so it works only on files that already
        // exist.
        deleteOldLogFile();
        setTodayLogFileName();
    }

    private static void setTodayLogFileName() {
        File logFileFolder = getLogFilePath(myContext);

        if (!logFileFolder.exists()) {
            // mkdirs also creates the TorteNoLog folder, which getLogFilePath names but does not
            // create.
            logFileFolder.mkdirs();
        }

        LocalDate localDate = LocalDate.now();

        // The name is built with the "yyyy-dd-MM" pattern (year, day, month), and
        // erase7DaysOlderData builds its date strings with the same pattern so they match these
        // names and line timestamps.
        String dateTime = CommonMethods.unixToStringDateTime("yyyy-dd-MM", localDate.toDate().getTime());

        String fName = dateTime + "_log.csv";
        logFile = new File(logFileFolder, fName);
    }

    private static void deleteOldLogFile() {
        File logFileFolder = getLogFilePath(myContext);
        if (logFileFolder.exists()) {
            long currentTime = Calendar.getInstance().getTime().getTime();
            File[] logFiles = logFileFolder.listFiles();
            // Nothing is deleted unless the folder holds more than 7 entries.
            if (logFiles != null && logFiles.length > DELETE_OLDER_FILES) {

                // Sorting by last-modified time puts the oldest files first.
                Arrays.sort(logFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.compare(lhs.lastModified(), rhs.lastModified());
                    }
                });
                for (int i = 0; i < logFiles.length; i++) {

                    if (logFiles.length <= DELETE_OLDER_FILES) {
                        return;
                    }

                    File file = logFiles[i];
                    // toDays truncates. A file modified 7 days 3 hours ago gives 7 and is deleted
                    // (7 > 6), while one modified 6 days 23 hours ago gives 6 and is kept.
                    long diff = currentTime - file.lastModified();
                    long dayDifference = TimeUnit.MILLISECONDS.toDays(diff);
                    if (dayDifference > DELETE_OLDER_FILES - 1) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Rewrites the current log file so that only header lines and lines containing one of the last
     * seven date strings remain. Matching lines go to a temp file, then the original is deleted
     * and the temp file takes its name.
     */
    public static void erase7DaysOlderData() {

        ArrayList<String> daysToKeep = new ArrayList<>();
        List<String> listToWriteInNewFile = new ArrayList<>();
        try {
            daysToKeep.add(Logger.APP_VERSION);
            daysToKeep.add(Logger.ANDROID_VERSION);
            daysToKeep.add(Logger.MANUFECTURER);
            daysToKeep.add(Logger.MODEL);
            daysToKeep.add(Logger.BRAND);
            daysToKeep.add(Logger.PACKAGE_NAME);
            LocalDate localDate = LocalDate.now();
            int day = 0;

            // Collects today and the six days before it. For example, on a Wednesday the loop adds
            // that Wednesday back through the previous Thursday.
            int daysToSubstract = 7;
            while (day < daysToSubstract) {
                String dateTime = CommonMethods.unixToStringDateTime("yyyy-dd-MM", localDate.toDate().getTime());
                daysToKeep.add(dateTime);
                localDate = localDate.minusDays(1);
                day += 1;
            }

            for (int i = 0; i < daysToKeep.size(); i++) {
                Log.d("mLogs", "daysToKeep : " + daysToKeep.get(i));
            }

            logFileTemp = new File(logFile.getParent(), "temp_" + logFile.getName());
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;
            int lines = 0;
            while ((line = br.readLine()) != null) {
                lines += 1;

                if (lines == 7) {
                    listToWriteInNewFile.add("\n\n");
                }
                for (int i = 0; i < daysToKeep.size(); i++) {
                    String str = daysToKeep.get(i);

                    // A line is kept as soon as it contains any kept string. The break stops a
                    // line that matches several strings from being written more than once.
                    if (line.contains(str)) {
                        // Leading ", " pairs, leading spaces, trailing ", " pairs and square
                        // brackets are removed before the line is copied.
                        while (line.startsWith(", ")) {
                            line = line.substring(2);
                        }
                        while (line.startsWith(" ")) {
                            line = line.substring(1);
                        }

                        while (line.endsWith(", ")) {
                            line = line.substring(0, line.length() - 2);
                        }

                        line = line.replace("[", "");
                        line = line.replace("]", "");

                        writeToTempFile(line);
                        break;
                    }
                }
            }
            if (logFile.exists()) {
                // The temp file is renamed only if deleting the original succeeds. Otherwise the
                // temp file stays next to it.
                if (logFile.delete()) {
                    logFileTemp.renameTo(logFile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Appends one line to logFileTemp. It opens and closes a writer on each call, so every kept
     * line is flushed as soon as it is written.
     */
    private static void writeToTempFile(String line) {
        try {
            try {
                FileWriter fileWriter = new FileWriter(logFileTemp, true);

                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.append(line);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "writeTextToFile: " + e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("mLogs", "writeToFile: " + ex.getMessage());
        }
        logFile.setWritable(false);
    }

    public static Logger getInstance() {
        return instance;
    }

    public static String getLogFilePath() {
        return logFile.getAbsolutePath();
    }

    public static void deleteLogFile() {
        logFile.delete();
    }

    public static void writeDetailedLog(String pszClassName, String pszMethodName, String pszLogMessage) {
        writeDetailedLog(pszClassName, pszMethodName, pszLogMessage, null);
    }

    /**
     * The file flag is shouldLogDetails, so every detailed log is also written to the file.
     */
    public static void writeDetailedLog(String pszClassName, String pszMethodName, String pszLogMessage, TextView uiTextView) {
        writeSummaryLog(pszClassName, pszMethodName, pszLogMessage, shouldLogDetails, uiTextView);
    }

    @Deprecated
    public static void writeSummaryLog(String pszLogMessage, boolean pbWriteToFile) {
        writeSummaryLog(pszLogMessage, pbWriteToFile, null);
    }

    @Deprecated
    public static void writeSummaryLog(String pszLogMessage, boolean pbWriteToFile, TextView uiTextView) {
        writeLog(TAG, pszLogMessage, LogOptions.eDEBUG, pbWriteToFile, uiTextView);
    }

    public static void writeSummaryLog(String pszClassName, String pszMethodName, String pszLogMessage, boolean pbWriteToFile) {
        writeSummaryLog(pszClassName, pszMethodName, pszLogMessage, pbWriteToFile, null);
    }

    public static void writeSummaryLog(String pszClassName, String pszMethodName, String pszLogMessage, boolean pbWriteToFile, TextView uiTextView) {
        // The message becomes "Class->method: message" under the shared TAG at debug level.
        writeLog(TAG, pszClassName + "->" + pszMethodName + ": " + pszLogMessage, LogOptions.eDEBUG, pbWriteToFile, uiTextView);
    }

    public static void writeExceptionLog(String pszClassName, String pszMethodName, String pszLogMessage, Exception exception, boolean pbWriteToFile) {
        writeExceptionLog(pszClassName, pszMethodName, pszLogMessage, exception, pbWriteToFile, null);
    }

    public static void writeExceptionLog(String pszClassName, String pszMethodName, String pszLogMessage, Exception exception, boolean pbWriteToFile, TextView uiTextView) {
        // Builds the stack trace with one frame per line. It is appended after the exception
        // message, so the file entry spans several lines.
        StringBuilder kBuilder = new StringBuilder();
        StackTraceElement[] kArrayOfTraces = exception.getStackTrace();
        for (StackTraceElement kStackTrace : kArrayOfTraces) {
            kBuilder.append(kStackTrace.toString());
            kBuilder.append("\n");
        }

        writeLog(TAG, pszClassName + "->" + pszMethodName + ": " + pszLogMessage + ", " + exception.getMessage() + "\n" + kBuilder, LogOptions.eERROR, pbWriteToFile, uiTextView);
    }

    public static void errorLog(String pszLogMessage) {

        writeLog(TAG, pszLogMessage, LogOptions.eERROR, false);
    }

    public static void exceptionLog(String str) {
        // Unlike the other one-argument errorLog, this entry always goes to the file.
        errorLog("exceptionLog = " + str, true);
    }

    public static void exceptionLog(String str, Exception ex) {
        exceptionLog(str + " " + ex.getMessage());
    }

    public static void errorLog(String pszTag, String pszLogMessage) {

        writeLog(pszTag, pszLogMessage, LogOptions.eERROR, false);
    }


    public static void errorLog(String pszTag, String pszLogMessage, boolean pbWriteToFile) {
        // Only this overload checks for init. The others rely on writeLog's catch when instance is
        // null.
        if (instance == null || logFile == null) {
            return;
        }

        writeLog(pszTag, pszLogMessage, LogOptions.eERROR, pbWriteToFile);
    }


    public static void errorLog(String pszLogMessage, boolean pbWriteToFile) {
        writeLog(TAG, pszLogMessage, LogOptions.eERROR, pbWriteToFile);
    }


    public static void warningLog(String pszLogMessage) {
        writeLog(TAG, pszLogMessage, LogOptions.eWARNING, false);
    }

    public static void warningLog(String pszTag, String pszLogMessage) {
        writeLog(pszTag, pszLogMessage, LogOptions.eWARNING, false);
    }

    public static void warningLog(String pszTag, String pszLogMessage, boolean pbWriteToFile) {
        writeLog(pszTag, pszLogMessage, LogOptions.eWARNING, pbWriteToFile);
    }

    public static void warningLog(String pszLogMessage, boolean pbWriteToFile) {
        writeLog(TAG, pszLogMessage, LogOptions.eWARNING, pbWriteToFile);
    }


    public static void debugLog(String pszLogMessage) {
        // The one-argument debugLog writes to the file, while the two-argument form defaults to
        // Logcat only.
        writeLog(TAG, pszLogMessage, LogOptions.eDEBUG, true);
    }

    public static void debugLog(String pszTag, String pszLogMessage) {
        writeLog(pszTag, pszLogMessage, LogOptions.eDEBUG, false);
    }


    public static void debugLog(String pszTag, String pszLogMessage, boolean pbWriteToFile) {
        writeLog(pszTag, pszLogMessage, LogOptions.eDEBUG, pbWriteToFile);
    }

    public static void infoLog(String pszLogMessage) {
        writeLog(TAG, pszLogMessage, LogOptions.eINFO, false);
    }

    public static void infoLog(String pszTag, String pszLogMessage) {
        writeLog(pszTag, pszLogMessage, LogOptions.eINFO, false);
    }

    public static void infoLog(String pszTag, String pszLogMessage, boolean pbWriteToFile) {
        writeLog(pszTag, pszLogMessage, LogOptions.eINFO, pbWriteToFile);
    }

    public static void infoLog(String pszLogMessage, boolean pbWriteToFile) {
        writeLog(TAG, pszLogMessage, LogOptions.eINFO, pbWriteToFile);
    }

    private static void writeLog(String pszTag, String pszLogMessage, LogOptions peLogOption, boolean pbWriteToFile) {
        writeLog(pszTag, pszLogMessage, peLogOption, pbWriteToFile, null);
    }

    /**
     * Logcat output always happens. pbWriteToFile decides whether the message is also appended
     * to the file. If init() has not run, instance is null and the resulting exception is
     * swallowed below.
     */
    private static void writeLog(String pszTag, final String csLogMessage, LogOptions peLogOption, boolean pbWriteToFile, TextView uiTextView) {
        try {
            // An empty or null tag falls back to TAG.
            if (CommonMethods.isEmpty(pszTag)) {
                pszTag = TAG;
            }
            if (uiTextView != null) {
                // The TextView update runs on the calling thread, so callers that pass one must be
                // on the UI thread.
                uiTextView.setText(uiTextView.getText() + csLogMessage);
                View viewParent = (View) uiTextView.getParent();

                // keep the newest text visible when shown inside a ScrollView
                if (viewParent instanceof ScrollView) {
                    ScrollView scrolling = (ScrollView) viewParent;
                    scrolling.fullScroll(View.FOCUS_DOWN);
                }
            }
            switch (peLogOption) {
                case eDEBUG:
                    Log.d(pszTag, csLogMessage);
                    break;
                case eINFO:
                    Log.i(pszTag, csLogMessage);
                    break;
                case eWARNING:
                    Log.w(pszTag, csLogMessage);
                    break;
                case eERROR:
                    Log.e(pszTag, csLogMessage);
                    break;
            }
            if (pbWriteToFile) {
                // Only the file append goes to the executor. The message is final so the Runnable
                // can capture it.
                instance.singleThreadedExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        writeTextToFile(csLogMessage, true);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void writeInitialInformation() {
        try {
            // Each line is written without a timestamp. Because logFile now exists, these nested
            // writeTextToFile calls skip the creation branch and do not recurse further.
            writeTextToFile(APP_VERSION + instance.appVersion, false);
            writeTextToFile(PACKAGE_NAME + instance.appName, false);
            writeTextToFile(MANUFECTURER + Build.MANUFACTURER, false);
            writeTextToFile(MODEL + Build.MODEL, false);
            writeTextToFile(BRAND + Build.BRAND + "\n\n", false);
            writeTextToFile(ANDROID_VERSION + Build.VERSION.SDK_INT, false);
            writeTextToFile("Free Storage:" + getFreeStorage(), false);
            isLogFileCreatedforFirstTime = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void writeFreeStorageInFile() {
        writeTextToFile("Free Storage Internal:" + getFreeStorage(), false);
        writeTextToFile("Free Storage RAM:" + getFreeStorageRam(), false);
    }

    private static void writeTextToFile(String csTextToWrite, boolean abPrintDateTime) {
        // Creating the file and writing its header happen inside the first append, so a new day's
        // file always starts with the device details.
        if (!logFile.exists()) {   // Create the file
            try {
                Log.d(TAG, "logFile.createNewFile()");
                logFile.createNewFile();
                writeInitialInformation();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "logFile.createNewFile() exception");
            }
        }
        // commas would split the CSV columns, so they are replaced with dashes
        csTextToWrite = csTextToWrite.replace(",", "-");

        // The timestamp uses the same "yyyy-dd-MM" date order as the file names, with ":" between
        // hour and minute, so it contains no comma.
        String currentDateTimeString = CommonMethods.unixToStringDateTime("yyyy-dd-MM-HH:mm", System.currentTimeMillis());

        if (abPrintDateTime) {
            // The timestamp becomes the first CSV column and the message the second.
            csTextToWrite = currentDateTimeString + "," + csTextToWrite;
        }

        try {
            FileWriter fileWriter = new FileWriter(logFile, true);

            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.append(csTextToWrite);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "writeTextToFile: " + e.getMessage());
        }
    }

    private static String getDateTimeInString(long alTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS a", Locale.US);
        formatter.setTimeZone(Calendar.getInstance().getTimeZone());
        return formatter.format(new Date(alTime));
    }

    private static String getFreeStorage() {
        StatFs mStatfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long byteSize = mStatfs.getBlockSizeLong();
        long availableblock = mStatfs.getAvailableBlocksLong();
        // Bytes per block times available blocks, divided by 1 MiB. For example, 4096 × 262144
        // blocks = 1 GiB gives 1024MB.
        long AvailableMB = (byteSize * availableblock) / (1024 * 1024);
        Log.e("", "Available MB : " + AvailableMB);
        return AvailableMB + "MB";
    }

    private static String getFreeStorageRam() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // 0x100000 is 1 MiB. The long division happens before widening to double, so 1.5 MiB
            // of free memory prints as 1.0.
            double availableMB = (mi.availMem / 0x100000L);
            Log.e("", "Available MB : " + availableMB);
            return "Available = " + availableMB + "MB Total = " + (mi.totalMem / 0x100000L) + "MB";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Error In Getting Ram = " + ex.getMessage();
        }
    }

    private static String getApplicationName() {
        ApplicationInfo applicationInfo = myContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // When no label resource is set (labelRes 0), the literal label from the manifest is used
        // instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : myContext.getString(stringId);
    }


    /**
     * Packs the whole log folder, not just today's file, into log.zip under external-storage
     * Temp/TorteNoLog. Returns that path, or null if any step throws.
     */
    public static String getLogFileInZip(Context context) {
        try {
            File logfilePath = getLogFilePath(context);
            if (!logfilePath.exists()) {
                logfilePath.mkdirs();
            }

            File file = new File(getLogFileTemporaryPath(context), "log.zip");
            ZipArchive.zip(logfilePath.getAbsolutePath(), file.getAbsolutePath(), "<ZIP_PASSWORD>");
            return file.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, "getLogFileInZip: " + ex.getMessage());
            return null;
        }
    }

    public static File getLogFilePath(Context context) {

        // getDir gives an app-private directory. The nested "logFile" folder is created here, but
        // the returned TorteNoLog folder is not.
        File logFilePath = context.getDir("TorteNo", Context.MODE_PRIVATE);
        File mypath = new File(logFilePath, "logFile");
        if (!mypath.exists()) {
            mypath.mkdir();
        }

        return new File(mypath.getAbsolutePath() + T_LogFileFolder);

    }

    /**
     * Creates Temp and then Temp/TorteNoLog under external storage, one level at a time with
     * mkdir. It returns the folder whether or not creation succeeded.
     */
    public static File getLogFileTemporaryPath(Context context) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Temp");
        if (!file.exists()) {
            file.mkdir();
        }
        File file2 = new File(file.getAbsolutePath() + "/TorteNoLog");
        if (!file2.exists()) {
            try {
                file2.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
                return file2;
            }
        }
        return file2;
    }

    /**
     * Selects which Log level writeLog uses.
     */
    private enum LogOptions {
        eDEBUG,
        eINFO,
        eWARNING,
        eERROR;
    }
}
