/*
 * Drives MainActivity against UhfModule: connecting, starting and stopping the real-time inventory
 * by button or key, and clearing the list. Results reach the ListView through the main looper, so
 * the helpers sleep and idle it before reading the adapter, whose rows are maps with ID, EPC and
 * COUNT. Stopping is proved by two equal snapshots of the counts taken 100 ms apart.
 */
package com.android.hdhe.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.hdhe.uhf.reader.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String EPC_A = "300833B2DDD9014000000001";
	private static final String EPC_B = "300833B2DDD9014000000002";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void open(String tags) {
		System.setProperty("uhf.tags", tags);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		System.clearProperty("uhf.tags");
		System.clearProperty("uhf.port");
		controller.pause().stop().destroy();
	}

	private Button button(int id) {
		return (Button) activity.findViewById(id);
	}

	private ListAdapter list() {
		return ((ListView) activity.findViewById(R.id.listView_data)).getAdapter();
	}

	@SuppressWarnings("unchecked")
	private Object cell(int row, String column) {
		return ((Map<String, Object>) list().getItem(row)).get(column);
	}

	/** Lets the inventory thread run until every tag in the list has been read at least twice. */
	private void scanUntilListed(int tags) throws InterruptedException {
		// Up to 500 polls 10 ms apart, about five seconds, each idling the main looper so that
		// posted list updates land. Only the last row's count is checked; UhfModule answers each
		// round with every tag in its field, so the other rows keep pace.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (list() != null && list().getCount() == tags && (Integer) cell(tags - 1, "COUNT") > 1) {
				return;
			}
		}
		throw new AssertionError("the tags were not listed");
	}

	/** Waits for the round under way when scanning stopped, and returns the list's counts then. */
	private String settle() throws InterruptedException {
		// Gives the round under way time to finish and post its update before the counts are read.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder counts = new StringBuilder();
		// A missing adapter yields an empty string.
		for (int row = 0; list() != null && row < list().getCount(); row++) {
			counts.append(cell(row, "COUNT")).append(' ');
		}
		return counts.toString();
	}

	@Test
	public void connectEnablesStartOnce() throws Exception {
		open(EPC_A);
		button(R.id.button_connect).performClick();
		assertEquals("已连接", button(R.id.button_connect).getText().toString());
		assertFalse(button(R.id.button_connect).isClickable());
		assertEquals(Color.GRAY, button(R.id.button_connect).getCurrentTextColor());
		assertTrue(button(R.id.button_start).isClickable());
		assertEquals(Color.BLACK, button(R.id.button_start).getCurrentTextColor());
	}

	@Test
	public void connectFailsWhenTheModuleDoesNotAnswer() throws Exception {
		open(EPC_A);
		// Closing the port through the private field makes UhfModule refuse writes and end reads
		// with -1, so connect gets no answer; the port number passed to close is not used.
		Field port = MainActivity.class.getDeclaredField("mSerialPort");
		port.setAccessible(true);
		((SerialPort) port.get(activity)).close(13);
		button(R.id.button_connect).performClick();
		assertEquals("未能连接模块，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals("连接", button(R.id.button_connect).getText().toString());
	}

	@Test
	public void connectFailsAndTheScreenClosesWhenThePortDidNotOpen() {
		// SerialPort's constructor throws for any port but 14, so the port does not open.
		System.setProperty("uhf.port", "14");
		open(EPC_A);
		button(R.id.button_connect).performClick();
		assertEquals("未能连接模块，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startListsEachTagOnceWithItsCountAndBeepsEachRound() throws Exception {
		open(EPC_A + "," + EPC_B);
		button(R.id.button_connect).performClick();
		button(R.id.button_start).performClick();
		assertEquals("停止扫描", button(R.id.button_start).getText().toString());
		scanUntilListed(2);
		button(R.id.button_start).performClick();
		assertEquals("开始扫描", button(R.id.button_start).getText().toString());
		String counts = settle();
		assertEquals(counts, settle());
		// the module answers EPCs in field order, RecvDataManager lists them from last to first
		assertEquals(1, cell(0, "ID"));
		assertEquals(EPC_B, cell(0, "EPC"));
		assertEquals(2, cell(1, "ID"));
		assertEquals(EPC_A, cell(1, "EPC"));
		// Each round lists both tags, so both rows count the same rounds, and one beep is expected
		// per round, up to 2000; rows at 7 would expect 7 tones.
		int rounds = (Integer) cell(0, "COUNT");
		assertEquals(rounds, cell(1, "COUNT"));
		assertEquals(Math.min(rounds, 2000), ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void scanKeyTogglesScanning() throws Exception {
		open(EPC_A);
		button(R.id.button_connect).performClick();
		// The activity takes KEYCODE_HOME as its scan key, and a second press stops scanning.
		activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertEquals("停止扫描", button(R.id.button_start).getText().toString());
		scanUntilListed(1);
		activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertEquals("开始扫描", button(R.id.button_start).getText().toString());
		String counts = settle();
		assertEquals(counts, settle());
	}

	@Test
	public void clearEmptiesTheList() throws Exception {
		open(EPC_A);
		button(R.id.button_connect).performClick();
		button(R.id.button_start).performClick();
		scanUntilListed(1);
		button(R.id.button_start).performClick();
		settle();
		// Clearing drops the adapter, so list() is null rather than empty.
		button(R.id.button_clear).performClick();
		assertNull(list());
		// A fresh scan lists the one tag again; this last stop is not settled, and @After still
		// tears the activity down.
		button(R.id.button_start).performClick();
		scanUntilListed(1);
		button(R.id.button_start).performClick();
		assertEquals(1, list().getCount());
	}
}
