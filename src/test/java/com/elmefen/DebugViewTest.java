/*
 * Checks that initDebug fills an EditText with the newest 30 of 35 logged debug entries, newest
 * first, and fills a TextView with a time in yyyy-MM-dd HH:mm:ss form.
 */
package com.elmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class DebugViewTest extends AdTestBase {

	@Test
	public void initDebugShowsTheNewest30EntriesNewestFirst() throws Exception {
		// The list is cleared first so only the 35 entries below count: entry 35 is the newest,
		// and entries 1 to 5 fall outside the 30 shown.
		Config.debugList.clear();
		for (int i = 1; i <= 35; i++) {
			Config.LogDebug("T", "entry " + i);
		}
		TextView timer = new TextView(activity);
		EditText text = new EditText(activity);
		adControl.initDebug(timer, text);

		// The text may arrive later, so the test polls for up to 5 seconds and runs the main
		// looper between naps.
		long end = System.currentTimeMillis() + 5000;
		while (text.getText().length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			idle();
		}
		String[] lines = text.getText().toString().split("\n");
		assertEquals(30, lines.length);
		assertTrue(lines[0], lines[0].endsWith("@T] entry 35"));
		assertTrue(lines[29], lines[29].endsWith("@T] entry 6"));
		assertTrue(timer.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
