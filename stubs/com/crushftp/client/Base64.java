/* Stand-in for the server's Base64 class: only the member that the plugin calls. */
package com.crushftp.client;

public class Base64 {
	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
