/*
 * Drives organisation endpoints end to end through the inherited call helper and MockMvc request
 * builders. The tests cover three things: an org admin's read and update rights beside the
 * super-admin-only listing and licence config; an invitation leading to a membership whose role
 * changes; and refusal for outsiders and anonymous callers. The SCIM test writes an identity
 * config row straight through the entity manager inside a transaction, then checks bearer values
 * against ScimAuthenticationService without any HTTP request.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.obfuscated.OrgAccessGuard.Companion.DEMO_ORG_ID
import io.ralraro.insights.backend.obfuscated.OrgIdentityConfigService
import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.transaction.support.TransactionTemplate
import io.ralraro.insights.backend.security.ScimAuthenticationService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.mock.web.MockHttpSession
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class OrganizationTest : IntegrationTest() {
    @Autowired lateinit var scimAuthentication: ScimAuthenticationService
    @Autowired lateinit var transactions: TransactionTemplate
    /**
     * Used only inside transactions.executeWithoutResult, so the persisted config is committed
     * before canAccessOrg reads it.
     */
    @PersistenceContext lateinit var entityManager: EntityManager

    @Test
    fun `an admin creates, reads and updates an organisation, and a super admin lists it and sets its licence config`() {
        val email = newEmail()
        val (orgId, session) = orgAdmin(email)
        // awaitTrue polls, so the check holds even if the ready message lands after orgAdmin
        // returns.
        awaitTrue { mail.getReceivedMessagesForDomain(email).any { it.subject == "Your organization is ready" } }
        call(get("/api/organizations/$orgId"), session).andExpect(status().isOk)
        call(get("/api/organizations/$orgId/details"), session).andExpect(jsonPath("$.id").value(orgId))
        // The update sends only minCoverageThreshold, and the next call reads it back from the
        // licence-config view to show the stored value changed.
        call(post("/api/organizations/$orgId"), session, mapOf("minCoverageThreshold" to 70)).andExpect(status().isOk)
        call(get("/api/organizations/$orgId/details-with-license-config"), session).andExpect(jsonPath("$.minCoverageThreshold").value(70))
        // An org admin session is refused the list of all organisations; only the super admin
        // session below gets it.
        call(get("/api/organizations"), session).andExpect(status().isForbidden)

        val superAdmin = signIn(superAdmin = true)
        // Each listed entry is read by "id" or, failing that, "orgId", so the assertion holds
        // whichever key the listing uses.
        assertThat(getJson("/api/organizations", superAdmin).map { it["id"]?.asText() ?: it["orgId"]?.asText() }).contains(orgId)
        // The super admin writes the licence config, but the org admin's session reads it back, so
        // both views must reach the same stored values.
        call(post("/api/organizations/$orgId/license-config"), superAdmin, mapOf("seatCount" to 5, "ciDailyRunLimit" to 10, "endDate" to "2099-01-01"))
            .andExpect(status().isOk)
        call(get("/api/organizations/$orgId/details-with-license-config"), session).andExpect(jsonPath("$.seatCount").value(5))
    }

    @Test
    fun `an invite e-mail leads to an accepted membership, whose role the admin changes and then removes`() {
        val (orgId, admin) = orgAdmin()
        val invitee = newEmail()
        // The list mixes a valid address with "bad address", and the call still answers 200; only
        // the valid invitee's mailbox is awaited below.
        call(post("/api/organizations/$orgId/invite"), admin, mapOf("emails" to listOf(invitee, "bad address"))).andExpect(status().isOk)
        awaitTrue { mail.getReceivedMessagesForDomain(invitee).isNotEmpty() }
        // The token is the run of word characters and hyphens after "invite/" in the last message,
        // so ".../invite/ab-12" gives "ab-12"; the !! fails the test when no link is present.
        val token = Regex("invite/([\\w-]+)").find(mail.getReceivedMessagesForDomain(invitee).last().content.toString())!!.groupValues[1]
        call(get("/api/invite/$token")).andExpect(status().isOk)
        // An unknown token is answered with 400, not 404.
        call(get("/api/invite/unknown-token")).andExpect(status().isBadRequest)
        // Acceptance is sent without any session, so the body is passed by name.
        call(post("/api/invite/accept/$token"), body = mapOf("password" to "Secret123!", "confirmPassword" to "Secret123!")).andExpect(status().is2xxSuccessful)
        val member = login(invitee, "Secret123!")
        val memberId = users.findByEmail(invitee)!!.id
        call(get("/api/organizations/$orgId/details"), member).andExpect(status().isOk)
        // A plain member may read details but is forbidden to invite.
        call(post("/api/organizations/$orgId/invite"), member, mapOf("emails" to listOf(newEmail()))).andExpect(status().isForbidden)

        // Promotion is done by user id in bulk, and its effect is checked on the stored user
        // rather than on the response.
        call(post("/api/organizations/$orgId/users/role/bulk"), admin, mapOf("userIds" to listOf(memberId), "targetRole" to "ORG_ADMIN"))
            .andExpect(status().isOk)
        assertThat(users.findByEmail(invitee)!!.roleForOrg(orgId)).isEqualTo(Role.ORG_ADMIN)
        call(post("/api/organizations/$orgId/users/remove/bulk"), admin, mapOf("userIds" to listOf(memberId))).andExpect(status().isOk)
        // Removal is observed as the user having no role at all for this organisation.
        assertThat(users.findByEmail(invitee)!!.roleForOrg(orgId)).isNull()
    }

    @Test
    fun `outsiders are refused the organisation and a SCIM token works only for its own organisation`() {
        val orgId = orgAdmin().first
        // A second organisation gives an org id the SCIM token does not belong to.
        val otherOrgId = orgAdmin().first
        val outsider = signIn()
        call(get("/api/organizations/$orgId/details"), outsider).andExpect(status().isForbidden)
        // A new MockHttpSession carries no login, so the answer is 401, while a signed-in outsider
        // gets 403.
        call(get("/api/organizations/$orgId/details"), MockHttpSession()).andExpect(status().isUnauthorized)
        call(get("/api/admin/jobs?orgId=$DEMO_ORG_ID"), MockHttpSession()).andExpect(status().isUnauthorized)

        // The stored token id is "tok-<orgId>" with the SHA-256 hash of this secret, and the
        // bearer values below join them as "tok-<orgId>.<secret>".
        val secret = "s3cret"
        transactions.executeWithoutResult {
            entityManager.persist(OrgIdentityConfig(organization = entityManager.find(Organization::class.java, orgId), scimEnabled = true,
                scimTokenId = "tok-$orgId", scimTokenHash = OrgIdentityConfigService.sha256(secret)))
        }
        assertThat(scimAuthentication.canAccessOrg("Bearer tok-$orgId.$secret", orgId)).isTrue()
        assertThat(scimAuthentication.canAccessOrg("Bearer tok-$orgId.$secret", otherOrgId)).isFalse()
        // The right token id with the wrong secret is refused, so matching the id alone is not
        // enough.
        assertThat(scimAuthentication.canAccessOrg("Bearer tok-$orgId.wrong", orgId)).isFalse()
        // A missing header yields false rather than an exception.
        assertThat(scimAuthentication.canAccessOrg(null, orgId)).isFalse()
    }
}
