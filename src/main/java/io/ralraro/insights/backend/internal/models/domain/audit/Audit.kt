/*
 * Audit events: what happened in an organisation, who did it, to what, and the details, plus the
 * export records and per-organisation export settings.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import jakarta.persistence.*
import java.time.Instant
import java.util.UUID

/**
 * Stored by name in AuditEvent, so renaming a constant no longer matches saved rows. Each type's
 * severity comes from AuditEventSeverity.from.
 */
enum class AuditEventType {
    AUTH_LOGIN_SUCCESS, AUTH_LOGIN_FAILED, AUTH_LOGOUT,
    BUILD_SUBMITTED_CENTRAL_REPO, BUILD_SUBMITTED_SERVICE,
    LICENSE_REVOKED, ORG_CONFIG_CHANGED, ORG_CREATED,
    USER_ADDED_TO_ORG, USER_REMOVED_FROM_ORG, USER_ROLE_CHANGED,
    USER_PASSWORD_RESET, USER_PASSWORD_RESET_REQUESTED,
    SCIM_GROUP_MAPPING_CHANGED,
}

enum class AuditEventSeverity {
    LOW, MEDIUM, HIGH;

    companion object {
        /**
         * Logins, logouts and build submissions are LOW. Failed logins, password resets, role
         * changes, removals and licence revocations are HIGH. Every other type, including any
         * added later, falls to MEDIUM through else.
         */
        fun from(type: AuditEventType): AuditEventSeverity = when (type) {
            AuditEventType.AUTH_LOGIN_SUCCESS, AuditEventType.AUTH_LOGOUT,
            AuditEventType.BUILD_SUBMITTED_CENTRAL_REPO, AuditEventType.BUILD_SUBMITTED_SERVICE -> LOW
            AuditEventType.LICENSE_REVOKED, AuditEventType.USER_ROLE_CHANGED, AuditEventType.USER_REMOVED_FROM_ORG,
            AuditEventType.USER_PASSWORD_RESET, AuditEventType.AUTH_LOGIN_FAILED -> HIGH
            else -> MEDIUM
        }
    }
}

enum class AuthMethod { PASSWORD, SAML, OIDC }

/**
 * For users, id is the email. The system and the legacy build reporter have a null id, and
 * licences use the licence UUID.
 */
data class AuditActor(val type: String, val id: String?) {
    companion object {
        fun user(user: User) = AuditActor("USER", user.email)
        fun user(user: InsightsUserDetails) = AuditActor("USER", user.email)
        /**
         * Trims the email and returns no actor when nothing is left, so "  x " becomes id "x"
         * while a blank string gives null.
         */
        fun unauthenticatedUser(email: String): AuditActor? = email.trim().takeIf { it.isNotEmpty() }?.let { AuditActor("UNAUTHENTICATED_USER", it) }
        fun system() = AuditActor("SYSTEM", null)
        fun license(licenseId: UUID) = AuditActor("LICENSE", licenseId.toString())
        fun legacyInsightsBuildReporter() = AuditActor("LEGACY_BUILD_REPORTER", null)
    }
}

/**
 * Users are targeted by email, organisations by org id, licences by UUID and builds by a composite
 * id.
 */
data class AuditTarget(val type: String, val id: String?) {
    companion object {
        fun organization(organization: Organization) = AuditTarget("ORGANIZATION", organization.id)
        fun user(user: User) = AuditTarget("USER", user.email)
        fun license(license: License) = AuditTarget("LICENSE", license.id.toString())
        /**
         * A service build with id 42 becomes "service:42".
         */
        fun build(build: Build) = AuditTarget("BUILD", "${build.buildType()}:${build.id}")
    }
}

/**
 * A marker for anything that can be written out as an audit event's details.
 */
interface AuditEventDetails

/**
 * The single instance used when an event carries no details.
 */
object EmptyAuditEventDetails : AuditEventDetails

data class AuthLoginFailedAuditDetails(val reason: String?, val authMethod: AuthMethod, val registrationId: String?, val exceptionStackTrace: String?) : AuditEventDetails

data class AuthLoginSuccessAuditDetails(val authMethod: AuthMethod) : AuditEventDetails

data class BuildSubmittedAuditDetails(val repo: String, val repoId: String, val branchName: String, val buildType: String) : AuditEventDetails

data class OrgConfigSnapshot(
    val seatCount: Long? = null,
    val individualRateLimit: Int? = null,
    val ciDailyRunLimit: Int? = null,
    val endDate: String? = null,
    val licenseType: String? = null,
    val name: String? = null,
    val minCoverageThreshold: Int? = null,
    val maxMissedEndpointsThreshold: Int? = null,
    val seatCountUsageThresholdPercentages: List<Int>? = null,
    val auditExportEnabled: Boolean? = null,
    val auditExportBatchSize: Int? = null,
)

/**
 * Either snapshot may be null. Each OrgConfigSnapshot field is nullable, so a snapshot can carry
 * only the fields of the config type named in configType.
 */
data class OrgConfigChangedAuditDetails(val configType: String, val oldConfiguration: OrgConfigSnapshot?, val newConfiguration: OrgConfigSnapshot?) : AuditEventDetails

data class UserAuditDetails(val userId: String, val userEmail: String) : AuditEventDetails

data class UserRoleChangedAuditDetails(val userId: String, val userEmail: String, val oldRole: Role, val newRole: Role) : AuditEventDetails

data class ScimGroupMappingSnapshot(val insightsRole: Role?, val insightsIdentityType: IdentityType?)

/**
 * Severity is passed in alongside the event type rather than worked out here. actor is nullable,
 * matching unauthenticatedUser, which can return null.
 */
data class AuditWriteRequest(
    val organization: Organization,
    val eventType: AuditEventType,
    val severity: AuditEventSeverity,
    val description: String,
    val actor: AuditActor?,
    val target: AuditTarget,
    val details: AuditEventDetails,
)

/**
 * The actor and target are flattened into type and id columns, and the details are kept as JSON
 * text. The organisation is loaded eagerly with each event.
 */
@Entity
@Table(name = "audit_event")
class AuditEvent(
    @Id var id: UUID = UUID.randomUUID(),
    @ManyToOne(fetch = FetchType.EAGER) var organization: Organization = Organization(),
    @Enumerated(EnumType.STRING) var eventType: AuditEventType = AuditEventType.ORG_CREATED,
    @Enumerated(EnumType.STRING) var severity: AuditEventSeverity = AuditEventSeverity.LOW,
    @Column(columnDefinition = "TEXT") var description: String = "",
    var actorType: String = "",
    var actorId: String? = null,
    var targetType: String = "",
    var targetId: String? = null,
    @Column(columnDefinition = "LONGTEXT") var detailsJson: String? = null,
    var createdTs: Instant = Instant.now(),
)

/**
 * Keyed directly by the organisation id, with no JPA relation. Export starts disabled with a batch
 * size of 100.
 */
@Entity
@Table(name = "org_audit_config")
class OrgAuditConfig(
    @Id var organizationId: String = "",
    var enabled: Boolean = false,
    var batchSize: Int = 100,
    var updatedBy: String? = null,
    var updatedTs: Instant = Instant.now(),
)
