package com.melratro.util;

import java.util.Base64;

/**
 * Base64 text for bytes; decode reverses encode.
 */
public class Base64Coder implements Coder {

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public byte[] decode(String data) {
		return Base64.getDecoder().decode(data);
	}
}
