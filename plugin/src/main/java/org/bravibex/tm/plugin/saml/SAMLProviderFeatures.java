package org.bravibex.tm.plugin.saml;

/** Describes the SAML authentication provider to the host. */
public class SAMLProviderFeatures {

	public String getProviderName() {
		return SAMLConfig.SAML_PROVIDER_NAME;
	}
}
