/*
 * Users and sign-in: the user store, the UserDetailsService that SecurityConfig signs in with,
 * passwords and invites, reset tokens, member removal, service-account JWTs and the SAML and
 * OIDC success handlers.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Invite
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginSuccessAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthMethod
import io.ralraro.insights.backend.obfuscated.OrganizationService.RemovalStatus
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import jakarta.transaction.Transactional
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.core.oidc.user.OidcUser
import org.springframework.security.oauth2.jwt.Jwt
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service

interface UserRepository : JpaRepository<User, String> {
    /**
     * Exact match on the stored email. Every caller shown here trims and lower-cases the email
     * first, because createUser, inviteUsers and the SSO handler all store it in that form.
     */
    fun findByEmail(email: String): User?
}

interface InviteRepository : JpaRepository<Invite, String>

interface PasswordResetTokenRepository : JpaRepository<PasswordResetToken, String>

@Service
class InsightsUserDetailsService(private val userRepository: UserRepository) : UserDetailsService {
    /**
     * The username is trimmed and lower-cased so that it matches stored emails. An unknown user
     * raises UsernameNotFoundException, which tells Spring Security that no such account exists.
     */
    override fun loadUserByUsername(username: String): UserDetails =
        userRepository.findByEmail(username.trim().lowercase())?.let { InsightsUserDetails(it) }
            ?: throw UsernameNotFoundException("User $username not found")
}

/**
 * With Jackson's Kotlin support, a missing email field deserialises as an empty string, thanks to
 * the default.
 */
data class PasswordResetEmailRequest(@JsonProperty("email") val email: String = "")

/**
 * confirmPassword is carried so that the password rules can compare it with password.
 */
data class PasswordResetRequest(
    @JsonProperty("token") val token: String = "",
    @JsonProperty("password") val password: String = "",
    @JsonProperty("confirmPassword") val confirmPassword: String = "",
)

/**
 * Local accounts: email normalisation, password hashing and password rules, the registration mail,
 * and invites with their mails.
 */
