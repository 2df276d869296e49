/*
 * Tests BwLogger's memory log, file output, exception lines, crash handler and uploads under
 * Robolectric. setUp nulls the database singleton and drains the memory log, so each test starts
 * empty. Static switches such as ToFile and LogUploadURL are set inside the test that needs them.
 * The crash test turns System.exit into a catchable exception through a SecurityManager, and the
 * upload test runs CrashLogService on a free port.
 */
package com.zennerex.supportlib.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.zennerex.supportlib.MetaData;
import com.zennerex.supportlib.debug.BwLogDbHelper.LogData;

import crashlog.CrashLogService;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BwLoggerTest {

	Context context;

	@Before
	public void setUp() {
		BwLogDbHelper.INSTANCE = null;
		// GetMemoryLog returns the lines and empties the log, so calling it here throws away
		// whatever earlier tests left.
		BwLogger.GetMemoryLog();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void memoryLogKeepsTheLastLinesOldestFirstAndEmpties() {
		BwLogger.v("T", "one");
		BwLogger.i("T", "two");
		BwLogger.d("T", "three");
		BwLogger.w("T", "four");
		BwLogger.e("T", "five");
		List<String> expected = List.of("[VERBS]:[T] : one\n", "[_INFO]:[T] : two\n", "[DEBUG]:[T] : three\n",
				"[WARNING]:[T] : four\n", "[ERROR]:[T] : five\n");
		assertEquals(expected, BwLogger.GetMemoryLog());
		assertEquals(0, BwLogger.GetMemoryLog().size());

		for (int i = 0; i < BwLogger.LogSize + 3; i++)
			BwLogger.d("T", "line " + i);
		ArrayList<String> log = BwLogger.GetMemoryLog();
		assertEquals(BwLogger.LogSize, log.size());
		assertEquals("[DEBUG]:[T] : line 3\n", log.get(0));
		assertEquals("[DEBUG]:[T] : line " + (BwLogger.LogSize + 2) + "\n", log.get(BwLogger.LogSize - 1));
	}

	@Test
	public void toFileAppendsEachLineAfterItsTime() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory() + "/IhcApp.txt");
		// Lines are appended, so the file is deleted first in order to count only this test's two
		// lines.
		file.delete();
		BwLogger.ToFile = true;
		try {
			long before = System.currentTimeMillis();
			BwLogger.i("T", "to file");
			BwLogger.e("T", "again");
			List<String> lines = Files.readAllLines(file.toPath());
			assertEquals(2, lines.size());
			String time = BwLogger.GetTSString(before);
			assertTrue(lines.get(0), lines.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[_INFO\\]:\\[T\\] : to file"));
			// Only the date, the first ten characters of the time string, is compared, so a second
			// ticking over between logging and checking cannot fail the test.
			assertTrue(lines.get(0).startsWith("[" + time.substring(0, 10)));
			assertTrue(lines.get(1).endsWith("][ERROR]:[T] : again"));
		} finally {
			BwLogger.ToFile = false;
		}
	}

	@Test
	public void exceptionsPutFramesMessageAndClassInTheLog() {
		Exception e = new IllegalStateException("broken here");
		BwLogger.printStackTrace("T", e);
		String log = String.join("", BwLogger.GetMemoryLog());
		// printStackTrace writes one line per frame naming file, class and method, then a __WTF
		// line with the message and the class name.
		assertTrue(log.contains("[EXCEP{0}]:[File:BwLoggerTest.java] [Class:" + getClass().getName() + "]"));
		assertTrue(log.contains("[Method:exceptionsPutFramesMessageAndClassInTheLog]"));
		assertTrue(log.contains("[__WTF]:[T] :  ExcepMsg:broken here ExcepName:java.lang.IllegalStateException"));

		BwLogger.wtfUploadLog("T", "what happened", new RuntimeException("gone"));
		log = String.join("", BwLogger.GetMemoryLog());
		assertTrue(log.contains("[Method:exceptionsPutFramesMessageAndClassInTheLog]"));
		// wtfUploadLog labels the class ExceptionName where printStackTrace writes ExcepName, and
		// its own message comes last.
		assertTrue(log.contains("ExcepMsg:gone ExceptionName:java.lang.RuntimeException"));
		assertTrue(log.endsWith("[__WTF]:[T] : what happened\n"));
	}

	@Test
	public void uncaughtExceptionStoresTheLogAndSchedulesARestart() {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Every permission passes except exit, which throws, so the handler's exit with status 1
		// surfaces here instead of ending the JVM.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		// Init installs the default uncaught-exception handler used below; the previous handler,
		// saved above, is put back in finally.
		BwLogger.Init(context, () -> new MetaData(Activity.class, "crash-user"));
		BwLogger.d("T", "before the crash");
		long before = System.currentTimeMillis();
		System.setSecurityManager(noExit);
		try {
			// Calling the handler directly keeps the test thread alive. The handler stores the
			// memory log as a record headed by the MetaData user name and schedules a restart
			// before it exits.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 1", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		ArrayList<LogData> records = BwLogDbHelper.getInstance(context).getUnuploadedLogRecords();
		assertEquals(1, records.size());
		assertEquals("crash-user", records.get(0).getLogHeading());
		assertTrue(records.get(0).getLog().startsWith("[DEBUG]:[T] : before the crash\n"));
		assertTrue(records.get(0).getLog().contains("ExcepMsg:boom"));

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm fires about five seconds after the crash; the one-second window absorbs the
		// time the handler took.
		assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() < before + 6000);
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
		// The restart intent targets the class that MetaData named, Activity here.
		assertEquals(Activity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Upload results are handled on the main looper, so it is idled on each pass. The loop runs at
	 * least once and gives up after 20 seconds, at which point the assertion fails.
	 */
	static void awaitUploads() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (BwLogger.mLogUploadCount != 0 && System.currentTimeMillis() < end);
		assertEquals(0, (int) BwLogger.mLogUploadCount);
	}

	@Test
	public void processLogsUploadsAndRemovesStoredRecords() throws Exception {
		CrashLogService service = new CrashLogService(0);
		try {
			BwLogDbHelper db = BwLogDbHelper.getInstance(context);
			db.addDatabaseRecord(new LogData(1000, "user", "first log").ToContentValues());
			db.addDatabaseRecord(new LogData(2000, "user", "second log").ToContentValues());
			BwLogger.LogUploadURL = "http://127.0.0.1:" + service.getPort() + CrashLogService.PATH;
			BwLogger.ProcessLogs(context, "proj", "1.2", "device", "user", "secret");
			// Two calls made before any upload ends still give exactly two entries, one per
			// record, as asserted below.
			BwLogger.ProcessLogs(context, "proj", "1.2", "device", "user", "secret");
			awaitUploads();
			assertNull(db.getUnuploadedLogRecords());
			List<Map<String, String>> entries = service.getEntries();
			assertEquals(2, entries.size());
			// Uploads run on separate threads, so the entries may arrive in either order and are
			// matched by ts.
			Map<String, String> first = entries.get(0).get("ts").equals("1000") ? entries.get(0) : entries.get(1);
			assertEquals(Map.of("projectName", "proj", "projectVersion", "1.2", "deviceId", "device", "username", "user",
					"password", "secret", "debugLog", "first log", "ts", "1000"), first);

			db.addDatabaseRecord(new LogData(3000, "user", "kept log").ToContentValues());
			// The service handles only PATH, so this upload fails; the record stays stored and the
			// count still drops to zero.
			BwLogger.LogUploadURL = "http://127.0.0.1:" + service.getPort() + "/BwService/api/unknown";
			BwLogger.ProcessLogs(context, "proj", "1.2", "device", "user", "secret");
			awaitUploads();
			assertEquals("kept log", db.getUnuploadedLogRecords().get(0).getLog());
			// getEntries hands back the live list, so this checks that nothing was added.
			assertEquals(2, entries.size());
		} finally {
			service.stop();
		}
	}
}
