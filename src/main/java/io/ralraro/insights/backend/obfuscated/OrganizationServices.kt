/*
 * Organisations, memberships, licences and identity settings: the repositories and services the
 * controllers, access checks and jobs call, and the SAML and OIDC registrations of each
 * organisation that has SSO configured.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.OrgLicense
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgUpdateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgUser
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgWithUsers
import io.ralraro.license.core.UserType
import jakarta.transaction.Transactional
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.saml2.core.Saml2X509Credential
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository
import org.springframework.stereotype.Service

/**
 * Organisations are keyed by a string id; findFirstByDomain returns a single match, and since no
 * ordering is given, the choice among several organisations with the same domain is not fixed.
 */
interface OrganizationRepository : JpaRepository<Organization, String> {
    /**
     * The callers in this class trim and lowercase the domain before calling, so only a stored
     * domain in that form can match.
     */
    fun findFirstByDomain(domain: String): Organization?
}

interface OrgMembershipRepository : JpaRepository<OrgMembership, Long> {
    /**
     * Matches on the ids of the joined user and organisation and returns null when there is no
     * membership; more than one row for a pair would make the single-result query fail.
     */
    @Query("select m from OrgMembership m where m.user.id = :userId and m.organization.id = :orgId")
    fun findMembership(@Param("userId") userId: String, @Param("orgId") orgId: String): OrgMembership?

    fun findByOrganizationId(orgId: String): List<OrgMembership>
}

interface OrgIdentityConfigRepository : JpaRepository<OrgIdentityConfig, String> {
    /**
     * Called by resolveToken with the part of a bearer token that comes before its first dot.
     */
    fun findByScimTokenId(scimTokenId: String): OrgIdentityConfig?

    fun findByScimEnabledTrue(): List<OrgIdentityConfig>
}

interface LicenseRepository : JpaRepository<License, UUID> {
    /**
     * Returns every unrevoked licence of the user, expired ones included, so callers check expiry
     * themselves.
     */
    fun findByOrganizationIdAndUserIdAndRevokedFalse(orgId: String, userId: String): List<License>

    fun findByOrganizationIdAndRevokedFalse(orgId: String): List<License>
}

interface LicenseConfigRepository : JpaRepository<OrgLicenseConfig, Long> {
    /**
     * Both bounds are inclusive, so a config whose end date equals now still counts as active.
     */
    @Query("select c from OrgLicenseConfig c where c.startDate <= :now and c.endDate >= :now")
    fun findActiveLicenseConfigs(@Param("now") now: DateTime): List<OrgLicenseConfig>

    /**
     * Returns one config, so each organisation is expected to have at most one.
     */
    fun findByOrganizationId(orgId: String): OrgLicenseConfig?
}

/** A licence id as CI sends it after "License ". */
object LicenseIds {
    /**
     * Trims the value before parsing, and a malformed id throws IllegalArgumentException from
     * UUID.fromString.
     */
    fun parse(value: String): UUID = UUID.fromString(value.trim())
}