@Service
class PasswordService(
    private val userRepository: UserRepository,
    private val inviteRepository: InviteRepository,
    private val organizationService: OrganizationService,
    private val passwordEncoder: PasswordEncoder,
    private val emailNotifier: EmailNotifier,
    @Value("\${app.public-base-url}") private val publicBaseUrl: String,
) {
    /**
     * Per-address outcome of inviteUsers. FAILED covers both a malformed address and a failed
     * send.
     */
    enum class InviteStatus { INVITED_NEW_USER, INVITED_EXISTING_USER, ALREADY_IN_ORG, FAILED }

    /**
     * Returns null when there is no match; getUserByEmail is the form that throws.
     */
    fun findUserByEmail(email: String): User? = userRepository.findByEmail(email.trim().lowercase())

    fun getUserByEmail(email: String): User = findUserByEmail(email) ?: throw BadRequestException("No user with email $email")

    /**
     * Unlike an email, the id is used exactly as given; a miss becomes a BadRequestException.
     */
    fun findUserById(id: String): User = userRepository.findById(id).orElseThrow { BadRequestException("No user with id $id") }

    @Transactional
    fun createUser(email: String, password: String): User {
        val normalized = email.trim().lowercase()
        if (!EMAIL.matches(normalized)) throw BadRequestException("Invalid email: $email")
        // Passing the password twice makes the match check trivially true, so only the length rule
        // applies here.
        validatePassword(password, password)
        // Only the encoder's hash is stored. No lookup for an existing user with this email
        // happens in this method.
        return userRepository.save(User(email = normalized, passwordHash = passwordEncoder.encode(password)))
    }

    /**
     * Only sends mail and saves nothing. The address is used exactly as passed, without
     * normalisation.
     */
    fun sendRegistrationEmail(email: String) =
        emailNotifier.send(email, "Welcome to Insights", "Your account is ready. Sign in at $publicBaseUrl/dashboard")

    @Transactional
    fun changePassword(user: User, password: String, confirmPassword: String) {
        // Rejects a mismatch or a password shorter than 8 characters before the new hash replaces
        // the old one.
        validatePassword(password, confirmPassword)
        user.passwordHash = passwordEncoder.encode(password)
        userRepository.save(user)
    }

    /** Invites each e-mail to the organisation, creating users that do not exist yet. */
    @Transactional
    fun inviteUsers(orgId: String, emails: List<String>, invitedBy: User): Map<String, InviteStatus> {
        // If the organisation cannot be loaded, the call ends before any address is handled.
        val organization = organizationService.getOrganization(orgId)
        // associateWith keys the result by the addresses as passed. Two spellings of one address
        // become separate entries. Exact duplicates share one key, with the last result winning,
        // yet each copy is still processed and can save its own invite.
        return emails.associateWith { email ->
            val normalized = email.trim().lowercase()
            // A malformed address is reported as FAILED without touching the database.
            if (!EMAIL.matches(normalized)) return@associateWith InviteStatus.FAILED
            val existing = findUserByEmail(normalized)
            // An address whose user already has a role in this organisation gets no new invite.
            if (existing?.roleForOrg(orgId) != null) return@associateWith InviteStatus.ALREADY_IN_ORG
            // A new user row is created from the email alone when no user has this address.
            val user = existing ?: userRepository.save(User(email = normalized))
            // The invite is saved before the mail is sent, so its token exists for the link. A
            // failed send leaves the invite and any new user saved, because the error is caught
            // below and the transaction does not roll back.
            val invite = inviteRepository.save(Invite(user = user, organization = organization, invitedBy = invitedBy.email))
            // Only the send is guarded: a send error turns into FAILED for this address and the
            // loop moves on. Errors from the lookups or saves above still abort the whole call.
            runCatching {
                emailNotifier.send(normalized, "You are invited to ${organization.name}",
                    "${invitedBy.email} invited you to ${organization.name}: $publicBaseUrl/dashboard/invite/${invite.token}")
            }.fold({ if (existing == null) InviteStatus.INVITED_NEW_USER else InviteStatus.INVITED_EXISTING_USER }, { InviteStatus.FAILED })
        }
    }

    /**
     * The mismatch is checked first, so "abc" against "abd" reports the mismatch rather than the
     * length. "abcdefgh" given twice passes with exactly 8 characters.
     */
    private fun validatePassword(password: String, confirmPassword: String) {
        if (password != confirmPassword) throw BadRequestException("Passwords do not match")
        if (password.length < 8) throw BadRequestException("Password must have at least 8 characters")
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}

/**
 * Checks invite tokens; the token is the invite's primary key.
 */
@Service
class InviteService(private val inviteRepository: InviteRepository) {
    /**
     * Rejects, in this order, an unknown token, an invite already used and an expired invite, each
     * with an InviteValidationException.
     */
    fun findByToken(token: String): Invite {
        val invite = inviteRepository.findById(token).orElseThrow { InviteValidationException("Invite not found") }
        if (invite.usedTs != null) throw InviteValidationException("Invite has already been used")
        // isBeforeNow compares with the current time, so an invite stays valid until the instant
        // expiresTs names.
        if (invite.expiresTs.isBeforeNow) throw InviteValidationException("Invite has expired")
        return invite
    }

    /**
     * Sets usedTs so that findByToken refuses the invite from then on; the caller decides when an
     * invite counts as used.
     */
    fun markUsed(invite: Invite) {
        invite.usedTs = DateTime.now()
        inviteRepository.save(invite)
    }
}

@Service
class PasswordResetService(
    private val tokenRepository: PasswordResetTokenRepository,
    private val emailNotifier: EmailNotifier,
    @Value("\${app.public-base-url}") private val publicBaseUrl: String,
) {
    /**
     * Saves the token before mailing its value in the link. This method is not transactional, so
     * if the send throws after the save, whether the token row remains depends on the caller's
     * transaction.
     */
    fun createResetToken(user: User): PasswordResetToken {
        val token = tokenRepository.save(PasswordResetToken(user = user))
        emailNotifier.send(user.email, "Reset your password", "Reset your password at $publicBaseUrl/dashboard/password-reset?token=${token.token}")
        return token
    }

    /**
     * A reset token has no used flag. It stays valid until it expires or deleteToken removes it,
     * so deleteToken is what stops reuse before expiry.
     */
    fun findByToken(token: String): PasswordResetToken {
        val found = tokenRepository.findById(token).orElseThrow { BadRequestException("Invalid password reset token") }
        if (found.expiresTs.isBeforeNow) throw BadRequestException("Password reset token has expired")
        return found
    }

    fun deleteToken(token: PasswordResetToken) = tokenRepository.delete(token)
}

@Service
class UserRemovalService(
    private val organizationService: OrganizationService,
    private val membershipRepository: OrgMembershipRepository,
    private val licenseService: LicenseService,
    private val userRepository: UserRepository,
) {
    /**
     * user is null when the id names no user at all and there was no membership to read it from.
     */
    data class RemovalEntry(val userId: String, val user: User?, val status: RemovalStatus)

    data class RemovalResult(val organization: Organization, val entries: List<RemovalEntry>, val licenses: List<License>)

    /** Removes each member from the organisation and revokes their licences there. */
    @Transactional
    fun removeUsers(orgId: String, userIds: List<String>, removedBy: User?, now: DateTime): RemovalResult {
        val organization = organizationService.getOrganization(orgId)
        val revoked = mutableListOf<License>()
        /**
         * Ids are handled one by one in the given order, and the result holds one entry per id in
         * that same order.
         */
        val entries = userIds.map { userId ->
            val membership = membershipRepository.findMembership(userId, orgId)
                ?: return@map RemovalEntry(userId, userRepository.findById(userId).orElse(null), RemovalStatus.NOT_A_MEMBER)
            // The membership is removed from the user's collection as well as deleted, so the
            // loaded User does not keep pointing at a deleted membership within this transaction.
            membership.user.memberships.remove(membership)
            membershipRepository.delete(membership)
            // Every removed member's licences are revoked with the same now, and all revoked
            // licences are gathered into one list for the result.
            revoked += licenseService.revokeLicenses(orgId, userId, now)
            RemovalEntry(userId, membership.user, RemovalStatus.REMOVED)
        }
        return RemovalResult(organization, entries, revoked)
    }
}

/** Service-account JWTs, checked against the public key an organisation configures. */
@Service
class JwtService(private val identityConfigRepository: OrgIdentityConfigRepository) {
    /**
     * Returns the verified subject together with the decoded token, for callers that need more of
     * its claims.
     */
    data class JwtSubject(val subject: String, val jwt: Jwt)

    /**
     * Returns false when the organisation has no identity configuration at all.
     */
    fun isJwtEnabled(orgId: String): Boolean = identityConfigRepository.findById(orgId).map { it.jwtEnabled }.orElse(false)

    /** Throws unless the token is valid for the organisation and names the licence's user. */
    fun validateServiceAccountJwt(orgId: String, jwtHeader: String?, license: License) {
        // Subject and licensee are compared ignoring case, so "Svc@X" matches "svc@x".
        val subject = resolveJwtSubject(orgId, jwtHeader).subject
        if (!subject.equals(license.licensee, ignoreCase = true)) throw InvalidLicenseException("JWT subject does not match the license")
    }

    fun resolveJwtSubject(orgId: String, header: String?): JwtSubject {
        // Accepts a raw token or "Bearer <token>". The prefix match is case-sensitive, so "bearer
        // x" is passed on whole and fails decoding. A null or blank header is reported as missing.
        val token = header?.trim()?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw InvalidLicenseException("JWT is missing")
        // A missing configuration and a missing key are separate errors, and both are
        // InvalidLicenseException.
        val config = identityConfigRepository.findById(orgId).orElseThrow { InvalidLicenseException("JWT is not configured") }
        val pem = config.jwtPublicKey ?: throw InvalidLicenseException("JWT public key is not configured")
        // Strips PEM armour lines such as -----BEGIN PUBLIC KEY----- and decodes the rest with the
        // MIME decoder, which skips the line breaks left behind.
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        // Expects an X.509 SubjectPublicKeyInfo RSA key. A PKCS#1 "RSA PUBLIC KEY" body or a
        // non-RSA key throws here.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)) as RSAPublicKey
        // A decoder is built on every call from the stored key, so a changed key applies on the
        // next request. By default, decoding checks the signature and the exp and nbf claims, and
        // it throws JwtException types rather than InvalidLicenseException.
        val decoder = NimbusJwtDecoder.withPublicKey(key).build()
        val jwt = decoder.decode(token)
        // A token that is otherwise valid but has no sub claim is still rejected.
        return JwtSubject(jwt.subject ?: throw InvalidLicenseException("JWT has no subject"), jwt)
    }
}

/**
 * Signs in the user an identity provider vouched for: the user is created on first sign-in and
 * joins the organisation of the registration, the session gets an InsightsUserDetails principal,
 * and the sign-in is audited.
 */
abstract class SsoLoginSuccessHandler(
    private val passwordService: PasswordService,
    private val userRepository: UserRepository,
    private val organizationService: OrganizationService,
    private val auditService: AuditService,
    private val authMethod: AuthMethod,
) : AuthenticationSuccessHandler {
    /**
     * Stores the security context in the HTTP session, so later requests see the sign-in.
     */
    private val contextRepository = HttpSessionSecurityContextRepository()

    /**
     * Each subclass reads the pair from its own principal type; the registration id is used as the
     * organisation id.
     */
    abstract fun registrationIdAndEmail(authentication: Authentication): Pair<String, String>

    override fun onAuthenticationSuccess(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication) {
        val (registrationId, email) = registrationIdAndEmail(authentication)
        // Because the registration id is looked up as an organisation id, each SSO registration
        // has to be named after its organisation's id.
        val organization = organizationService.findOrganizationById(registrationId)
        // The first SSO sign-in creates the user with a trimmed, lower-cased email and isViaSSO
        // set; an existing user, local or not, is reused as it is.
        val user = passwordService.findUserByEmail(email) ?: userRepository.save(User(email = email.trim().lowercase(), isViaSSO = true))
        // Adds the user as USER only when they have no role in this organisation; an existing role
        // is kept.
        if (user.roleForOrg(organization.id) == null) organizationService.addMember(user, organization, Role.USER)
        // Reloads the user by id after any membership change, rather than reusing the instance
        // above, before building the principal.
        val details = InsightsUserDetails(passwordService.findUserById(user.id), viaSSO = true)
        // A fresh context is set on the thread and then saved to the session. Without the save,
        // the sign-in would last only for this request.
        val context = SecurityContextHolder.createEmptyContext()
        context.authentication = UsernamePasswordAuthenticationToken(details, null, details.authorities)
        SecurityContextHolder.setContext(context)
        contextRepository.saveContext(context, request, response)
        LoginRequestAttributes.clear(request)
        // The event belongs to the SSO organisation, with the signed-in user as actor and the
        // organisation as target.
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.AUTH_LOGIN_SUCCESS,
                severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_SUCCESS),
                description = "User ${details.email} logged in with $authMethod.",
                actor = AuditActor.user(details),
                target = AuditTarget.organization(organization),
                details = AuthLoginSuccessAuditDetails(authMethod),
            ),
        )
        // Always redirects to /dashboard, whatever page the user first asked for.
        response.sendRedirect("/dashboard")
    }
}

