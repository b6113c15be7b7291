package org.bravibex.tm.plugin.saml;

import sqsaml.org.springframework.security.saml.SAMLAuthenticationProvider;

/** The SAML provider, with the features it shows to the host; the principal is the loaded user. */
public class SquashSAMLAuthProvider extends SAMLAuthenticationProvider {

	private SAMLProviderFeatures features;

	public SquashSAMLAuthProvider() {
		setForcePrincipalAsString(false);
	}

	public SAMLProviderFeatures getFeatures() {
		return features;
	}

	public void setFeatures(SAMLProviderFeatures features) {
		this.features = features;
	}
}
