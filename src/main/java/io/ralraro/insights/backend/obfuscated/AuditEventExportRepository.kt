/*
 * Spring Data repository for AuditEventExport rows keyed by UUID.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEventExport
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.EntityGraph
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.AuditEventExportRepository")
interface AuditEventExportRepository : JpaRepository<AuditEventExport, UUID> {
    /**
     * findAll fetches each export's event, and that event's organization, eagerly through an
     * entity graph.
     */
    @EntityGraph(attributePaths = ["event", "event.organization"])
    override fun findAll(): MutableList<AuditEventExport>
}
