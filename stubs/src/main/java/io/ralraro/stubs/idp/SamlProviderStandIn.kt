/*
 * Stand-in for an organisation's SAML identity provider, a sign-in service that is not rebuilt. An
 * organisation whose identity config names http://localhost:8080/stub-idp/saml/sso as its SSO URL,
 * "stub-idp" as its entity id and the PEM of GET /stub-idp/saml/certificate as its certificate
 * signs in here: /sso takes the program's AuthnRequest (redirect binding) with the e-mail to sign
 * in as, and posts back a Response whose assertion, signed with the stand-in's key, names that
 * e-mail. It checks no password.
 */
package io.ralraro.stubs.idp

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.xml.namespace.QName
import net.shibboleth.utilities.java.support.xml.SerializeSupport
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.opensaml.core.xml.XMLObject
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport
import org.opensaml.core.xml.schema.XSString
import org.opensaml.saml.common.SAMLVersion
import org.opensaml.saml.saml2.core.Assertion
import org.opensaml.saml.saml2.core.Attribute
import org.opensaml.saml.saml2.core.AttributeStatement
import org.opensaml.saml.saml2.core.AttributeValue
import org.opensaml.saml.saml2.core.Audience
import org.opensaml.saml.saml2.core.AudienceRestriction
import org.opensaml.saml.saml2.core.AuthnContext
import org.opensaml.saml.saml2.core.AuthnContextClassRef
import org.opensaml.saml.saml2.core.AuthnRequest
import org.opensaml.saml.saml2.core.AuthnStatement
import org.opensaml.saml.saml2.core.Conditions
import org.opensaml.saml.saml2.core.Issuer
import org.opensaml.saml.saml2.core.NameID
import org.opensaml.saml.saml2.core.Response
import org.opensaml.saml.saml2.core.Status
import org.opensaml.saml.saml2.core.StatusCode
import org.opensaml.saml.saml2.core.Subject
import org.opensaml.saml.saml2.core.SubjectConfirmation
import org.opensaml.saml.saml2.core.SubjectConfirmationData
import org.opensaml.security.x509.BasicX509Credential
import org.opensaml.xmlsec.signature.Signature
import org.opensaml.xmlsec.signature.support.SignatureConstants
import org.opensaml.xmlsec.signature.support.Signer
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.util.HtmlUtils

