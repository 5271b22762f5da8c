/*
 * Users, organisations, memberships, licences and identity settings, stored in MariaDB through JPA.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.insights.backend.internal.models.dtos.invite.InviteTokenDTO
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetails
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.obfuscated.SignatureAlgorithmListConverter
import io.ralraro.license.core.UserType
import jakarta.persistence.*
import java.util.UUID
import org.joda.time.DateTime
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm

/**
 * The level numbers rank the roles, and canAdministerOrg compares them rather than the names.
 * ORG_ADMIN (2) and SUPER_ADMIN (3) both pass an ORG_ADMIN check, while USER (1) does not.
 */
enum class Role(val level: Int) { USER(1), ORG_ADMIN(2), SUPER_ADMIN(3) }

/**
 * Stored by name in OrgMembership and ScimGroup, so renaming a constant no longer matches rows
 * already saved.
 */
enum class IdentityType { HUMAN_IDENTITY, NON_HUMAN_IDENTITY }

/**
 * Stored by name in OrgLicenseConfig, and toOrgDetailsWithLicenseConfig passes that same name on
 * as a string.
 */
enum class LicenseType { TRIAL, PAID }

/**
 * Email must be unique and non-null. Memberships are fetched eagerly with the user, so roleForOrg
 * and the InsightsUserDetails constructor can walk them straight after the user is loaded.
 */
@Entity
@Table(name = "users")
class User(
    @Id var id: String = UUID.randomUUID().toString(),
    @Column(unique = true, nullable = false) var email: String = "",
    @JsonIgnore var passwordHash: String? = null,
    var isSuperAdmin: Boolean = false,
    var isViaSSO: Boolean = false,
    var createdTs: DateTime = DateTime.now(),
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
    var memberships: MutableList<OrgMembership> = mutableListOf(),
) {
    /**
     * Takes the first membership whose organisation id matches. It returns null when the user has
     * no membership in that organisation.
     */
    fun roleForOrg(orgId: String): Role? = memberships.firstOrNull { it.organization.id == orgId }?.role
}

/**
 * The id is a random UUID with its hyphens removed, cut from 32 to its first 24 hex characters.
 * Both config links are the inverse side (mappedBy), so setting them here does not write the
 * foreign key; the config entities own it.
 */
@Entity
@Table(name = "organizations")
class Organization(
    @Id var id: String = UUID.randomUUID().toString().replace("-", "").take(24),
    var name: String = "",
    var domain: String? = null,
    var minCoverageThreshold: Int = 0,
    var maxMissedEndpointsThreshold: Int = 0,
    @ElementCollection(fetch = FetchType.EAGER)
    var seatCountUsageThresholdPercentages: MutableList<Int> = mutableListOf(),
    @OneToOne(mappedBy = "organization", fetch = FetchType.EAGER)
    var orgIdentityConfig: OrgIdentityConfig? = null,
    @OneToOne(mappedBy = "organization", fetch = FetchType.EAGER)
    var orgLicenseConfig: OrgLicenseConfig? = null,
) {
    /**
     * True for any non-null ssoType, including values other than SAML and OIDC, even though
     * checkEmailRedirectUrl gives null for those.
     */
    fun hasSSOEnabled(): Boolean = orgIdentityConfig?.ssoType != null

    /**
     * Leaves out the licence config and the threshold percentage list.
     */
    fun toOrgDetails() = OrgDetails(id, name, minCoverageThreshold, maxMissedEndpointsThreshold)

    /**
     * Each licence field is null when the organisation has no licence config. The end date goes
     * out as Joda's ISO-8601 string and the licence type as its enum name.
     */
    fun toOrgDetailsWithLicenseConfig() = OrgDetailsWithLicenseConfig(
        id, name, minCoverageThreshold, maxMissedEndpointsThreshold, seatCountUsageThresholdPercentages.toList(),
        orgLicenseConfig?.seatCount, orgLicenseConfig?.ciDailyRunLimit, orgLicenseConfig?.endDate?.toString(), orgLicenseConfig?.licenseType?.name,
    )
}

