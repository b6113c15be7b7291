/*
 * Redirects the host's own login URL to the SAML login and lets every other request through.
 */
package org.bravibex.tm.plugin.saml.config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/** Sends the host's login page to the SAML login. */
public class SamlLoginRedirectFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String contextPath = request.getContextPath();
		// getRequestURI holds no query string, so with context /app both /app/login and
		// /app/login?x=1 redirect to /app/auth/saml/login, while /app/login/ passes on.
		if (request.getRequestURI().equals(contextPath + "/login")) {
			response.sendRedirect(contextPath + "/auth/saml/login");
		} else {
			chain.doFilter(request, response);
		}
	}
}
