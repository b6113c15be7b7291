package org.bravibex.tm.plugin.saml.properties;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

public class IDPProperties {
	private MetadataProperties metadata = new MetadataProperties();
	/** Proxy and basic credentials used to reach the IDP for artifact resolution. */
	private HttpClientConf httpConf = new HttpClientConf();
	/** Whether the IDP metadata must be signed by a trusted key. */
	private boolean metadataTrustCheck;

	public MetadataProperties getMetadata() { return metadata; }
	public HttpClientConf getHttpConf() { return httpConf; }
	public void setMetadataTrustCheck(boolean metadataTrustCheck) { this.metadataTrustCheck = metadataTrustCheck; }

	public void configure(ExtendedMetadata meta) {
		meta.setLocal(false);
	}

	public void configure(ExtendedMetadataDelegate delegate) {
		delegate.setMetadataTrustCheck(metadataTrustCheck);
	}
}
