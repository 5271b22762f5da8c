/*
 * Exposes an organization's audit features over REST: reading and changing its audit export
 * configuration, paging through its recorded audit events, and listing the event types. Each
 * endpoint is guarded by the canAdministerOrg check on the authenticationService bean, evaluated
 * with the orgId path variable before the method runs. Changing the configuration reads the old
 * state, saves the new one, then writes an ORG_CONFIG_CHANGED audit event whose details hold both
 * snapshots. Listing passes the filters and cursor to AuditService and maps the domain events it
 * returns to DTOs.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.OrgConfigChangedAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.OrgConfigSnapshot
import io.ralraro.insights.backend.internal.models.dtos.audit.AuditEventDTO
import io.ralraro.insights.backend.internal.models.dtos.audit.AuditEventTypesResponse
import io.ralraro.insights.backend.internal.models.dtos.audit.OrgAuditConfigDTO
import io.ralraro.insights.backend.internal.models.dtos.audit.PaginatedAuditEventsResponse
import io.ralraro.insights.backend.internal.models.dtos.audit.UpsertOrgAuditConfigRequest
import jakarta.servlet.http.HttpServletRequest
import jakarta.validation.Valid
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.http.CacheControl
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.AuditController")
class AuditController(
    private val auditEventService: AuditService,
    private val orgAuditConfigService: OrgAuditConfigService,
    private val organizationService: OrganizationService,
    @Value("\${app.audit-event-types.cache-seconds:3600}")
    private val cacheSeconds: Long
) {

    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Get the organization's audit export configuration.
     */
    @GetMapping("/api/organizations/{orgId}/audit-config")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun getOrgAuditConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
    ): ResponseEntity<OrgAuditConfigDTO> {
        return ResponseEntity.ok(orgAuditConfigService.getConfig(orgId))
    }

    /**
     * Create or update the organization's audit export configuration.
     */
    @PostMapping("/api/organizations/{orgId}/audit-config")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun upsertOrgAuditConfig(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @Valid @RequestBody request: UpsertOrgAuditConfigRequest,
        httpServletRequest: HttpServletRequest
    ): ResponseEntity<OrgAuditConfigDTO> {
        val userDetails = authentication.principal as InsightsUserDetails
        // The old config must be read before the upsert; otherwise the audit event's before
        // snapshot would already show the new values.
        val before = orgAuditConfigService.getConfig(orgId)
        // The acting user's id goes to the service with the request, and the returned DTO serves
        // as both the after snapshot and the response body.
        val updated = orgAuditConfigService.upsertConfig(orgId, request, userDetails.id)
        // The resolved client IP appears only in the debug log and is not stored in the audit
        // event written below.
        val ip = ClientIpResolver.resolve(httpServletRequest)
        logger.debug("Audit config upserted for org {} by user {} from sourceIp={} (enabled={} batchSize={})",
            orgId, userDetails.id, ip, updated.enabled, updated.batchSize)

        // The event is written only after upsertConfig returns, so a save that throws leaves no
        // audit entry.
        val organization: Organization = organizationService.findById(orgId)
        // Severity comes from the event type, not a fixed value. Both snapshots carry only enabled
        // and batchSize, so a batch size change from 100 to 500 is recorded under configType
        // auditExport as oldConfiguration 100 and newConfiguration 500.
        auditEventService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.ORG_CONFIG_CHANGED,
                severity = AuditEventSeverity.from(AuditEventType.ORG_CONFIG_CHANGED),
                description = "Organization audit export config updated",
                actor = AuditActor.user(userDetails),
                target = AuditTarget.organization(organization),
                details = OrgConfigChangedAuditDetails(
                    configType = "auditExport",
                    oldConfiguration = OrgConfigSnapshot(auditExportEnabled = before.enabled, auditExportBatchSize = before.batchSize),
                    newConfiguration = OrgConfigSnapshot(auditExportEnabled = updated.enabled, auditExportBatchSize = updated.batchSize)
                )
            )
        )
        return ResponseEntity.ok(updated)
    }

    /**
     * List audit events for an organization (cursor pagination).
     * Optional [type], [from], and [to] narrow shown entries to those that match when supplied.
     * Pass the nextCursor of the previous response as [cursor] to fetch the next page.
     */
    @GetMapping("/api/organizations/{orgId}/audit-events")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun listAuditEvents(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestParam(name = "limit", defaultValue = "50") limit: Int,
        @RequestParam(name = "cursor", required = false) cursor: UUID?,
        @RequestParam(name = "type", required = false) type: AuditEventType?,
        @RequestParam(name = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) from: Instant?,
        @RequestParam(name = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) to: Instant?,
    ): ResponseEntity<PaginatedAuditEventsResponse> {
        // The service returns the page of events paired with the cursor for the following page.
        // limit is 50 when omitted. type, from and to stay null when absent and are passed through
        // unchanged, and from and to must parse as ISO-8601 date-times such as an instant ending
        // in Z.
        val (results, nextCursor) = auditEventService.listEvents(orgId, cursor, type, from, to, limit)
        logger.debug("Listed audit events for org {} with limit={} cursor={} eventType={} from={} to={} -> items={} nextCursor={}",
            orgId, limit, cursor, type, from, to, results.size, nextCursor)
        // Each domain event is converted with AuditEventDTO.fromDomain, keeping the order the
        // service returned, and nextCursor is passed to the client unchanged.
        return ResponseEntity.ok(PaginatedAuditEventsResponse(results.map { AuditEventDTO.fromDomain(it) }, nextCursor))
    }

    /**
     * Returns every AuditEventType constant in declaration order. orgId is used only by the access
     * check, because the list is the same for every organization.
     */
    @GetMapping("/api/organizations/{orgId}/audit-event-types")
    @PreAuthorize("@authenticationService.canAdministerOrg(authentication, #orgId)")
    fun listAuditEventTypes(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
    ): ResponseEntity<AuditEventTypesResponse> {
        // Static list — safe to cache aggressively. `private` so shared proxies don't store it.
        val cacheControl = CacheControl.maxAge(cacheSeconds, TimeUnit.SECONDS).cachePrivate()
        // With the default of 3600 seconds the response carries the header Cache-Control:
        // max-age=3600, private.
        return ResponseEntity.ok()
            .cacheControl(cacheControl)
            .body(AuditEventTypesResponse(AuditEventType.entries))
    }
}
