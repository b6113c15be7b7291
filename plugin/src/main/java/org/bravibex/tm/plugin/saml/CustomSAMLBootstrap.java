/*
 * Runs as a bean-factory post-processor. SAMLBootstrap initialises OpenSAML first, and only then
 * is the global security configuration changed, so every later RSA signature uses RSA-SHA256 with
 * SHA-256 digests.
 */
package org.bravibex.tm.plugin.saml;

import org.opensaml.Configuration;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.signature.SignatureConstants;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import sqsaml.org.springframework.security.saml.SAMLBootstrap;

/** Starts OpenSAML, then signs with RSA-SHA256 and SHA-256 digests instead of SHA-1. */
public class CustomSAMLBootstrap extends SAMLBootstrap {

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		// Must stay first, because before it the global configuration does not yet exist.
		super.postProcessBeanFactory(beanFactory);
		BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
		config.registerSignatureAlgorithmURI("RSA", SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		config.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
	}
}
