/*
 * Stand-in for a type of later OpenSAML releases that 4.0.1, the newest served here, lacks. Spring
 * Security's SAML login names it in the SAML20AssertionValidator constructor it calls and passes
 * null for it, so it needs no members.
 */
package org.opensaml.saml.saml2.assertion

interface AssertionValidator
