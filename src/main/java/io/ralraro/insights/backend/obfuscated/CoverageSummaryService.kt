/*
 * Summarises a service's coverage per specification, split into the specs it provides and those it
 * consumes. One repository query fetches the central repo's operation counts for all of its spec ids
 * as of the service's build time. Both per-mode passes then share that single count map.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceCoverageSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecCoverageSummary
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.CoverageSummaryService")
class CoverageSummaryService(
    private val coverageRepository: CentralRepoRepository
) {
    fun summarizeCoverage(service: io.ralraro.insights.backend.internal.models.domain.Service): ServiceCoverageSummary {
        // toSet drops duplicate spec ids before the query.
        val specIds = service.specifications.map { it.specId }.toSet()
        val coverageCounts = coverageRepository.findCoverageCounts(
            orgId = service.orgId,
            specIds = specIds.toList(),
            sinceTs = service.buildTs
        )

        return ServiceCoverageSummary(
            provides = buildSpecCoverage(service, SpecMode.PROVIDE, coverageCounts),
            consumes = buildSpecCoverage(service, SpecMode.CONSUME, coverageCounts)
        )
    }

    private fun buildSpecCoverage(service: io.ralraro.insights.backend.internal.models.domain.Service, mode: SpecMode, coverage: Map<String, Int>): Map<String, ServiceSpecCoverageSummary> {
        val result = mutableMapOf<String, ServiceSpecCoverageSummary>()
        // Only specs of the given mode are included. A spec id repeated within one mode keeps only
        // the last entry, because later writes overwrite the map key.
        for (specification in service.specifications.filter { it.mode == mode }) {
            val specId = specification.specId
            val coveredOperations = specification.operations.count { it.isCovered() }
            // Example: a spec with 3 operations, 2 of them covered and no entry in the count map,
            // gives coveredOperations 2 and totalTests 0.
            val totalTests = coverage[specId] ?: 0
            result[specId] = ServiceSpecCoverageSummary(
                coveredOperations = coveredOperations,
                totalTests = totalTests
            )
        }

        return result
    }
}
