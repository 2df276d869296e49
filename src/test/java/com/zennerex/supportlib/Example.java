package com.zennerex.supportlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.zennerex.supportlib.debug.BwLogDbHelper;
import com.zennerex.supportlib.debug.BwLogDbHelper.LogData;
import com.zennerex.supportlib.debug.BwLogger;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A calling app's part, under Robolectric: logs, stores a crash record and uploads it to the
 * crash-log stand-in on 127.0.0.1:8080 (java stubs/crashlog/CrashLogService.java 8080).
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MetaData metaData = new MetaData(Activity.class, "example-user");
		BwLogger.Init(context, () -> metaData);
		BwLogger.i("Example", "app started");
		BwLogger.w("Example", "something looks wrong");

		// GetMemoryLog empties the memory log as it returns it; the joined lines become the
		// record's log text, headed by the user name.
		String log = String.join("", BwLogger.GetMemoryLog());
		BwLogDbHelper.getInstance(context).addDatabaseRecord(
				new LogData(System.currentTimeMillis(), metaData.getUsername(), log).ToContentValues());
		System.out.println("stored log:\n" + log);

		BwLogger.LogUploadURL = "http://127.0.0.1:8080/BwService/api/crashlogentries/add";
		BwLogger.ProcessLogs(context, "Example", "1.0", "device-1", metaData.getUsername(), "secret");
		long end = System.currentTimeMillis() + 20000;
		// Idling the main looper lets the upload results posted there be handled; the 20-second
		// deadline ends the wait if no server answers.
		while (BwLogger.mLogUploadCount > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null means no record is left.
		ArrayList<LogData> left = BwLogDbHelper.getInstance(context).getUnuploadedLogRecords();
		System.out.println("records left in the database: " + (left == null ? 0 : left.size()));
	}
}
