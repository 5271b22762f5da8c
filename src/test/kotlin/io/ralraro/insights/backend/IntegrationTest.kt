/*
 * Base class for the HTTP cases. It starts the whole application with MockMvc and offers helpers
 * that register and sign in users, create organisation admins, send JSON requests and poll for
 * work done by background jobs. Every request goes through call, which attaches the session, the
 * JSON body and a CSRF token.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import io.ralraro.insights.backend.obfuscated.OrganizationService
import io.ralraro.insights.backend.obfuscated.UserRepository
import java.util.UUID
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.mock.web.MockHttpSession
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

/** The whole program against the MariaDB of .ci/run, with GreenMail as its SMTP server (short job delays: config/application.properties). */
@SpringBootTest
@AutoConfigureMockMvc
abstract class IntegrationTest {
    @Autowired lateinit var mvc: MockMvc
    @Autowired lateinit var mapper: ObjectMapper
    @Autowired lateinit var users: UserRepository
    @Autowired lateinit var organizations: OrganizationService

    companion object {
        /**
         * Static, with per-method lifecycle off, so one SMTP server serves all cases of a class
         * and its messages build up across them. Checks therefore filter by recipient.
         */
        @JvmField @RegisterExtension
        val mail: GreenMailExtension = GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false)
    }

    fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * A null session or body is simply not set.
     */
    fun call(request: MockHttpServletRequestBuilder, session: MockHttpSession? = null, body: Any? = null): ResultActions {
        session?.let { request.session(it) }
        body?.let { request.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(it)) }
        return mvc.perform(request.with(csrf()))
    }

    fun json(actions: ResultActions): JsonNode = mapper.readTree(actions.andReturn().response.contentAsString)

    /** Registers a user and signs them in with the JSON login; the session holds the sign-in. */
    fun signIn(email: String = newEmail(), superAdmin: Boolean = false): MockHttpSession {
        // Every user gets the same password, which login and orgAdmin rely on.
        call(post("/api/auth/register"), body = mapOf("email" to email, "password" to "Secret123!")).andExpect(status().isCreated)
        // The super-admin flag is stored before signing in, so the new sign-in carries it.
        if (superAdmin) users.save(users.findByEmail(email)!!.also { it.isSuperAdmin = true })
        return login(email, "Secret123!")
    }

    fun login(email: String, password: String): MockHttpSession {
        // A fresh session keeps the security context that the login stores.
        val session = MockHttpSession()
        call(loginRequest(), session, mapOf("email" to email, "password" to password)).andExpect(status().isOk)
        return session
    }

    /** The login filter matches on the servlet path, which MockMvc leaves empty unless told. */
    fun loginRequest(): MockHttpServletRequestBuilder = post("/api/auth/login").servletPath("/api/auth/login")

    /** A new user creates an organisation and signs in again, so that the session holds the admin role. */
    fun orgAdmin(email: String = newEmail()): Pair<String, MockHttpSession> {
        // userEmail names the creator, who sends the request signed in through signIn(email).
        val body = mapOf("name" to "org-${UUID.randomUUID().toString().take(8)}", "userEmail" to email)
        val orgId = json(call(post("/api/organizations"), signIn(email), body).andExpect(status().isOk))["id"].asText()
        // Signs in again with the shared password.
        return orgId to login(email, "Secret123!")
    }

    fun awaitTrue(seconds: Int = 30, condition: () -> Boolean) {
        // Checks every 250 ms, four times a second. With the default 30 s that is at most 120
        // checks, returning at the first true; after that it throws AssertionError.
        repeat(seconds * 4) { if (condition()) return; Thread.sleep(250) }
        throw AssertionError("condition not met within $seconds s")
    }

    /**
     * Any status other than 200 fails the call.
     */
    fun getJson(url: String, session: MockHttpSession?) = json(call(get(url), session).andExpect(status().isOk))
}
