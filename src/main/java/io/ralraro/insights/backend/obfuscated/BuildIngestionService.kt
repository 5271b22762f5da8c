/*
 * Persists incoming build reports and counts stored builds per day. Each createBuild overload
 * validates the report and checks access to its organization, both before any save. It then routes
 * the report by whether it carries a central repo report: with one it becomes a CentralRepoBuild,
 * otherwise a ServiceBuild. The legacy BuildReport path and the CtrfBuildReport path mirror each
 * other. They differ only in which JSON parts they keep and in the ReportFormat they stamp on the
 * saved row.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCountResponse
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.utils.cleanUpGitRepoUrl
import jakarta.transaction.Transactional
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.util.UUID

@Service
@Qualifier("ralraro.BuildReportService")
class BuildIngestionService(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val orgService: OrganizationService,
    private val orgAccessChecker: OrgAccessChecker
) {
    /**
     * Handles the legacy format. Here licenseId may be null and is stored as given on the
     * service-build path, while the central repo path ignores it along with sourceIp.
     */
    @Transactional
    fun createBuild(report: BuildReport, licenseId: UUID?, sourceIp: String): Build {
        BuildReportValidator.validate(report)
        orgAccessChecker.checkOrg(report.orgId)

        // The presence of a central repo report alone decides the kind of build. A report that
        // also carries coverage, stub usage or test data goes to the central repo path, which does
        // not store those parts.
        val savedBuild = when {
            report.ralraroCentralRepoReport != null -> saveCentralRepoBuild(report)
            else -> saveServiceBuild(report, licenseId, sourceIp)
        }

        return savedBuild
    }

    /**
     * CTRF counterpart of the method above. Here licenseId is non-null, so every CTRF service
     * build is saved with a license.
     */
    @Transactional
    fun createBuild(report: CtrfBuildReport, licenseId: UUID, sourceIp: String): Build {
        CtrfBuildReportValidator.validate(report)
        orgAccessChecker.checkOrg(report.orgId)

        val savedBuild = when {
            report.ralraroCentralRepoReport != null -> saveCentralRepoBuild(report)
            else -> saveServiceBuild(report, licenseId, sourceIp)
        }

        return savedBuild
    }

    /**
     * Resolves the organization by id, then asks both repositories for counts over the same
     * from/to window. The two results are returned side by side rather than merged.
     */
    fun getDailyBuildCounts(orgId: String, from: LocalDateTime, to: LocalDateTime): DailyBuildCountResponse {
        val organization = orgService.getOrgInfo(orgId)
        val centralRepoBuildCounts = centralRepoBuildRepository.countDailyBuilds(organization.id, from, to)
        val serviceBuildCounts = serviceBuildRepository.countDailyBuilds(organization.id, from, to)

        return DailyBuildCountResponse(centralRepoBuildCounts, serviceBuildCounts)
    }

    /**
     * The !! asserts that serialising the central repo report produced a value; createBuild only
     * takes this path when that report is non-null. createdTs comes from the report's own
     * createdAt, not from the time of saving.
     */
    private fun saveCentralRepoBuild(report: BuildReport): CentralRepoBuild {
        val centralRepoBuild = CentralRepoBuild(
            centralRepoReportJson = JsonConverter.toJson(report.ralraroCentralRepoReport)!!,
            orgId = report.orgId,
            repoId = report.repoId,
            provider = report.repo,
            repoUrl = cleanUpGitRepoUrl(report.repoUrl),
            branchName = report.branchName,
            createdTs = DateConverter.toLocalDateTime(report.createdAt),
            reportFormat = ReportFormat.LEGACY
        )

        return centralRepoBuildRepository.save(centralRepoBuild)
    }

    /**
     * Same mapping as the legacy version, but it also keeps the publisher JSON and marks the row
     * CTRF.
     */
    private fun saveCentralRepoBuild(report: CtrfBuildReport): CentralRepoBuild {
        val centralRepoBuild = CentralRepoBuild(
            centralRepoReportJson = JsonConverter.toJson(report.ralraroCentralRepoReport)!!,
            publisherJson = JsonConverter.toJson(report.publisher),
            orgId = report.orgId,
            repoId = report.repoId,
            provider = report.repo,
            repoUrl = cleanUpGitRepoUrl(report.repoUrl),
            branchName = report.branchName,
            createdTs = DateConverter.toLocalDateTime(report.createdAt),
            reportFormat = ReportFormat.CTRF
        )

        return centralRepoBuildRepository.save(centralRepoBuild)
    }

    /**
     * Each optional report part is serialised separately. sourceIp and licenseId come from the
     * caller, not from the report. Unlike the CTRF version, this one keeps the test data JSON.
     */
    private fun saveServiceBuild(report: BuildReport, licenseId: UUID?, sourceIp: String): ServiceBuild {
        val serviceBuild = ServiceBuild(
            ralraroCoverageJson = JsonConverter.toJson(report.ralraroCoverage),
            ralraroStubUsageJson = JsonConverter.toJson(report.ralraroStubUsage),
            orgId = report.orgId,
            repoId = report.repoId,
            repoUrl = cleanUpGitRepoUrl(report.repoUrl),
            provider = report.repo,
            branchName = report.branchName,
            testDataJson = JsonConverter.toJson(report.ralraroTestData),
            ralraroConfigJson = JsonConverter.toJson(report.ralraroConfig),
            metadataJson = JsonConverter.toJson(report.metadata),
            licenseId = licenseId,
            ralraroConfigPath = report.ralraroConfigPath,
            sourceIP = sourceIp,
            createdTs = DateConverter.toLocalDateTime(report.createdAt),
            reportFormat = ReportFormat.LEGACY
        )

        return serviceBuildRepository.save(serviceBuild)
    }

    /**
     * CTRF service builds store the publisher but no test data JSON, so testDataJson is left at
     * the ServiceBuild default.
     */
    private fun saveServiceBuild(report: CtrfBuildReport, licenseId: UUID, sourceIp: String): ServiceBuild {
        val serviceBuild = ServiceBuild(
            ralraroCoverageJson = JsonConverter.toJson(report.ralraroCoverage),
            ralraroStubUsageJson = JsonConverter.toJson(report.ralraroStubUsage),
            ralraroConfigJson = JsonConverter.toJson(report.ralraroConfig),
            metadataJson = JsonConverter.toJson(report.metadata),
            publisherJson = JsonConverter.toJson(report.publisher),
            orgId = report.orgId,
            repoId = report.repoId,
            repoUrl = cleanUpGitRepoUrl(report.repoUrl),
            provider = report.repo,
            branchName = report.branchName,
            licenseId = licenseId,
            ralraroConfigPath = report.ralraroConfigPath,
            sourceIP = sourceIp,
            createdTs = DateConverter.toLocalDateTime(report.createdAt),
            reportFormat = ReportFormat.CTRF
        )

        return serviceBuildRepository.save(serviceBuild)
    }
}
