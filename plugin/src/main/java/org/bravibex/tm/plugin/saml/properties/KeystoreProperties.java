/*
 * Where the SP's keystore is and how to open it, bound from saml.keystore.*. credentials has no
 * setter, so binding fills the map created here; a wrong store password stops start-up.
 */
package org.bravibex.tm.plugin.saml.properties;

import java.util.HashMap;
import java.util.Map;

public class KeystoreProperties {
	private String url;
	private String password;
	/** Key alias to key password. */
	private Map<String, String> credentials = new HashMap<>();
	private String defaultKey;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public Map<String, String> getCredentials() { return credentials; }
	public String getDefaultKey() { return defaultKey; }
	public void setDefaultKey(String defaultKey) { this.defaultKey = defaultKey; }
}