@Service
class OrganizationService(
    private val organizationRepository: OrganizationRepository,
    private val membershipRepository: OrgMembershipRepository,
    private val userRepository: UserRepository,
    private val licenseService: LicenseService,
) {
    enum class RemovalStatus { REMOVED, NOT_A_MEMBER }

    data class CreatedOrganization(val info: OrgInfo, val creator: User)

    data class RoleChange(val user: User?, val oldRole: Role?, val newRole: Role?)

    /**
     * Every lookup by id goes through here, so a missing organisation throws
     * OrganizationNotFoundException instead of returning null.
     */
    fun getOrganization(orgId: String): Organization =
        organizationRepository.findById(orgId).orElseThrow { OrganizationNotFoundException("Organization $orgId not found") }

    /**
     * Same result as getOrganization, as is findOrganizationById below.
     */
    fun findById(orgId: String): Organization = getOrganization(orgId)

    fun findOrganizationById(orgId: String): Organization = getOrganization(orgId)

    fun getOrgInfo(orgId: String): OrgInfo = getOrganization(orgId).let { OrgInfo(it.id, it.name) }

    /**
     * Trims and lowercases the domain before the lookup, while the error message shows the domain
     * as it was given.
     */
    fun findOrganizationByDomain(domain: String): Organization =
        organizationRepository.findFirstByDomain(domain.trim().lowercase())
            ?: throw OrganizationNotFoundException("No organization for domain $domain")

    /** The identity config of the organisation owning the e-mail's domain, when it signs in with SSO. */
    fun findSsoConfigForEmail(email: String): OrgIdentityConfig? =
        organizationRepository.findFirstByDomain(email.substringAfter("@").trim().lowercase())
            ?.takeIf { it.hasSSOEnabled() }?.orgIdentityConfig

    /**
     * An organisation without a licence config gets a null seat count, end date and licence type.
     */
    fun listOrgLicenses(): List<OrgLicense> = organizationRepository.findAll().map {
        OrgLicense(it.id, it.name, it.orgLicenseConfig?.seatCount, it.orgLicenseConfig?.endDate?.toString(), it.orgLicenseConfig?.licenseType?.name)
    }

    fun getOrgWithUsers(orgId: String): OrgWithUsers {
        val organization = getOrganization(orgId)
        // One OrgUser per membership; the role and identity type come from the membership, not
        // from the user.
        val users = membershipRepository.findByOrganizationId(orgId).map { OrgUser(it.user.id, it.user.email, it.role, it.identityType) }
        return OrgWithUsers(organization.id, organization.name, users)
    }

    /** Creates the organisation with the named admin, who is created first if no such user exists. */
    @Transactional
    fun createOrganizationOnBehalf(orgName: String, creatorEmail: String, orgAdminEmail: String): CreatedOrganization {
        // The organisation is saved before addMember runs, because addMember looks memberships up
        // by organization.id.
        val organization = organizationRepository.save(Organization(name = orgName))
        // The admin e-mail is looked up exactly as given, without trimming or lowercasing, and a
        // new user is saved when none matches.
        val admin = userRepository.findByEmail(orgAdminEmail) ?: userRepository.save(User(email = orgAdminEmail))
        addMember(admin, organization, Role.ORG_ADMIN)
        return CreatedOrganization(OrgInfo(organization.id, organization.name), admin)
    }

    /** Creates the organisation; the user of userEmail, if one exists, becomes its admin. */
    @Transactional
    fun createOrganization(name: String, userEmail: String): OrgInfo {
        val organization = organizationRepository.save(Organization(name = name))
        // If no user matches the trimmed, lowercased e-mail, the organisation is created with no
        // members at all.
        userRepository.findByEmail(userEmail.trim().lowercase())?.let { addMember(it, organization, Role.ORG_ADMIN) }
        return OrgInfo(organization.id, organization.name)
    }

    fun getOrgDetailsWithLicenseConfig(orgId: String): OrgDetailsWithLicenseConfig = getOrganization(orgId).toOrgDetailsWithLicenseConfig()

    @Transactional
    fun updateOrganizationSettings(orgId: String, request: OrgUpdateRequestBody): OrgDetailsWithLicenseConfig {
        val organization = getOrganization(orgId)
        // Only non-null request fields change the entity, and a null field keeps the stored value.
        request.name?.let { organization.name = it }
        request.minCoverageThreshold?.let { organization.minCoverageThreshold = it }
        request.maxMissedEndpointsThreshold?.let { organization.maxMissedEndpointsThreshold = it }
        // Copied into a new mutable list, so the entity does not share the request's list.
        request.seatCountUsageThresholdPercentages?.let { organization.seatCountUsageThresholdPercentages = it.toMutableList() }
        return organizationRepository.save(organization).toOrgDetailsWithLicenseConfig()
    }

    /**
     * Gives each member the target role. The caller's own membership, ids that are not members,
     * members already in the role and roles above the caller's own are left out of the result.
     */
    @Transactional
    fun updateUserRoles(orgId: String, userIds: List<String>, targetRole: Role, currentUserId: String, currentUserRole: Role): List<RoleChange> {
        // Roles are compared by level; for example, a caller at level 2 may grant level 2 or
        // lower, but asking for level 3 throws before any membership changes.
        if (targetRole.level > currentUserRole.level) throw BadRequestException("You cannot grant the role $targetRole")
        // distinct makes sure each member is changed at most once, and the caller's own id is
        // dropped so they cannot change their own role.
        return userIds.distinct().filter { it != currentUserId }.mapNotNull { userId ->
            val membership = membershipRepository.findMembership(userId, orgId) ?: return@mapNotNull null
            val oldRole = membership.role
            // Skips changes that would do nothing and members whose current role outranks the
            // caller, so a caller cannot demote someone above them.
            if (oldRole == targetRole || oldRole.level > currentUserRole.level) return@mapNotNull null
            membership.role = targetRole
            membershipRepository.save(membership)
            // Only members whose role changed come back, each with its old role and the new one.
            RoleChange(membership.user, oldRole, targetRole)
        }
    }

    /** Adds the user to the organisation and issues them a licence there. */
    @Transactional
    fun addMember(user: User, organization: Organization, role: Role, identityType: IdentityType = IdentityType.HUMAN_IDENTITY): OrgMembership {
        // An existing membership is kept as it is, with its old role and identity type, and the
        // given role is ignored; only a newly saved membership is added to user.memberships.
        val membership = membershipRepository.findMembership(user.id, organization.id)
            ?: membershipRepository.save(OrgMembership(user = user, organization = organization, role = role, identityType = identityType))
                .also { user.memberships.add(it) }
        // Runs even when the membership already existed, and issue returns a licence already in
        // force if there is one. The type follows the identity type: NON_HUMAN_IDENTITY gets
        // SERVICE_ACCOUNT, and any other identity gets HUMAN.
        licenseService.issue(organization, user, if (identityType == IdentityType.NON_HUMAN_IDENTITY) UserType.SERVICE_ACCOUNT else UserType.HUMAN)
        return membership
    }
}

