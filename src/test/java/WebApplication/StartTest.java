package WebApplication;

import static org.junit.Assert.*;

import crushftp.handlers.Common;
import java.util.Properties;
import org.junit.*;

public class StartTest {
	Start plugin = new Start();

	@Test
	public void settingsKeepWhatIsGivenAndStampTheVersion() throws Exception {
		Properties p = plugin.getDefaults();
		p.put("version", "1.0");
		p.put("method", "POST");
		plugin.setSettings(p);
		assertEquals("5.0.4", plugin.getSettings().getProperty("version"));
		assertEquals("POST", plugin.getSettings().getProperty("method"));
		assertEquals("{password}", new Common().decode_pass(plugin.getSettings().getProperty("password")));
	}
}
