/*
 * The audit log: one write path for every audited action, the paged event list, the
 * per-organisation export settings and the export that AuditExportJobConfig runs.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEventExport
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEvent
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.insights.backend.internal.models.domain.audit.OrgAuditConfig
import io.ralraro.insights.backend.internal.models.dtos.audit.AuditEventDTO
import io.ralraro.insights.backend.internal.models.dtos.audit.OrgAuditConfigDTO
import io.ralraro.insights.backend.internal.models.dtos.audit.UpsertOrgAuditConfigRequest
import java.time.Instant
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

interface AuditEventRepository : JpaRepository<AuditEvent, UUID> {
    /** Newest first; with a cursor, only the events that come after it in that order. */
    @Query(
        """select e from AuditEvent e where e.organization.id = :orgId
           and (:type is null or e.eventType = :type)
           and (:from is null or e.createdTs >= :from) and (:to is null or e.createdTs <= :to)
           and (:cursorTs is null or e.createdTs < :cursorTs or (e.createdTs = :cursorTs and e.id < :cursorId))
           order by e.createdTs desc, e.id desc"""
    )
    /**
     * Keyset paging on (createdTs, id), both descending: the cursor row and everything before it
     * in that order are excluded, and ties on createdTs are split by id. Each null filter is
     * skipped.
     */
    fun findPage(
        @Param("orgId") orgId: String, @Param("type") type: AuditEventType?, @Param("from") from: Instant?, @Param("to") to: Instant?,
        @Param("cursorTs") cursorTs: Instant?, @Param("cursorId") cursorId: UUID?, pageable: Pageable,
    ): List<AuditEvent>

    @Query(
        """select e from AuditEvent e where e.organization.id = :orgId
           and not exists (select x from AuditEventExport x where x.event = e) order by e.createdTs"""
    )
    /**
     * Events of the organisation with no AuditEventExport row, oldest first; the pageable caps how
     * many one run takes.
     */
    fun findNotExported(@Param("orgId") orgId: String, pageable: Pageable): List<AuditEvent>
}

interface OrgAuditConfigRepository : JpaRepository<OrgAuditConfig, String> {
    /**
     * The organisations whose export runs; exportAuditLogs goes through these.
     */
    fun findByEnabledTrue(): List<OrgAuditConfig>
}

@Service
class AuditService(
    private val auditEventRepository: AuditEventRepository,
    private val exportRepository: AuditEventExportRepository,
    private val configRepository: OrgAuditConfigRepository,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Every audited action is written here. A null actor is stored as type SYSTEM with no id, and
     * EmptyAuditEventDetails is stored as null detailsJson, which AuditEventDTO.fromDomain turns
     * back into null details.
     */
    fun record(request: AuditWriteRequest): AuditEvent = auditEventRepository.save(
        AuditEvent(
            organization = request.organization,
            eventType = request.eventType,
            severity = request.severity,
            description = request.description,
            actorType = request.actor?.type ?: "SYSTEM",
            actorId = request.actor?.id,
            targetType = request.target.type,
            targetId = request.target.id,
            detailsJson = request.details.takeIf { it != EmptyAuditEventDetails }?.let { JsonConverter.toJson(it) },
        )
    )

    /** Runs the block once the current transaction commits, or at once outside a transaction. */
    fun afterCommit(block: () -> Unit) {
        // registerSynchronization is only allowed while synchronisation is active, hence this
        // check. Without a transaction the block runs at once on the caller's thread, and if the
        // transaction rolls back the block never runs.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return block()
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = block()
        })
    }

    /** One page of at most limit events, and the cursor of the next page when there is one. */
    fun listEvents(orgId: String, cursor: UUID?, type: AuditEventType?, from: Instant?, to: Instant?, limit: Int): Pair<List<AuditEvent>, UUID?> {
        // The cursor is an event id, and its createdTs is looked up so the query can page on
        // (createdTs, id). An unknown id is a bad request.
        val cursorTs = cursor?.let { auditEventRepository.findById(it).orElseThrow { BadRequestException("Unknown cursor $it") }.createdTs }
        // Asks for one row more than the page size, so another page can be detected without a
        // count query. limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
        val page = auditEventRepository.findPage(orgId, type, from, to, cursorTs, cursor, Pageable.ofSize(limit.coerceIn(1, 500) + 1))
        val items = page.take(limit.coerceIn(1, 500))
        // Example: a limit of 20 fetches 21 rows. If 21 come back, the 20th item's id is the next
        // cursor; otherwise the cursor is null.
        return items to (if (page.size > items.size) items.last().id else null)
    }

    /** Writes out each enabled organisation's events not yet exported, at most its batch size a run, as JSON lines in the log. */
    @Transactional
    fun exportAuditLogs() {
        // All organisations are exported in one transaction. If any save fails, every export
        // marker rolls back while the log lines already written stay, so those events are logged
        // again on the next run.
        configRepository.findByEnabledTrue().forEach { config ->
            val events = auditEventRepository.findNotExported(config.organizationId, Pageable.ofSize(config.batchSize))
            events.forEach { event ->
                logger.info("audit-export {}", JsonConverter.toJson(AuditEventDTO.fromDomain(event)))
                // The export row marks the event, so findNotExported skips it on later runs.
                exportRepository.save(AuditEventExport(event = event))
            }
            if (events.isNotEmpty()) logger.info("Exported {} audit events of organization {}", events.size, config.organizationId)
        }
    }
}

@Service
class OrgAuditConfigService(private val configRepository: OrgAuditConfigRepository) {
    /**
     * Without a stored row, the defaults of a new OrgAuditConfig are returned and nothing is
     * saved.
     */
    fun getConfig(orgId: String): OrgAuditConfigDTO =
        (configRepository.findById(orgId).orElse(null) ?: OrgAuditConfig(organizationId = orgId)).let { OrgAuditConfigDTO(orgId, it.enabled, it.batchSize) }

    fun upsertConfig(orgId: String, request: UpsertOrgAuditConfigRequest, userId: String): OrgAuditConfigDTO {
        // The row is keyed by orgId, so this save replaces any earlier settings and records userId
        // and the current time along with them.
        val config = configRepository.save(OrgAuditConfig(orgId, request.enabled, request.batchSize, userId, Instant.now()))
        return OrgAuditConfigDTO(orgId, config.enabled, config.batchSize)
    }
}
