/*
 * Turns stored build summaries and central-repo operation data into per-build report rows and
 * mock-usage views for a service. listBuilds loads recent summaries and the organization's minimum
 * coverage threshold, then maps each summary through toBuildDetails. That method filters specs by
 * id, splits them into provided and consumed specs, derives percentages through calcPercentage and
 * a final status through buildStatus. getMockUsage branches on whether the build is a CTRF
 * build: CTRF builds get a stub usage report plus the spec's location, while other builds get
 * central-repo operations annotated with usage counts. getLatestCentralRepoBuild reshapes the
 * repository's latest-build tuple into a response.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.ServiceBuildSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildDetails
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockUsageResponse
import io.ralraro.insights.backend.internal.models.enums.SpecMode

import java.time.ZoneOffset
import java.util.Locale

import kotlin.math.min

import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * A Spring service whose only state is its injected repositories, services and object mapper, plus
 * a logger.
 */
@Service
class BuildReportService(
    private val serviceRepository: ServiceRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val centralRepoRepository: CentralRepoRepository,
    private val organizationService: OrganizationService,
    private val licenseService: LicenseService,
    private val objectMapper: ObjectMapper,
) {

    private val logger = LoggerFactory.getLogger(BuildReportService::class.java)

    /**
     * The count argument is passed straight to the repository query, and total is the size of the
     * returned page rather than a repository-wide total.
     */
    fun listBuilds(
        repoId: String,
        orgId: String,
        count: Int = 50,
        mode: String? = null,
        specIds: List<String>? = null
    ): BuildListResponse {
        val buildSummaries = serviceRepository.findBuildSummaries(repoId, orgId, count)
        // The organization is fetched once, and its minCoverageThreshold is applied to every build
        // in the list.
        val organization = organizationService.getOrganization(orgId)

        val builds = buildSummaries.map { summary ->
            toBuildDetails(summary, mode, specIds, organization.minCoverageThreshold)
        }
        return BuildListResponse(builds = builds, total = builds.size)
    }

    /**
     * The result is one report row whose figures depend on mode: PROVIDE fills only coverage,
     * CONSUME fills only puct, and any other value, including null, fills both.
     */
    private fun toBuildDetails(summary: ServiceBuildSummary, mode: String? = null, specIds: List<String>? = null, minCoverage: Int = 0): BuildDetails {
        // A null or empty specIds list means no filtering, so every specification in the summary
        // is kept.
        val filteredSpecifications = if (specIds.isNullOrEmpty()) {
            summary.specifications
        } else {
            summary.specifications.filter { it.specId in specIds }
        }

        // A spec whose mode is neither PROVIDE nor CONSUME lands in neither list and is ignored by
        // every branch below.
        val providesSpecs = filteredSpecifications.filter { it.mode == SpecMode.PROVIDE }
        val consumesSpecs = filteredSpecifications.filter { it.mode == SpecMode.CONSUME }

        // These vals are declared without values so that each branch of the if chain must assign
        // every one of them exactly once.
        val asProviderOps: Int
        val coveragePercentage: Double
        val puctPercentage: Double
        val baselineStatus: String

        // The mode string is compared with the enum's value, so a string that matches neither
        // value falls through to the combined branch.
        if (mode == SpecMode.PROVIDE.value) {
            val providesOpsCount = providesSpecs.sumCentralRepoOpsCount()

            // Provided specs whose central-repo operation counts sum to zero are logged and
            // reported as no-baseline rather than failed.
            val hasCentralRepoData = providesOpsCount > 0
            if (providesOpsCount == 0 && providesSpecs.isNotEmpty()) {
                logger.warn("No Central-Repo data found for service ${summary.id}, specIds: $providesSpecs at ${summary.buildTs}.")
            }
            // For example, 8 covered operations out of 10 central-repo operations gives 80.0.
            coveragePercentage = calcPercentage(providesOpsCount, providesSpecs.sumCoveredOpsCount())
            asProviderOps = providesOpsCount
            puctPercentage = 0.0
            baselineStatus = if (providesSpecs.isNotEmpty() && !hasCentralRepoData) "no-baseline" else "available"
        } else if (mode == SpecMode.CONSUME.value) {
            val consumesOpsCount = consumesSpecs.sumCentralRepoOpsCount()

            val hasCentralRepoData = consumesOpsCount > 0
            if (consumesOpsCount == 0 && consumesSpecs.isNotEmpty()) {
                logger.warn("No Central-Repo data found for service ${summary.id}, specIds: $consumesSpecs at ${summary.buildTs}.")
            }
            puctPercentage = calcPercentage(consumesOpsCount, consumesSpecs.sumCoveredOpsCount())
            // In consume mode, asProviderOps carries the consumed operation count, because
            // buildStatus only checks it for zero.
            asProviderOps = consumesOpsCount
            coveragePercentage = 0.0
            baselineStatus = if (consumesSpecs.isNotEmpty() && !hasCentralRepoData) "no-baseline" else "available"
        } else {

            // In the combined branch, a side with no specs contributes 0 operations and 0.0
            // percent.
            val providesOpsCount = if (providesSpecs.isNotEmpty()) providesSpecs.sumCentralRepoOpsCount() else 0

            val hasProvidesCentralRepoData = providesOpsCount > 0
            if (providesOpsCount == 0 && providesSpecs.isNotEmpty()) {
                logger.warn("No Central-Repo data found for service ${summary.id}, specIds: $providesSpecs at ${summary.buildTs}.")
            }

            val consumesOpsCount = if (consumesSpecs.isNotEmpty()) consumesSpecs.sumCentralRepoOpsCount() else 0

            if (consumesOpsCount == 0 && consumesSpecs.isNotEmpty()) {
                logger.warn("No Central-Repo data found for service ${summary.id}, specIds: $consumesSpecs at ${summary.buildTs}.")
            }

            coveragePercentage = calcPercentage(providesOpsCount, providesSpecs.sumCoveredOpsCount())
            puctPercentage = calcPercentage(consumesOpsCount, consumesSpecs.sumCoveredOpsCount())
            // Having no consumed specs counts as having data, so that side cannot force a
            // no-baseline result.
            val hasConsumesCentralRepoData = consumesOpsCount > 0 || consumesSpecs.isEmpty()
            // The provided count wins whenever any provided spec exists, even if that count is
            // zero.
            asProviderOps = if (providesSpecs.isNotEmpty()) {
                providesOpsCount
            } else {
                consumesOpsCount
            }
            // The result is no-baseline if either side has specs but no central-repo operations.
            baselineStatus = if ((providesSpecs.isNotEmpty() && !hasProvidesCentralRepoData) || (consumesSpecs.isNotEmpty() && !hasConsumesCentralRepoData)) {
                "no-baseline"
            } else {
                "available"
            }
        }


        return BuildDetails(
            id = summary.id,
            buildId = summary.id.toString(),
            repo = summary.repoName,
            status = buildStatus(coveragePercentage, puctPercentage, asProviderOps, baselineStatus, minCoverage),
            timestamp = DateTime(summary.buildTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
            coveragePercentage = coveragePercentage,
            asProviderOps = asProviderOps,
            puctPercentage = puctPercentage,
            asConsumerBaselineStatus = baselineStatus
        )
    }


    /**
     * An empty list sums to 0.
     */
    private fun List<ServiceSpecSummary>.sumCoveredOpsCount(): Int {
        return sumOf { it.coveredOpsCount }
    }

    private fun List<ServiceSpecSummary>.sumCentralRepoOpsCount(): Int {
        return sumOf { it.centralRepoOpsCount }
    }

    /**
     * Zero central-repo operations returns 0.0 instead of dividing. Otherwise the ratio is capped
     * at 100 and rounded to two decimals by formatting and reparsing. For example, 2 of 3 becomes
     * 66.67, and 12 of 10 becomes 100.0.
     */
    private fun calcPercentage(centralRepoOps: Int, usedOps: Int): Double {
        if (centralRepoOps == 0) return 0.0
        return String.format(Locale.ROOT, "%.2f", min((usedOps.toDouble() / centralRepoOps.toDouble()) * 100, 100.0)).toDouble()
    }

    /**
     * The result for a CTRF build carries a stub usage report, while other builds get
     * per-operation counts.
     */
    fun getMockUsage(serviceId: Long, specId: String, orgId: String): MockUsageResponse {
        val serviceBuild = serviceBuildRepository.getServiceBuild(serviceId)
        // CTRF builds take their spec location from the central-repo specification row, not from
        // stored build operations.
        if (serviceBuild.isCtrfBuild(objectMapper)) {
            val licenseType = licenseService.getLicenseType(serviceBuild.licenseId)
            // A missing specification row aborts the call with an IllegalArgumentException instead
            // of returning an empty response.
            val specificationRow = centralRepoRepository.findSpecificationRow(orgId, specId) ?: throw IllegalArgumentException(
                "Specification $specId not found while fetching mock usage for service build: $serviceId"
            )
            val stubUsageReport = CtrfBuildData.buildStubUsageReport(serviceBuild, objectMapper, licenseType)
            return MockUsageResponse(
                specId = specId,
                specRepoUrl = specificationRow.repoUrl,
                specBranch = specificationRow.branch,
                specPath = specificationRow.path,
                specType = specificationRow.type,
                stubUsageReport = stubUsageReport
            )
        }

        // Legacy path: usage comes from stored build operations, and the operation list comes from
        // the central repo as of the service's build time.
        val operations = serviceRepository.findConsumedOperations(serviceId, specId, orgId)

        val service = serviceRepository.findServiceById(serviceId)
        // An unknown service returns the empty legacy response instead of throwing.
        if (service == null) {
            logger.warn("Service not found for serviceId $serviceId")
            return MockUsageResponse.emptyLegacyBuildResponse()
        }

        val centralOperations = centralRepoRepository.findCentralRepoOperations(specId, orgId, service.buildTs)

        // The call stops early only when both lists are empty. If only build operations exist, the
        // response has spec details but no operation rows.
        if (operations.isEmpty() && centralOperations.isEmpty()) {
            logger.warn("No operations found for service $serviceId, spec $specId in org $orgId")
            return MockUsageResponse.emptyLegacyBuildResponse()
        }
        // The insertion-ordered map keyed by operationKey keeps the last operation when keys
        // repeat.
        val operationsByKey = linkedMapOf<String, ServiceSpecificationOperation>()
        operations.forEach { operation ->
            operationsByKey[operation.operationKey] = operation
        }
        // Spec metadata is read from the first operation in each list, which assumes every
        // operation in a list shares one specification.
        val sampleOperation = operations.firstOrNull()
        val specification = sampleOperation?.specification

        val sampleCentralOperation = centralOperations.firstOrNull()
        val centralSpecification = sampleCentralOperation?.specification
        
        // Always return central-repo operation rows, using build operation usage only when matched.
        val centralOperationUsage = centralOperations.map { centralOperation ->
            val usedOperation = operationsByKey[centralOperation.operationKey]
                ?: operations.firstOrNull { it.stubMatchCentralRepoOperation(centralOperation) }
            // The exact key lookup is tried first, then stubMatchCentralRepoOperation. An
            // unmatched central operation gets a count of 0, and null path, method and response
            // code become an empty string, an empty string and 0.
            MockServiceSpecificationOperation(
                operationKey = centralOperation.operationKey,
                operationName = centralOperation.path.orEmpty(),
                method = centralOperation.method.orEmpty(),
                responseCode = centralOperation.responseCode ?: 0,
                count = usedOperation?.count ?: 0
            )
        }
        // Each field prefers build spec data, then central spec data, then the requested specId or
        // an empty string. Repo URL and branch come only from the build spec and stay null without
        // it.
        return MockUsageResponse(
            specId = specification?.specId ?: centralSpecification?.specId ?: specId,
            specRepoUrl = specification?.specRepoUrl,
            specBranch = specification?.specBranch,
            specPath = specification?.specPath ?: centralSpecification?.specPath ?: "",
            specType = specification?.specType ?: centralSpecification?.type ?: "",
            operations = centralOperationUsage
        )
    }

    /**
     * The result is null when the repository finds no matching build; a null branch is passed
     * through unchanged.
     */
    fun getLatestCentralRepoBuild(
        orgId: String,
        specIds: List<String>,
        branch: String? = null
    ): LatestCentralRepoBuildResponse? {
        // The repository result is destructured in order as timestamp, build id and spec count.
        return centralRepoRepository.findLatestBuild(orgId, specIds, branch)
            ?.let { (buildTs, buildId, specCount) ->
                LatestCentralRepoBuildResponse(
                    buildTimestamp = DateTime(buildTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                    buildId = buildId,
                    specCount = specCount
                )
            }
    }

    /**
     * The checks run in order. no-baseline passes through, zero operations means failed, and
     * coverage at or above the threshold or puct of at least 75 means success. Any other nonzero
     * percentage is partial. For example, coverage 60 with threshold 80 and puct 0 gives partial.
     */
    private fun buildStatus(
        coveragePercentage: Double,
        puctPercentage: Double,
        asProviderOps: Int,
        baselineStatus: String,
        minCoverage: Int,
    ): String {
        if (baselineStatus == "no-baseline") return "no-baseline"
        if (asProviderOps == 0) return "failed"
        return if (coveragePercentage >= minCoverage || puctPercentage >= 75.0) "success"
        else if (coveragePercentage > 0.0 || puctPercentage > 0.0) "partial"
        else "failed"
    }
}
