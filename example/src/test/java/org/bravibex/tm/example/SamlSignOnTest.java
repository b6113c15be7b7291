/*
 * End-to-end tests that start the example host with chosen saml.* properties and drive it like a
 * browser against one IdpStandIn, which all the tests share. Each test closes its host with
 * try-with-resources, so hosts start one after another on the same port. signIn() walks the
 * sign-in from GET / through the IdP's form and returns where the SP finally sends the browser.
 * startFailure() gathers the cause chain when start-up must fail.
 */
package org.bravibex.tm.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bravibex.tm.plugin.saml.SAMLConfig;
import org.bravibex.tm.plugin.saml.config.SamlLoginRedirectFilter;
import org.bravibex.tm.stubs.IdpStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Each use of the plug-in, run through the example host and the IdP stand-in as a browser would. */
class SamlSignOnTest {

	static final String HOST = "http://localhost:8080";
	static final String IDP = "http://localhost:9090";
	static final String FAILURE = HOST + "/auth/saml/authentication-failure";
	static IdpStandIn idp;

	/**
	 * HttpClient follows no redirects by default, so each Location can be checked. JUnit builds a
	 * new instance per test method by default, so cookies start empty in each test.
	 */
	final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void startIdp() throws Exception {
		// A null keystore makes the IdP load its bundled idp.jks. "sp:secret" is the Basic pair
		// that the IdP's artifact service demands, which saml.idp.http-conf supplies further down.
		idp = new IdpStandIn(IDP, null, "sp:secret", HOST + "/auth/saml/SingleLogout");
		idp.start(9090);
	}

	@AfterAll
	static void stopIdp() {
		idp.stop();
	}

