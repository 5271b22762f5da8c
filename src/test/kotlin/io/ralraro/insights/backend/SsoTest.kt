/*
 * Signs in by OIDC and SAML against the running server on a random port, using java.net.http and
 * following each redirect by hand. ssoOrg creates an organisation and attaches the given identity
 * config in a transaction. Each test then walks the sign-in steps and checks the resulting session
 * through /api/auth/refresh. One HttpClient with a CookieManager keeps cookies across the requests
 * of a test, so they act as one browser.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.obfuscated.AuditEventRepository
import io.ralraro.insights.backend.obfuscated.OrganizationService
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.net.CookieManager
import java.net.URI
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8
import org.springframework.web.util.HtmlUtils
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.transaction.support.TransactionTemplate

/** SSO sign-in through the identity provider stand-ins in stubs/, over a real port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SsoTest {
    /**
     * Filled with the server's random port once it has started.
     */
    @LocalServerPort var port = 0
    @Autowired lateinit var organizations: OrganizationService
    @Autowired lateinit var transactions: TransactionTemplate
    @Autowired lateinit var auditEvents: AuditEventRepository
    @PersistenceContext lateinit var entityManager: EntityManager

    /**
     * Redirects are never followed, so each Location header can be read, rewritten or replayed by
     * the test.
     */
    private val browser = HttpClient.newBuilder().cookieHandler(CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build()

    /**
     * Relative paths are prefixed with localhost and the port, while absolute URLs taken from
     * Location headers are sent unchanged.
     */
    private fun get(url: String): HttpResponse<String> =
        browser.send(HttpRequest.newBuilder(URI.create(if (url.startsWith("http")) url else "http://localhost:$port$url")).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * The Optional's get throws when there is no Location header, which fails the test wherever a
     * redirect was expected.
     */
    private fun HttpResponse<String>.location() = headers().firstValue("Location").get()

    private fun ssoOrg(config: OrgIdentityConfig): String {
        // An eight-character random suffix keeps organisation names distinct between tests and
        // runs.
        val orgId = organizations.createOrganization("sso-${UUID.randomUUID().toString().take(8)}", "nobody@example.com").id
        // The organisation is looked up inside the same transaction, so the config is linked to a
        // managed entity before it is persisted.
        transactions.executeWithoutResult { entityManager.persist(config.also { it.organization = entityManager.find(Organization::class.java, orgId) }) }
        return orgId
    }

    @Test
    fun `an OIDC sign-in through the provider stand-in gives a session for the provider's user`() {
        // The issuer URI points back at this server, so the app's calls to the provider reach the
        // endpoints under /stub-idp/oidc on the same port.
        val orgId = ssoOrg(OrgIdentityConfig(ssoType = "OIDC", oidcIssuerUri = "http://localhost:$port/stub-idp/oidc", oidcClientId = "insights", oidcClientSecret = "secret"))
        val authorize = get("/oauth2/authorization/$orgId").location()
        assertThat(authorize).startsWith("http://localhost:$port/stub-idp/oidc/authorize")
        val email = "sso-${UUID.randomUUID().toString().take(8)}@example.com"
        // Turning the authorize URL into approve keeps its query and adds the e-mail; the approve
        // reply's Location is the app's callback carrying the code and state.
        val callback = get(authorize.replace("/authorize?", "/approve?email=$email&")).location()
        // Following the callback redeems the code and ends in a redirect to /dashboard.
        assertThat(get(callback).location()).endsWith("/dashboard")
        val me = get("/api/auth/refresh")
        assertThat(me.statusCode()).isEqualTo(200)
        assertThat(me.body()).contains(email).contains(orgId)
        // Replaying the same callback gets 401; the provider's token endpoint removes each code on
        // its first use.
        assertThat(get(callback).statusCode()).isEqualTo(401)
        // Both the successful login and the replayed failure are audited against this
        // organisation.
        assertThat(auditEvents.findAll().filter { it.organization.id == orgId }.map { it.eventType })
            .contains(AuditEventType.AUTH_LOGIN_SUCCESS, AuditEventType.AUTH_LOGIN_FAILED)
    }

    @Test
    fun `a SAML sign-in through the provider stand-in gives a session for the asserted user`() {
        // The certificate is fetched from the same server, so the assertions the app receives are
        // checked against that provider's key.
        val orgId = ssoOrg(OrgIdentityConfig(ssoType = "SAML", samlEntityId = "stub-idp", samlSsoUrl = "http://localhost:$port/stub-idp/saml/sso",
            samlCertificate = get("/stub-idp/saml/certificate").body()))
        val sso = get("/saml2/authenticate/$orgId").location()
        assertThat(sso).startsWith("http://localhost:$port/stub-idp/saml/sso")
        val email = "saml-${UUID.randomUUID().toString().take(8)}@example.com"
        // The SSO URL already has a query, so the e-mail is appended with "&"; the reply is an
        // HTML form to be posted.
        val form = get("$sso&email=$email").body()
        // Collects each field's name and value, HTML-unescaped, so they can be re-encoded for the
        // post.
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(form).associate { it.groupValues[1] to HtmlUtils.htmlUnescape(it.groupValues[2]) }
        val acs = HtmlUtils.htmlUnescape(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1])
        // Rebuilds the form as application/x-www-form-urlencoded and posts it to the form's action
        // URL, as a browser submitting it would.
        val post = HttpRequest.newBuilder(URI.create(acs)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, UTF_8)}" })).build()
        // The ACS answer redirects to /dashboard and sets the session cookie that the refresh call
        // below relies on.
        assertThat(browser.send(post, HttpResponse.BodyHandlers.ofString()).location()).endsWith("/dashboard")
        assertThat(get("/api/auth/refresh").body()).contains(email).contains(orgId)
    }
}