@RestController
@RequestMapping("/stub-idp/saml")
class SamlProviderStandIn {
    /**
     * The key pair and its certificate are made anew for each instance of this controller, so the
     * PEM served by /certificate changes on every start and the identity config must be given it
     * again; a real provider keeps its signing certificate across restarts.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val certificate: X509Certificate = X500Name("CN=stub-idp").let { name ->
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 3_650L * 86_400_000), name, keyPair.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        )
    }

    @GetMapping("/certificate", produces = ["text/plain"])
    fun certificate(): String = "-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder().encodeToString(certificate.encoded)}\n-----END CERTIFICATE-----\n"

    @GetMapping("/sso", produces = ["text/html"])
    fun sso(@RequestParam("SAMLRequest") samlRequest: String, @RequestParam("RelayState", required = false) relayState: String?, @RequestParam("email") email: String): String {
        // Only the redirect binding's raw-deflated Base64 form is read, and any request signature
        // is not checked, whereas a provider may also take AuthnRequests by the POST binding and
        // check their signatures.
        val xml = InflaterInputStream(ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)), Inflater(true)).readBytes()
        val request = XMLObjectProviderRegistrySupport.getParserPool()!!.parse(ByteArrayInputStream(xml)).documentElement
            .let { XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(it)!!.unmarshall(it) } as AuthnRequest
        val response = response(request, email)
        val encoded = Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(response.dom!!).toByteArray())
        return "<form method=\"post\" action=\"${HtmlUtils.htmlEscape(request.assertionConsumerServiceURL)}\">" +
            "<input type=\"hidden\" name=\"SAMLResponse\" value=\"$encoded\">" +
            (relayState?.let { "<input type=\"hidden\" name=\"RelayState\" value=\"${HtmlUtils.htmlEscape(it)}\">" } ?: "") +
            "<button>Continue</button></form><script>document.forms[0].submit()</script>"
    }

    private fun response(request: AuthnRequest, email: String): Response {
        val now = Instant.now()
        val assertion = build<Assertion>(Assertion.DEFAULT_ELEMENT_NAME).apply {
            id = "_" + UUID.randomUUID(); issueInstant = now; version = SAMLVersion.VERSION_20; issuer = issuer()
            subject = build<Subject>(Subject.DEFAULT_ELEMENT_NAME).apply {
                nameID = build<NameID>(NameID.DEFAULT_ELEMENT_NAME).apply { value = email; format = NameID.EMAIL }
                subjectConfirmations.add(build<SubjectConfirmation>(SubjectConfirmation.DEFAULT_ELEMENT_NAME).apply {
                    method = SubjectConfirmation.METHOD_BEARER
                    subjectConfirmationData = build<SubjectConfirmationData>(SubjectConfirmationData.DEFAULT_ELEMENT_NAME).apply {
                        inResponseTo = request.id; recipient = request.assertionConsumerServiceURL; notOnOrAfter = now.plusSeconds(300)
                    }
                })
            }
            conditions = build<Conditions>(Conditions.DEFAULT_ELEMENT_NAME).apply {
                notBefore = now.minusSeconds(60); notOnOrAfter = now.plusSeconds(300)
                audienceRestrictions.add(build<AudienceRestriction>(AudienceRestriction.DEFAULT_ELEMENT_NAME).apply {
                    audiences.add(build<Audience>(Audience.DEFAULT_ELEMENT_NAME).apply { audienceURI = request.issuer!!.value })
                })
            }
            authnStatements.add(build<AuthnStatement>(AuthnStatement.DEFAULT_ELEMENT_NAME).apply {
                authnInstant = now
                authnContext = build<AuthnContext>(AuthnContext.DEFAULT_ELEMENT_NAME).apply {
                    // This class ref is always sent, whatever happened at sign-in, whereas a real
                    // provider reports the kind of login the user actually went through.
                    authnContextClassRef = build<AuthnContextClassRef>(AuthnContextClassRef.DEFAULT_ELEMENT_NAME).apply { uri = AuthnContext.PPT_AUTHN_CTX }
                }
            })
            attributeStatements.add(build<AttributeStatement>(AttributeStatement.DEFAULT_ELEMENT_NAME).apply {
                attributes.add(build<Attribute>(Attribute.DEFAULT_ELEMENT_NAME).apply {
                    name = "email"
                    attributeValues.add(build<XSString>(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME).apply { value = email })
                })
            })
        }
        val signature = build<Signature>(Signature.DEFAULT_ELEMENT_NAME).apply {
            signingCredential = BasicX509Credential(certificate, keyPair.private)
            signatureAlgorithm = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256
            canonicalizationAlgorithm = SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS
        }
        assertion.signature = signature
        val response = build<Response>(Response.DEFAULT_ELEMENT_NAME).apply {
            id = "_" + UUID.randomUUID(); issueInstant = now; version = SAMLVersion.VERSION_20; inResponseTo = request.id
            destination = request.assertionConsumerServiceURL; issuer = issuer()
            status = build<Status>(Status.DEFAULT_ELEMENT_NAME).apply {
                statusCode = build<StatusCode>(StatusCode.DEFAULT_ELEMENT_NAME).apply { value = StatusCode.SUCCESS }
            }
            assertions.add(assertion)
        }
        XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response)!!.marshall(response)
        Signer.signObject(signature)
        return response
    }

    private fun issuer() = build<Issuer>(Issuer.DEFAULT_ELEMENT_NAME).apply { value = ENTITY_ID }

    @Suppress("UNCHECKED_CAST")
    private fun <T : XMLObject> build(name: QName, type: QName? = null): T {
        val builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow<XMLObject>(type ?: name)
        return (if (type == null) builder.buildObject(name) else builder.buildObject(name, type)) as T
    }

    companion object {
        const val ENTITY_ID = "stub-idp"
    }
}
