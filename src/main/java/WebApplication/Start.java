/*
 * Authenticates FTP logins against remote HTTP endpoints. run checks the enabled flag, DMZ mode
 * and the server_item binding list, then passes login actions to loadUser. loadUser fills URL and
 * body templates with the credentials through replace_vars and server variables. It then fetches
 * three XML documents (user properties, permissions, VFS list) through getResult and hands them
 * back through the shared info Properties. The settings field feeds get, msg and every fetch, so
 * it must hold the keys from getDefaults before run, get or msg are used.
 */
package WebApplication;

import com.crushftp.client.Base64;

import crushftp.handlers.Common;
import crushftp.handlers.Log;
import crushftp.handlers.SessionCrush;
import crushftp.handlers.UserTools;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Start implements Serializable {
	/**
	 * Configuration read by get, msg and loadTemplateUser; setSettings replaces it wholesale.
	 */
	Properties settings = new Properties();
	
	String version = "5.0.4";
	Common c = new Common();
	 
	/**
	 * The username and password defaults are {username} and {password} placeholders, so by default
	 * the caller's own credentials become the Basic auth sent to the endpoints. The password
	 * default is stored through c.encode_pass and read back through c.decode_pass before
	 * substitution.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("user_url", "http://127.0.0.1/auth/user_properties.xml");
		p.put("user_post_data", "");
		p.put("permissions_url", "http://127.0.0.1/auth/vfs_properties.xml");
		p.put("permissions_post_data", "");
		p.put("vfs_url", "http://127.0.0.1/auth/vfs_vectors.xml");
		p.put("vfs_post_data", "");
		p.put("method", "GET");
		p.put("username", "{username}");
		p.put("password", c.encode_pass("{password}","DES"));
		p.put("usernameTemplate", "");
		p.put("overwrite_vfs", "true");
		p.put("server_item", "All");
		p.put("version", version);
		return p;
	}
	
	/**
	 * Keeps the caller's object itself, so the version that getSettings writes later lands in that
	 * same object.
	 */
	public void setSettings(Properties p) throws Exception {
			settings = p;
	}
	
	public Properties getSettings() {
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Always returns null; its effect is through loadUser mutating info. It skips all work when
	 * disabled, unless info carries override_enabled "true".
	 */
	public Object run(Properties info) {
		if( !settings.getProperty("enabled").equalsIgnoreCase("true") ) {
			if( !info.getProperty("override_enabled", "false").equals("true") )
				return null;
		}
		
		try{
			// An exception while reading the DMZ flag is logged and processing continues as if not
			// in DMZ mode.
			if( com.crushftp.client.Common.dmz_mode ) {
				Log.log("SERVER", 1, "WebApplication plugin is not supported in DMZ mode.");
				return null;
			}
		}catch(Exception e){
			Log.log("SERVER", 1, e);
		}
		
		// Sets the JVM-wide property when it is absent or "false"; any other existing value is
		// left alone.
		if( System.getProperty("crushftp.webapplication.enabled", "false").equals("false") ) {
			System.getProperties().put("crushftp.webapplication.enabled", "true");
		}
		
		Properties user_info = (Properties) info.get("user_info");
		if( user_info == null )
			user_info = new Properties();
		
		boolean found = false;
		
		String[] server_items = get("server_item").trim().split(",");
		for( int x = 0; x < server_items.length; x++ ) {
			String s = server_items[x];
			if( s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 ||
					(user_info.getProperty("bind_ip_config", "")+"_"+user_info.getProperty("bind_port", "")).equals(s.trim()) )
				found = true;
		}
		
		if( info.getProperty("action", "").equals("login") && found == true ) {
			user_info = (Properties) info.get("user_info");
			if( user_info == null )
				user_info = new Properties();
			
			// Both this test and the loop above must pass before loadUser runs.
			if( (info.getProperty("action", "").equals("login")) && 
					(get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length() == 0 || 
					get("server_item").trim().contains(user_info.getProperty("bind_ip_config", "")+"_"+user_info.getProperty("bind_port", "")))) {
				loadUser(info);
			}
		}
		
		return null;
	}
	
	/**
	 * Makes two passes, first replacing %name% tokens and then {name} tokens, so both styles work
	 * in any template. With username bob and password pw, "u={username}&p=%password%" becomes
	 * "u=bob&p=pw". Each replacement has its own try, so one failure leaves only that token
	 * unreplaced.
	 */
	public String replace_vars(String the_line, String username, String password, Properties info) {
		String prefix = "%";
		String suffix = "%";
		for( int x = 0; x < 2; x++ ) {
			try{
				the_line = Common.replace_str(the_line, prefix+"user_name"+suffix, username);
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"username"+suffix, username);
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"user_password"+suffix, password);
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"user_pass"+suffix, password);
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"password"+suffix, password);
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"publickey_lookup"+suffix, info.getProperty("publickey_lookup", "false"));
			}catch(Exception e) {}
			try{
				the_line = Common.replace_str(the_line, prefix+"anyPass"+suffix, info.getProperty("anyPass", "false"));
			}catch(Exception e) {}
			prefix = "{";
			suffix = "}";
		}
		
		return the_line;
	}
	
	public void loadUser(Properties info) {
		boolean found_user = false;
		Properties user = (Properties) info.get("user");
		Properties user_info = (Properties) info.get("user_info");
		SessionCrush thisSession = (SessionCrush) info.get("ServerSession");
		String username = info.getProperty("username");
		String password = info.getProperty("password", "");
		
		// clean up username to prevent someone from injecting hacking paths
		username = username.replaceAll("/", "");
		username = username.replaceAll("\\\\", "");
		
		try{
			msg("Checking login information for user.");
			
			// Remote lookup happens only for a nonblank password or a true publickey_lookup or
			// anyPass flag; otherwise found_user stays false and the failure branch below runs.
			if( !password.trim().equals("") || info.getProperty("publickey_lookup", "false").equals("true") || info.getProperty("anyPass", "false").equals("true") ) {
				// get the user
				String url_username = urlEncode(username);
				String url_password = urlEncode(password);
				String url = replace_vars(get("user_url"), url_username, url_password, info);
				String post_data = replace_vars(get("user_post_data"), url_username, url_password, info);
				// If server variable expansion fails, the template is kept as already substituted.
				try{url = ServerStatus.thisObj.change_vars_to_values(url, thisSession);}catch(Exception e){}
				try{post_data = ServerStatus.thisObj.change_vars_to_values(post_data, thisSession);}catch(Exception e){}
				msg(new Exception("Who called WebApplication Plugin"));
				String userXML = getResult(url, post_data, 
						replace_vars(get("username"), username, password, info), 
						replace_vars(c.decode_pass(get("password")), username, password, info));
				// A response that does not parse, or is not a Properties, throws here; the outer
				// catch turns that into a failed login.
				Properties theUser = (Properties)Common.readXMLObject(new ByteArrayInputStream(userXML.getBytes("UTF8")));
				theUser.put("username", username);  // use the given username, not the users username to avoid spoofing other users by returning someone else's username
				theUser.put("password", c.encode_pass(password, "DES"));  // normalize passwords
				
				// get the users permissions
				url = replace_vars(get("permissions_url"), url_username, url_password, info);
				post_data = replace_vars(get("permissions_post_data"), url_username, url_password, info);
				try{url = ServerStatus.thisObj.change_vars_to_values(url, thisSession);}catch(Exception e){}
				try{post_data = ServerStatus.thisObj.change_vars_to_values(post_data, thisSession);}catch(Exception e){}
				String permissionsXML = getResult(url, post_data, 
						replace_vars(get("username"), username, password, info), 
						replace_vars(c.decode_pass(get("password")), username, password, info));
				Properties permissions = (Properties)Common.readXMLObject(new ByteArrayInputStream(permissionsXML.getBytes("UTF8")));
				
				// get the users VFS
				url = replace_vars(get("vfs_url"), url_username, url_password, info);
				post_data = replace_vars(get("vfs_post_data"), url_username, url_password, info);
				try{url = ServerStatus.thisObj.change_vars_to_values(url, thisSession);}catch(Exception e){}
				try{post_data = ServerStatus.thisObj.change_vars_to_values(post_data, thisSession);}catch(Exception e){}
				String vfsXML = getResult(url, post_data, 
						replace_vars(get("username"), username, password, info), 
						replace_vars(c.decode_pass(get("password")), username, password, info));
				// The VFS response must parse to a Vector, or the whole login fails the same way.
				Vector VFSItems = (Vector)Common.readXMLObject(new ByteArrayInputStream(vfsXML.getBytes("UTF8")));
				
				msg("Credentials OK.");
				msg("got users information:"+theUser);
				if( theUser != null ) {
					// The template is applied first, so the remote properties put after it win on
					// any shared key.
					loadTemplateUser(user, info);
					found_user = true;
					user.putAll(theUser);
					// The per-user VFS path is built from the crushftp.plugins system property
					// plus the cleaned username.
					String users_path = System.getProperty("crushftp.plugins") + "plugins/WebApplication_VFS/"+username;
					
					msg("Creating file system for user...");
					
					// Results go back to the caller through info under these keys; root_dir is
					// forced to "/".
					info.put("VFSItems", VFSItems);
					info.put("permissions", permissions);
					info.put("uVFS", users_path);
					info.put("templateUser", get("usernameTemplate"));
					info.put("overwrite_vfs", get("overwrite_vfs"));
					
					user.put("root_dir", "/");
					
					msg("User loaded.");
				}
			}
		} catch(Exception e) {
			msg(e);
		}
		msg("found_user:"+found_user);
		// On success the action becomes "success"; on failure the reason is recorded on user_info
		// instead.
		if( found_user ) {
			info.put("action", "success");
		} else {
			user_info.put("lastProxyError", "WebApplication_Auth_Failed");
		}
	}
	
	private String urlEncode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
	
	/**
	 * Sends one request using the configured method and returns the whole response body trimmed.
	 * Basic auth is added only when the username template resolved to nonblank text. Lines are
	 * joined with CRLF, so "a" and "b" return as "a\r\nb". The password is logged only as stars of
	 * equal length, e.g. "abc" as "***".
	 */
	public String getResult(String url, String post_data, String username, String password) throws Exception {
		String stars = "";
		for( int x = 0; x < password.length(); x++ ) {
			stars += "*";
		}
		msg("getResult..url:"+url);
		msg("getResult...method:"+get("method"));
		msg("getResult...post_data:"+post_data);
		msg("getResult...username:"+username);
		msg("getResult...password:"+stars);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    	// Output must be enabled before getOutputStream is called, so this is set from the same
    	// method test that guards the write.
    	connection.setDoOutput( get("method").equalsIgnoreCase("POST") );
    	connection.setDoInput(true);
    	
    	if( username.trim().length() > 0 ) {
    		String authString = username + ":" + password;
    		String auth = "Basic " + Base64.encodeBytes(authString.getBytes());
	    	connection.setRequestProperty ("Authorization", auth);
    	}
    	
    	byte[] dataBytes = post_data.getBytes("UTF8");
    	
    	connection.setRequestMethod(get("method"));
    	if( get("method").trim().equalsIgnoreCase("POST") ) {
        	// The length is the UTF-8 byte count, not the character count; "é" counts as 2.
        	connection.setRequestProperty( "Content-Length", ""+dataBytes.length);
        	OutputStream os = connection.getOutputStream();
        	os.write( dataBytes );
        	os.flush();
        	os.close();
    	}
    	
    	BufferedReader in = null;
    	String decodedString;
    	String allData = "";
    	// The finally block closes the reader and disconnects even when reading throws, and the
    	// exception still reaches the caller.
    	try {
    		in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
	    	while ((decodedString = in.readLine()) != null) {
	    		allData = allData + decodedString + "\r\n";
	    	}
    	} finally {
    		if( in != null ) in.close();
    		connection.disconnect();
    	}
    	
    	msg(allData);
    	return allData.trim();
	}
	
	/**
	 * Fetches only the user_url document and reports whether it parses to a Properties. Any
	 * exception yields false. The info here is empty, so publickey_lookup and anyPass substitute
	 * "false", and server variables are not expanded.
	 */
	public boolean checkLogin(String username, String password) throws Exception {
		msg("CheckLogin...username:"+username);
		boolean found_user = false;
		Properties info = new Properties();
		try{
			String url_username = urlEncode(username);
			String url_password = urlEncode(password);
			String userXML = getResult(replace_vars(get("user_url"), url_username, url_password, info), 
					replace_vars(get("user_post_data"), url_username, url_password, info), 
					replace_vars(get("username"), username, password, info), 
					replace_vars(c.decode_pass(get("password")), username, password, info));
			found_user = Common.readXMLObject(new ByteArrayInputStream(userXML.getBytes("UTF8"))) instanceof Properties;
		} catch(Exception e) {
			msg(e);
		}
		msg("found_user:"+found_user);
		return found_user;
	}
	
	public boolean loadTemplateUser(Properties user, Properties info) {
		boolean loadedUser = false;
		// Template copying runs only for a nonblank usernameTemplate and when Common.V() returns
		// below 6.
		if( settings.getProperty("usernameTemplate").equals("") == false && Common.V() < 6 ) {
			try{
				Properties server_item = (Properties) info.get("server_item");
				String listen_ip_port = server_item.getProperty("ip")+"_"+server_item.getProperty("port");
				String listen_ip_port2 = server_item.getProperty("linkedServer");
				
				msg("Searching for template user in server item:"+listen_ip_port);
				msg("Raw server_item:"+server_item);
				
				// Looks up the template on the listener's ip_port first, then on its linkedServer.
				Properties p = UserTools.ut.getUser(listen_ip_port, settings.getProperty("usernameTemplate"), false, false);
				if( p == null )
					p = UserTools.ut.getUser(listen_ip_port2, settings.getProperty("usernameTemplate"), false, false);
				if( p != null ) {
					Enumeration keys = p.keys();
					msg("Setting usernameTemplate's settings:"+p.size());
					while( keys.hasMoreElements() ) {
						String key = keys.nextElement().toString();
						// Every template key is copied except username, user_name and password in
						// any case, so the login keeps its own identity.
						if( key.equalsIgnoreCase("username") == false && key.equalsIgnoreCase("user_name") == false && 
								key.equalsIgnoreCase("password") == false ) {
							try{user.put(key, p.get(key));}catch(Exception e){}
						}
					}
					// A template max_logins of "-1" is stored as "0".
					if( user.getProperty("max_logins", "0").equals("-1") )
						user.put("max_logins", "0");
					loadedUser = true;
				} else {
					msg("Template user not found.");
				}
				msg("Load template user complete.");
			}catch(Exception e) {msg(e);}
		}
		// Set whether or not a template was loaded.
		user.put("virtualUser", "true");
		return loadedUser;
	}
	
	/**
	 * Returns null for a key absent from settings.
	 */
	public String get(String key) {
		return settings.getProperty(key);
	}
	
	/**
	 * Writes to the debug log only when the debug setting is exactly "true".
	 */
	public void msg(String s) {
		if( settings.getProperty("debug").equals("true") )
			Common.debug(0, "WebApplication"+":"+s);
	}
	
	public void msg(Exception e) {
		if( settings.getProperty("debug").equals("true") )
			Common.debug(0, e);
	}
}
