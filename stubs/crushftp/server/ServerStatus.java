/* Stand-in for the server's ServerStatus: it has none of the server's own variables to fill in. */
package crushftp.server;

import crushftp.handlers.SessionCrush;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();

	public String change_vars_to_values(String text, SessionCrush session) {
		return text;
	}
}
