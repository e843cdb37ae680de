/*
 * Checks RecvDataManager's frame validation and its parsing of one real-time inventory round.
 * Frames are written as hex without their check byte, and framed() appends it with
 * SendCommendManager.checkSum; inventory() feeds a round through an InputStream that caps each
 * read, to show that a round split across reads is still put together.
 */
package com.android.hdhe.uhf.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecvDataManagerTest {

	private static final String TAG_A = "A0130189003000300833B2DDD9014000000001C8";
	private static final String TAG_B = "A0130189003000300833B2DDD9014000000002C8";
	private static final String END = "A00A018900000200000002";
	private static final String END_NO_TAG = "A00A018900000000000000";

	private final RecvDataManager recv = new RecvDataManager();

	private static String framed(String frame) {
		byte[] bytes = Tools.HexString2Bytes(frame);
		return frame + Tools.Bytes2HexString(new byte[] { SendCommendManager.checkSum(bytes, bytes.length) }, 1);
	}

	/** The round's bytes arrive a piece of at most the given size a read. */
	private List<String> inventory(String round, final int piece) {
		return new RecvDataManager(new ByteArrayInputStream(Tools.HexString2Bytes(round)) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// With a piece of 5, each read returns at most 5 bytes, so a 21-byte tag frame
				// takes at least five reads.
				return super.read(b, off, Math.min(len, piece));
			}
		}).recvInventoryRealTime();
	}

	@Test
	public void isRecvDataRefusesShortHeadlessMislengthAndMischeckedFrames() {
		// The check byte is the two's complement of the low byte of the sum: A0+04+01+71+04 =
		// 0x11A, low byte 1A, complement E6. The next lines fail, in order, on length, head A1,
		// Len 05 against 4 bytes and check byte E7.
		assertEquals(0, recv.isRecvData(Tools.HexString2Bytes("A004017104E6")));
		assertEquals(-1, recv.isRecvData(Tools.HexString2Bytes("A0040171")));
		assertEquals(-2, recv.isRecvData(Tools.HexString2Bytes("A104017104E6")));
		assertEquals(-3, recv.isRecvData(Tools.HexString2Bytes("A005017104E6")));
		assertEquals(-4, recv.isRecvData(Tools.HexString2Bytes("A004017104E7")));
	}

	@Test
	public void inventoryRoundSplitsIntoItsEpcsLastFirst() {
		assertEquals(Arrays.asList("300833B2DDD9014000000002", "300833B2DDD9014000000001"),
				inventory(framed(TAG_A) + framed(TAG_B) + framed(END), 512));
		assertEquals(Arrays.asList(), inventory(framed(END_NO_TAG), 512));
	}

	@Test
	public void inventoryRoundIsReadWholeOverSeveralReads() {
		assertEquals(Arrays.asList("300833B2DDD9014000000002", "300833B2DDD9014000000001"),
				inventory(framed(TAG_A) + framed(TAG_B) + framed(END), 5));
	}
}
