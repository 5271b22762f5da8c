/*
 * Exposes REST endpoints under /api/auth for self-registration, reloading the signed-in user's
 * details, matching a login email to an organization's identity configuration, and a two-step
 * password reset. Register and refresh both return the InsightsUserDetails loaded through the
 * injected UserDetailsService, so each response reflects what that service returns after any
 * writes. The reset flow runs in order: sendPasswordResetEmail creates a token, then resetPassword
 * looks it up, changes the password and deletes it. Both reset steps refuse users whose email has
 * an SSO configuration, and both write one audit record per distinct organization of the user.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.insights.backend.internal.models.dtos.request.RegisterRequest

import jakarta.servlet.http.HttpServletRequest

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/auth")
@Qualifier("ralraro.Auth")
class AuthController(
    private val userDetailsService: UserDetailsService,
    private val userService: PasswordService,
    private val organizationService: OrganizationService,
    private val passwordResetService: PasswordResetService,
    private val auditService: AuditService
) {

    @PostMapping("/register")
    fun register(
        @RequestBody request: RegisterRequest,
    ): ResponseEntity<InsightsUserDetails> {
        // Rejects a duplicate email before anything is created; a non-null result means the
        // address is already taken.
        if (userService.findUserByEmail(request.email) != null) {
            throw BadRequestException("Email ${request.email} is already registered")
        }
        userService.createUser(request.email, request.password)
        userService.sendRegistrationEmail(request.email)
        // The new user is loaded back through UserDetailsService after creation and the email
        // step, so the 201 body comes from the same source as refresh; the cast requires that
        // service to return InsightsUserDetails.
        val userDetails = userDetailsService.loadUserByUsername(request.email) as InsightsUserDetails
        return ResponseEntity.status(HttpStatus.CREATED).body(userDetails)
    }

    @GetMapping("/refresh")
    fun refresh(authentication: Authentication): ResponseEntity<InsightsUserDetails> {
        // A principal that is not InsightsUserDetails is treated as unauthenticated. The body is
        // reloaded by email rather than returned as-is, so it shows current stored details instead
        // of those captured at login.
        val principal = (authentication.principal as? InsightsUserDetails) ?: throw AuthenticationCredentialsNotFoundException("User is not authenticated")
        return ResponseEntity.ok().body(
            userDetailsService.loadUserByUsername(principal.email) as InsightsUserDetails
        )
    }

    @PostMapping("/check-email")
    fun checkEmail(
        @RequestBody request: CheckEmailRequest,
        httpRequest: HttpServletRequest
    ): ResponseEntity<CheckEmailResponse> {

        // A blank email returns 400 with an empty email and no redirect, before anything is saved
        // on the request.
        val email = request.email
            .takeIf { it.isNotBlank() }
            ?: return ResponseEntity.badRequest().body(
                CheckEmailResponse(
                    redirectUrl = null,
                    email = ""
                )
            )

        // The email is stored on the servlet request before the domain lookup, so it is saved
        // whether or not an organization is found.
        LoginRequestAttributes.saveEmail(httpRequest, email)

        val domain = email.substringAfter("@")

        return try {
            // redirectUrl is null when the organization has no identity config or when
            // checkEmailRedirectUrl returns null, and both cases still answer 200.
            val redirectUrl = organizationService
                .findOrganizationByDomain(domain)
                .orgIdentityConfig
                ?.checkEmailRedirectUrl()

            ResponseEntity.ok(
                CheckEmailResponse(
                    redirectUrl = redirectUrl,
                    email = email
                )
            )
        } catch (ex: OrganizationNotFoundException) {
            // No organization owns this domain, so there is no redirect
            ResponseEntity.ok(
                CheckEmailResponse(
                    redirectUrl = null,
                    email = email
                )
            )
        }
    }

    @PostMapping("/send-password-reset-email")
    fun sendPasswordResetEmail(@RequestBody request: PasswordResetEmailRequest, httpRequest: HttpServletRequest): ResponseEntity<Map<String, String>> {
        // Unlike findUserByEmail in register, this result is used as non-null with no check.
        val user = userService.getUserByEmail(request.email)
        val sso = organizationService.findSsoConfigForEmail(user.email)
        // The SSO check comes before token creation, so no token is issued for a user whose email
        // has an SSO configuration.
        if (sso != null) throw BadRequestException("Password reset is not available for SSO users")
        passwordResetService.createResetToken(user)
        // One audit entry per distinct organization the user belongs to
         user.memberships.map { it.organization }.distinctBy { it.id }.forEach { org ->
            auditService.record(AuditWriteRequest(
                organization = org,
                eventType = AuditEventType.USER_PASSWORD_RESET_REQUESTED,
                severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET_REQUESTED),
                description = "User requested password reset",
                actor = AuditActor.unauthenticatedUser(request.email),
                target = AuditTarget.user(user),
                details = EmptyAuditEventDetails
            ))
        }
        // Answers 202 with a fixed status message after the token and audit records are written.
        return ResponseEntity.accepted().body(mapOf("status" to "Password reset email sent"))
    }

    @PostMapping("/password-reset")
    fun resetPassword(@RequestBody request: PasswordResetRequest, httpRequest: HttpServletRequest): ResponseEntity<Map<String, String>> {
        val token = passwordResetService.findByToken(request.token)
        // The user is reloaded by the id stored on the token, not taken from the request, so the
        // token alone decides whose password changes.
        val user = userService.findUserById(token.user.id)
        val sso = organizationService.findSsoConfigForEmail(user.email)
        if (sso != null) throw BadRequestException("Password reset is not available for SSO users")
        // If changePassword throws, for example on mismatched values, deleteToken is never reached
        // and the token stays usable for another attempt.
        userService.changePassword(user, request.password, request.confirmPassword)
        // Deleting the token only after a successful change makes each token single-use.
        passwordResetService.deleteToken(token)
        // One audit entry per distinct organization the user belongs to
        user.memberships.map { it.organization }.distinctBy { it.id }.forEach { org ->
            auditService.record(AuditWriteRequest(
                organization = org,
                eventType = AuditEventType.USER_PASSWORD_RESET,
                severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET),
                description = "Password for ${user.email} was reset using a password reset token.",
                actor = AuditActor.user(user),
                target = AuditTarget.user(user),
                details = EmptyAuditEventDetails
            ))
        }
        return ResponseEntity.accepted().body(mapOf("status" to "Password was reset"))
    }
}
