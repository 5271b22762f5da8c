package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.domain.audit.AuditEvent
import jakarta.persistence.*
import java.time.Instant
import java.util.UUID

/** One audit event written out by the audit export job. */
@Entity
@Table(name = "audit_event_export")
class AuditEventExport(
    @Id var id: UUID = UUID.randomUUID(),
    @OneToOne(fetch = FetchType.LAZY) @JoinColumn(unique = true) var event: AuditEvent = AuditEvent(),
    var exportedTs: Instant = Instant.now(),
)
