/*
 * HTTP connection settings for calls to the IdP, bound from saml.idp.http-conf.*. A set host means
 * a proxy, and a set username means Basic credentials.
 */
package org.bravibex.tm.plugin.saml.properties;

public class HttpClientConf {
	/** No proxy and no credentials. */
	public static final HttpClientConf DEFAULT = new HttpClientConf();

	private String host;
	private int port;
	private String username;
	private String password;

	/**
	 * The port is never checked: a proxy host given without a port keeps 0.
	 */
	public boolean hasProxy() { return host != null; }
	public boolean hasBasicCredentials() { return username != null; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
