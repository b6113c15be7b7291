/*
 * Stand-in for a SAML 2.0 identity provider (IdP), so that the plug-in's sign-in, artifact, logout and
 * metadata jobs can run here. It is not part of the plug-in and is no real identity provider: it asks
 * for a user name and signs whatever the user types. Every message is computed from the one received.
 *
 * System properties: port (9090), base (http://localhost:<port>), keystore (file; the idp.jks of this
 * module when absent), basic ("user:password" that the artifact resolution service demands, none when
 * absent), sp.logout (the SP's SingleLogoutService, http://localhost:8080/auth/saml/SingleLogout).
 */
package org.bravibex.tm.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.*;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.*;
import org.opensaml.saml2.metadata.*;
import org.opensaml.ws.soap.soap11.*;
import org.opensaml.xml.*;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.*;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import com.sun.net.httpserver.*;

public class IdpStandIn {

	private static final String UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

	private final String base;
	private final String entityId;
	private final String basic;
	private final String spLogout;
	private final BasicX509Credential credential;
	private final BasicParserPool parserPool = new BasicParserPool();
	private final SecureRandom random = new SecureRandom();
	/** Responses kept for the artifact resolution service, under the artifact's message handle. */
	private final Map<String, Element> artifacts = new ConcurrentHashMap<>();
	/** The SessionIndex of each signed-in user, for the IdP-initiated logout. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	public IdpStandIn(String base, String keystore, String basic, String spLogout) throws Exception {
		this.base = base;
		this.entityId = base + "/idp";
		this.basic = basic;
		this.spLogout = spLogout;
		DefaultBootstrap.bootstrap();
		parserPool.setNamespaceAware(true);
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = keystore == null ? IdpStandIn.class.getResourceAsStream("/idp.jks") : new FileInputStream(keystore)) {
			store.load(in, "idppass".toCharArray());
		}
		credential = SecurityHelper.getSimpleCredential((X509Certificate) store.getCertificate("idp"),
				(PrivateKey) store.getKey("idp", "idppass".toCharArray()));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("port", 9090);
		new IdpStandIn(System.getProperty("base", "http://localhost:" + port), System.getProperty("keystore"),
				System.getProperty("basic"), System.getProperty("sp.logout", "http://localhost:8080/auth/saml/SingleLogout"))
				.start(port);
		System.out.println("IdP stand-in listening on port " + port);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		Map<String, String> params = params(exchange);
		switch (exchange.getRequestURI().getPath()) {
		case "/idp/metadata":
			send(exchange, 200, "application/samlmetadata+xml", XMLHelper.nodeToString(marshall(metadata())));
			break;
		case "/idp/sso":
			showLoginForm(exchange, params);
			break;
		case "/idp/login":
			answerSignIn(exchange, params);
			break;
		case "/idp/artifact":
			resolveArtifact(exchange);
			break;
		case "/idp/logout":
			sendLogoutRequest(exchange, params.get("name"));
			break;
		case "/idp/slo":
			// The LogoutResponse is only decoded and reported: its signature is not checked and no
			// entry of sessions is removed. A real IdP's single logout service validates the
			// response before it finishes the logout.
			StatusResponseType answer = (StatusResponseType) unmarshall(decode(params.get("SAMLResponse"), true));
			send(exchange, 200, "text/plain", "LogoutResponse InResponseTo=" + answer.getInResponseTo() + " Status="
					+ answer.getStatus().getStatusCode().getValue());
			break;
		default:
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private EntityDescriptor metadata() throws Exception {
		EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		entity.setEntityID(entityId);
		IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
		idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
		idp.setWantAuthnRequestsSigned(true);
		KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
		key.setUse(UsageType.SIGNING);
		key.setKeyInfo(SecurityHelper.getKeyInfoGenerator(credential, null, null).generate(credential));
		idp.getKeyDescriptors().add(key);
		ArtifactResolutionService ars = build(ArtifactResolutionService.DEFAULT_ELEMENT_NAME);
		ars.setBinding(SAMLConstants.SAML2_SOAP11_BINDING_URI);
		ars.setLocation(base + "/idp/artifact");
		ars.setIndex(0);
		ars.setIsDefault(true);
		idp.getArtifactResolutionServices().add(ars);
		SingleLogoutService slo = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
		slo.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
		slo.setLocation(base + "/idp/slo");
		idp.getSingleLogoutServices().add(slo);
		idp.getNameIDFormats().add(nameIdFormat());
		for (String binding : new String[] { SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI }) {
			SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
			sso.setBinding(binding);
			sso.setLocation(base + "/idp/sso");
			idp.getSingleSignOnServices().add(sso);
		}
		entity.getRoleDescriptors().add(idp);
		return entity;
	}

	private NameIDFormat nameIdFormat() {
		NameIDFormat format = build(NameIDFormat.DEFAULT_ELEMENT_NAME);
		format.setFormat(UNSPECIFIED);
		return format;
	}

	/** Single sign-on service: reads the AuthnRequest (HTTP-Redirect or HTTP-POST) and asks who signs in. */
	private void showLoginForm(HttpExchange exchange, Map<String, String> params) throws Exception {
		boolean redirect = "GET".equals(exchange.getRequestMethod());
		// The AuthnRequest's signature is not checked here, although metadata() sets
		// WantAuthnRequestsSigned. An IdP that declares that attribute rejects unsigned
		// AuthnRequests.
		AuthnRequest request = (AuthnRequest) unmarshall(decode(params.get("SAMLRequest"), redirect));
		StringBuilder form = new StringBuilder("<html><body><h1>IdP stand-in: sign in to ")
				.append(escape(request.getIssuer().getValue())).append("</h1><form method=\"post\" action=\"/idp/login\">");
		hidden(form, "id", request.getID());
		hidden(form, "sp", request.getIssuer().getValue());
		// The ACS URL and binding are taken from the AuthnRequest unchecked. A real IdP answers
		// only at endpoints it can tie to the requesting SP, normally through that SP's metadata.
		hidden(form, "acs", request.getAssertionConsumerServiceURL());
		hidden(form, "binding", request.getProtocolBinding());
		hidden(form, "RelayState", params.get("RelayState"));
		form.append("User name (NameID) <input name=\"name\"/><br/>Attribute uid <input name=\"uid\"/><br/>")
				.append("Signed in at the IdP this many seconds ago <input name=\"age\" value=\"0\"/><br/>")
				.append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
		send(exchange, 200, "text/html", form.toString());
	}

