package com.android.hdhe.uhf.reader;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

public class Tools {

	private static ToneGenerator toneGenerator;

	/**
	 * The first size bytes as upper-case hex, two digits a byte, no separators.
	 */
	public static String Bytes2HexString(byte[] b, int size) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < size; i++) {
			hex.append(String.format("%02X", b[i]));
		}
		return hex.toString();
	}

	/**
	 * Two hex digits a byte; a last odd digit is dropped.
	 */
	public static byte[] HexString2Bytes(String src) {
		byte[] bytes = new byte[src.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (Character.digit(src.charAt(2 * i), 16) << 4 | Character.digit(src.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	/**
	 * A short beep.
	 */
	public static void playMedia(Context context) {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		}
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
	}
}
