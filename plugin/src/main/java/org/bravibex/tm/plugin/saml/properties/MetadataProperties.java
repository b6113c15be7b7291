/*
 * Location of one metadata document, used by both the SP and the IdP settings.
 */
package org.bravibex.tm.plugin.saml.properties;

public class MetadataProperties {
	private String url;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