@Component
class SamlLoginSuccessHandler(
    passwordService: PasswordService,
    userRepository: UserRepository,
    organizationService: OrganizationService,
    auditService: AuditService,
) : SsoLoginSuccessHandler(passwordService, userRepository, organizationService, auditService, AuthMethod.SAML) {
    override fun registrationIdAndEmail(authentication: Authentication): Pair<String, String> {
        val principal = authentication.principal as Saml2AuthenticatedPrincipal
        // Uses the email attribute, and falls back to the principal name when the assertion has
        // none.
        return principal.relyingPartyRegistrationId to (principal.getFirstAttribute<String>("email") ?: principal.name)
    }
}

@Component
class OidcLoginSuccessHandler(
    passwordService: PasswordService,
    userRepository: UserRepository,
    organizationService: OrganizationService,
    auditService: AuditService,
) : SsoLoginSuccessHandler(passwordService, userRepository, organizationService, auditService, AuthMethod.OIDC) {
    override fun registrationIdAndEmail(authentication: Authentication): Pair<String, String> {
        // Both casts assume an OIDC sign-in; any other token or principal type throws a
        // ClassCastException here.
        val token = authentication as OAuth2AuthenticationToken
        val user = token.principal as OidcUser
        // When the ID token has no email claim, the subject is used instead and is then stored as
        // the user's email.
        return token.authorizedClientRegistrationId to (user.email ?: user.subject)
    }
}

