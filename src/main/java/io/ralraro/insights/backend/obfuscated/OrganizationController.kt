/*
 * Exposes HTTP endpoints under /api/organizations for listing, creating, reading and updating
 * organizations, changing license config, and bulk removing, re-roling and inviting members. Each
 * handler is guarded by a Spring Security @PreAuthorize expression that calls an
 * authenticationService bean. It then resolves the acting user from the Authentication principal,
 * cast to InsightsUserDetails, calls the relevant service and writes audit records through
 * AuditService. The license and settings updates read the organization before changing it, so
 * their audit entries carry before and after snapshots. The three bulk member operations first
 * call ensureBulkAllowed, which rejects them when SCIM provisioning is enabled; removal audits are
 * handed to auditService.afterCommit, role changes log inline, and invitations write no audit.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.insights.backend.internal.models.domain.audit.OrgConfigChangedAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.OrgConfigSnapshot
import io.ralraro.insights.backend.internal.models.domain.audit.UserAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.UserRoleChangedAuditDetails
import io.ralraro.insights.backend.internal.models.dtos.OrgLicense
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.BulkRemoveUsersRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.BulkUpdateUserRolesRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.BulkUpdateUserRolesResponse
import io.ralraro.insights.backend.internal.models.dtos.organization.InviteUsersRequest
import io.ralraro.insights.backend.internal.models.dtos.organization.InviteUsersResponse
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgCreateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetails
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgDetailsWithLicenseConfig
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgUpdateRequestBody
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgWithUsers
import io.ralraro.insights.backend.obfuscated.OrganizationService.RemovalStatus
import io.ralraro.insights.backend.obfuscated.PasswordService.InviteStatus

import java.util.Locale

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.Organization")
class OrganizationController(
    private val organizationService: OrganizationService,
    private val membershipService: MembershipService,
    private val passwordService: PasswordService,
    private val licenseService: LicenseService,
    private val userRemovalService: UserRemovalService,
    private val auditService: AuditService
) {
    @GetMapping("/api/organizations")
    @PreAuthorize("@authenticationService.isSuperAdmin(authentication)")
    fun listOrganizations(@P("authentication") authentication: Authentication): ResponseEntity<List<OrgLicense>> {
        return ResponseEntity.ok(organizationService.listOrgLicenses())
    }

    @PostMapping("/api/organizations/{orgId}/license-config")
    @PreAuthorize("@authenticationService.isSuperAdmin(authentication)")
    fun updateLicenseConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: UpdateLicenseConfigRequest
    ): ResponseEntity<*> {
        // The organization is read before the update so oldLicenseConfig records the config as it
        // was. An organization with no license config yields a null snapshot, and the audit entry
        // then has a null old configuration.
        val organization = organizationService.getOrganization(orgId)
        val oldLicenseConfig = organization.orgLicenseConfig?.let { config ->
            OrgConfigSnapshot(
                seatCount = config.seatCount,
                individualRateLimit = config.individualRateLimit,
                ciDailyRunLimit = config.ciDailyRunLimit,
                endDate = config.endDate.toString(),
                licenseType = config.licenseType.name
            )
        }
        // The principal is cast directly, so any other principal type fails with
        // ClassCastException. The full user is loaded by id because both the license service and
        // the audit actor take the user entity.
        val currentUserDetails = authentication.principal as InsightsUserDetails
        val currentUser = passwordService.findUserById(currentUserDetails.id)
        licenseService.updateLicenseConfig(organization, request, currentUser)
        // The organization is re-read after the update so the new snapshot reflects what was
        // stored, not what the request asked for.
        val updatedOrg = organizationService.getOrganization(orgId)
        val newLicenseConfig = updatedOrg.orgLicenseConfig?.let { config ->
            OrgConfigSnapshot(
                seatCount = config.seatCount,
                individualRateLimit = config.individualRateLimit,
                ciDailyRunLimit = config.ciDailyRunLimit,
                endDate = config.endDate.toString(),
                licenseType = config.licenseType.name
            )
        }

        // The audit entry points at the organization object read before the update, and carries
        // both snapshots under configType "license".
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.ORG_CONFIG_CHANGED,
                severity = AuditEventSeverity.from(AuditEventType.ORG_CONFIG_CHANGED),
                description = "Organization license config updated",
                actor = AuditActor.user(currentUser),
                target = AuditTarget.organization(organization),
                details = OrgConfigChangedAuditDetails(
                    configType = "license",
                    oldConfiguration = oldLicenseConfig,
                    newConfiguration = newLicenseConfig
                )
            )
        )

        // The body is a fixed status map, not the updated config. Callers that need the new values
        // must fetch them separately.
        return ResponseEntity.ok(mapOf("status" to "updated"))
    }

    /**
     * Visibility is decided by canSeeOrgConfig for the path orgId. The response includes the
     * organization's users.
     */
    @GetMapping("/api/organizations/{orgId}")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getOrganization(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): ResponseEntity<OrgWithUsers> {
        return ResponseEntity.ok().body(organizationService.getOrgWithUsers(orgId))
    }

    /**
     * A caller may create an organization if the request's userEmail matches the caller, or if the
     * caller is a super admin. This means a super admin may pass any userEmail.
     */
    @PostMapping("/api/organizations")
    @PreAuthorize("@authenticationService.currentUserIsSameAs(authentication, #request.userEmail) || @authenticationService.isSuperAdmin(authentication)")
    fun createOrganization(@P("authentication") authentication: Authentication, @P("request") @RequestBody request: OrgCreateRequestBody): ResponseEntity<OrgInfo> {
        val currentUser = authentication.principal as InsightsUserDetails
        val actingUser = passwordService.findUserById(currentUser.id)
        // orgAdminEmail is trimmed and lowercased with Locale.ROOT, so the result does not depend
        // on the server's default locale. A blank or whitespace-only value becomes null and is
        // treated as absent.
        val orgAdminEmail = request.orgAdminEmail
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
        // Only super admins may create an organization for another admin
        val isCreatingOnBehalf = orgAdminEmail != null && actingUser.isSuperAdmin
        // Any non-blank orgAdminEmail from a non-super-admin is rejected, even one equal to the
        // caller's own email. This check runs before anything is created.
        if (orgAdminEmail != null && !actingUser.isSuperAdmin) {
            throw InviteValidationException(
                "You are not allowed to create an organization on behalf of another user."
            )
        }

        // In the on-behalf path the acting super admin is passed as creator and orgAdminEmail as
        // the admin. The audit description names both the actor and createdOrganization.creator.
        if (isCreatingOnBehalf) {
            val createdOrganization = organizationService.createOrganizationOnBehalf(
                orgName = request.name,
                creatorEmail = actingUser.email,
                orgAdminEmail = orgAdminEmail
            )
            // The organization is reloaded by the new id to get the entity the audit request
            // needs, rather than using the returned info DTO.
            val organization = organizationService.getOrganization(createdOrganization.info.id)
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.ORG_CREATED,
                    severity = AuditEventSeverity.from(AuditEventType.ORG_CREATED),
                    description = "Organization ${organization.name} created by ${actingUser.email} on behalf of ${createdOrganization.creator.email}",
                    actor = AuditActor.user(actingUser),
                    target = AuditTarget.organization(organization),
                    details = EmptyAuditEventDetails
                )
            )
            // This path returns early. It writes only the ORG_CREATED audit, with no
            // USER_ADDED_TO_ORG entry and no notifyNewUser call.
            return ResponseEntity.ok().body(createdOrganization.info)
        }

        // The creator is request.userEmail, not the authenticated principal. These match only when
        // the non-super-admin branch of the authorization expression admitted the call.
        val orgInfo = organizationService.createOrganization(request.name, request.userEmail)
        val organization = organizationService.getOrganization(orgInfo.id)
        // If no user exists for request.userEmail, both audit entries are skipped, but the
        // organization stays created and the notification below still goes out.
        val orgCreator = passwordService.findUserByEmail(request.userEmail)
        if (orgCreator != null) {
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.ORG_CREATED,
                    severity = AuditEventSeverity.from(AuditEventType.ORG_CREATED),
                    description = "Organization ${organization.name} created by ${orgCreator.email}",
                    actor = AuditActor.user(orgCreator),
                    target = AuditTarget.organization(organization),
                    details = EmptyAuditEventDetails
                )
            )
            // The creator is recorded as both actor and subject of being added as an owner.
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.USER_ADDED_TO_ORG,
                    severity = AuditEventSeverity.from(AuditEventType.USER_ADDED_TO_ORG),
                    description = "User ${orgCreator.email} added to ${organization.name} as an owner when creating the organization",
                    actor = AuditActor.user(orgCreator),
                    target = AuditTarget.organization(organization),
                    details = EmptyAuditEventDetails
                )
            )
        }
        // notifyNewUser runs only on the self-creation path, after any audit logging.
        membershipService.notifyNewUser(request.userEmail)
        return ResponseEntity.ok().body(orgInfo)
    }

    /**
     * canViewOrg guards this endpoint, while the fuller views use canSeeOrgConfig. It returns only
     * the OrgDetails projection, without users or license config.
     */
    @GetMapping("/api/organizations/{orgId}/details")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getOrganizationDetails(
        @P("authentication") authentication: Authentication?,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): ResponseEntity<OrgDetails> {
        val org = organizationService.getOrganization(orgId)
        return ResponseEntity.ok().body(org.toOrgDetails())
    }

    /**
     * The DTO is assembled by the service, unlike the details endpoint above, which maps the
     * entity here.
     */
    @GetMapping("/api/organizations/{orgId}/details-with-license-config")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getOrganizationDetailsWithLicenseConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String
    ): ResponseEntity<OrgDetailsWithLicenseConfig> {
        return ResponseEntity.ok().body(organizationService.getOrgDetailsWithLicenseConfig(orgId))
    }

    @PostMapping("/api/organizations/{orgId}")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun updateOrganization(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: OrgUpdateRequestBody
    ): ResponseEntity<OrgDetailsWithLicenseConfig> {
        // The old settings are projected before updateOrganizationSettings runs, so the snapshot
        // is not affected by the update.
        val organization = organizationService.getOrganization(orgId)
        val oldSettings = organization.toOrgDetailsWithLicenseConfig()
        // The returned DTO serves both as the new audit snapshot and as the response body.
        val updatedOrg = organizationService.updateOrganizationSettings(orgId, request)
        val currentUserDetails = authentication.principal as InsightsUserDetails
        val updatedBy = passwordService.findUserById(currentUserDetails.id)
        // The audit logs only name and the threshold fields under configType "organization". Other
        // fields of the request are not captured in either snapshot.
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.ORG_CONFIG_CHANGED,
                severity = AuditEventSeverity.from(AuditEventType.ORG_CONFIG_CHANGED),
                description = "Organization settings updated",
                actor = AuditActor.user(updatedBy),
                target = AuditTarget.organization(organization),
                details = OrgConfigChangedAuditDetails(
                    configType = "organization",
                    oldConfiguration = OrgConfigSnapshot(
                        name = oldSettings.name,
                        minCoverageThreshold = oldSettings.minCoverageThreshold,
                        maxMissedEndpointsThreshold = oldSettings.maxMissedEndpointsThreshold,
                        seatCountUsageThresholdPercentages = oldSettings.seatCountUsageThresholdPercentages
                    ),
                    newConfiguration = OrgConfigSnapshot(
                        name = updatedOrg.name,
                        minCoverageThreshold = updatedOrg.minCoverageThreshold,
                        maxMissedEndpointsThreshold = updatedOrg.maxMissedEndpointsThreshold,
                        seatCountUsageThresholdPercentages = updatedOrg.seatCountUsageThresholdPercentages
                    )
                )
            )
        )
        return ResponseEntity.ok(updatedOrg)
    }

    @PostMapping("/api/organizations/{orgId}/users/remove/bulk")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun bulkRemoveUsers(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: BulkRemoveUsersRequest
    ): ResponseEntity<*> {
        // The SCIM check comes before the self-removal check, so under SCIM every request fails
        // with the SCIM message.
        ensureBulkAllowed(orgId, "removal")
        val currentUserDetails = authentication.principal as InsightsUserDetails
        val currentUser = passwordService.findUserById(currentUserDetails.id)

        // If the caller's id appears anywhere in the list, the whole request is rejected and
        // nobody is removed.
        if (request.userIds.contains(currentUser.id)) {
            throw InviteValidationException("You cannot remove yourself from the organization")
        }

        // A single timestamp is passed for the whole batch, so every removal in this request
        // shares it.
        val now = DateTime.now()
        val result = userRemovalService.removeUsers(orgId, request.userIds, currentUser, now)
        val entries = result.entries
        val organization = result.organization
        // Only entries with status REMOVED are counted. Other statuses still appear in "requested"
        // but not in "removed".
        val removedCount = entries.count { it.status == RemovalStatus.REMOVED }

        // The logging is passed as a block to auditService.afterCommit instead of running inline.
        // The entries, organization and currentUser it uses are captured by the closure.
        auditService.afterCommit {
            // Removed entries whose user is null produce no audit record, although they were
            // counted in removedCount.
            entries
                .filter { it.status == RemovalStatus.REMOVED && it.user != null }
                .forEach { entry ->
                    auditService.record(
                        AuditWriteRequest(
                            organization = organization,
                            eventType = AuditEventType.USER_REMOVED_FROM_ORG,
                            severity = AuditEventSeverity.from(AuditEventType.USER_REMOVED_FROM_ORG),
                            description = "User ${entry.user!!.email} removed from organization by ${currentUser.email}",
                            actor = AuditActor.user(currentUser),
                            target = AuditTarget.organization(organization),
                            details = UserAuditDetails(userId = entry.user!!.id, userEmail = entry.user!!.email)
                        )
                    )
                }
            // One LICENSE_REVOKED record is written per license the removal result reports,
            // targeted at the license rather than the organization.
            result.licenses.forEach { license ->
                auditService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.LICENSE_REVOKED,
                        severity = AuditEventSeverity.from(AuditEventType.LICENSE_REVOKED),
                        description = "License for ${license.licensee} revoked by ${currentUser.email}",
                        actor = AuditActor.user(currentUser),
                        target = AuditTarget.license(license),
                        details = EmptyAuditEventDetails
                    )
                )
            }
        }
        // For example, 4 ids where 3 come back REMOVED give requested 4, removed 3. Duplicate ids
        // in the request are counted in "requested" as sent.
        return ResponseEntity.ok(
            mapOf(
                "requested" to request.userIds.size,
                "removed" to removedCount,
            )
        )
    }

    @PostMapping("/api/organizations/{orgId}/users/role/bulk")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun bulkUpdateUserRoles(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: BulkUpdateUserRolesRequest
    ): ResponseEntity<BulkUpdateUserRolesResponse> {
        // The action word is interpolated into the SCIM error message, giving "Bulk collaborator
        // role change is disabled ...".
        ensureBulkAllowed(orgId, "role change")
        val currentUserDetails = authentication.principal as InsightsUserDetails
        val currentUser = passwordService.findUserById(currentUserDetails.id)
        val organization = organizationService.getOrganization(orgId)

        // A super admin acts as SUPER_ADMIN regardless of their per-org role. A caller with no
        // role in this org is treated as USER. The result is passed to updateUserRoles as
        // currentUserRole.
        val currentUserRole = if (currentUser.isSuperAdmin) Role.SUPER_ADMIN else currentUser.roleForOrg(orgId) ?: Role.USER

        val updatedUsers = organizationService.updateUserRoles(
            orgId = orgId,
            userIds = request.userIds,
            targetRole = request.targetRole,
            currentUserId = currentUser.id,
            currentUserRole = currentUserRole
        )

        // A change missing its user, old role or new role is skipped for auditing only; it still
        // counts toward updated.
        updatedUsers.forEach { change ->
            val user = change.user ?: return@forEach
            val oldRole = change.oldRole ?: return@forEach
            val newRole = change.newRole ?: return@forEach
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.USER_ROLE_CHANGED,
                    severity = AuditEventSeverity.from(AuditEventType.USER_ROLE_CHANGED),
                    description = "User ${user.email} role changed from $oldRole to $newRole by ${currentUser.email}",
                    actor = AuditActor.user(currentUser),
                    target = AuditTarget.user(user),
                    details = UserRoleChangedAuditDetails(
                        userId = user.id,
                        userEmail = user.email,
                        oldRole = oldRole,
                        newRole = newRole
                    )
                )
            )
        }

        // updated is the size of the returned list. unchanged and skipped are fixed at 0 and
        // errors is always empty, so the response does not account for ids the service left out.
        // For example, 5 requested with 3 changes returned gives requested 5, updated 3.
        val updated = updatedUsers.size
        return ResponseEntity.ok(
            BulkUpdateUserRolesResponse(
                requested = request.userIds.size,
                updated = updated,
                unchanged = 0,
                skipped = 0,
                errors = emptyList()
            )
        )
    }

    @PostMapping("/api/organizations/{orgId}/invite")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun inviteUsers(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestBody request: InviteUsersRequest
    ): ResponseEntity<InviteUsersResponse> {
        ensureBulkAllowed(orgId, "invitation")
        val currentUserDetails = authentication.principal as InsightsUserDetails
        // Unlike the other handlers, the current user is looked up by email rather than id. A
        // missing user fails with IllegalStateException instead of a validation error.
        val currentUser = passwordService.findUserByEmail(currentUserDetails.email)
            ?: throw IllegalStateException("Current user not found: ${currentUserDetails.email}")
        // The service returns a map whose values are per-invite statuses. Only the values are used
        // here, and no audit entry is written by this handler.
        val results = passwordService.inviteUsers(orgId, request.emails, currentUser)

        // New and existing users both count as invited. Statuses other than the four named are not
        // counted in any field. For example, results NEW, EXISTING, ALREADY_IN_ORG and FAILED give
        // invited 2, alreadyInOrg 1, failed 1.
        val invited = results.values.count { it == InviteStatus.INVITED_NEW_USER || it == InviteStatus.INVITED_EXISTING_USER }
        val alreadyInOrg = results.values.count { it == InviteStatus.ALREADY_IN_ORG }
        val failed = results.values.count { it == InviteStatus.FAILED }

        return ResponseEntity.ok(
            InviteUsersResponse(
                invited = invited,
                alreadyInOrg = alreadyInOrg,
                failed = failed
            )
        )
    }

    /**
     * Loads the organization on each call, separately from any load the caller does. A null
     * identity config, or a scimEnabled that is false or null, lets the operation proceed.
     */
    private fun ensureBulkAllowed(orgId: String, action: String) {
        val orgIdentityConfig = organizationService.getOrganization(orgId).orgIdentityConfig
        // The comparison with true handles both a null config and a nullable flag. Only an
        // explicit true blocks the operation, and it throws BadRequestException.
        if (orgIdentityConfig?.scimEnabled == true) {
            throw BadRequestException("Bulk collaborator $action is disabled when SCIM provisioning is enabled for the organization")
        }
    }
}
