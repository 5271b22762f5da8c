/*
 * Accepts build reports over HTTP, stores each through BuildIngestionService, writes one audit
 * event per stored build, and serves daily build counts for an organization. There are two submit
 * paths. The legacy report is authorized by isPrudential on the report's orgId and is stored with
 * no license. The CTRF report is authorized against the authorization header, the optional
 * X-Auth-Token and the orgId; its license id is then parsed and looked up, and the audit actor
 * becomes that license. Both paths fetch the organization before creating the build, and then
 * record an audit whose type depends on whether the report carries a central repo report.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.BuildSubmittedAuditDetails
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import jakarta.servlet.http.HttpServletRequest
import jakarta.validation.Valid
import java.time.LocalDate
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The controller has no class-level path, so each mapping below spells out its full /api route.
 */
@RestController
@Qualifier("ralraro.BuildReport")
class BuildReportController(
    private val buildIngestionService: BuildIngestionService,
    private val auditService: AuditService,
    private val organizationService: OrganizationService,
    private val licenseService: LicenseService
) {

    /**
     * The logger takes its name from the BuildReport class, so these log lines appear under that
     * category rather than under the controller's.
     */
    private val logger = LoggerFactory.getLogger(BuildReport::class.java)

    /**
     * Both paths are served by this one handler, so the two URLs behave identically.
     */
    @PostMapping(path = ["/api/github-build-report", "/api/build-report"])
    @Timed(value = "ralraro.builds.ingestion", description = "Time taken to process build reports")
    @PreAuthorize("@authenticationService.isPrudential(#report.orgId)")
    fun submitBuildReport(
        @P("report") @Valid @RequestBody report: BuildReport,
        request: HttpServletRequest
    ): ResponseEntity<*> {
        // Forwarding headers and the socket address are logged before any work, so they are
        // recorded even if ingestion later fails.
        logRequestDetails(request)
        val startTime = System.currentTimeMillis()
        val organization = organizationService.getOrganization(report.orgId)
        // A null licenseId marks the build as legacy; the client IP comes from ClientIpResolver
        // reading the same request.
        val build = buildIngestionService.createBuild(report, licenseId = null, sourceIp = ClientIpResolver.resolve(request))
        // A report that has a ralraroCentralRepoReport is audited as a central repo submission;
        // any other report is audited as a service submission.
        recordBuildAudit(
            organization = organization,
            type = if (report.ralraroCentralRepoReport != null) AuditEventType.BUILD_SUBMITTED_CENTRAL_REPO else AuditEventType.BUILD_SUBMITTED_SERVICE,
            build = build,
            details = BuildSubmittedAuditDetails(
                repo = report.repo,
                repoId = report.repoId,
                branchName = report.branchName,
                buildType = build.buildType(),
            )
        )
        val duration = System.currentTimeMillis() - startTime
        logger.info("[controller] saveBuildReport - orgId: ${report.orgId}, repoId: ${report.repoId}, duration: ${duration}ms")
        // The body is the plain string "ok"; the client gets no identifiers of the stored build.
        return ResponseEntity.ok("ok")
    }

    /**
     * Shares the metric name with the legacy endpoint, so both submit paths are timed under one
     * metric. The authorization header is required and X-Auth-Token is optional; both are handed
     * to the authorization check together with the report's orgId.
     */
    @PostMapping(path = ["/api/builds/reports"])
    @Timed(value = "ralraro.builds.ingestion", description = "Time taken to process build reports")
    @PreAuthorize("@authenticationService.validateServiceAccountLicenseAndJwtBelongsToOrg(#authorization, #jwtHeader, #report.orgId)")
    fun submitCtrfBuildReport(
        @P("authorization") @RequestHeader("authorization", required = true) authorization: String,
        @P("jwtHeader") @RequestHeader("X-Auth-Token", required = false) jwtHeader: String?,
        @P("report") @Valid @RequestBody report: CtrfBuildReport,
        request: HttpServletRequest,
    ): ResponseEntity<*> {
        logRequestDetails(request)
        val startTime = System.currentTimeMillis()
        // If no license UUID can be parsed from the header, the request stops here before the
        // organization is fetched or a build is stored.
        val licenseId = OrgAccessGuard.parseLicenseUuid(authorization)
            ?: throw InvalidLicenseException("License ID must be present in the authorization header")
        // A parsed id that does not match a license for this orgId fails with the same exception
        // and message.
        val license = licenseService.findLicense(report.orgId, licenseId)
            ?: throw InvalidLicenseException("License ID must be present in the authorization header")

        val organization = organizationService.getOrganization(report.orgId)
        val type = if (report.ralraroCentralRepoReport != null) AuditEventType.BUILD_SUBMITTED_CENTRAL_REPO else AuditEventType.BUILD_SUBMITTED_SERVICE
        // Unlike the legacy path, the build is tied to the found license's id.
        val build = buildIngestionService.createBuild(report, licenseId = license.id, sourceIp = ClientIpResolver.resolve(request))
        recordBuildAudit(
            organization = organization,
            type = type,
            license = license,
            build = build,
            details = BuildSubmittedAuditDetails(
                repo = report.repo,
                repoId = report.repoId,
                branchName = report.branchName,
                buildType = build.buildType(),
            )
        )
        val duration = System.currentTimeMillis() - startTime
        logger.info("[controller] saveCtrfBuildReport - orgId: ${report.orgId}, repoId: ${report.repoId}, duration: ${duration}ms")
        return ResponseEntity.ok("ok")
    }

    /**
     * Counts builds per day over an inclusive date range given as ISO dates.
     */
    @GetMapping("/api/orgs/{orgId}/builds/daily")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getDailyBuilds(
        @P("authentication") authentication: Authentication?,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestParam("startDate")
        @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
        startDate: LocalDate = LocalDate.now().minusMonths(1),
        @RequestParam("endDate")
        @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
        endDate: LocalDate = LocalDate.now(),
    ): ResponseEntity<*> {
        // The range runs from midnight of startDate to 23:59:59 of endDate. Passing one day as
        // both start and end therefore covers that whole day, down to its last whole second.
        val start = startDate.atStartOfDay()
        val end = endDate.atTime(23, 59, 59)
        return ResponseEntity.ok(buildIngestionService.getDailyBuildCounts(orgId, start, end))
    }

    /**
     * Builds a single audit entry whose severity is derived from the event type. When license is
     * null, the actor is the legacy build reporter; otherwise it is the license id. The target is
     * the stored build, and the summary embeds details.buildType.
     */
    private fun recordBuildAudit(
        organization: Organization,
        type: AuditEventType,
        license: License? = null,
        build: Build,
        details: BuildSubmittedAuditDetails,
    ) {
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = type,
                severity = AuditEventSeverity.from(type),
                description = "Build with type ${details.buildType} was submitted",
                actor = if(license == null) {
                    AuditActor.legacyInsightsBuildReporter()
                } else {
                    AuditActor.license(license.id)
                },
                target = AuditTarget.build(build),
                details = details,
            )
        )
    }

    /**
     * Missing headers are logged as null, which shows whether a proxy added them.
     */
    private fun logRequestDetails(request: HttpServletRequest) {
        logger.info(
            "[controller] Incoming request IP info - X-Forwarded-For: {} | X-Real-Ip: {} | remoteAddr: {}",
            request.getHeader("X-Forwarded-For"),
            request.getHeader("X-Real-Ip"),
            request.remoteAddr
        )
    }
}
