package com.belrevex.utils;

import java.io.ByteArrayOutputStream;

/** Builds a 3GPP SMS-DELIVER PDU as a phone receives it, for the SMS tests. */
final class Pdu {

	private Pdu() {
	}

	static byte[] deliver(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER
		out.write(sender.length());
		out.write(0x81);
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		out.write(0x00); // PID
		out.write(0x00); // 7-bit default alphabet
		byte[] timestamp = { 0x62, 0x21, 0x21, 0x01, 0x03, 0x00, 0x00 };
		out.write(timestamp, 0, timestamp.length);
		out.write(text.length());
		// Letters, digits and spaces have the same codes in the GSM alphabet as in ASCII.
		int bits = 0;
		int acc = 0;
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(acc & 0xff);
		}
		return out.toByteArray();
	}
}
