/* Stand-in for the server's user store: reads stubs/users/<serverGroup>/<username>/user.XML. */
package crushftp.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class UserTools {
	public static UserTools ut = new UserTools();

	public Properties getUser(String serverGroup, String username, boolean a, boolean b) throws Exception {
		File f = new File("stubs/users/" + serverGroup + "/" + username + "/user.XML");
		if( !f.isFile() )
			return null;
		FileInputStream in = new FileInputStream(f);
		try{
			return (Properties) Common.readXMLObject(in);
		} finally {
			in.close();
		}
	}
}
