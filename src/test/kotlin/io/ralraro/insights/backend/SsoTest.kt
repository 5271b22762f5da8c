package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.obfuscated.OrganizationService
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import java.net.CookieManager
import java.net.URI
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
    @LocalServerPort var port = 0
    @Autowired lateinit var organizations: OrganizationService
    @Autowired lateinit var transactions: TransactionTemplate
    @PersistenceContext lateinit var entityManager: EntityManager

    private val browser = HttpClient.newBuilder().cookieHandler(CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build()

    private fun get(url: String): HttpResponse<String> =
        browser.send(HttpRequest.newBuilder(URI.create(if (url.startsWith("http")) url else "http://localhost:$port$url")).build(), HttpResponse.BodyHandlers.ofString())

    private fun HttpResponse<String>.location() = headers().firstValue("Location").get()

    private fun ssoOrg(config: OrgIdentityConfig): String {
        val orgId = organizations.createOrganization("sso-${UUID.randomUUID().toString().take(8)}", "nobody@example.com").id
        transactions.executeWithoutResult { entityManager.persist(config.also { it.organization = entityManager.find(Organization::class.java, orgId) }) }
        return orgId
    }

    @Test
    fun `an OIDC sign-in through the provider stand-in gives a session for the provider's user`() {
        val orgId = ssoOrg(OrgIdentityConfig(ssoType = "OIDC", oidcIssuerUri = "http://localhost:$port/stub-idp/oidc", oidcClientId = "insights", oidcClientSecret = "secret"))
        val authorize = get("/oauth2/authorization/$orgId").location()
        assertThat(authorize).startsWith("http://localhost:$port/stub-idp/oidc/authorize")
        val email = "sso-${UUID.randomUUID().toString().take(8)}@example.com"
        val callback = get(authorize.replace("/authorize?", "/approve?email=$email&")).location()
        assertThat(get(callback).location()).endsWith("/dashboard")
        val me = get("/api/auth/refresh")
        assertThat(me.statusCode()).isEqualTo(200)
        assertThat(me.body()).contains(email).contains(orgId)
    }
}