/** SSO (SAML or OIDC), SCIM token and service-account JWT settings of one organisation; the registration id is the org id. */
@Entity
@Table(name = "org_identity_config")
class OrgIdentityConfig(
    @Id var id: String = "",
    @OneToOne @MapsId @JoinColumn(name = "id") var organization: Organization? = null,
    var ssoType: String? = null,
    var samlEntityId: String? = null,
    var samlSsoUrl: String? = null,
    @Column(columnDefinition = "TEXT") var samlCertificate: String? = null,
    var oidcIssuerUri: String? = null,
    var oidcClientId: String? = null,
    var oidcClientSecret: String? = null,
    var scimEnabled: Boolean = false,
    var scimTokenId: String? = null,
    var scimTokenHash: String? = null,
    var jwtEnabled: Boolean = false,
    @Column(columnDefinition = "TEXT") var jwtPublicKey: String? = null,
    @Convert(converter = SignatureAlgorithmListConverter::class)
    var jwtAlgorithms: List<SignatureAlgorithm> = emptyList(),
) {
    fun checkEmailRedirectUrl(): String? = when (ssoType) {
        "SAML" -> "/saml2/authenticate/$id"
        "OIDC" -> "/oauth2/authorization/$id"
        else -> null
    }
}

/**
 * The user is hidden from JSON, which stops the User → memberships → user loop when a User is
 * serialised. The default user and organisation are fresh instances with random ids, so set the
 * real ones before saving.
 */
@Entity
@Table(name = "org_membership")
class OrgMembership(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    @ManyToOne(fetch = FetchType.EAGER) @JsonIgnore var user: User = User(),
    @ManyToOne(fetch = FetchType.EAGER) var organization: Organization = Organization(),
    @Enumerated(EnumType.STRING) var role: Role = Role.USER,
    @Enumerated(EnumType.STRING) var identityType: IdentityType = IdentityType.HUMAN_IDENTITY,
    var createdTs: DateTime = DateTime.now(),
)

/** A licence this program issues to a member of an organisation; its id is what CI sends as "License <id>". */
@Entity
@Table(name = "license")
class License(
    @Id var id: UUID = UUID.randomUUID(),
    @ManyToOne(fetch = FetchType.EAGER) var organization: Organization = Organization(),
    @ManyToOne(fetch = FetchType.EAGER) var user: User = User(),
    @Enumerated(EnumType.STRING) var userType: UserType = UserType.HUMAN,
    var expiryTs: DateTime? = null,
    var revoked: Boolean = false,
    var createdTs: DateTime = DateTime.now(),
) {
    /**
     * The licence is reported under its user's email.
     */
    val licensee: String get() = user.email

    /**
     * Revocation wins over expiry, and a null expiry never expires. isBefore is strict, so a
     * licence whose expiryTs equals now still counts as valid.
     */
    fun expiredOrRevoked(now: DateTime = DateTime.now()): Boolean = revoked || expiryTs?.isBefore(now) == true
}

/**
 * The owning side of the one-to-one with Organization, which has no mappedBy. A seatCount or
 * ciDailyRunLimit of zero or less turns the matching threshold check off.
 */
@Entity
@Table(name = "org_license_config")
class OrgLicenseConfig(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    @OneToOne var organization: Organization = Organization(),
    var seatCount: Long = 0,
    var individualRateLimit: Int = 0,
    var ciDailyRunLimit: Int = 0,
    var startDate: DateTime = DateTime.now(),
    var endDate: DateTime = DateTime.now(),
    @Enumerated(EnumType.STRING) var licenseType: LicenseType = LicenseType.TRIAL,
    var updatedBy: String? = null,
) {
    /** The highest configured percentage that usage has reached, or null when none is reached. */
    fun breachedSeatCountThreshold(usedSeatCount: Long): Int? = breached(usedSeatCount, seatCount)

    /**
     * Checks the CI daily run limit against the same seatCountUsageThresholdPercentages list that
     * the seat check uses.
     */
    fun breachedCIDailyRunLimitThreshold(buildRunCount: Long): Int? = breached(buildRunCount, ciDailyRunLimit.toLong())

    private fun breached(used: Long, limit: Long): Int? {
        // Returning early avoids dividing by zero when no limit is set.
        if (limit <= 0) return null
        // Integer division truncates, so 79 of 100 gives 79 and 199 of 200 gives 99. Usage above
        // the limit goes past 100, for example 120 of 100 gives 120.
        val percentage = used * 100 / limit
        // With percentages [50, 80, 100] and usage at 85%, both 50 and 80 are reached and 80 is
        // returned. An empty list always gives null.
        return organization.seatCountUsageThresholdPercentages.filter { percentage >= it }.maxOrNull()
    }
}

