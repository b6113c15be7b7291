package org.bravibex.tm.plugin.saml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/** Turns the whole SAML plug-in on with saml.enabled=true; off or absent, none of its beans exist. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConditionalOnProperty(value = "saml.enabled", havingValue = "true")
public @interface SAMLActivationSwitch {
}
