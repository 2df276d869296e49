/*
 * Resets the static INSTANCE so getInstance builds a fresh helper, then adds two records, removes
 * them one at a time by timestamp and reads back what is left.
 */
package com.zennerex.supportlib.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennerex.supportlib.debug.BwLogDbHelper.LogData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BwLogDbHelperTest {

	@Test
	public void recordsAreAddedReadBackAndRemovedByTime() {
		BwLogDbHelper.INSTANCE = null;
		BwLogDbHelper db = BwLogDbHelper.getInstance(RuntimeEnvironment.getApplication());
		// An empty table reads back as null, not as an empty list.
		assertNull(db.getUnuploadedLogRecords());

		db.addDatabaseRecord(new LogData(1500, "heading", "log text").ToContentValues());
		db.addDatabaseRecord(new LogData(2500, "other", "other text").ToContentValues());
		// Only the record whose ts is 2500 goes, leaving the 1500 one with its heading and log
		// intact.
		db.removeLogRecord(2500);
		ArrayList<LogData> records = db.getUnuploadedLogRecords();
		assertEquals(1, records.size());
		assertEquals(1500, records.get(0).getLogTs());
		assertEquals("heading", records.get(0).getLogHeading());
		assertEquals("log text", records.get(0).getLog());

		db.removeLogRecord(1500);
		assertNull(db.getUnuploadedLogRecords());
	}
}
