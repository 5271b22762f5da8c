/*
 * Handles invitation tokens: one endpoint looks an invite up and returns it as a DTO, and the
 * other accepts it. Accepting may first set the invited user's password, then adds the membership
 * with the invite's role and marks the invite used. It then writes audit entries. Each step runs
 * in sequence on the same invite object, so a failure in an earlier step stops the later ones from
 * running.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.insights.backend.internal.models.dtos.invite.InviteTokenDTO
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.ResponseEntity
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
class InviteController(
    val inviteService: InviteService,
    val passwordService: PasswordService,
    val organizationService: OrganizationService,
    val auditService: AuditService,
) {
    @GetMapping("/api/invite/{token}")
    fun getInvite(@PathVariable("token") @P("token") token: String): ResponseEntity<InviteTokenDTO> {
        val invite = inviteService.findByToken(token)
        return ResponseEntity.ok(invite.toDTO())
    }

    @PostMapping("/api/invite/accept/{token}")
    fun acceptInvite(
        @PathVariable("token") @P("token") token: String,
        @RequestBody @P("request") request: PasswordRequest,
        httpRequest: HttpServletRequest,
    ): ResponseEntity<*> {
        val invite = inviteService.findByToken(token)
        // New users outside SSO organizations must set a password when accepting
        val requiresPasswordSetup = invite.user.memberships.isEmpty() && !invite.organization.hasSSOEnabled()

        if (requiresPasswordSetup) {
            // A missing password or confirmation throws before anything is saved, so the invite
            // stays unused and no membership is added.
            val password = request.password ?: throw InviteValidationException("Password is required to accept this invite")
            val confirmPassword = request.confirmPassword
                ?: throw InviteValidationException("Password confirmation is required to accept this invite")
            // Setting the password comes before addMember, so a rejected password leaves the user
            // outside the organisation.
            passwordService.changePassword(invite.user, password, confirmPassword)
        }

        organizationService.addMember(invite.user, invite.organization, invite.targetRole)

        // The invite is marked used only after the membership is added, so a failed addMember
        // leaves the token usable.
        inviteService.markUsed(invite)

        // This organisation-level audit entry is written on every successful acceptance, with the
        // invited user as both actor and subject of the description.
        auditService.record(
            AuditWriteRequest(
                organization = invite.organization,
                eventType = AuditEventType.USER_ADDED_TO_ORG,
                severity = AuditEventSeverity.from(AuditEventType.USER_ADDED_TO_ORG),
                description = "User ${invite.user.email} accepted invite to ${invite.organization.name}.",
                actor = AuditActor.user(invite.user),
                target = AuditTarget.organization(invite.organization),
                details = EmptyAuditEventDetails,
            ),
        )

        // The password audit entry reuses the flag computed earlier, so it appears only when a
        // password was actually set in this request.
        if (requiresPasswordSetup) {
            auditService.record(
                AuditWriteRequest(
                    organization = invite.organization,
                    eventType = AuditEventType.USER_PASSWORD_RESET,
                    severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET),
                    description = "User ${invite.user.email} accepted invite and set a password.",
                    actor = AuditActor.user(invite.user),
                    target = AuditTarget.user(invite.user),
                    details = EmptyAuditEventDetails,
                ),
            )
        }

        // The success response carries an empty JSON object rather than an empty body.
        return ResponseEntity.ok(emptyMap<String, Any>())
    }
}
