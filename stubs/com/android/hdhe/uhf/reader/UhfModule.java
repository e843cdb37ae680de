package com.android.hdhe.uhf.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the handheld's UHF reader module, which can't be had here. It answers the frames
 * written to the serial port from its own state: the tags in its field come from the system
 * property uhf.tags (comma-separated EPCs of 24 hex digits), each with RESERVED, EPC, TID and USER
 * memory. Read, write, lock and kill act on the first tag in the field. Each read of the port
 * hands over one command's reply, waiting until there is one; it gives -1 once the port is closed.
 */
class UhfModule {

	private static final byte FAILURE = 0x11;
	private static final byte[] FIRMWARE = { 1, 0 };
	private static final byte[] ZERO = new byte[4];
	private static final int WRONG = -1, OPEN = 0, SECURED = 1;

	private final List<Tag> field = new ArrayList<Tag>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final LinkedList<byte[]> replies = new LinkedList<byte[]>();
	private boolean powered;
	private boolean closed;

	UhfModule() {
		for (String epc : System.getProperty("uhf.tags", "").split(",")) {
			if (!epc.trim().isEmpty()) {
				field.add(new Tag(Tools.HexString2Bytes(epc.trim())));
			}
		}
	}

	synchronized void setPowered(boolean powered) {
		this.powered = powered;
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}

	synchronized int nextReply(byte[] b, int off, int len) throws IOException {
		while (replies.isEmpty() && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (closed) {
			return -1;
		}
		byte[] reply = replies.removeFirst();
		int n = Math.min(len, reply.length);
		System.arraycopy(reply, 0, b, off, n);
		if (n < reply.length) {
			replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
		}
		return n;
	}

	/**
	 * Takes bytes off the line and answers each whole frame among them. An unpowered module hears
	 * nothing.
	 */
	synchronized void receive(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("serial port closed");
		}
		if (!powered) {
			return;
		}
		received.write(b, off, len);
		byte[] buf = received.toByteArray();
		int at = 0;
		while (at < buf.length) {
			if (buf[at] != SendCommendManager.HEAD) {
				send(frame(0, FAILURE));
				at = buf.length;
			} else if (at + 1 < buf.length && at + 2 + (buf[at + 1] & 0xFF) <= buf.length) {
				int end = at + 2 + (buf[at + 1] & 0xFF);
				answer(Arrays.copyOfRange(buf, at, end));
				at = end;
			} else {
				break;
			}
		}
		received.reset();
		received.write(buf, at, buf.length - at);
	}

	private void send(byte[] reply) {
		replies.add(reply);
		notifyAll();
	}

	private static byte[] frame(int cmd, byte... data) {
		return SendCommendManager.frame((byte) cmd, data);
	}

	private void answer(byte[] frame) {
		int cmd = frame.length > 3 ? frame[3] & 0xFF : 0;
		if (new RecvDataManager().isRecvData(frame) != 0 || frame[2] != SendCommendManager.ADDRESS) {
			send(frame(cmd, FAILURE));
			return;
		}
		byte[] d = Arrays.copyOfRange(frame, 4, frame.length - 1);
		Tag tag = field.isEmpty() ? null : field.get(0);
		byte[] reply = null;
		if (cmd == 0x71 && d.length == 1 && (d[0] == 0x03 || d[0] == 0x04)) {
			reply = new byte[] { SendCommendManager.SUCCESS };
		} else if (cmd == 0x72 && d.length == 0) {
			reply = FIRMWARE;
		} else if (cmd == 0x89 && d.length == 1) {
			send(inventory(d[0]));
			return;
		} else if (tag != null && cmd == 0x81 && d.length == 7) {
			reply = read(tag, d[0], d[1], d[2], access(tag, d, 3));
		} else if (tag != null && cmd == 0x82 && d.length > 7 && d.length == 7 + 2 * d[6]) {
			reply = write(tag, d, access(tag, d, 0));
		} else if (tag != null && cmd == 0x83 && d.length == 6) {
			reply = lock(tag, d[4], d[5], access(tag, d, 0));
		} else if (tag != null && cmd == 0x84 && d.length == 4) {
			reply = kill(tag, d);
		}
		send(frame(cmd, reply == null ? new byte[] { FAILURE } : reply));
	}

	/**
	 * SECURED when the password given is the tag's access password, OPEN when a zero one is given
	 * to a tag that has another, WRONG otherwise.
	 */
	private static int access(Tag tag, byte[] d, int at) {
		byte[] given = Arrays.copyOfRange(d, at, at + 4);
		if (Arrays.equals(given, Arrays.copyOfRange(tag.banks[0], 4, 8))) {
			return SECURED;
		}
		return Arrays.equals(given, ZERO) ? OPEN : WRONG;
	}

