/*
 * Read-only REST endpoints under /api that list builds for a repo, return test data for a service
 * spec, report mock usage, and find the latest central repo build. Spring Security runs each
 * PreAuthorize check first: canViewOrg is called with the caller's Authentication and the orgId
 * request parameter, and the method body runs only if it passes. The handlers then delegate to
 * BuildReportService or BuildTestDataService and wrap the result in a 200 response. Only the first
 * two handlers measure the service call themselves and log its duration and result count.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockUsageResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The two constructor-injected services hold all query logic, so every handler here only maps
 * request parameters to one service call.
 */
@RestController
@RequestMapping("/api")
@Qualifier("ralraro.BuildDetailsController")
class BuildDetailsController(
    private val buildQueryService: BuildReportService,
    private val testDataService: BuildTestDataService,
) {
    /**
     * Log lines are tagged "[controller]" so they can be told apart from service-layer logs.
     */
    private val logger = LoggerFactory.getLogger(BuildDetailsController::class.java)

    @GetMapping("/builds")
    @Timed(value = "ralraro.builds.list", description = "Time taken to list builds")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun listBuilds(
        @P("authentication") authentication: Authentication?,
        @RequestParam("repoId") repoId: String,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @RequestParam(name = "limit", defaultValue = "50") limit: Int,
        @RequestParam(name = "specIds", required = false) specIds: List<String>? = null,
        @RequestParam(name = "mode", required = false) mode: String? = null,
    ): ResponseEntity<BuildListResponse> {
        // The timing brackets only the service call, not authorization or response serialization.
        val startTime = System.currentTimeMillis()
        val response = buildQueryService.listBuilds(
            repoId = repoId,
            orgId = orgId,
            count = limit,
            mode = mode,
            specIds = specIds,
        )
        val duration = System.currentTimeMillis() - startTime

        // The logged count is the size of response.builds, so it reflects what the service
        // returned after applying limit.
        logger.info("[controller] getBuildsForService - orgId: $orgId, repoId: $repoId, duration: ${duration}ms, builds: ${response.builds.size}")

        return ResponseEntity.ok(response)
    }

    /**
     * serviceId comes from the path, while orgId and specId are required query parameters. If
     * either is missing, Spring rejects the request before this method runs.
     */
    @GetMapping("/builds/{serviceId}")
    @Timed(value = "ralraro.builds.test-data", description = "Time taken to get build test data")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getBuildTestData(
        @P("authentication") authentication: Authentication?,
        @P("serviceId") @PathVariable("serviceId") serviceId: Long,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @P("specId") @RequestParam("specId") specId: String,
    ): ResponseEntity<BuildTestDataResponse> {
        val startTime = System.currentTimeMillis()

        val response = testDataService.getTestData(serviceId, orgId, specId)

        val duration = System.currentTimeMillis() - startTime
        // The record count is the size of testData, which shows whether the spec had any
        // test data for that service.
        logger.info("[controller] getBuildTestData - orgId: $orgId, serviceId: $serviceId, duration: ${duration}ms, records: ${response.testData.size}")

        return ResponseEntity.ok(response)
    }

    /**
     * serviceId and specId both come from the path here; only orgId takes part in the
     * authorization expression. This handler does no timing or logging of its own, so only the
     * Timed metric records its duration.
     */
    @GetMapping("/builds/{serviceId}/specs/{specId}/mockUsage")
    @Timed(value = "ralraro.services.mock-usage", description = "Time taken to get mock usage")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getMockUsage(
        @P("authentication") authentication: Authentication?,
        @PathVariable("serviceId") serviceId: Long,
        @PathVariable("specId") specId: String,
        @P("orgId") @RequestParam("orgId") orgId: String,
    ): ResponseEntity<MockUsageResponse> {
        val response = buildQueryService.getMockUsage(serviceId, specId, orgId)
        return ResponseEntity.ok(response)
    }

    /**
     * specIds is required and may carry several values. branch is optional and is forwarded as
     * branchName, which is null when the parameter is omitted.
     */
    @GetMapping("/centralRepo/latestBuild")
    @Timed(value = "ralraro.centralrepo.latest-build", description = "Time taken to get latest central repo build info")
    @PreAuthorize("@authenticationService.canViewOrg(authentication, #orgId)")
    fun getLatestCentralRepoBuild(
        @P("authentication") authentication: Authentication?,
        @P("orgId") @RequestParam("orgId") orgId: String,
        @RequestParam("specIds") specIds: List<String>,
        @RequestParam(name = "branch", required = false) branch: String? = null,
    ): ResponseEntity<LatestCentralRepoBuildResponse> {
        val response = buildQueryService.getLatestCentralRepoBuild(
            orgId = orgId,
            specIds = specIds,
            branch = branch,
        )
        return ResponseEntity.ok(response)
    }

}
