/*
 * Starts a Spring Boot web host with method security switched on, so that @PreAuthorize guards its
 * one endpoint, /, which answers with the signed-in user's name.
 */
package org.bravibex.tm.example;

import java.security.Principal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** The shortest host for the plug-in: it only puts the plug-in jar on its classpath. */
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true)
@RestController
public class ExampleHostApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleHostApplication.class, args);
	}

	/** The global manager, which the plug-in's SamlGlobalAuthenticationConfig fills. */
	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
		return configuration.getAuthenticationManager();
	}

	/**
	 * This is enforced only because prePostEnabled is set on the class. An unauthenticated GET /
	 * is refused before home runs, and the tests then find the browser sent to the IdP.
	 */
	@PreAuthorize("isAuthenticated()")
	@GetMapping("/")
	public String home(Principal user) {
		return "Signed in as " + user.getName();
	}
}
