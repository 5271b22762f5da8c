/*
 * Decides whether a SCIM request may act on an organization. It resolves the Authorization
 * header's token through OrgIdentityConfigService and compares the organization that token names
 * with the one requested. Every outcome is logged and returned as true or false instead of being
 * thrown.
 */
package io.ralraro.insights.backend.security

import io.ralraro.insights.backend.obfuscated.OrgIdentityConfigService

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("scimAuthenticationService")
@Qualifier("scimAuthenticationService")
class ScimAuthenticationService(
    private val orgIdentityConfigService: OrgIdentityConfigService,
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun canAccessOrg(authorizationHeader: String?, orgId: String): Boolean {
        return try {
            // Null, empty or whitespace-only headers are denied before any token resolution is
            // tried.
            if (authorizationHeader.isNullOrBlank()) {
                logger.warn("SCIM auth denied for orgId={} due to missing Authorization header", orgId)
                return false
            }

            // The token must belong to the organization being accessed
            val tokenOrgId = orgIdentityConfigService.resolveToken(authorizationHeader).orgId
            // Access needs an exact string match: a token for "org-1" passes for orgId "org-1" and
            // fails for "org-2".
            val allowed = tokenOrgId == orgId
            if (!allowed) {
                logger.warn("SCIM auth denied for orgId={} due to org mismatch (tokenOrgId={})", orgId, tokenOrgId)
            } else {
                logger.info("SCIM auth succeeded for orgId={}", orgId)
            }
            allowed
        } catch (e: Exception) {
            // Any exception thrown while resolving the token becomes a denial, and only its
            // message is logged, without the stack trace.
            logger.warn("SCIM auth denied for orgId={} due to token validation failure: {}", orgId, e.message)
            false
        }
    }
}
