/*
 * Root of the plug-in settings under the saml prefix. Every group is a final field with only a
 * getter, so Spring Boot binds saml.sso.*, saml.idp.*, saml.sp.*, saml.proxy.*, saml.session.*,
 * saml.keystore.* and saml.user-mapping.* into these objects; saml.enabled is not bound here. sso
 * is the library's own WebSSOProfileOptions, so keys such as saml.sso.binding and
 * saml.sso.force-authn set its fields directly.
 */
package org.bravibex.tm.plugin.saml.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

import sqsaml.org.springframework.security.saml.websso.WebSSOProfileOptions;

@ConfigurationProperties(prefix = "saml")
public class SAMLProperties {
	/** The entry point default options, bound from saml.sso.* */
	private final WebSSOProfileOptions sso = new WebSSOProfileOptions();
	private final IDPProperties idp = new IDPProperties();
	private final SPProperties sp = new SPProperties();
	private final ReverseProxyProperties proxy = new ReverseProxyProperties();
	private final SessionProperties session = new SessionProperties();
	private final KeystoreProperties keystore = new KeystoreProperties();
	private final UserMappingProperties userMapping = new UserMappingProperties();

	public WebSSOProfileOptions getSso() { return sso; }
	public IDPProperties getIdp() { return idp; }
	public SPProperties getSp() { return sp; }
	public ReverseProxyProperties getProxy() { return proxy; }
	public SessionProperties getSession() { return session; }
	public KeystoreProperties getKeystore() { return keystore; }
	public UserMappingProperties getUserMapping() { return userMapping; }
}
