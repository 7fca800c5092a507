/*
 * Stand-in for ProSyst's util library Base64, which Maven Central does not serve.
 * Only the member this project calls; it hands on to java.util.Base64.
 */
package com.prosyst.util.encode;

public class Base64 {

	/**
	 * @param lineLength the length of a line, -1 for no line breaks
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		if (lineLength < 0) {
			return java.util.Base64.getEncoder().encode(data);
		}
		return java.util.Base64.getMimeEncoder(lineLength, new byte[] {'\r', '\n'}).encode(data);
	}
}
