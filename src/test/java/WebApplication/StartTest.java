package WebApplication;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import crushftp.handlers.Common;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import org.junit.*;
import webapp.Host;
import webapp.WebApp;

public class StartTest {
	static HttpServer web;
	Start plugin = new Start();

	@BeforeClass
	public static void startWebApplication() throws Exception {
		// The server binds port 0, so it gets a free port; setUp reads that port back from the
		// address.
		web = WebApp.start(new File("stubs/webapp/data"));
	}

	@AfterClass
	public static void stopWebApplication() {
		web.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// Tests change the settings in place, so they are rebuilt here to keep one test's edits
		// out of the next.
		plugin.setSettings(Host.settings(plugin, web.getAddress().getPort()));
	}

	Properties login(String username, String password) {
		Properties info = Host.info(username, password);
		plugin.run(info);
		return info;
	}

	void assertNoLogin(Properties info) {
		assertEquals("login", info.getProperty("action"));
		assertNull(info.get("VFSItems"));
		assertNull(((Properties) info.get("user_info")).get("lastProxyError"));
	}

	@Test
	public void settingsKeepWhatIsGivenAndStampTheVersion() throws Exception {
		Properties p = plugin.getDefaults();
		p.put("version", "1.0");
		p.put("method", "POST");
		plugin.setSettings(p);
		// The given version "1.0" is replaced, while the other given settings are kept.
		assertEquals("5.0.4", plugin.getSettings().getProperty("version"));
		assertEquals("POST", plugin.getSettings().getProperty("method"));
		assertEquals("{password}", new Common().decode_pass(plugin.getSettings().getProperty("password")));
	}

	@Test
	public void loginLoadsTheUserPermissionsAndVFS() {
		Properties info = login("alice", "secret");
		Properties user = (Properties) info.get("user");
		assertEquals("success", info.getProperty("action"));
		assertEquals("alice", user.getProperty("username"));
		assertEquals("Alice", user.getProperty("real_name"));
		assertEquals("secret", new Common().decode_pass(user.getProperty("password")));
		assertEquals("/", user.getProperty("root_dir"));
		assertEquals("true", user.getProperty("virtualUser"));
		assertEquals(2, ((Vector) info.get("VFSItems")).size());
		assertEquals("(read)(view)", ((Properties) info.get("permissions")).getProperty("docs"));
	}

	@Test
	public void templateUserIsCopiedIntoTheUser() {
		plugin.getSettings().put("usernameTemplate", "template");
		Properties info = login("alice", "secret");
		Properties user = (Properties) info.get("user");
		assertEquals("10", user.getProperty("max_idle_time"));
		assertEquals("0", user.getProperty("max_logins"));
		assertEquals("template", info.getProperty("templateUser"));
	}

	@Test
	public void refusedOrEmptyPasswordMarksTheLoginFailed() {
		String[] passwords = { "wrong", "" };
		for( int x = 0; x < passwords.length; x++ ) {
			Properties info = login("alice", passwords[x]);
			assertEquals("login", info.getProperty("action"));
			assertEquals("WebApplication_Auth_Failed", ((Properties) info.get("user_info")).getProperty("lastProxyError"));
		}
	}

	@Test
	public void postLogsIn() {
		plugin.getSettings().put("method", "POST");
		plugin.getSettings().put("user_post_data", "user={username}&pass={password}");
		assertEquals("success", login("alice", "secret").getProperty("action"));
	}

	@Test
	public void gatesStopTheLogin() {
		plugin.getSettings().put("enabled", "false");
		assertNoLogin(login("alice", "secret"));
		// override_enabled in the login info lets this login run even though the plugin is
		// disabled.
		Properties info = Host.info("alice", "secret");
		info.put("override_enabled", "true");
		plugin.run(info);
		assertEquals("success", info.getProperty("action"));

		plugin.getSettings().put("enabled", "true");
		plugin.getSettings().put("server_item", "127.0.0.1_9999");
		assertNoLogin(login("alice", "secret"));

		plugin.getSettings().put("server_item", "All");
		// dmz_mode is a static flag, so the finally block resets it to keep later tests
		// unaffected.
		com.crushftp.client.Common.dmz_mode = true;
		try{
			assertNoLogin(login("alice", "secret"));
		} finally {
			com.crushftp.client.Common.dmz_mode = false;
		}
	}

	@Test
	public void checkLoginAsksTheWebApplication() throws Exception {
		assertTrue(plugin.checkLogin("alice", "secret"));
		assertFalse(plugin.checkLogin("alice", "wrong"));
	}
}
