package org.bravibex.tm.plugin.saml.properties;

public class UserMappingProperties {
	/** The assertion attribute holding the user name; none means the NameID. */
	private String attribute;

	public String getAttribute() { return attribute; }
	public void setAttribute(String attribute) { this.attribute = attribute; }
}
