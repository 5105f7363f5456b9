/*
 * Tests LogCatHelper's level filter and its recording of the app's log into hourly text files in
 * the package's TraceLog directory on external storage. startRecording sets the context and file
 * name, creates any extra files, keeps clear of an hour's last 10 s and starts the helper. The
 * hourly task, run directly here, switches to a file for the current name and hour and keeps only
 * the newest files. stopRecording cancels the timer, stops the helper, then logs one more line so
 * the record thread wakes and can end.
 */
package com.beldetia.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.beldetia.SdkTestBase;
import com.beldetia.sdk.XDeviceApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class LogCatHelperTest extends SdkTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Beldetia/TraceLog/" + app.getPackageName());

    @Test
    public void levelsDecideWhatIsLogged() {
        // At WARN the info line is dropped; OFF then drops even the error, and VERBOSE lets the
        // verbose line through, giving "wev".
        XDeviceApi.startLogHelper(app, LogCatHelper.WARN, null);
        LogCatHelper.LOGI("Lvl", "i");
        LogCatHelper.LOGW("Lvl", "w");
        LogCatHelper.LOGE("Lvl", "e");
        LogCatHelper.setLevel(LogCatHelper.OFF);
        LogCatHelper.LOGE("Lvl", "off");
        LogCatHelper.setLevel(LogCatHelper.VERBOSE);
        LogCatHelper.LOGV("Lvl", "v");
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lvl")) {
            logged += item.msg;
        }
        assertEquals("wev", logged);
    }

    @Test
    public void startRecordsThisHoursAppLogUntilStopped() throws Exception {
        LogCatHelper helper = startRecording("Rec");
        // Taken right after start, which avoids the hour's last 10 s, so this hour matches the
        // file the helper opened.
        String hour = new SimpleDateFormat("yyyyMMddHH").format(System.currentTimeMillis());
        String prefix = new SimpleDateFormat("MM-dd HH:").format(System.currentTimeMillis());
        Log.w("RecTest", "recorded");

        File file = new File(dir, "Rec_" + hour + ".txt");
        String text = waitFor(file, "recorded");
        // The line may follow others and must hold date and time to milliseconds, two numeric ids,
        // level W, tag and message, ending in CRLF.
        assertTrue(text, text.matches("(?s)(.*\n)?" + prefix + "\\d\\d:\\d\\d\\.\\d{3} +\\d+ +\\d+ W RecTest: recorded\r\n.*"));
        assertTrue(helper.task.cancel()); // true only for a task that the timer has scheduled
        stopRecording(helper);
        // The line logged after stop never reaches the file.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("after stop"));
    }

    @Test
    public void hourlyTaskSwitchesFileAndKeepsTheNewest() throws Exception {
        // With a maximum of 3, the stamps sort 2023123123 < 2024010100 < 2024010101 < the current
        // hour, so the two current-hour files and C survive while A and B go; notes.txt has no
        // stamp and is left alone.
        XDeviceApi.setLogMax(3);
        LogCatHelper helper = startRecording("Old", "A_2024010100.txt", "B_2023123123.txt", "C_2024010101.txt", "notes.txt");
        String hour = new SimpleDateFormat("yyyyMMddHH").format(System.currentTimeMillis());
        LogCatHelper.setFileName("New");
        // Running the task directly switches to New_<hour> within the same hour, without waiting
        // for the timer.
        helper.task.run();
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"C_2024010101.txt", "New_" + hour + ".txt", "Old_" + hour + ".txt", "notes.txt"}, names);

        Log.i("TaskTest", "one");
        Log.i("TaskTest", "two");
        assertTrue(waitFor(new File(dir, "New_" + hour + ".txt"), "TaskTest: two").contains("TaskTest: two"));
        stopRecording(helper);
        // After the switch, new lines go only to the new file, not to Old.
        assertFalse(new String(Files.readAllBytes(new File(dir, "Old_" + hour + ".txt").toPath())).contains("TaskTest: two"));
    }

    @Test
    public void recordingGoesOnInTheNextHoursFile() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        LogCatHelper helper;
        try {
            // The default zone is set one hour behind only while start runs, so the file opened at
            // start and the file chosen by the task after the zone is restored are named for
            // different hours.
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) - 3600000, "HourBehind"));
            helper = startRecording("Hour");
        } finally {
            TimeZone.setDefault(zone);
        }
        String hour = new SimpleDateFormat("yyyyMMddHH").format(System.currentTimeMillis());
        helper.task.run();
        Log.i("HourTest", "one");
        Log.i("HourTest", "two");
        assertTrue(waitFor(new File(dir, "Hour_" + hour + ".txt"), "HourTest: two").contains("HourTest: two"));
        stopRecording(helper);
    }

    /** Starts recording to name_<hour>.txt, beside the files given, not in the last 10 s of an hour. */
    private LogCatHelper startRecording(String name, String... files) throws Exception {
        LogCatHelper.setContext(app, null);
        LogCatHelper.setFileName(name);
        LogCatHelper helper = LogCatHelper.getInstance();
        for (String file : files) {
            assertTrue(new File(dir, file).createNewFile());
        }
        // Milliseconds left in the hour: at 3 595 000 ms into it, 5 000 remain, and the sleep
        // moves past the hour change before starting.
        long left = 3600000 - System.currentTimeMillis() % 3600000;
        if (left < 10000) {
            Thread.sleep(left);
        }
        helper.start();
        return helper;
    }

    /** Waits at most 10 s for the file to hold text, and returns what it holds. */
    private static String waitFor(File file, String text) throws Exception {
        String content = "";
        // Polls every 20 ms for up to 10 s and returns whatever was read, so the caller's assert
        // reports a miss.
        for (long end = System.currentTimeMillis() + 10000; !content.contains(text) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        return content;
    }

    /** Stops the recorder; the line logged after stop() lets its thread end. */
    private static void stopRecording(LogCatHelper helper) throws Exception {
        // The timer is cancelled first so its task can't run during the stop.
        helper.timer.cancel();
        helper.stop();
        Log.i("LogCatHelperTest", "after stop");
        // The record thread is a private field, reached by reflection to join it.
        Field field = LogCatHelper.class.getDeclaredField("mLogRecordThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(helper);
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