@Service
class MembershipService(
    private val emailNotifier: EmailNotifier,
    @Value("\${app.public-base-url}") private val publicBaseUrl: String,
) {
    /**
     * The link is publicBaseUrl followed by "/dashboard", so a base URL ending in a slash gives a
     * double slash.
     */
    fun notifyNewUser(email: String) =
        emailNotifier.send(email, "Your organization is ready", "Your organization was created. Open it at $publicBaseUrl/dashboard")
}

@Service
class LicenseService(
    private val licenseRepository: LicenseRepository,
    private val licenseConfigRepository: LicenseConfigRepository,
) {
    /**
     * A licence that belongs to another organisation yields null, just like a missing one.
     */
    fun findLicense(orgId: String, licenseId: UUID): License? =
        licenseRepository.findById(licenseId).orElse(null)?.takeIf { it.organization.id == orgId }

    /**
     * Gives null for a null id or an unknown licence; otherwise the name of the organisation that
     * owns the licence.
     */
    fun getOrgName(licenseId: UUID?): String? = licenseId?.let { licenseRepository.findById(it).orElse(null)?.organization?.name }

    /**
     * Also null when the owning organisation has no licence config or no licence type.
     */
    fun getLicenseType(licenseId: UUID?): String? =
        licenseId?.let { licenseRepository.findById(it).orElse(null)?.organization?.orgLicenseConfig?.licenseType?.name }

    /** Seats in use: the human licences of the organisation that are in force at now. */
    fun calculate(organization: Organization, now: DateTime): Long =
        licenseRepository.findByOrganizationIdAndRevokedFalse(organization.id)
            .filter { it.userType == UserType.HUMAN && !it.expiredOrRevoked(now) && !it.createdTs.isAfter(now) }
            .distinctBy { it.user.id }.size.toLong()

    /**
     * Updates the organisation's config in place, or creates a new one when it has none.
     */
    @Transactional
    fun updateLicenseConfig(organization: Organization, request: UpdateLicenseConfigRequest, updatedBy: User): OrgLicenseConfig {
        val config = licenseConfigRepository.findByOrganizationId(organization.id) ?: OrgLicenseConfig(organization = organization)
        config.seatCount = request.seatCount
        config.individualRateLimit = request.individualRateLimit
        config.ciDailyRunLimit = request.ciDailyRunLimit
        // startDate changes only when the request sends one, but endDate is always parsed, so a
        // malformed end date throws before save is reached.
        request.startDate?.let { config.startDate = DateTime.parse(it) }
        config.endDate = DateTime.parse(request.endDate)
        config.licenseType = request.licenseType
        config.updatedBy = updatedBy.email
        // Also sets the config on the given organisation, so a caller holding that object sees the
        // new config without reloading it.
        return licenseConfigRepository.save(config).also { organization.orgLicenseConfig = it }
    }

    /** The user's licence in the organisation, issued now if they hold none in force; it runs until the licence config ends. */
    @Transactional
    fun issue(organization: Organization, user: User, userType: UserType): License =
        licenseRepository.findByOrganizationIdAndUserIdAndRevokedFalse(organization.id, user.id).firstOrNull { !it.expiredOrRevoked() }
            ?: licenseRepository.save(License(organization = organization, user = user, userType = userType, expiryTs = organization.orgLicenseConfig?.endDate))

    /**
     * Every unrevoked licence of the user in the organisation is marked revoked, gets an expiry of
     * now, and is saved; the returned list is empty if there were none.
     */
    @Transactional
    fun revokeLicenses(orgId: String, userId: String, now: DateTime): List<License> =
        licenseRepository.findByOrganizationIdAndUserIdAndRevokedFalse(orgId, userId).onEach {
            it.revoked = true
            it.expiryTs = now
            licenseRepository.save(it)
        }
}

