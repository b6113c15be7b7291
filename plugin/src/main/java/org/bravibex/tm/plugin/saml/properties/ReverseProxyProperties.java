/*
 * Public address of the host when it sits behind a reverse proxy, bound from saml.proxy.*. In the
 * front-URL test, SAML messages addressed to that address pass only while enabled is true.
 */
package org.bravibex.tm.plugin.saml.properties;

public class ReverseProxyProperties {
	private boolean enabled;
	private String scheme;
	private String serverName;
	private int serverPort;
	private String contextPath;
	private boolean includePortInUrl;

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getScheme() { return scheme; }
	public void setScheme(String scheme) { this.scheme = scheme; }
	public String getServerName() { return serverName; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public int getServerPort() { return serverPort; }
	public void setServerPort(int serverPort) { this.serverPort = serverPort; }
	public String getContextPath() { return contextPath; }
	public void setContextPath(String contextPath) { this.contextPath = contextPath; }
	public boolean isIncludePortInUrl() { return includePortInUrl; }
	public void setIncludePortInUrl(boolean includePortInUrl) { this.includePortInUrl = includePortInUrl; }
}
