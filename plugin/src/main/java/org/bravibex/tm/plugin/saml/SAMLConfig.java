/*
 * Wires SAML single sign-on into Spring Security. It builds the SAML entry point, the processing
 * filters for login, logout and metadata, the authentication provider, the message bindings, the
 * key manager and the SP and IDP metadata providers from the bound SAMLProperties. Most beans are
 * assembled by calling other bean methods, so the same parser pool, metadata manager and logger
 * are shared among them. Every HttpClient made here draws on one connection manager, which is shut
 * down when the context closes. Relative file paths are resolved against the configured Squash TM
 * config folder.
 */
package org.bravibex.tm.plugin.saml;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;

import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ResourceBackedMetadataProvider;
import org.opensaml.util.resource.FilesystemResource;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.bravibex.tm.plugin.saml.config.SamlLoginRedirectFilter;
import org.bravibex.tm.plugin.saml.properties.HttpClientConf;
import org.bravibex.tm.plugin.saml.properties.IDPProperties;
import org.bravibex.tm.plugin.saml.properties.KeystoreProperties;
import org.bravibex.tm.plugin.saml.properties.MetadataProperties;
import org.bravibex.tm.plugin.saml.properties.ReverseProxyProperties;
import org.bravibex.tm.plugin.saml.properties.SAMLProperties;
import org.bravibex.tm.plugin.saml.properties.SPProperties;
import org.bravibex.tm.plugin.saml.properties.SessionProperties;

import sqsaml.org.apache.commons.httpclient.HostConfiguration;
import sqsaml.org.apache.commons.httpclient.HttpClient;
import sqsaml.org.apache.commons.httpclient.HttpState;
import sqsaml.org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import sqsaml.org.apache.commons.httpclient.UsernamePasswordCredentials;
import sqsaml.org.apache.commons.httpclient.auth.AuthScope;
import sqsaml.org.apache.velocity.app.VelocityEngine;
import sqsaml.org.springframework.security.saml.SAMLAuthenticationProvider;
import sqsaml.org.springframework.security.saml.SAMLBootstrap;
import sqsaml.org.springframework.security.saml.SAMLEntryPoint;
import sqsaml.org.springframework.security.saml.SAMLLogoutFilter;
import sqsaml.org.springframework.security.saml.SAMLLogoutProcessingFilter;
import sqsaml.org.springframework.security.saml.SAMLProcessingFilter;
import sqsaml.org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;
import sqsaml.org.springframework.security.saml.context.SAMLContextProvider;
import sqsaml.org.springframework.security.saml.context.SAMLContextProviderImpl;
import sqsaml.org.springframework.security.saml.context.SAMLContextProviderLB;
import sqsaml.org.springframework.security.saml.key.JKSKeyManager;
import sqsaml.org.springframework.security.saml.key.KeyManager;
import sqsaml.org.springframework.security.saml.log.SAMLDefaultLogger;
import sqsaml.org.springframework.security.saml.metadata.CachingMetadataManager;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import sqsaml.org.springframework.security.saml.metadata.MetadataDisplayFilter;
import sqsaml.org.springframework.security.saml.metadata.MetadataManager;
import sqsaml.org.springframework.security.saml.parser.ParserPoolHolder;
import sqsaml.org.springframework.security.saml.processor.HTTPArtifactBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPPAOS11Binding;
import sqsaml.org.springframework.security.saml.processor.HTTPPostBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import sqsaml.org.springframework.security.saml.processor.HTTPSOAP11Binding;
import sqsaml.org.springframework.security.saml.processor.SAMLBinding;
import sqsaml.org.springframework.security.saml.processor.SAMLProcessorImpl;
import sqsaml.org.springframework.security.saml.util.VelocityFactory;
import sqsaml.org.springframework.security.saml.websso.ArtifactResolutionProfile;
import sqsaml.org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;
import sqsaml.org.springframework.security.saml.websso.SingleLogoutProfile;
import sqsaml.org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfile;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumer;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileECPImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileHoKImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileImpl;
import sqsaml.org.springframework.security.saml.websso.WebSSOProfileOptions;

