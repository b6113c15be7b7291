/*
 * Time limits for accepted sign-ins, in seconds. With maxAuthTime at 7200, an AuthnInstant 8000
 * seconds old is refused, as the tests check.
 */
package org.bravibex.tm.plugin.saml.properties;

public class SessionProperties {
	/** Defaults of WebSSOProfileConsumerImpl, in seconds. */
	private long maxAuthTime = 7200;
	private int maxAssertionTime = 3000;

	public long getMaxAuthTime() { return maxAuthTime; }
	public void setMaxAuthTime(long maxAuthTime) { this.maxAuthTime = maxAuthTime; }
	public int getMaxAssertionTime() { return maxAssertionTime; }
	public void setMaxAssertionTime(int maxAssertionTime) { this.maxAssertionTime = maxAssertionTime; }
}
