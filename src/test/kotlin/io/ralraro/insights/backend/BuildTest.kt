/*
 * Drives build ingestion end to end over HTTP. A central-repository report and a legacy report for
 * the demo organisation are posted and their background processing is awaited. The resulting
 * service is then read back through the builds, test data, mock usage, central repository, daily
 * count and contract stats views. A second case posts a licence-authorised report and checks which
 * licences are refused. Injected repositories and StatsService expose state the HTTP answers don't
 * show, such as pending build status and a build's licence id.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.BuildStatus
import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.obfuscated.CentralRepoBuildRepository
import io.ralraro.insights.backend.obfuscated.LicenseRepository
import io.ralraro.insights.backend.obfuscated.OrgAccessGuard.Companion.DEMO_ORG_ID
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import io.ralraro.insights.backend.obfuscated.StatsService
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class BuildTest : IntegrationTest() {
    @Autowired lateinit var serviceBuilds: ServiceBuildRepository
    @Autowired lateinit var centralRepoBuilds: CentralRepoBuildRepository
    @Autowired lateinit var licenses: LicenseRepository
    @Autowired lateinit var statsService: StatsService

    /**
     * One operation entry of a usage report; count and coverageStatus are the values the views
     * later read.
     */
    private fun operation(path: String, count: Int, status: String) =
        mapOf("path" to path, "method" to "GET", "responseCode" to 200, "count" to count, "coverageStatus" to status)

    /**
     * Common report fields with the caller's parts added on top, so a key in parts replaces the
     * common one.
     */
    private fun report(orgId: String, repoId: String, specId: String, parts: Map<String, Any>) = mapOf(
        "orgId" to orgId, "repoId" to repoId, "repo" to "github", "repoUrl" to "https://github.com/acme/$repoId.git",
        "branchName" to "main", "createdAt" to System.currentTimeMillis(),
    ) + parts

    /**
     * A central-repository spec listing two operations, /orders and /items; these two make up
     * totalOperations in the stats below.
     */
    private fun centralRepo(specId: String) = mapOf("ralraroCentralRepoReport" to mapOf("specifications" to listOf(mapOf(
        "specId" to specId, "path" to "specs/orders.yaml", "type" to "openapi",
        "operations" to listOf(mapOf("path" to "/orders", "method" to "GET", "responseCode" to 200), mapOf("path" to "/items", "method" to "GET", "responseCode" to 200)),
    ))))

    /**
     * One specification entry; the legacy report uses mode provide for coverage and consume for
     * stub usage.
     */
    private fun usage(specId: String, mode: String, vararg operations: Map<String, Any>) =
        mapOf("specifications" to listOf(mapOf("specId" to specId, "specPath" to "specs/orders.yaml", "specType" to "openapi", "mode" to mode, "operations" to operations.toList())))

    /** Up to 90 s: a delay left in the task table by a run with the default one-minute interval is served first. */
    private fun awaitProcessed() = awaitTrue(90) {
        // Every row of both tables is checked, not only this case's, so builds left pending by
        // other cases also hold the wait.
        serviceBuilds.findAll().none { it.status == BuildStatus.PENDING } && centralRepoBuilds.findAll().none { it.status == BuildStatus.PENDING }
    }

    @Test
    fun `a legacy report for the demo organisation becomes a service with builds, test data, mock usage and stats`() {
        // A random repo id keeps each run's builds apart within the demo organisation.
        val repoId = "svc-${UUID.randomUUID().toString().take(8)}"
        val specId = "orders-$repoId"
        // The central-repository report is processed before the service report is posted.
        call(post("/api/build-report"), body = report(DEMO_ORG_ID, "central-$repoId", specId, centralRepo(specId))).andExpect(status().isOk)
        awaitProcessed()
        val legacy = report(DEMO_ORG_ID, repoId, specId, mapOf(
            "ralraroCoverage" to usage(specId, "provide", operation("/orders", 3, "covered"), operation("/items", 0, "not covered")),
            "ralraroStubUsage" to usage(specId, "consume", operation("/orders", 2, "covered")),
            "ralraroTestData" to mapOf("tests" to 4),
        ))
        call(post("/api/build-report"), body = legacy).andExpect(status().isOk)
        // The same report naming another organisation is refused with 401, and one with an empty
        // branch name with 400. Neither may add a build, as the single build checked below shows.
        call(post("/api/build-report"), body = legacy + ("orgId" to "someone-else")).andExpect(status().isUnauthorized)
        call(post("/api/build-report"), body = legacy + ("branchName" to "")).andExpect(status().isBadRequest)
        awaitProcessed()

        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // Fetched under a German default locale, which writes decimals with a comma; finally
        // restores the previous locale for later cases.
        val builds = try { getJson("/api/builds?repoId=$repoId&orgId=$DEMO_ORG_ID", null)["builds"] } finally { Locale.setDefault(locale) }
        assertThat(builds).hasSize(1)
        val serviceId = builds[0]["id"].asLong()
        // One of the spec's two operations, /orders, is covered in the coverage report, and 50.0
        // is expected.
        assertThat(builds[0]["coveragePercentage"].asDouble()).isEqualTo(50.0)
        val testData = getJson("/api/builds/$serviceId?orgId=$DEMO_ORG_ID&specId=$specId", null)["testData"]
        assertThat(testData[0]["testData"]["tests"].asInt()).isEqualTo(4)
        // An unknown service id gives 404.
        call(get("/api/builds/999999999?orgId=$DEMO_ORG_ID&specId=$specId"), null).andExpect(status().isNotFound)
        val mockUsage = getJson("/api/builds/$serviceId/specs/$specId/mockUsage?orgId=$DEMO_ORG_ID", null)["operations"]
        // /orders carries its stub count of 2, and /items, absent from the stub report, is listed
        // with 0.
        assertThat(mockUsage.map { it["operationName"].asText() to it["count"].asInt() }).containsExactlyInAnyOrder("/orders" to 2, "/items" to 0)
        call(get("/api/centralRepo/latestBuild?orgId=$DEMO_ORG_ID&specIds=$specId"), null).andExpect(jsonPath("$.specCount").value(1))
        val today = LocalDate.now()
        // A window from yesterday to tomorrow. At least one build of each kind is expected, since
        // the demo organisation may hold others.
        val daily = getJson("/api/orgs/$DEMO_ORG_ID/builds/daily?startDate=${today.minusDays(1)}&endDate=${today.plusDays(1)}", null)
        assertThat(daily["serviceBuilds"].sumOf { it["count"].asInt() }).isGreaterThanOrEqualTo(1)
        assertThat(daily["centralRepoBuilds"].sumOf { it["count"].asInt() }).isGreaterThanOrEqualTo(1)

        // Covers 14 days ago to tomorrow, and team null counts every branch. DateRangeSplitter
        // gives weeks starting 14 days ago, 7 days ago and today, the last one ending tomorrow.
        // /orders is tested and stubbed, so the last week's intersection holds one key.
        val stats = statsService.computeContractStats(specId, LocalDateTime.now().minusDays(14), LocalDateTime.now().plusDays(1), null)
        assertThat(stats.totalOperations).isEqualTo(2)
        assertThat(stats.testedOperationsCount).isEqualTo(1)
        assertThat(stats.stubbedOperations.total).isEqualTo(1)
        assertThat(stats.weeklyOpsUsedByBothConsumerAndProvider.last().count).isEqualTo(1)
    }

    @Test
    fun `a CTRF report is taken only with a service-account licence of its organisation`() {
        val adminEmail = newEmail()
        // orgAdmin creates the organisation; its admin, a human member, already holds exactly one
        // licence.
        val (orgId, admin) = orgAdmin(adminEmail)
        val humanLicence = licenses.findByOrganizationIdAndUserIdAndRevokedFalse(orgId, users.findByEmail(adminEmail)!!.id).single()
        val bot = users.save(User(email = newEmail()))
        // Adding a non-human member gives the bot its own licence.
        organizations.addMember(bot, organizations.getOrganization(orgId), Role.USER, IdentityType.NON_HUMAN_IDENTITY)
        val licence = licenses.findByOrganizationIdAndUserIdAndRevokedFalse(orgId, bot.id).single()
        val repoId = "ctrf-${UUID.randomUUID().toString().take(8)}"
        val ctrf = report(orgId, repoId, "spec", mapOf("ralraroCoverage" to usage("spec", "provide", operation("/a", 1, "covered")), "publisher" to mapOf("name" to "ci")))
        // A licence that doesn't exist, a human member's licence, and a valid licence with another
        // organisation's id in the body are each refused with 401.
        call(post("/api/builds/reports").header("authorization", "License ${UUID.randomUUID()}"), body = ctrf).andExpect(status().isUnauthorized)
        call(post("/api/builds/reports").header("authorization", "License ${humanLicence.id}"), body = ctrf).andExpect(status().isUnauthorized)
        call(post("/api/builds/reports").header("authorization", "License ${licence.id}"), body = ctrf + ("orgId" to orgAdmin().first)).andExpect(status().isUnauthorized)
        // Only the bot's licence with its own organisation id in the body is accepted.
        call(post("/api/builds/reports").header("authorization", "License ${licence.id}"), body = ctrf).andExpect(status().isOk)
        awaitProcessed()
        val builds = getJson("/api/builds?repoId=$repoId&orgId=$orgId", admin)["builds"]
        assertThat(builds).hasSize(1)
        // The stored build keeps the id of the licence it was sent with.
        assertThat(serviceBuilds.getServiceBuild(builds[0]["id"].asLong()).licenseId).isEqualTo(licence.id)
        // Only the accepted report leaves a BUILD_SUBMITTED_SERVICE audit event.
        assertThat(getJson("/api/organizations/$orgId/audit-events?type=BUILD_SUBMITTED_SERVICE", admin)["items"]).hasSize(1)
    }
}