@Configuration
@EnableConfigurationProperties(SAMLProperties.class)
@SAMLActivationSwitch
public class SAMLConfig {
	
	/** The logger instance. */
	private static final Logger LOGGER = LoggerFactory.getLogger(SAMLConfig.class);
	
	public static final String SAML_PROVIDER_NAME = "saml";
	
	/**
	 * The http connection manager shared by all the http clients of the sso module.
	 * It is shut down by the @PreDestroy method when the context is closed, so nothing leaks.
	 */
	private final MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
	
	/** The refresh timers of the metadata providers, cancelled by the @PreDestroy method. */
	private final List<Timer> metadataTimers = new ArrayList<>();
	
	/**
	 * Holds every sub-section read here: sso, idp, sp, proxy, session, keystore and user mapping.
	 * It is injected as a field, so it is already set when the bean methods run.
	 */
	@Inject
	private SAMLProperties samlProperties;
	
	/**
	 * Base folder for relative keystore and metadata paths. A leading protocol such as "file:" is
	 * stripped in resolveRelativePath before use.
	 */
	@Value("${squash.path.config-path}")
	private String confFolder;
	
	/**
	 * Runs when the context closes. It releases the pooled connections of every client built by
	 * baseSamlHttpClient, including the clients behind HTTP metadata providers, and stops the
	 * metadata providers' refresh timers, which the providers do not cancel themselves.
	 */
	@PreDestroy
	public void destroy(){
		multiThreadedHttpConnectionManager.shutdown();
		metadataTimers.forEach(Timer::cancel);
	}

	/**
	 * Registers the SAML provider with the global authentication manager, so that the manager
	 * taken from HttpSecurity below can authenticate SAML assertions.
	 */
	@Configuration
	@Order(1)
	public static class SamlGlobalAuthenticationConfig extends GlobalAuthenticationConfigurerAdapter {
	    /**
	     * Injected by name so that this field gets the provider built by
	     * samlAuthenticationProvider() rather than some other SAMLAuthenticationProvider.
	     */
	    @Inject
	    @Named("samlAuthenticationProvider")
	    private SAMLAuthenticationProvider samlAuthenticationProvider;

	    @Override
	    public void configure(AuthenticationManagerBuilder auth) {
	        auth.authenticationProvider(samlAuthenticationProvider);
	        // After a successful authentication, the manager clears credentials from the resulting
	        // Authentication.
	        auth.eraseCredentials(true);
	    }
	}


	/**
	 * Order 1000 places this chain after any security chains with a lower order value.
	 */
	@Bean
	@Order(value = 1000)
	public SecurityFilterChain samlSecurityFilterChain(HttpSecurity http) throws Exception {
	    // The same manager is handed to both processing filters, so SSO and HoK responses go
	    // through the provider registered above.
	    // The manager is built here, as HttpSecurity shares its own only once http.build() runs.
	    AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManagerBuilder.class).build();
	    http.authenticationManager(authenticationManager);
	    // Two steps. When HTTP Basic would challenge an unauthenticated request, it starts a SAML
	    // login through samlEntryPoint instead. The SAML filter proxy is also placed before
	    // BasicAuthenticationFilter, so /auth/saml/ requests are handled first.
	    http
			.httpBasic().authenticationEntryPoint(samlEntryPoint()).and()
			// The IdP posts its SAML messages without a CSRF token; they are checked by their signatures.
			.csrf().ignoringAntMatchers("/auth/saml/**").and()
	        .addFilterBefore(samlFilter(authenticationManager), BasicAuthenticationFilter.class);

