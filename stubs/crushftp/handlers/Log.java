/* Stand-in for the server's Log class: prints to standard out. */
package crushftp.handlers;

public class Log {
	public static void log(String tag, int level, String s) {
		System.out.println(tag + ": " + s);
	}

	public static void log(String tag, int level, Exception e) {
		e.printStackTrace(System.out);
	}
}
