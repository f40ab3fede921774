/*
 * Stand-in for the server's handlers Common class: only the members that the plugin calls.
 * Passwords are DES-encrypted under this stand-in's own key and written as Base64 text.
 */
package crushftp.handlers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Common {
	public String encode_pass(String pass, String method) {
		return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, pass.getBytes(StandardCharsets.UTF_8)));
	}

	public String decode_pass(String pass) {
		return new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(pass)), StandardCharsets.UTF_8);
	}

	static byte[] des(int mode, byte[] b) {
		try{
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec("StandIn!".getBytes(StandardCharsets.UTF_8), "DES"));
			return cipher.doFinal(b);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String replace_str(String text, String find, String with) {
		return text.replace(find, with);
	}

	public static Object readXMLObject(InputStream in) throws Exception {
		return toObject(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	// child elements give a Properties of name to object, or with type="vector" a Vector; a leaf gives its text
	static Object toObject(Element e) {
		Properties p = new Properties();
		Vector v = new Vector();
		for( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() ) {
			if( n instanceof Element ) {
				Object o = toObject((Element) n);
				p.put(n.getNodeName(), o);
				v.addElement(o);
			}
		}
		if( e.getAttribute("type").equals("vector") )
			return v;
		return v.size() > 0 ? p : e.getTextContent();
	}

	public static int V() {
		return 5;
	}

	public static void debug(int level, String s) {
		System.out.println(s);
	}

	public static void debug(int level, Exception e) {
		e.printStackTrace(System.out);
	}
}