/**
 * The token is a random UUID string and expires seven days after the object is built. usedTs stays
 * null until something sets it.
 */
@Entity
@Table(name = "invite")
class Invite(
    @Id var token: String = UUID.randomUUID().toString(),
    @ManyToOne(fetch = FetchType.EAGER) var user: User = User(),
    @ManyToOne(fetch = FetchType.EAGER) var organization: Organization = Organization(),
    @Enumerated(EnumType.STRING) var targetRole: Role = Role.USER,
    var invitedBy: String? = null,
    var expiresTs: DateTime = DateTime.now().plusDays(7),
    var usedTs: DateTime? = null,
) {
    /**
     * The last flag is true only when the invited user has no memberships yet and the organisation
     * has no SSO type set.
     */
    fun toDTO() = InviteTokenDTO(token, user.email, organization.id, organization.name, targetRole,
        user.memberships.isEmpty() && !organization.hasSSOEnabled())
}

/**
 * Expires one hour after the token object is built.
 */
@Entity
@Table(name = "password_reset_token")
class PasswordResetToken(
    @Id var token: String = UUID.randomUUID().toString(),
    @ManyToOne(fetch = FetchType.EAGER) var user: User = User(),
    var expiresTs: DateTime = DateTime.now().plusHours(1),
)

/** The signed-in principal; it is also the JSON body of login, register and refresh. */
class InsightsUserDetails(
    val id: String,
    val email: String,
    @JsonIgnore private val passwordHash: String?,
    val superAdmin: Boolean,
    val isViaSSO: Boolean,
    val roles: Map<String, Role>,
) : UserDetails {
    /**
     * viaSSO can override the stored flag. Roles are copied once from the memberships, so later
     * membership changes do not reach this principal. associate keeps the last role when two
     * memberships name the same organisation.
     */
    constructor(user: User, viaSSO: Boolean = user.isViaSSO) : this(
        user.id, user.email, user.passwordHash, user.isSuperAdmin, viaSSO,
        user.memberships.associate { it.organization.id to it.role },
    )

    fun isSuperAdmin(): Boolean = superAdmin

    /**
     * Any role in the organisation grants access, and super admins can access every organisation.
     */
    fun canAccessOrg(orgId: String): Boolean = superAdmin || roles.containsKey(orgId)

    /**
     * A missing role counts as level 0, so with no membership or only USER (1) the check fails
     * against ORG_ADMIN (2).
     */
    fun canAdministerOrg(orgId: String): Boolean = superAdmin || (roles[orgId]?.level ?: 0) >= Role.ORG_ADMIN.level

    /**
     * Only two authorities exist. Per-organisation roles are not turned into authorities; they are
     * checked through canAccessOrg and canAdministerOrg.
     */
    @JsonIgnore override fun getAuthorities(): Collection<GrantedAuthority> =
        listOf(SimpleGrantedAuthority(if (superAdmin) "ROLE_SUPER_ADMIN" else "ROLE_USER"))

    /**
     * Hidden from JSON so the hash never appears in the login, register or refresh body.
     */
    @JsonIgnore override fun getPassword(): String? = passwordHash

    @JsonIgnore override fun getUsername(): String = email
}

/**
 * The factories fix the status and error text, and message is the exception's message, which can
 * be null.
 */
data class ErrorResponse(val status: Int, val error: String, val message: String?) {
    companion object {
        fun fromAuthException(e: Exception) = ErrorResponse(401, "Unauthorized", e.message)
        fun fromMissingOrInvalidCsrfToken(e: Exception) = ErrorResponse(403, "Invalid CSRF token", e.message)
        fun fromAccessDeniedException(e: Exception) = ErrorResponse(403, "Forbidden", e.message)
    }
}
