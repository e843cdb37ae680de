package com.android.hdhe.uhf.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the handheld's serial port. The real one opens the port and powers the UHF module
 * through the maker's native library, which can't be had here; this one leads its streams to
 * UhfModule, the stand-in of the reader module. Baud rate and flags are not used; when the system
 * property uhf.port is set, only that port opens.
 */
public class SerialPort {

	private final UhfModule module = new UhfModule();

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return module.nextReply(b, off, len);
		}

		@Override
		public void close() {
			module.close();
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			module.receive(b, off, len);
		}

		@Override
		public void close() {
			module.close();
		}
	};

	public SerialPort(int port, int baudrate, int flags) throws IOException {
		if (port != Integer.getInteger("uhf.port", port)) {
			throw new IOException("no serial port " + port);
		}
	}

	public void uhfPowerOn() {
		module.setPowered(true);
	}

	public void uhfPowerOff() {
		module.setPowered(false);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close(int port) {
		module.close();
	}
}
