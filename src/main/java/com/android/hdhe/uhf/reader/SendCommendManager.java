package com.android.hdhe.uhf.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the module's commands as frames (Head Len Address Cmd Data Check) and reads every reply
 * through a RecvDataManager.
 */
public class SendCommendManager {

	static final byte HEAD = (byte) 0xA0;
	static final byte ADDRESS = 0x01;
	static final byte SUCCESS = 0x10;
	static final byte CMD_SET_BAUDRATE = 0x71;
	private static final byte CMD_GET_FIRMWARE = 0x72;
	private static final byte CMD_READ = (byte) 0x81;
	private static final byte CMD_WRITE = (byte) 0x82;
	private static final byte CMD_LOCK = (byte) 0x83;
	private static final byte CMD_KILL = (byte) 0x84;
	static final byte CMD_INVENTORY_REAL_TIME = (byte) 0x89;
	private static final byte BAUDRATE_115200 = 0x04;

	private InputStream in;
	private OutputStream out;
	private RecvDataManager recvManager;

	public SendCommendManager(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		this.recvManager = new RecvDataManager(in);
	}

	/**
	 * The two's complement of the low byte of the sum of the first len bytes.
	 */
	public static byte checkSum(byte[] buf, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += buf[i];
		}
		return (byte) (~sum + 1);
	}

	/**
	 * Head Len Address Cmd Data Check
	 */
	static byte[] frame(byte cmd, byte... data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = HEAD;
		frame[1] = (byte) (data.length + 3);
		frame[2] = ADDRESS;
		frame[3] = cmd;
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 1] = checkSum(frame, frame.length - 1);
		return frame;
	}

	private boolean sendCMD(byte cmd, byte... data) {
		try {
			out.write(frame(cmd, data));
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends a command and returns the Data of its reply, or null when no valid reply to it came.
	 */
	private byte[] sendAndRecv(byte cmd, byte... data) {
		if (!sendCMD(cmd, data)) {
			return null;
		}
		byte[] recv = recvManager.getRecvData(in);
		if (recv == null || recvManager.isRecvData(recv) != 0 || recv[3] != cmd) {
			return null;
		}
		return Arrays.copyOfRange(recv, 4, recv.length - 1);
	}

	/**
	 * True when a tag operation's reply carries the success code before AntID and its count.
	 */
	private boolean tagOperation(byte cmd, byte... data) {
		byte[] reply = sendAndRecv(cmd, data);
		return reply != null && reply.length > 3 && reply[reply.length - 3] == SUCCESS;
	}

	private static byte[] password(byte[] password) {
		return Arrays.copyOf(password, 4);
	}

	private static byte[] join(byte[] first, byte... second) {
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	public boolean setBaudrate() {
		// recvSetBaud reads two replies and checks the second, so the frame goes out twice.
		return sendCMD(CMD_SET_BAUDRATE, BAUDRATE_115200) && sendCMD(CMD_SET_BAUDRATE, BAUDRATE_115200)
				&& recvManager.recvSetBaud();
	}

	/**
	 * One real-time inventory round: the EPCs seen, empty when no tag answered.
	 */
	public List<byte[]> inventoryRealTime() {
		List<byte[]> epcs = new ArrayList<byte[]>();
		if (sendCMD(CMD_INVENTORY_REAL_TIME, (byte) 0x01)) {
			for (String epc : recvManager.recvInventoryRealTime()) {
				epcs.add(Tools.HexString2Bytes(epc));
			}
		}
		return epcs;
	}

	/**
	 * The tag's EPC followed by the words read, or null when the read fails.
	 */
	public byte[] readFrom6C(int memBank, int wordAddr, int wordCount, byte[] accessPassword) {
		byte[] reply = sendAndRecv(CMD_READ, join(new byte[] { (byte) memBank, (byte) wordAddr, (byte) wordCount },
				password(accessPassword)));
		if (reply == null || reply.length < 6) {
			return null;
		}
		// TagCount(2) DataLen PC(2)+EPC+CRC(2)+data ReadLen AntID ReadCount
		int dataLen = reply[2] & 0xFF;
		int readLen = reply[3 + dataLen] & 0xFF;
		byte[] epc = Arrays.copyOfRange(reply, 5, 3 + dataLen - readLen - 2);
		return join(epc, Arrays.copyOfRange(reply, 3 + dataLen - readLen, 3 + dataLen));
	}

	/**
	 * Writes dataLen bytes of data from word addr; an odd last byte is padded to a whole word.
	 */
	public boolean writeTo6C(byte[] password, int memBank, int addr, int dataLen, byte[] data) {
		int wordCount = (dataLen + 1) / 2;
		return tagOperation(CMD_WRITE, join(join(password(password), (byte) memBank, (byte) addr, (byte) wordCount),
				Arrays.copyOf(data, wordCount * 2)));
	}

	public boolean lock6C(byte[] password, int lockBank, int lockType) {
		return tagOperation(CMD_LOCK, join(password(password), (byte) lockBank, (byte) lockType));
	}

	public boolean kill6C(byte[] killPassword) {
		return tagOperation(CMD_KILL, password(killPassword));
	}

	/**
	 * The firmware version as Major, Minor, or null.
	 */
	public byte[] getFirmware() {
		byte[] reply = sendAndRecv(CMD_GET_FIRMWARE);
		return reply != null && reply.length == 2 ? reply : null;
	}
}