	    return http.build();
	}


	// Entry point to initialize authentication, default values taken from properties file
	@Bean
	public SAMLEntryPoint samlEntryPoint() throws Exception {
		LOGGER.info("initializing : samlEntryPoint");

		SAMLEntryPoint samlEntryPoint = new SAMLEntryPoint();
		// The default request options are the sso section of the properties, returned as-is by
		// samlWebSSOProfileOptions.
		samlEntryPoint.setDefaultProfileOptions(samlWebSSOProfileOptions());
		samlEntryPoint.setWebSSOprofile(samlWebSSOprofile());
		samlEntryPoint.setWebSSOprofileECP(samlEcpProfile());
		samlEntryPoint.setWebSSOprofileHoK(samlHokWebSSOProfile());
		samlEntryPoint.setSamlLogger(samlLogger());
		samlEntryPoint.setContextProvider(samlContextProvider());
		samlEntryPoint.setMetadata(samlMetadataManager());

		return samlEntryPoint;
	}

	@Bean
	@ConditionalOnProperty(value = "authentication.provider", havingValue = SAML_PROVIDER_NAME)
	public SamlLoginRedirectFilter samlLoginRedirectFilter() {
		LOGGER.info("initializing : samlLoginRedirectFilter");
		return new SamlLoginRedirectFilter();
	}

	@Bean
	public WebSSOProfileOptions samlWebSSOProfileOptions() {
		LOGGER.info("initializing : samlWebSSOProfileOptions");
		// Returns the options object held inside the properties. Any change made to it through the
		// bean also shows in samlProperties.getSso().
		return samlProperties.getSso();
	}
	
	// Setup filter chain for processing SAML messages
	@Bean
	public FilterChainProxy samlFilter(AuthenticationManager authenticationManager) throws Exception {
		LOGGER.info("initializing : samlFilter");

		List<SecurityFilterChain> chains = new ArrayList<>();
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/login/**"), samlEntryPoint()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/logout/**"), samlLogoutFilter()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/metadata/**"), samlMetadataDisplayFilter()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SSO/**"), samlWebSSOProcessingFilter(authenticationManager)));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SSOHoK/**"), samlWebSSOHoKProcessingFilter(authenticationManager)));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/auth/saml/SingleLogout/**"), samlLogoutProcessingFilter()));

		return new FilterChainProxy(chains);
	}

	// Setup advanced info about metadata
	@Bean
	public MetadataDisplayFilter samlMetadataDisplayFilter() {
		LOGGER.info("initializing : samlMetadataDisplayFilter");
		return new MetadataDisplayFilter();
	}

	// Handler deciding where to redirect user after successful login
	@Bean
	public SavedRequestAwareAuthenticationSuccessHandler samlSuccessRedirectHandler() {
		LOGGER.info("initializing : samlSuccessRedirectHandler");
			
		SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler = new SavedRequestAwareAuthenticationSuccessHandler();
		// Used only when no request was saved before the login started. In that case the user
		// lands on the application root.
		successRedirectHandler.setDefaultTargetUrl("/");
		
		return successRedirectHandler;
	}

	// Handler deciding where to redirect user after failed login
	@Bean
	public SimpleUrlAuthenticationFailureHandler samlAuthenticationFailureHandler() {
		LOGGER.info("initializing : samlAuthenticationFailureHandler");

		SimpleUrlAuthenticationFailureHandler failureHandler = new SimpleUrlAuthenticationFailureHandler();
		// A failed SAML authentication redirects to this URL instead of returning an error
		// response.
		failureHandler.setDefaultFailureUrl("/auth/saml/authentication-failure");
		return failureHandler;
	}

	// Processing filter for WebSSO profile messages
	@Bean
	public SAMLProcessingFilter samlWebSSOProcessingFilter(AuthenticationManager authenticationManager) {
		LOGGER.info("initializing : samlWebSSOProcessingFilter");
			
		SAMLProcessingFilter filter = new SAMLProcessingFilter();
		// The filter only parses the SAML response. The actual check is delegated to the manager,
		// and so to the provider built in samlAuthenticationProvider().
		filter.setAuthenticationManager(authenticationManager);
		filter.setAuthenticationSuccessHandler(samlSuccessRedirectHandler());
		filter.setAuthenticationFailureHandler(samlAuthenticationFailureHandler());
		return filter;
	}

	// Processing filter for WebSSO Holder-of-Key profile
	@Bean
	public SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter(AuthenticationManager authenticationManager) {
		LOGGER.info("initializing : samlWebSSOHoKProcessingFilter");

		// Same wiring as the plain WebSSO filter. Both success and failure handlers are the shared
		// singletons.
		SAMLWebSSOHoKProcessingFilter filter = new SAMLWebSSOHoKProcessingFilter();
		filter.setAuthenticationManager(authenticationManager);
		filter.setAuthenticationSuccessHandler(samlSuccessRedirectHandler());
		filter.setAuthenticationFailureHandler(samlAuthenticationFailureHandler());
		return filter;
	}

	// Logout handler terminating local session
	public SecurityContextLogoutHandler samlLogoutHandler() {
		LOGGER.info("initializing : samlLogoutHandler");

		SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
		// Invalidating the HTTP session and clearing the authentication together end the local
		// login, whichever way logout was reached.
		logoutHandler.setInvalidateHttpSession(true);
		logoutHandler.setClearAuthentication(true);
		return logoutHandler;
	}

	// Filter processing incoming logout messages
	// First argument determines URL user will be redirected to after successful
	// global logout
	@Bean
	public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
		LOGGER.info("initializing : samlLogoutProcessingFilter");
		// "/" is where the user goes once a logout message from the IDP has been processed.
		return new SAMLLogoutProcessingFilter("/", samlLogoutHandler());
	}

	// Overrides default logout processing filter with the one processing SAML
	// messages
	@Bean
	public SAMLLogoutFilter samlLogoutFilter() {
		LOGGER.info("initializing : samlLogoutFilter");
		// The two arrays are the handlers for local and for global logout. Both hold a handler
		// that ends the local session in the same way, and "/" is the redirect after a successful
		// logout.
		return new SAMLLogoutFilter("/", new LogoutHandler[] { samlLogoutHandler() }, new LogoutHandler[] { samlLogoutHandler() });
	}

	// Bindings
	@Bean
	public VelocityEngine samlVelocityEngine() {
		LOGGER.info("initializing : samlVelocityEngine");
		// A single engine, shared by the POST and artifact bindings that are built below.
		return VelocityFactory.getEngine();
	}

	// XML parser pool needed for OpenSAML parsing
	@Bean(initMethod = "initialize")
	public ParserPool samlParserPool() {
		LOGGER.info("initializing : samlParserPool");
		return new StaticBasicParserPool();
	}

	@Bean
	public ParserPoolHolder samlParserPoolHolder() {
		LOGGER.info("initializing : samlParserPoolHolder");
		return new ParserPoolHolder();
	}

	// SAML authentication provider
	@Bean
	public SAMLAuthenticationProvider samlAuthenticationProvider() {
		LOGGER.info("initializing : samlAuthenticationProvider");

		// Built as the Squash subclass but exposed as SAMLAuthenticationProvider. The nested
		// global config injects it by its bean name.
		SquashSAMLAuthProvider provider = new SquashSAMLAuthProvider();
		// With excludeCredential set, the SAMLCredential is not kept as the credentials of the
		// resulting Authentication object.
		provider.setExcludeCredential(true);
		// One consumer checks plain WebSSO responses and the other checks Holder-of-Key responses.
		// Both get the same age limits.
		provider.setConsumer(samlWebSSOprofileConsumer());
		provider.setHokConsumer(samlHokWebSSOprofileConsumer());
		provider.setSamlLogger(samlLogger());
		provider.setUserDetails(samlUserDetailsService());
		provider.setFeatures(samlProviderFeatures());
		return provider;
	}

	@Bean
	public SAMLProviderFeatures samlProviderFeatures(){
		return new SAMLProviderFeatures();
	}

	@Bean
	public SquashSAMLUserDetailsService samlUserDetailsService() {
		// The user mapping from the properties tells the service how to turn assertion data into
		// Squash user details.
		return new SquashSAMLUserDetailsService(samlProperties.getUserMapping());
	}

	// Provider for default SAML Context
	@Bean
	public SAMLContextProvider samlContextProvider() {
		LOGGER.info("initializing : samlContextProvider");
		
		SAMLContextProvider contextProvider = null;
		
		ReverseProxyProperties proxy = samlProperties.getProxy();
		
		// Behind a reverse proxy, the URL the IDP sees differs from the one the application
		// receives. The LB provider builds that URL from the configured values instead of from the
		// request.
		if (proxy.isEnabled()){
			LOGGER.trace("using the reverse-proxy friendly implementation");
			// use of the reverse-proxy friendly implementation 
			SAMLContextProviderLB provider = new SAMLContextProviderLB();
			
			provider.setScheme(proxy.getScheme());
			provider.setContextPath(proxy.getContextPath());
			// With a scheme of https, port 443 and this flag false, the rebuilt URL has no ":443"
			// part. With the flag true, the port is written out.
			provider.setIncludeServerPortInRequestURL(proxy.isIncludePortInUrl());
			provider.setServerName(proxy.getServerName());
			provider.setServerPort(proxy.getServerPort());
			
			contextProvider = provider;
			
		} else {
			LOGGER.trace("using the standard implementation");
			// regular implementation
			contextProvider = new SAMLContextProviderImpl();
		}
		
		return contextProvider;
	}

	// Initialization of OpenSAML library
	@Bean
	public static SAMLBootstrap samlBootstrap() {
		LOGGER.info("initializing : samlBootstrap");
		return new CustomSAMLBootstrap();
	}

	// Logger for SAML messages and events
	@Bean
	public SAMLDefaultLogger samlLogger() {
		LOGGER.info("initializing : samlLogger");
		return new SAMLDefaultLogger();
	}

	// SAML 2.0 WebSSO profile and its Assertion Consumer
	@Bean(name = "webSSOprofile")
	public WebSSOProfile samlWebSSOprofile() {
		LOGGER.info("initializing : samlWebSSOprofile");

		return new WebSSOProfileImpl();
	}
	@Bean(name = "webSSOprofileConsumer")
	public WebSSOProfileConsumer samlWebSSOprofileConsumer() {
		LOGGER.info("initializing : samlWebSSOprofileConsumer");
		
		// Both values come from the session section. The HoK consumer below reads the same
		// section, so the two profiles enforce identical limits.
		SessionProperties session = samlProperties.getSession();

		WebSSOProfileConsumerImpl consumer = new WebSSOProfileConsumerImpl();
		
		// Assertions whose authentication is older than this age are rejected. The next line
		// bounds how old the assertion itself may be.
		consumer.setMaxAuthenticationAge(session.getMaxAuthTime());
		consumer.setMaxAssertionTime(session.getMaxAssertionTime());
		
		return consumer;
	}

	// SAML 2.0 Holder-of-Key WebSSO profile and its Assertion Consumer
	@Bean(name="hokWebSSOProfile")
	public WebSSOProfile samlHokWebSSOProfile() {
		LOGGER.info("initializing : samlHokWebSSOProfile");

		return new WebSSOProfileHoKImpl();
	}
	@Bean(name = "hokWebSSOprofileConsumer")
	public WebSSOProfileConsumerHoKImpl samlHokWebSSOprofileConsumer() {
		LOGGER.info("initializing : samlHokWebSSOprofileConsumer");

		SessionProperties session = samlProperties.getSession();
		
		WebSSOProfileConsumerHoKImpl consumer = new WebSSOProfileConsumerHoKImpl();
		consumer.setMaxAuthenticationAge(session.getMaxAuthTime());
		consumer.setMaxAssertionTime(session.getMaxAssertionTime());
		
		return consumer;
	}

	// SAML 2.0 ECP Profile
	@Bean(name = "ecpprofile")
	public WebSSOProfile samlEcpProfile() {
		LOGGER.info("initializing : samlEcpProfile");
		return new WebSSOProfileECPImpl();
	}

	@Bean
	public SingleLogoutProfile samlLogoutProfile() {
		LOGGER.info("initializing : samlLogoutProfile");
		return new SingleLogoutProfileImpl();
	}

	/**
	 * Will create an http client configured for the sso module.
	 * 
	 * @param params		The config for the client, with optional proxy and basic credentials.
	 * @return
	 */
	private HttpClient baseSamlHttpClient(HttpClientConf params){

		HttpClient client = new HttpClient(multiThreadedHttpConnectionManager);

		// proxy support
		if (params.hasProxy()){
			HostConfiguration host = client.getHostConfiguration();
			// Requests from this client go through the configured proxy host and port instead of
			// going straight to the target.
			host.setProxy(params.getHost(), params.getPort());
		}

		// basic authentication support.
		if (params.hasBasicCredentials()){
			HttpState state = client.getState();
			// AuthScope.ANY makes these username and password the answer to a challenge from any
			// host, port or realm the client contacts.
			state.setCredentials(
				AuthScope.ANY, 
				new UsernamePasswordCredentials(params.getUsername(), params.getPassword())
				);
		}

		return client;
	}

	/**
	 * Builds the artifact resolution profile, which resolves artifacts against the IDP
	 * over SOAP using an http client configured with the IDP http settings.
	 *
	 * @return
	 */
	private ArtifactResolutionProfile samlArtifactResolutionProfile() throws Exception {
		LOGGER.info("initializing : samlArtifactResolutionProfile");

		IDPProperties props = samlProperties.getIdp();

		final HttpClient httpClient = baseSamlHttpClient(props.getHttpConf());

		final ArtifactResolutionProfileImpl artifactResolutionProfile = new ArtifactResolutionProfileImpl(
				httpClient);

		// A separate SOAP binding owned by this profile. It is not the samlHttpSOAP11Binding bean,
		// though both share the parser pool.
		final HTTPSOAP11Binding soapBinding = new HTTPSOAP11Binding(samlParserPool());

		artifactResolutionProfile.setProcessor(new SAMLProcessorImpl(soapBinding));

		artifactResolutionProfile.setMetadata(samlMetadataManager());

		// This object is not a Spring bean, so the container never runs its init step. The call is
		// made by hand, after all setters, so it sees the processor and the metadata.
		artifactResolutionProfile.afterPropertiesSet();

		return artifactResolutionProfile;
	}

	@Bean
	public HTTPArtifactBinding samlArtifactBinding() throws Exception {
		LOGGER.info("initializing : samlArtifactBinding");
		
		// The artifact binding needs the resolution profile to fetch the real message from the IDP
		// when only an artifact arrives.
		return new HTTPArtifactBinding(samlParserPool(), samlVelocityEngine(), samlArtifactResolutionProfile());
	}

	@Bean
	public HTTPPostBinding samlHttpPostBinding() {
		LOGGER.info("initializing : samlHttpPostBinding");
		
		return new HTTPPostBinding(samlParserPool(), samlVelocityEngine());
	}

	@Bean
	public HTTPRedirectDeflateBinding samlHttpRedirectDeflateBinding() {
		LOGGER.info("initializing : samlHttpRedirectDeflateBinding");
		
		return new HTTPRedirectDeflateBinding(samlParserPool());
	}

	@Bean
	public HTTPSOAP11Binding samlHttpSOAP11Binding() {
		LOGGER.info("initializing : samlHttpSOAP11Binding");
		
		return new HTTPSOAP11Binding(samlParserPool());
	}

	@Bean
	public HTTPPAOS11Binding samlHttpPAOS11Binding() {
		LOGGER.info("initializing : samlHttpPAOS11Binding");
		
		return new HTTPPAOS11Binding(samlParserPool());
	}

	// Processor
	@Bean
	public SAMLProcessorImpl samlProcessor() throws Exception {
		LOGGER.info("initializing : samlProcessor");

		// The processor is handed all five bindings, so redirect, POST, artifact, SOAP and PAOS
		// messages can all be handled.
		Collection<SAMLBinding> bindings = new ArrayList<SAMLBinding>();
		bindings.add(samlHttpRedirectDeflateBinding());
		bindings.add(samlHttpPostBinding());
		bindings.add(samlArtifactBinding());
		bindings.add(samlHttpSOAP11Binding());
		bindings.add(samlHttpPAOS11Binding());
		return new SAMLProcessorImpl(bindings);
	}

	/**
	 * Central storage of cryptographic keys
	 */
	@Bean
	public KeyManager samlKeyManager() {
		LOGGER.info("initializing : samlKeyManager");

		KeystoreProperties properties = samlProperties.getKeystore();

		// Example: with url "keystore/sp.jks" and confFolder "file:/opt/conf", resolvePath takes
		// the relative branch. resolveUrlPath gives "/opt/conf", a slash is added, and the result
		// is "/opt/conf/keystore/sp.jks".
		Resource storeFile = findKeystoreResource(properties.getUrl());

		String storePass = properties.getPassword();

		Map<String, String> credentials = properties.getCredentials();

		String defaultKey = properties.getDefaultKey();

		// The key manager opens the JKS store with the store password. It unlocks keys using the
		// credentials map, and uses defaultKey when no specific key is asked for.
		return new JKSKeyManager(storeFile, storePass, credentials, defaultKey);
	}

	/**
	 * Setup advanced configuration options
	 */
	@Bean
	public ExtendedMetadata samlIDPExtendedMetadata() {
		LOGGER.info("initializing : samlIDPExtendedMetadata");
		
		IDPProperties props = samlProperties.getIdp();
		
		ExtendedMetadata meta = new ExtendedMetadata();
		// The IDP properties write their settings into this fresh metadata object. The object is
		// then attached to the IDP provider below.
		props.configure(meta);
		
		return meta;
	}
	@Bean
	public ExtendedMetadata samlSPExtendedMetadata() {
		LOGGER.info("initializing : samlSPExtendedMetadata");
		
		SPProperties sp = samlProperties.getSp();
		
		ExtendedMetadata meta = new ExtendedMetadata();
		sp.configure(meta);
		
		return meta;
	}

	/**
	 * Configure the IDP metadata provider.
	 * @return
	 */
	@Bean
	public MetadataProvider samlIDPMetadataProvider() {
		LOGGER.info("initializing : samlIDPMetadataProvider");
		
		IDPProperties idp = samlProperties.getIdp();
		MetadataProperties metaprops = idp.getMetadata();
		// The raw provider is wrapped together with the IDP extended metadata. idp.configure then
		// applies the remaining IDP settings to the wrapper.
		ExtendedMetadataDelegate metaProvider = getExtendedMetadataDelegate(metaprops, samlIDPExtendedMetadata());
		
		idp.configure(metaProvider);

		return metaProvider;
	}

	/**
	 * Configure the Service Provider metadata (in other words, the web application metadata)
	 * 
	 * @return
	 */
	@Bean
	public MetadataProvider samlSPMetadataProvider() {
		LOGGER.info("initializing : samlSPMetadataProvider");
		
		
		SPProperties sp = samlProperties.getSp();
		MetadataProperties metaprops = sp.getMetadata();
		// Same construction as for the IDP, but with the SP metadata location and the SP extended
		// metadata.
		ExtendedMetadataDelegate metaProvider = getExtendedMetadataDelegate(metaprops, samlSPExtendedMetadata());
		
		sp.configure(metaProvider);

		return metaProvider;
	}
	
	/**
	 * Checked provider errors are rethrown unchecked. As a result, the calling bean method fails,
	 * the context fails, and the application does not start without its metadata.
	 */
	private ExtendedMetadataDelegate getExtendedMetadataDelegate(MetadataProperties metaprops, ExtendedMetadata extendedMetadata) {
		
		try {
		AbstractMetadataProvider provider = createProvider(metaprops.getUrl());

		provider.setParserPool(samlParserPool());

		ExtendedMetadataDelegate metaProvider = new ExtendedMetadataDelegate(provider, extendedMetadata);

		return metaProvider;
		} catch (MetadataProviderException | ResourceException e) {
			throw new RuntimeException("Unable to create the metadata provider", e);
		}
	}

	// Metadata manager gathering the SP and IDP metadata providers
	@Bean("metadata")
	public MetadataManager samlMetadataManager() throws MetadataProviderException {	
		LOGGER.info("initializing : samlMetadataManager");
		
		// Both providers go into one manager: the SP first, then the IDP. The entry point and the
		// artifact resolution profile read all metadata through it.
		List<MetadataProvider> providers = Arrays.asList(samlSPMetadataProvider(), samlIDPMetadataProvider());
		
		MetadataManager manager = new CachingMetadataManager(providers);

		//FIXME make it a property aswell ?

		// the metadata manager will refresh the metadata cache that often, in milliseconds.
		manager.setRefreshCheckInterval(3_600_000);

		return manager;
	}

	/*
	 * Utils to resolve some path properties
	 */

	/**
	 * Resolves a path : a path starting with the file: protocol is resolved as an absolute path. Path that has no such protocol will be considered
	 * to be relative to the squash tm configuration folder.
	 * 
	 * @param path
	 * @return
	 */
	private String resolvePath(String path) {
		// Example: "file:/etc/saml/idp.xml" becomes "/etc/saml/idp.xml" through the URI path,
		// while "metadata/idp.xml" is joined onto the config folder. A null path would fail on
		// startsWith.
		String finalPath = null;

		if (path.startsWith("file:")) {
			LOGGER.trace("path {} use the file protocol ", path);
			finalPath = resolveAbsoluteUrlPath(path);
		} else {
			LOGGER.trace("path {} is a relative path", path);
			// this path doesn't start with a protocol so it IS a path nonetheless
			// but a relative one.
			finalPath = resolveRelativePath(path);
		}
		
		return finalPath;
	}
	
	 /**
	  * Will take a relative path and make it relative to the squash tm configuration folder.
	  * 
	  * @param relativePath
	  * @return
	  */
	private String resolveRelativePath(String relativePath){
		
		StringBuilder pathBuilder = new StringBuilder();
		// The protocol is stripped from confFolder before joining. The slash check below still
		// looks at the raw confFolder, which gives the same answer because only the start is
		// changed.
		pathBuilder.append(resolveUrlPath(confFolder));
		
		if (! confFolder.endsWith("/")){
			pathBuilder.append("/");
		}
		
		pathBuilder.append(relativePath);
		
		return pathBuilder.toString();
	}

	/**
	 * remove the protocol part if present (like file: or something)
	 * @param path
	 * @return
	 */
	private String resolveAbsoluteUrlPath(String path){
		try {
			URI uri = new URI(path);
			String uriPath = uri.getPath();
			return  (Objects.nonNull(uriPath)) ? uriPath : resolveUrlPath(path);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(new StringBuilder("The path ").append(path).append(" is not valid").toString(), e);
		}
	}
	
	private String resolveUrlPath(String path){
		return path.replaceFirst("^(\\w+):(//)?", "");
	}
	
	private Resource findKeystoreResource(String keystoreUrl){
		// Only the path is built here. Whether the file exists is discovered when the key manager
		// opens it.
		return new PathResource(resolvePath(keystoreUrl));
	}
	
	/**
	 * will return the correct AbstractMetadataProvider for the given url : an http metadata provider if it starts with http,
	 * a file backed metadata provider otherwise.
	 * 
	 * PS : throw exceptions as we don't want the application to start if it can't get the metadata providers.
	 * 
	 * @param url
	 * @return
	 * @throws MetadataProviderException
	 * @throws ResourceException
	 */
	private AbstractMetadataProvider createProvider(String url) throws MetadataProviderException, ResourceException {
		LOGGER.debug("resolving resource {}", url);
		
		// A plain prefix test, so both http: and https: URLs take the HTTP branch. Anything else
		// is treated as a file path.
		boolean isHttp = url.startsWith("http");
		
		AbstractMetadataProvider provider = null;
		Timer timer = new Timer();
		metadataTimers.add(timer);
		
		if (isHttp){
			LOGGER.debug("resource accessible by http(s)");
			// Each provider gets its own Timer for background refreshes. The client uses
			// HttpClientConf.DEFAULT, not the IDP http settings used for artifact resolution.
			provider = new HTTPMetadataProvider(timer, baseSamlHttpClient(HttpClientConf.DEFAULT), url);
		}
		else{
			// resolve the path to be sure it is absolute
			String path = resolvePath(url);
			LOGGER.debug("resource accessible by file path {}", path);
			
			// The file path is first made absolute through resolvePath. This makes relative
			// metadata files resolve against the config folder in the same way as the keystore.
			org.opensaml.util.resource.Resource file = new FilesystemResource(path);
			provider = new ResourceBackedMetadataProvider(timer, file);
		}
		
		return provider;
	}

}
