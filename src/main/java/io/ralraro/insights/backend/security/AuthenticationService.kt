/*
 * A Spring bean named authenticationService that passes each authorization check to OrgAccessGuard
 * and returns its Boolean unchanged. It gives one named entry point for checks on organization
 * access and config, user identity, service-account licenses and API keys. Only isSuperAdmin and
 * canViewOrg are open, so only those two can be overridden by subclasses or class-based proxies.
 */
package io.ralraro.insights.backend.security

import io.ralraro.insights.backend.obfuscated.OrgAccessGuard

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service

@Service("authenticationService")
@Qualifier("authenticationService")
open class AuthenticationService(
    private val authenticationServiceInternal: OrgAccessGuard,
) {
    open fun isSuperAdmin(authentication: Authentication): Boolean =
        authenticationServiceInternal.isSuperAdmin(authentication)

    /**
     * canViewOrg is the only user check that accepts a null Authentication, and it passes that
     * null through to OrgAccessGuard.
     */
    open fun canViewOrg(authentication: Authentication?, orgId: String): Boolean =
        authenticationServiceInternal.canViewOrg(authentication, orgId)

    fun canSeeOrgConfig(authentication: Authentication, orgId: String): Boolean =
        authenticationServiceInternal.canSeeOrgConfig(authentication, orgId)

    /**
     * No separate admin check exists: administering an organization is granted exactly when
     * canSeeOrgConfig is, so a change to one changes both.
     */
    fun canAdministerOrg(authentication: Authentication, orgId: String): Boolean =
        canSeeOrgConfig(authentication, orgId)

    fun currentUserIsSameAs(authentication: Authentication, email: String): Boolean =
        authenticationServiceInternal.currentUserIsSameAs(authentication, email)

    /**
     * The license checks take the raw, possibly null, Authorization header and leave parsing and
     * validation to OrgAccessGuard.
     */
    fun validateServiceAccountLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean =
        authenticationServiceInternal.validateServiceAccountLicenseBelongsToOrg(authorizationHeader, orgId)

    fun validateServiceAccountLicenseAndJwtBelongsToOrg(authorizationHeader: String?, jwtHeader: String?, orgId: String): Boolean =
        authenticationServiceInternal.validateServiceAccountLicenseAndJwtBelongsToOrg(authorizationHeader, jwtHeader, orgId)

    fun validateServiceAccountAdminLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean =
        authenticationServiceInternal.validateServiceAccountAdminLicenseBelongsToOrg(authorizationHeader, orgId)

    fun validateJwtServiceAccountAdminBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean =
        authenticationServiceInternal.validateJwtServiceAccountAdminBelongsToOrg(authorizationHeader, orgId)

    fun validateLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean =
        authenticationServiceInternal.validateLicenseBelongsToOrg(authorizationHeader, orgId)

    fun isPrudential(orgId: String): Boolean =
        authenticationServiceInternal.isPrudential(orgId)

    fun validateLicenseGenerationApiKey(apiKey: String?): Boolean =
        authenticationServiceInternal.validateLicenseGenerationApiKey(apiKey)
}