	/** Answers the AuthnRequest with a Response whose Assertion is signed, by HTTP-POST or HTTP-Artifact. */
	private void answerSignIn(HttpExchange exchange, Map<String, String> params) throws Exception {
		DateTime now = new DateTime();
		String acs = params.get("acs");
		String name = params.get("name");
		String sessionIndex = "_" + UUID.randomUUID();
		sessions.put(name, sessionIndex);

		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID("_" + UUID.randomUUID());
		response.setIssueInstant(now);
		response.setVersion(SAMLVersion.VERSION_20);
		response.setDestination(acs);
		response.setInResponseTo(params.get("id"));
		response.setIssuer(issuer());
		response.setStatus(status(StatusCode.SUCCESS_URI));

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_" + UUID.randomUUID());
		assertion.setIssueInstant(now);
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setIssuer(issuer());
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(nameId(name));
		SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		data.setInResponseTo(params.get("id"));
		data.setRecipient(acs);
		data.setNotOnOrAfter(now.plusMinutes(5));
		confirmation.setSubjectConfirmationData(data);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now.minusMinutes(1));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(params.get("sp"));
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);
		assertion.setConditions(conditions);
		AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		// The AuthnInstant is moved back by the form's age field, whereas a real IdP records when
		// the user actually authenticated.
		authn.setAuthnInstant(now.minusSeconds(Integer.parseInt(params.getOrDefault("age", "0"))));
		authn.setSessionIndex(sessionIndex);
		AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
		context.setAuthnContextClassRef(classRef);
		authn.setAuthnContext(context);
		assertion.getAuthnStatements().add(authn);
		String uid = params.get("uid");
		if (uid != null && !uid.isEmpty()) {
			AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
			Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
			attribute.setName("uid");
			XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			value.setValue(uid);
			attribute.getAttributeValues().add(value);
			statement.getAttributes().add(attribute);
			assertion.getAttributeStatements().add(statement);
		}
		response.getAssertions().add(assertion);
		Element signed = sign(response, assertion);

		if (SAMLConstants.SAML2_ARTIFACT_BINDING_URI.equals(params.get("binding"))) {
			byte[] handle = new byte[20];
			random.nextBytes(handle);
			byte[] artifact = new byte[44];
			artifact[1] = 4; // type code 0x0004, endpoint index 0
			System.arraycopy(MessageDigest.getInstance("SHA-1").digest(entityId.getBytes(StandardCharsets.UTF_8)), 0, artifact, 4, 20);
			System.arraycopy(handle, 0, artifact, 24, 20);
			String samlArt = Base64.getEncoder().encodeToString(artifact);
			artifacts.put(samlArt, signed);
			String location = acs + (acs.contains("?") ? "&" : "?") + "SAMLart=" + URLEncoder.encode(samlArt, "UTF-8");
			String relay = params.get("RelayState");
			if (relay != null && !relay.isEmpty()) {
				location += "&RelayState=" + URLEncoder.encode(relay, "UTF-8");
			}
			exchange.getResponseHeaders().add("Location", location);
			send(exchange, 302, "text/plain", "");
		} else {
			postForm(exchange, acs, "SAMLResponse", signed, params.get("RelayState"));
		}
	}

	/** Artifact resolution service (SOAP): answers the ArtifactResolve with the Response kept under the artifact. */
	private void resolveArtifact(HttpExchange exchange) throws Exception {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the optional Basic header guards this service; the ArtifactResolve's signature and
		// issuer are not checked. A real IdP authenticates whoever asks to resolve an artifact.
		if (basic != null && !("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"idp\"");
			send(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		Envelope envelope = (Envelope) unmarshall(exchange.getRequestBody().readAllBytes());
		ArtifactResolve resolve = (ArtifactResolve) envelope.getBody().getUnknownXMLObjects().get(0);
		Element kept = artifacts.remove(resolve.getArtifact().getArtifact());

		ArtifactResponse answer = build(ArtifactResponse.DEFAULT_ELEMENT_NAME);
		answer.setID("_" + UUID.randomUUID());
		answer.setIssueInstant(new DateTime());
		answer.setVersion(SAMLVersion.VERSION_20);
		answer.setInResponseTo(resolve.getID());
		answer.setIssuer(issuer());
		answer.setStatus(status(StatusCode.SUCCESS_URI));
		if (kept != null) {
			answer.setMessage((Response) unmarshall(XMLHelper.nodeToString(kept).getBytes(StandardCharsets.UTF_8)));
		}
		Envelope reply = build(Envelope.DEFAULT_ELEMENT_NAME);
		Body body = build(Body.DEFAULT_ELEMENT_NAME);
		body.getUnknownXMLObjects().add(answer);
		reply.setBody(body);
		send(exchange, 200, "text/xml", XMLHelper.nodeToString(sign(reply, answer)));
	}

	/** IdP-initiated single logout: a signed LogoutRequest for a signed-in user, posted to the SP. */
	private void sendLogoutRequest(HttpExchange exchange, String name) throws Exception {
		String sessionIndex = sessions.remove(name);
		if (sessionIndex == null) {
			send(exchange, 404, "text/plain", "no session for " + name);
			return;
		}
		LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
		request.setID("_" + UUID.randomUUID());
		request.setIssueInstant(new DateTime());
		request.setVersion(SAMLVersion.VERSION_20);
		request.setDestination(spLogout);
		request.setIssuer(issuer());
		request.setNameID(nameId(name));
		SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
		index.setSessionIndex(sessionIndex);
		request.getSessionIndexes().add(index);
		postForm(exchange, spLogout, "SAMLRequest", sign(request, request), null);
	}

	private Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(entityId);
		return issuer;
	}

	private NameID nameId(String name) {
		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setFormat(UNSPECIFIED);
		nameId.setValue(name);
		return nameId;
	}

	private Status status(String code) {
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
		statusCode.setValue(code);
		status.setStatusCode(statusCode);
		return status;
	}

	private Signature signature() throws Exception {
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		SecurityHelper.prepareSignatureParams(signature, credential, null, null);
		return signature;
	}

	/** Marshalls the message and signs the given part of it. */
	private Element sign(XMLObject message, SignableXMLObject signed) throws Exception {
		Signature signature = signature();
		signed.setSignature(signature);
		Element element = marshall(message);
		Signer.signObject(signature);
		return element;
	}

	private void postForm(HttpExchange exchange, String action, String field, Element message, String relayState) throws IOException {
		StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(escape(action)).append("\">");
		hidden(form, field, Base64.getEncoder().encodeToString(XMLHelper.nodeToString(message).getBytes(StandardCharsets.UTF_8)));
		hidden(form, "RelayState", relayState);
		form.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
		send(exchange, 200, "text/html", form.toString());
	}

	private static void hidden(StringBuilder form, String name, String value) {
		if (value != null && !value.isEmpty()) {
			form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value)).append("\"/>");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	/** A SAML message from a form or query field: base64, and deflated when it came by HTTP-Redirect. */
	private static byte[] decode(String field, boolean deflated) throws IOException {
		byte[] bytes = Base64.getMimeDecoder().decode(field);
		if (!deflated) {
			return bytes;
		}
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
			return in.readAllBytes();
		}
	}

	private XMLObject unmarshall(byte[] xml) throws Exception {
		Element element = parserPool.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
	}

	private static Element marshall(XMLObject object) throws Exception {
		return Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = type != null && type.startsWith("application/x-www-form-urlencoded")
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
