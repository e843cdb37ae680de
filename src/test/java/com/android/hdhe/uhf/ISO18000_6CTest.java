/*
 * Drives the ISO18000_6C screen through its widgets against UhfModule, which SerialPort's streams
 * lead to, and checks the latest toast or the read-data text. Tests that write, lock or kill then
 * read or write again to see the tag's changed state.
 */
package com.android.hdhe.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ISO18000_6CTest {

	private static final String EPC = "300833B2DDD9014000000001";
	private static final int RESERVE = 0, EPC_BANK = 1, USER = 3;

	private ActivityController<ISO18000_6C> controller;
	private ISO18000_6C activity;

	private void open(String tags) {
		// Set before setup(), since UhfModule reads its tags from this property only when it is
		// constructed.
		System.setProperty("uhf.tags", tags);
		controller = Robolectric.buildActivity(ISO18000_6C.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		System.clearProperty("uhf.tags");
		System.clearProperty("uhf.port");
		controller.pause().stop().destroy();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void fill(int bank, String addr, String length, String password) {
		((Spinner) activity.findViewById(R.id.spinner_membank)).setSelection(bank);
		shadowOf(Looper.getMainLooper()).idle();
		type(R.id.edittext_addr, addr);
		type(R.id.edittext_length, length);
		type(R.id.editTextPassword, password);
	}

	private String tap(int id) {
		// Cleared first so that a click which shows no toast returns null, and the tests take that
		// null as success.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private String readData() {
		return ((EditText) activity.findViewById(R.id.linearLayout_readData)).getText().toString();
	}

	private String write(int bank, String addr, String data, String password) {
		fill(bank, addr, "", password);
		type(R.id.edittext_write, data);
		return tap(R.id.button_write);
	}

	/**
	 * After CRC and PC, words 2 to 7 of the EPC bank hold the 12 EPC bytes, so reading 6 words
	 * from word 2 returns the EPC itself.
	 */
	@Test
	public void readShowsTheEpcAndTheWordsRead() {
		open(EPC);
		fill(EPC_BANK, "2", "6", "");
		assertNull(tap(R.id.button_read));
		assertEquals(" EPC:" + EPC + "\n Data:" + EPC + "\n\n", readData());
	}

	@Test
	public void readRefusesEmptyOrZeroInputAndToastsAFailedRead() {
		open(EPC);
		fill(USER, "", "2", "");
		assertEquals("起始地址和数据长度不能为空", tap(R.id.button_read));
		fill(USER, "0", "", "");
		assertEquals("起始地址和数据长度不能为空", tap(R.id.button_read));
		fill(USER, "0", "0", "");
		assertEquals("数据长度不能为0", tap(R.id.button_read));
		fill(USER, "99999999999", "2", "");
		assertEquals("起始地址和数据长度输入有误", tap(R.id.button_read));
		// The tag's access password is zero, so UhfModule rates 12345678 as WRONG and the read
		// fails, leaving the box empty.
		fill(USER, "0", "2", "12345678");
		assertEquals("读取数据失败", tap(R.id.button_read));
		assertEquals("", readData());
	}

	/**
	 * The zero password matches the tag's own, so access is SECURED. ABC fills word 1 as AB C0
	 * while words 0 and 2 stay zero, so 3 words read from word 0 give 0000ABC00000.
	 */
	@Test
	public void writePadsAnOddDigitCountAndTheReadReturnsIt() {
		open(EPC);
		assertEquals("写数据成功", write(USER, "1", "ABC", "00000000"));
		fill(USER, "0", "3", "");
		tap(R.id.button_read);
		assertEquals(" EPC:" + EPC + "\n Data:0000ABC00000\n\n", readData());
	}

	@Test
	public void writeChecksItsInput() {
		open(EPC);
		assertEquals("起始地址输入有误", write(USER, "", "AB", "00000000"));
		assertEquals("密码输入有误", write(USER, "0", "AB", "1234"));
		assertEquals("写入数据为空，请输入", write(USER, "0", "", "00000000"));
		assertEquals("写入的数据有误，请重新输入", write(USER, "0", "ABCX", "00000000"));
		assertEquals("写数据失败", write(USER, "0", "ABCD", "12345678"));
	}

	@Test
	public void writeFailsWithNoTagInTheField() {
		open("");
		assertEquals("写数据失败", write(USER, "0", "ABCD", "00000000"));
		fill(USER, "0", "1", "");
		assertEquals("读取数据失败", tap(R.id.button_read));
	}

	/**
	 * Writing RESERVED words 2 and 3 sets the access password. Lock type 1 is odd, so USER writes
	 * made with the zero password (OPEN) are refused while the right password (SECURED) still
	 * writes; type 0 lifts the lock.
	 */
	@Test
	public void lockKeepsTheUserBankFromAnOpenTagUntilOpened() {
		open(EPC);
		assertEquals("写数据成功", write(RESERVE, "2", "12345678", "00000000"));
		lock("12345678", 1);
		assertEquals("写数据失败", write(USER, "0", "ABCD", "00000000"));
		assertEquals("写数据成功", write(USER, "0", "ABCD", "12345678"));
		lock("12345678", 0);
		assertEquals("写数据成功", write(USER, "0", "ABCD", "00000000"));
	}

	private void lock(String password, int lockType) {
		((Spinner) activity.findViewById(R.id.spinner_lock_type)).setSelection(lockType);
		shadowOf(Looper.getMainLooper()).idle();
		type(R.id.editTextPassword, password);
		tap(R.id.button_lock_6c);
	}

	/**
	 * RESERVED words 0 and 1 hold the kill password; a match removes the tag from UhfModule's
	 * field, so the next read fails.
	 */
	@Test
	public void killTakesTheTagOutOfTheField() {
		open(EPC);
		assertEquals("写数据成功", write(RESERVE, "0", "87654321", "00000000"));
		type(R.id.edit_kill_password, "87654321");
		tap(R.id.button_kill_6c);
		fill(EPC_BANK, "2", "6", "");
		assertEquals("读取数据失败", tap(R.id.button_read));
	}

	/**
	 * SerialPort's constructor throws for any port but 14; the lock, kill and clear taps only have
	 * to complete without throwing.
	 */
	@Test
	public void jobsFailAndTheScreenClosesWhenThePortDidNotOpen() {
		System.setProperty("uhf.port", "14");
		open(EPC);
		fill(USER, "0", "1", "");
		assertEquals("读取数据失败", tap(R.id.button_read));
		assertEquals("写数据失败", write(USER, "0", "ABCD", "00000000"));
		tap(R.id.button_lock_6c);
		tap(R.id.button_kill_6c);
		tap(R.id.buttonReadClear);
	}

	/**
	 * UhfModule queues one reply for each command. Had the firmware reply from the clear button
	 * been left unread, the read would take it, see a command byte other than its own and fail; a
	 * read with no toast that shows the EPC proves the reply was taken.
	 */
	@Test
	public void firmwareReplyIsTakenBeforeTheNextCommand() {
		open(EPC);
		tap(R.id.buttonReadClear);
		fill(EPC_BANK, "2", "6", "");
		assertNull(tap(R.id.button_read));
		assertEquals(" EPC:" + EPC + "\n Data:" + EPC + "\n\n", readData());
	}
}
