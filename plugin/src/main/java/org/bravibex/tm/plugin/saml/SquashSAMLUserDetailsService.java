/*
 * Maps a validated SAML credential to a Spring Security User, reading the mapped attribute name on
 * every call.
 */
package org.bravibex.tm.plugin.saml;

import java.util.Collections;

import org.bravibex.tm.plugin.saml.properties.UserMappingProperties;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import sqsaml.org.springframework.security.saml.SAMLCredential;
import sqsaml.org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/** The user name is the mapped attribute, or the NameID when no attribute is mapped. */
public class SquashSAMLUserDetailsService implements SAMLUserDetailsService {

	private final UserMappingProperties mapping;

	public SquashSAMLUserDetailsService(UserMappingProperties mapping) {
		this.mapping = mapping;
	}

	@Override
	public Object loadUserBySAML(SAMLCredential credential) {
		String attribute = mapping.getAttribute();
		String name = (attribute == null) ? credential.getNameID().getValue() : credential.getAttributeAsString(attribute);
		// Reached when the mapped attribute is missing from the assertion. Throwing here fails the
		// sign-in, as in the test where uid is left empty.
		if (name == null) {
			throw new UsernameNotFoundException("The assertion has no attribute " + attribute);
		}
		// Empty password and no authorities; only the name is carried.
		return new User(name, "", Collections.emptyList());
	}
}