	@Test
	void startsAndStopsWithoutMetadata() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			assertTrue(host.containsBean("samlEntryPoint"));
		}
		// A missing IdP metadata resource must stop start-up with this text somewhere in the cause
		// chain.
		assertTrue(startFailure("saml.idp.metadata.url=saml/missing.xml").contains("Unable to create the metadata provider"));
	}

	@Test
	void servesSpMetadata() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			assertTrue(get(HOST + "/auth/saml/metadata").body().contains("entityID=\"example-sp\""));
		}
	}

	@Test
	void startsSignInWithOptionsAndEcp() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			// By default the AuthnRequest goes by HTTP-Redirect and is signed through a Signature
			// query parameter.
			String location = location(get(HOST + "/auth/saml/login"));
			assertTrue(location.startsWith(IDP + "/idp/sso?SAMLRequest="));
			assertTrue(location.contains("&Signature="));
		}
		try (ConfigurableApplicationContext host = host("saml.sso.binding=urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
				"saml.sso.force-authn=true", "saml.sp.ecp-enabled=true")) {
			// With HTTP-POST the SP returns a form whose SAMLRequest is plain base64 carrying an
			// enveloped signature.
			String request = new String(Base64.getMimeDecoder().decode(field(get(HOST + "/auth/saml/login").body(), "SAMLRequest")));
			assertTrue(request.contains("ForceAuthn=\"true\""));
			assertTrue(request.contains("<ds:SignatureValue>"));
			// These headers ask for ECP; the SP answers with a PAOS request because
			// saml.sp.ecp-enabled=true.
			String ecp = get(HOST + "/auth/saml/login", "Accept", "text/html; application/vnd.paos+xml",
					"PAOS", "ver=\"urn:liberty:paos:2003-08\";\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp\"").body();
			assertTrue(ecp.contains("paos:Request"));
		}
	}

	@Test
	void signsInFromSavedRequestAndRefusesBadAnswers() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			// The SP saved the GET / that started signIn, so a successful sign-in returns the
			// browser there.
			assertEquals(HOST + "/", signIn("alice", "", "0", xml -> xml));
			assertEquals("Signed in as alice", get(HOST + "/").body());
			get(HOST + "/auth/saml/logout");
			// Renaming the NameID after the IdP signed the assertion breaks the signature.
			assertEquals(FAILURE, signIn("bob", "", "0", xml -> xml.replace(">bob<", ">root<")));
			// An AuthnInstant 8000 seconds back exceeds the 7200-second maxAuthTime default, so
			// the SP refuses it.
			assertEquals(FAILURE, signIn("bob", "", "8000", xml -> xml));
			assertEquals(200, get(FAILURE).statusCode());
		}
	}

	@Test
	void resolvesArtifactWithCredentialsThroughProxy() throws Exception {
		// Index 1 makes the IdP answer by HTTP-Artifact, so signIn takes its 302 branch. The SP
		// then resolves the artifact over SOAP with the Basic pair sp:secret, through proxy
		// settings that point at the IdP itself.
		try (ConfigurableApplicationContext host = host("saml.user-mapping.attribute=uid", "saml.sso.assertion-consumer-index=1",
				"saml.idp.http-conf.username=sp", "saml.idp.http-conf.password=secret",
				"saml.idp.http-conf.host=localhost", "saml.idp.http-conf.port=9090")) {
			// An empty uid makes the IdP leave the attribute out, so mapping the user name to uid
			// finds nothing and the sign-in fails.
			assertEquals(FAILURE, signIn("carol", "", "0", xml -> xml));
			assertEquals(HOST + "/", signIn("carol", "carol-uid", "0", xml -> xml));
			assertEquals("Signed in as carol-uid", get(HOST + "/").body());
		}
		try (ConfigurableApplicationContext host = host("saml.sso.assertion-consumer-index=1",
				"saml.idp.http-conf.username=sp", "saml.idp.http-conf.password=wrong")) {
			// The IdP's artifact service answers 401 to the wrong password, so the sign-in fails.
			assertEquals(FAILURE, signIn("carol", "", "0", xml -> xml));
		}
	}

	@Test
	void signsOut() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			// Each round signs in again. Both logout URLs must return the browser to HOST + "/",
			// after which / starts a new sign-in at the IdP.
			for (String logout : new String[] { "/auth/saml/logout", "/auth/saml/logout?local=true" }) {
				signIn("dave", "", "0", xml -> xml);
				assertEquals(HOST + "/", location(get(HOST + logout)));
				assertTrue(location(get(HOST + "/")).startsWith(IDP + "/idp/sso"));
			}
		}
	}

	@Test
	void answersIdpLogout() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			signIn("erin", "", "0", xml -> xml);
			// The IdP posts a signed LogoutRequest for erin's session. The SP's answer redirects
			// to the IdP's /idp/slo, which echoes the status.
			String request = field(get(IDP + "/idp/logout?name=erin").body(), "SAMLRequest");
			String answer = location(post(HOST + "/auth/saml/SingleLogout", "SAMLRequest", request));
			assertTrue(get(answer).body().endsWith("Status=urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal"));
		}
	}

	@Test
	void sendsLoginPageToSamlOnlyWhenAsked() throws Exception {
		try (ConfigurableApplicationContext host = host()) {
			assertEquals(HOST + "/auth/saml/login", location(get(HOST + "/login")));
		}
		try (ConfigurableApplicationContext host = host("authentication.provider=form")) {
			assertTrue(host.getBeansOfType(SamlLoginRedirectFilter.class).isEmpty());
		}
	}

	@Test
	void fetchesIdpMetadataOverHttp() throws Exception {
		try (ConfigurableApplicationContext host = host("saml.idp.metadata.url=" + IDP + "/idp/metadata")) {
			assertEquals(HOST + "/", signIn("frank", "", "0", xml -> xml));
		}
	}

	@Test
	void checksMessagesAgainstTheFrontUrl(@TempDir Path folder) throws Exception {
		Path metadata = folder.resolve("sp-metadata.xml");
		Files.writeString(metadata, Files.readString(Path.of("config/saml/sp-metadata.xml")).replace(HOST, "https://front.example"));
		String spMetadata = "saml.sp.metadata.url=file:" + metadata;
		try (ConfigurableApplicationContext host = host(spMetadata, "saml.proxy.enabled=true", "saml.proxy.scheme=https",
				"saml.proxy.server-name=front.example", "saml.proxy.server-port=443", "saml.proxy.context-path=",
				"saml.proxy.include-port-in-url=false")) {
			assertEquals(HOST + "/", signIn("grace", "", "0", xml -> xml));
		}
		try (ConfigurableApplicationContext host = host(spMetadata)) {
			assertEquals(FAILURE, signIn("grace", "", "0", xml -> xml));
		}
	}

	@Test
	void switchedOff() throws Exception {
		try (ConfigurableApplicationContext host = host("saml.enabled=false")) {
			assertTrue(host.getBeansOfType(SAMLConfig.class).isEmpty());
			assertFalse(get(HOST + "/auth/saml/metadata").body().contains("EntityDescriptor"));
		}
	}

	@Test
	void wrongKeystorePasswordStopsStart() {
		assertTrue(startFailure("saml.keystore.password=wrong").contains("keystore"));
	}

	static ConfigurableApplicationContext host(String... properties) {
		// The -- prefix makes each property a command-line argument, which outranks the host's own
		// property files.
		return new SpringApplicationBuilder(ExampleHostApplication.class)
				.run(Arrays.stream(properties).map(p -> "--" + p).toArray(String[]::new));
	}

	static String startFailure(String... properties) {
		StringBuilder messages = new StringBuilder();
		// A start that succeeds is closed at once and yields an empty string.
		try {
			host(properties).close();
		} catch (Exception e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages.append(t.getMessage()).append('\n');
			}
		}
		return messages.toString();
	}

	/** Opens /, signs in at the IdP stand-in and hands its answer to the SP; returns where the SP sends the browser. */
	String signIn(String name, String uid, String age, UnaryOperator<String> tamper) throws Exception {
		// GET / is redirected to the IdP's sign-in form and its hidden fields go back in the POST.
		// A field the IdP left out comes back null, which post skips.
		String form = get(location(get(HOST + "/"))).body();
		HttpResponse<String> answer = post(IDP + "/idp/login", "id", field(form, "id"), "sp", field(form, "sp"),
				"acs", field(form, "acs"), "binding", field(form, "binding"), "RelayState", field(form, "RelayState"),
				"name", name, "uid", uid, "age", age);
		// A 302 means HTTP-Artifact: the browser follows SAMLart to the SP, and tamper is not
		// applied on this path.
		if (answer.statusCode() == 302) {
			return location(get(location(answer)));
		}
		String response = tamper.apply(new String(Base64.getDecoder().decode(field(answer.body(), "SAMLResponse"))));
		return location(post(HOST + "/auth/saml/SSO", "SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes()),
				"RelayState", field(answer.body(), "RelayState")));
	}

	HttpResponse<String> get(String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(String url, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8)).append('&');
			}
		}
		return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String location(HttpResponse<?> response) {
		return response.headers().firstValue("Location").orElse("");
	}

	static String field(String html, String name) {
		// Needs name before value, as IdpStandIn writes its hidden fields, and undoes its &quot;
		// and &amp; escapes; returns null when the field is absent.
		Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
		return matcher.find() ? matcher.group(1).replace("&quot;", "\"").replace("&amp;", "&") : null;
	}
}