/**
 * Identity settings of the organisations: the SCIM bearer tokens, and the SAML and OIDC
 * registrations SecurityConfig signs in with, whose registration id is the organisation id.
 */
@Service
class OrgIdentityConfigService(
    private val identityConfigRepository: OrgIdentityConfigRepository,
) : RelyingPartyRegistrationRepository {
    /**
     * orgId holds the id of the identity config that matched the token.
     */
    data class ScimToken(val orgId: String, val tokenId: String)

    /** A SCIM token is "<tokenId>.<secret>"; the secret's SHA-256 is what the organisation stores. */
    fun resolveToken(authorizationHeader: String): ScimToken {
        /**
         * The header works with or without the "Bearer " prefix; for example, "Bearer abc.xyz"
         * gives raw "abc.xyz", token id "abc" and secret "xyz", and a token with no dot makes the
         * whole value the token id.
         */
        val raw = authorizationHeader.trim().removePrefix("Bearer ").trim()
        val tokenId = raw.substringBefore('.')
        /**
         * A config with SCIM turned off is treated the same as an unknown token id and throws the
         * same exception type.
         */
        val config = identityConfigRepository.findByScimTokenId(tokenId)?.takeIf { it.scimEnabled }
            ?: throw InvalidLicenseException("Unknown SCIM token")
        /**
         * The secret is hashed into the same lowercase hex form as the stored hash, then the two
         * are compared as bytes with MessageDigest.isEqual.
         */
        if (!MessageDigest.isEqual(sha256(raw.substringAfter('.', "")).toByteArray(), (config.scimTokenHash ?: "").toByteArray())) {
            throw InvalidLicenseException("Invalid SCIM token")
        }
        /**
         * The identity config's id is returned as the organisation id.
         */
        return ScimToken(config.id, tokenId)
    }

    /**
     * Returns null for unknown ids and for configs that are not SAML, which Spring Security treats
     * as having no registration.
     */
    override fun findByRegistrationId(registrationId: String): RelyingPartyRegistration? {
        val config = identityConfigRepository.findById(registrationId).orElse(null)?.takeIf { it.ssoType == "SAML" } ?: return null
        // Removes the PEM header and footer lines, then decodes with the MIME decoder, which skips
        // line breaks; a null samlCertificate throws from the !! operator.
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(
            ByteArrayInputStream(Base64.getMimeDecoder().decode(config.samlCertificate!!.replace(Regex("-----[A-Z ]+-----"), "")))
        ) as X509Certificate
        // Spring Security fills in the {baseUrl} and {registrationId} placeholders from each
        // request.
        return RelyingPartyRegistration.withRegistrationId(registrationId)
            .entityId("{baseUrl}/saml2/service-provider-metadata/{registrationId}")
            .assertionConsumerServiceLocation("{baseUrl}/login/saml2/sso/{registrationId}")
            .assertingPartyMetadata {
                // Authentication requests go out unsigned, and responses are checked only against
                // the single stored certificate.
                it.entityId(config.samlEntityId).singleSignOnServiceLocation(config.samlSsoUrl).wantAuthnRequestsSigned(false)
                    .verificationX509Credentials { credentials -> credentials.add(Saml2X509Credential.verification(certificate)) }
            }
            .build()
    }

    companion object {
        /**
         * Produces lowercase hex with two characters per byte, 64 characters in all, from the
         * UTF-8 bytes of the value.
         */
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** The OIDC client of each organisation that signs in with OIDC; the provider's endpoints sit under its issuer URI. */
@Service
class OrgClientRegistrationRepository(private val identityConfigRepository: OrgIdentityConfigRepository) : ClientRegistrationRepository {
    override fun findByRegistrationId(registrationId: String): ClientRegistration? {
        // Returns null for unknown ids and for configs that are not OIDC.
        val config = identityConfigRepository.findById(registrationId).orElse(null)?.takeIf { it.ssoType == "OIDC" } ?: return null
        // Trailing slashes are trimmed so the suffixes below join cleanly; for example, an issuer
        // "x/" gives the token URI "x/token" rather than "x//token".
        val issuer = config.oidcIssuerUri!!.trimEnd('/')
        // The authorization, token and JWK set endpoints are built from fixed suffixes on the
        // issuer, not read from any discovery document.
        return ClientRegistration.withRegistrationId(registrationId)
            .clientId(config.oidcClientId).clientSecret(config.oidcClientSecret)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
            .scope("openid", "email")
            .issuerUri(issuer).authorizationUri("$issuer/authorize").tokenUri("$issuer/token").jwkSetUri("$issuer/jwks")
            .userNameAttributeName("sub")
            .build()
    }
}
