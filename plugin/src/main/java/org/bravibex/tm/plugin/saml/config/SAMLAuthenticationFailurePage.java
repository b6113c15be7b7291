/*
 * Serves a fixed HTML page at the failure URL, present only while saml.enabled=true; the tests
 * fetch it with a 200.
 */
package org.bravibex.tm.plugin.saml.config;

import org.bravibex.tm.plugin.saml.SAMLActivationSwitch;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** The page where samlAuthenticationFailureHandler sends a failed SAML sign-in. */
@RestController
@SAMLActivationSwitch
public class SAMLAuthenticationFailurePage {

	@GetMapping(value = "/auth/saml/authentication-failure", produces = MediaType.TEXT_HTML_VALUE)
	public String show() {
		// The link resolves against /auth/saml/authentication-failure: ../../ climbs from
		// /auth/saml/ to /.
		return "<html><body><h1>SAML authentication failed</h1><p><a href=\"../../\">Back</a></p></body></html>";
	}
}
