/*
 * Answers authorization questions for organization-scoped requests, based either on the logged-in
 * principal or on license and JWT headers. Principal checks cast authentication.principal to
 * InsightsUserDetails and return false for any other principal type. Header checks parse a License
 * UUID and look up that license for the org. They reject expired or revoked licenses, then add
 * service-account, JWT or org-admin membership conditions.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.license.core.UserType
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service
import java.util.Locale
import java.util.UUID

@Service
class OrgAccessGuard(
    val organizationService: OrganizationService,
    val licenseRepository: LicenseService,
    val jwtService: JwtService,
    val membershipRepository: OrgMembershipRepository,
    val userRepository: UserRepository,
    @Value("\${app.demo-org-id}")
    private val demoOrgId: String,
    @Value("\${ralraro.license.api-key}")
    private val licenseApiKey: String
) {
    init {
        // Fails startup when the configured key is blank, so the key comparison below always has a
        // non-blank value to match.
        require(licenseApiKey.isNotBlank()) { "ralraro.license.api-key must not be blank" }
    }

    fun isSuperAdmin(authentication: Authentication): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        return principal.isSuperAdmin()
    }

    fun canViewOrg(authentication: Authentication?, orgId: String): Boolean {
        // Anyone can view the demo org, including unauthenticated callers, which is why this check
        // runs before the null check.
        if (isDemoOrg(orgId)) return true
        if (authentication == null) return false

        val principal = authentication.principal as? InsightsUserDetails ?: return false
        return principal.canAccessOrg(orgId)
    }

    fun canSeeOrgConfig(authentication: Authentication, orgId: String): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        return principal.canAdministerOrg(orgId)
    }

    fun isDemoOrg(orgId: String): Boolean = orgId == demoOrgId

    /**
     * Gives the same answer as canSeeOrgConfig, since both delegate to the principal's
     * canAdministerOrg.
     */
    fun canAdministerOrg(authentication: Authentication, orgId: String): Boolean =
        canSeeOrgConfig(authentication, orgId)

    fun currentUserIsSameAs(authentication: Authentication, email: String): Boolean {
        val principal = authentication.principal as? InsightsUserDetails ?: return false
        // Exact, case-sensitive comparison, with no trimming or lowercasing.
        return principal.email == email
    }

    fun validateLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        val licenseId = parseLicenseUuid(authorizationHeader) ?: return false
        val license = licenseRepository.findLicense(orgId, licenseId) ?: return false
        if (license.expiredOrRevoked()) return false
        return true
    }

    fun validateServiceAccountLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        val licenseId = parseLicenseUuid(authorizationHeader) ?: return false
        val license = licenseRepository.findLicense(orgId, licenseId) ?: return false
        if (license.expiredOrRevoked()) return false
        if (license.userType != UserType.SERVICE_ACCOUNT) return false
        return true
    }

    fun validateServiceAccountLicenseAndJwtBelongsToOrg(
        authorizationHeader: String?,
        jwtHeader: String?,
        orgId: String
    ): Boolean {
        val licenseId = parseLicenseUuid(authorizationHeader) ?: return false
        val license = licenseRepository.findLicense(orgId, licenseId) ?: return false
        if (license.expiredOrRevoked()) return false
        if (license.userType != UserType.SERVICE_ACCOUNT) return false
        // When JWT is disabled for the org, a valid service-account license is enough. When it is
        // enabled, any exception from validateServiceAccountJwt yields false.
        if (!jwtService.isJwtEnabled(orgId)) return true
        return runCatching { jwtService.validateServiceAccountJwt(orgId, jwtHeader, license) }.isSuccess
    }

    fun validateServiceAccountAdminLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        val licenseId = parseLicenseUuid(authorizationHeader) ?: return false
        val license = licenseRepository.findLicense(orgId, licenseId) ?: return false
        if (license.expiredOrRevoked()) return false
        if (license.userType != UserType.SERVICE_ACCOUNT) return false

        // Membership is looked up for the license's own user, who must be a non-human identity
        // holding ORG_ADMIN in this org.
        val membership = membershipRepository.findMembership(license.user.id, orgId) ?: return false
        return membership.identityType == IdentityType.NON_HUMAN_IDENTITY
            && membership.role == Role.ORG_ADMIN
    }

    fun validateJwtServiceAccountAdminBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        // Unlike the license-and-JWT check, disabled JWT means false here, because the JWT subject
        // is the only source of identity.
        if (!jwtService.isJwtEnabled(orgId)) return false
        val resolvedSubject = runCatching { jwtService.resolveJwtSubject(orgId, authorizationHeader) }
            .getOrNull() ?: return false
        // Trimmed and lowercased before lookup, so " Ci-Bot " is looked up as "ci-bot".
        val email = resolvedSubject.subject.trim().lowercase(Locale.ROOT)
        val user = userRepository.findByEmail(email) ?: return false
        val membership = membershipRepository.findMembership(user.id, orgId) ?: return false
        return membership.identityType == IdentityType.NON_HUMAN_IDENTITY &&
            membership.role == Role.ORG_ADMIN
    }

    /**
     * Compares against the DEMO_ORG_ID constant, not the configured demoOrgId used by isDemoOrg,
     * so the two agree only when the configuration holds the same value.
     */
    fun isPrudential(orgId: String): Boolean = orgId == DEMO_ORG_ID

    fun validateLicenseGenerationApiKey(apiKey: String?): Boolean {
        // Null and blank inputs are rejected before comparing, so they never match.
        if (apiKey.isNullOrBlank()) return false
        return apiKey == licenseApiKey
    }

    companion object {
        const val DEMO_ORG_ID = "6644e71a4e593fdde479d0ef"

        // Accepts headers of the form "License <uuid>" (case-insensitive prefix)
        fun parseLicenseUuid(authorizationHeader: String?): UUID? {
            val value = authorizationHeader ?: return null
            // The prefix test lowercases the whole header, so "LICENSE x" and "License x" both
            // pass. The text handed to LicenseIds.parse is lowercased as well.
            if (!value.lowercase(Locale.ROOT).startsWith("license ")) return null
            // Any exception from LicenseIds.parse becomes null, which every caller treats as a
            // failed check.
            return try {
                LicenseIds.parse(value.lowercase(Locale.ROOT).substringAfter("license ").trim())
            } catch (_: Exception) {
                null
            }
        }
    }
}
