/* Stand-in for the server's client Common class: only the member that the plugin reads. */
package com.crushftp.client;

public class Common {
	public static boolean dmz_mode = false;
}