	/**
	 * All the round's frames in one piece: one a tag, then the end frame.
	 */
	private byte[] inventory(int rounds) {
		ByteArrayOutputStream round = new ByteArrayOutputStream();
		int total = 0;
		for (int r = 0; r < rounds; r++) {
			for (Tag tag : field) {
				byte[] data = new byte[16];
				System.arraycopy(tag.banks[1], 2, data, 1, 14);
				data[15] = (byte) 0xC8;
				round.writeBytes(frame(0x89, data));
				total++;
			}
		}
		round.writeBytes(frame(0x89, (byte) 0, (byte) (total >> 8), (byte) total, (byte) (total >> 24),
				(byte) (total >> 16), (byte) (total >> 8), (byte) total));
		return round.toByteArray();
	}

	private static byte[] read(Tag tag, int bank, int addr, int count, int access) {
		if (access == WRONG || !tag.holds(bank, addr, count)) {
			return null;
		}
		return tag.reply(Arrays.copyOfRange(tag.banks[bank], addr * 2, (addr + count) * 2), (byte) (count * 2));
	}

	private static byte[] write(Tag tag, byte[] d, int access) {
		int bank = d[4], addr = d[5], count = d[6];
		if (access == WRONG || !tag.holds(bank, addr, count) || (access == OPEN && tag.locked(bank, addr, count))) {
			return null;
		}
		System.arraycopy(d, 7, tag.banks[bank], addr * 2, count * 2);
		if (bank == 1) {
			tag.updateCrc();
		}
		return tag.reply(new byte[0], SendCommendManager.SUCCESS);
	}

	/**
	 * Needs a secured tag; a bank locked or opened for ever keeps its state.
	 */
	private static byte[] lock(Tag tag, int lockBank, int lockType, int access) {
		if (access != SECURED || lockBank < 1 || lockBank > 5 || lockType < 0 || lockType > 3
				|| tag.locks[lockBank] >= 2) {
			return null;
		}
		tag.locks[lockBank] = lockType;
		return tag.reply(new byte[0], SendCommendManager.SUCCESS);
	}

	/**
	 * Needs the tag's non-zero kill password; a killed tag leaves the field.
	 */
	private byte[] kill(Tag tag, byte[] killPassword) {
		byte[] own = Arrays.copyOfRange(tag.banks[0], 0, 4);
		if (Arrays.equals(own, ZERO) || !Arrays.equals(own, killPassword)) {
			return null;
		}
		field.remove(tag);
		return tag.reply(new byte[0], SendCommendManager.SUCCESS);
	}

	private static class Tag {
		/** RESERVED (kill, access password), EPC (CRC, PC, EPC), TID, USER */
		final byte[][] banks = { new byte[8], new byte[16], new byte[12], new byte[64] };
		/** lock type by LockBank: 1 USER, 2 TID, 3 EPC, 4 access password, 5 kill password */
		final int[] locks = new int[6];

		Tag(byte[] epc) {
			banks[1][2] = 0x30; // PC: six EPC words
			System.arraycopy(epc, 0, banks[1], 4, Math.min(epc.length, 12));
			banks[2][0] = (byte) 0xE2;
			System.arraycopy(banks[1], 8, banks[2], 4, 8);
			updateCrc();
		}

		boolean holds(int bank, int addr, int count) {
			return bank >= 0 && bank < 4 && addr >= 0 && count > 0 && (addr + count) * 2 <= banks[bank].length;
		}

		boolean locked(int bank, int addr, int count) {
			for (int word = addr; word < addr + count; word++) {
				int lockBank = bank == 0 ? (word < 2 ? 5 : 4) : 4 - bank;
				if (locks[lockBank] % 2 == 1) {
					return true;
				}
			}
			return false;
		}

		/** CRC-16 (polynomial 0x1021, preset 0xFFFF, inverted) over PC and EPC, kept in word 0 */
		void updateCrc() {
			int crc = 0xFFFF;
			for (int i = 2; i < 16; i++) {
				crc ^= (banks[1][i] & 0xFF) << 8;
				for (int bit = 0; bit < 8; bit++) {
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				}
			}
			crc = ~crc;
			banks[1][0] = (byte) (crc >> 8);
			banks[1][1] = (byte) crc;
		}

		/**
		 * TagCount(2) DataLen PC(2)+EPC+CRC(2)+data, then outcome (ReadLen or ErrCode), AntID and
		 * the count of tags that answered.
		 */
		byte[] reply(byte[] data, byte outcome) {
			byte[] reply = new byte[3 + 16 + data.length + 3];
			reply[1] = 1;
			reply[2] = (byte) (16 + data.length);
			System.arraycopy(banks[1], 2, reply, 3, 14);
			System.arraycopy(banks[1], 0, reply, 17, 2);
			System.arraycopy(data, 0, reply, 19, data.length);
			reply[reply.length - 3] = outcome;
			reply[reply.length - 1] = 1;
			return reply;
		}
	}
}
