/*
 * Example: plays the server's part, and no more. It starts the stand-in web application on the sample data
 * in stubs/webapp/data, sets up WebApplication.Start with the URLs pointed at it, and logs in each pair.
 * Arguments: [setting=value ...] [user password ...]
 */
package webapp;

import WebApplication.Start;
import com.sun.net.httpserver.HttpServer;
import crushftp.handlers.SessionCrush;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class Host {
	public static void main(String[] args) throws Exception {
		HttpServer web = WebApp.start(new File("stubs/webapp/data"));
		Start plugin = new Start();
		Properties settings = settings(plugin, web.getAddress().getPort());
		Vector logins = new Vector();
		for( int x = 0; x < args.length; x++ ) {
			int eq = args[x].indexOf("=");
			if( eq > 0 )
				settings.put(args[x].substring(0, eq), args[x].substring(eq + 1));
			else
				logins.addElement(args[x]);
		}
		plugin.setSettings(settings);
		for( int x = 0; x + 1 < logins.size(); x += 2 ) {
			Properties info = info(logins.get(x).toString(), logins.get(x + 1).toString());
			plugin.run(info);
			if( info.getProperty("action").equals("success") )
				System.out.println(logins.get(x) + ": success\n  user: " + info.get("user") + "\n  permissions: " + info.get("permissions") + "\n  VFSItems: " + info.get("VFSItems") + "\n  uVFS: " + info.get("uVFS"));
			else
				System.out.println(logins.get(x) + ": failed: " + ((Properties) info.get("user_info")).getProperty("lastProxyError"));
		}
		web.stop(0);
	}

	// the plugin's defaults, enabled, with the three URLs pointed at the web application's port
	public static Properties settings(Start plugin, int port) {
		Properties p = plugin.getDefaults();
		p.put("enabled", "true");
		String[] urls = { "user_url", "permissions_url", "vfs_url" };
		for( int x = 0; x < urls.length; x++ )
			p.put(urls[x], p.getProperty(urls[x]).replace("//127.0.0.1/", "//127.0.0.1:" + port + "/"));
		return p;
	}

	// what the server hands in at a login on its item 127.0.0.1_2121, linked to the user group MainUsers
	public static Properties info(String username, String password) {
		Properties user_info = new Properties();
		user_info.put("bind_ip_config", "127.0.0.1");
		user_info.put("bind_port", "2121");
		Properties server_item = new Properties();
		server_item.put("ip", "127.0.0.1");
		server_item.put("port", "2121");
		server_item.put("linkedServer", "MainUsers");
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", user_info);
		info.put("server_item", server_item);
		info.put("ServerSession", new SessionCrush());
		return info;
	}
}
