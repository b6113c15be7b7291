package org.bravibex.tm.plugin.saml.properties;

import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadata;
import sqsaml.org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

public class SPProperties {
	private MetadataProperties metadata = new MetadataProperties();
	/** The ECP profile is only offered when this is on. */
	private boolean ecpEnabled;

	public MetadataProperties getMetadata() { return metadata; }
	public void setEcpEnabled(boolean ecpEnabled) { this.ecpEnabled = ecpEnabled; }

	/** The SP is the hosted (local) entity. */
	public void configure(ExtendedMetadata meta) {
		meta.setLocal(true);
		meta.setEcpEnabled(ecpEnabled);
	}

	public void configure(ExtendedMetadataDelegate delegate) {
		delegate.setMetadataTrustCheck(false);
	}
}
