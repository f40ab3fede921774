/*
 * Stand-in for the web application that the plugin asks: an HTTP server on 127.0.0.1 at a free port.
 * A request whose Basic credentials match a line user=password of <folder>/passwords gets the file
 * <folder>/<user><request path> (404 where there is none); other requests get 401. GET and POST alike.
 */
package webapp;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

public class WebApp {
	public static HttpServer start(File folder) throws IOException {
		Properties passwords = new Properties();
		try( FileInputStream in = new FileInputStream(new File(folder, "passwords")) ) {
			passwords.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", t -> {
			String auth = t.getRequestHeaders().getFirst("Authorization");
			String[] user = new String(Base64.getDecoder().decode(auth == null ? "" : auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			File f = new File(folder, user[0] + t.getRequestURI().getPath());
			byte[] body = new byte[0];
			int code = 401;
			if( user.length == 2 && user[1].equals(passwords.getProperty(user[0])) ) {
				code = f.isFile() ? 200 : 404;
				if( code == 200 )
					body = Files.readAllBytes(f.toPath());
			}
			t.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			t.getResponseBody().write(body);
			t.close();
		});
		server.start();
		return server;
	}
}
