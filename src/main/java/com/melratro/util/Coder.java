/*
 * Declares a two-way conversion between raw bytes and a string form.
 */
package com.melratro.util;

public interface Coder {
	/**
	 * 编码
	 */
	public String encode(byte[] data);

	/**
	 * 解码
	 */
	public byte[] decode(String data);
}
