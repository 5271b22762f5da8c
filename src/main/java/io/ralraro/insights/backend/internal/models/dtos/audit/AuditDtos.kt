/*
 * Bodies of the audit endpoints.
 */
package io.ralraro.insights.backend.internal.models.dtos.audit

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEvent
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.obfuscated.JacksonConfig
import jakarta.validation.constraints.Max
import jakarta.validation.constraints.Min
import java.time.Instant
import java.util.UUID

/**
 * API view of one stored audit event, with details as a parsed JSON tree rather than the stored
 * string, so clients receive nested JSON instead of an escaped text field.
 */
data class AuditEventDTO(
    val id: UUID,
    val organizationId: String,
    val eventType: AuditEventType,
    val severity: AuditEventSeverity,
    val description: String,
    val actorType: String,
    val actorId: String?,
    val targetType: String,
    val targetId: String?,
    val details: JsonNode?,
    val createdTs: Instant,
) {
    companion object {
        /**
         * Copies the event field by field. A null detailsJson stays null. Any other value is
         * parsed with the mapper from JacksonConfig, so malformed stored JSON makes this call
         * throw.
         */
        fun fromDomain(event: AuditEvent) = AuditEventDTO(
            event.id, event.organization.id, event.eventType, event.severity, event.description,
            event.actorType, event.actorId, event.targetType, event.targetId,
            event.detailsJson?.let { JacksonConfig.getObjectMapper().readTree(it) }, event.createdTs,
        )
    }
}

/**
 * nextCursor is the id of the last item when another page exists, else null, as
 * AuditService.listEvents builds it.
 */
data class PaginatedAuditEventsResponse(val items: List<AuditEventDTO>, val nextCursor: UUID?)

data class AuditEventTypesResponse(val eventTypes: List<AuditEventType>)

data class OrgAuditConfigDTO(val organizationId: String, val enabled: Boolean, val batchSize: Int)

/**
 * The field constraints allow a batchSize from 1 to 10000 once the body is validated, and an
 * omitted batchSize becomes 100.
 */
data class UpsertOrgAuditConfigRequest(val enabled: Boolean, @field:Min(1) @field:Max(10000) val batchSize: Int = 100)
