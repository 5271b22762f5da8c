/*
 * Checks web routing and password-based auth through the inherited MockMvc helpers. Covered are
 * the root and dashboard routes, anonymous CSRF and config endpoints, and registration checks.
 * Also covered are the login, refresh and logout session lifecycle, failed-login auditing, e-mail
 * lookup, and password reset by an e-mailed token. Audit events are read from the repository to
 * tie a failed login to the user's organisation.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.obfuscated.AuditEventRepository
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockHttpSession
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class WebAndAuthTest : IntegrationTest() {
    @Autowired lateinit var auditEvents: AuditEventRepository

    @Test
    fun `root redirects and dashboard routes forward to the single page`() {
        call(get("/")).andExpect(redirectedUrl("/dashboard"))
        // Any path under /dashboard, at any depth, is forwarded to the one index page.
        call(get("/dashboard/some/route")).andExpect(forwardedUrl("/dashboard/index.html"))
    }

    @Test
    fun `csrf token and runtime config answer`() {
        // These are called without a session, so they answer anonymous callers.
        call(get("/api/csrf/token")).andExpect(status().isOk).andExpect(jsonPath("$.token").isNotEmpty)
        call(get("/api/runtime-config")).andExpect(status().isOk)
        call(get("/api/jwt-supported-algorithms")).andExpect(status().isOk)
    }

    @Test
    fun `register refuses malformed and duplicate e-mails`() {
        val email = newEmail()
        // Signing in first makes the next register call a duplicate of an existing e-mail.
        signIn(email)
        call(post("/api/auth/register"), body = mapOf("email" to email, "password" to "Secret123!")).andExpect(status().isBadRequest)
        call(post("/api/auth/register"), body = mapOf("email" to "not-an-email", "password" to "Secret123!")).andExpect(status().isBadRequest)
        // An e-mail of only whitespace is refused the same way as a malformed one.
        call(post("/api/auth/register"), body = mapOf("email" to " ", "password" to "Secret123!")).andExpect(status().isBadRequest)
    }

    @Test
    fun `login gives a session that refresh recognises and logout ends`() {
        val email = newEmail()
        val session = signIn(email)
        call(get("/api/auth/refresh"), session).andExpect(status().isOk).andExpect(jsonPath("$.email").value(email))
        call(post("/api/auth/logout"), session).andExpect(status().is2xxSuccessful)
        // Logout invalidates the MockHttpSession itself, which isInvalid shows.
        assertThat(session.isInvalid).isTrue()
    }

    @Test
    fun `a wrong password is refused and audited for the user's organisation`() {
        val email = newEmail()
        val orgId = orgAdmin(email).first
        // A new MockHttpSession keeps any earlier login out of this attempt.
        call(loginRequest(), MockHttpSession(), mapOf("email" to email, "password" to "wrong")).andExpect(status().isUnauthorized)
        // The failure is recorded against the organisation that orgAdmin returned for this e-mail.
        assertThat(auditEvents.findAll().filter { it.organization.id == orgId }.map { it.eventType }).contains(AuditEventType.AUTH_LOGIN_FAILED)
    }

    @Test
    fun `check-email answers for known, unknown and blank e-mails`() {
        val email = newEmail()
        signIn(email)
        call(post("/api/auth/check-email"), body = mapOf("email" to email)).andExpect(status().isOk).andExpect(jsonPath("$.email").value(email))
        // An unknown e-mail answers 200 like a known one; only the blank e-mail below is refused.
        call(post("/api/auth/check-email"), body = mapOf("email" to newEmail())).andExpect(status().isOk)
        call(post("/api/auth/check-email"), body = mapOf("email" to "")).andExpect(status().isBadRequest)
    }

    @Test
    fun `a reset e-mail carries a token that sets a new password`() {
        val email = newEmail()
        signIn(email)
        // The request is answered 202, and the mail is then polled for.
        call(post("/api/auth/send-password-reset-email"), body = mapOf("email" to email)).andExpect(status().isAccepted)
        awaitTrue { mail.getReceivedMessagesForDomain(email).isNotEmpty() }
        val text = mail.getReceivedMessagesForDomain(email).last().content.toString()
        // The token is the run of word characters and hyphens after "token=", so "token=ab-12"
        // gives "ab-12".
        val token = Regex("token=([\\w-]+)").find(text)!!.groupValues[1]
        call(post("/api/auth/password-reset"), body = mapOf("token" to token, "password" to "NewSecret1!", "confirmPassword" to "NewSecret1!"))
            .andExpect(status().is2xxSuccessful)
        // Signing in with the new password shows that the reset took effect.
        login(email, "NewSecret1!")
        // Reusing the same token is refused with a 4xx, so each reset token works once.
        call(post("/api/auth/password-reset"), body = mapOf("token" to token, "password" to "Other1!", "confirmPassword" to "Other1!"))
            .andExpect(status().is4xxClientError)
    }
}
