/* Stand-in for the server's login session: the plugin only hands it on. */
package crushftp.handlers;

public class SessionCrush {
}
