/*
 * Bodies of the build endpoints and the admin job endpoint.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import org.joda.time.DateTime

/**
 * One row of a build list. timestamp is a Joda DateTime, so its JSON form depends on how the
 * mapper is set up for Joda types.
 */
data class BuildDetails(
    val id: Long,
    val buildId: String,
    val repo: String,
    val status: String,
    val timestamp: DateTime,
    val coveragePercentage: Double,
    val asProviderOps: Int,
    val puctPercentage: Double,
    val asConsumerBaselineStatus: String,
)

/**
 * total is carried separately from builds, so it need not equal builds.size.
 */
data class BuildListResponse(val builds: List<BuildDetails>, val total: Int)

/**
 * One stored test-data entry read back for display; the three maps are the stored JSON objects and
 * may each be null.
 */
data class TestDataRecord(
    val testData: Map<String, Any>?,
    val config: Map<String, Any>?,
    val createdTs: DateTime,
    val updatedTs: DateTime,
    val metadata: Map<String, Any>?,
    val orgName: String?,
    val sourceIP: String?,
)

/**
 * ctrfBuildData and specification default to null, so the body can be built from test data alone.
 */
data class BuildTestDataResponse(
    val serviceId: Long,
    val orgId: String,
    val testData: List<TestDataRecord>,
    val ctrfBuildData: CtrfBuildData? = null,
    val specification: CentralRepoSpecification? = null,
)

/** The JSON parts of a CTRF service build, read back for display. */
data class CtrfBuildData(
    val coverage: JsonNode?,
    val stubUsage: JsonNode?,
    val publisher: JsonNode?,
    val orgName: String?,
    val licenseType: String?,
) {
    companion object {
        /**
         * Coverage view: coverage and publisher are parsed from the build's stored JSON, while
         * stubUsage and licenseType stay null. A null column stays null, and malformed JSON throws
         * from readTree.
         */
        fun buildCoverageReport(build: ServiceBuild, objectMapper: ObjectMapper, orgName: String?) = CtrfBuildData(
            build.ralraroCoverageJson?.let(objectMapper::readTree), null,
            build.publisherJson?.let(objectMapper::readTree), orgName, null,
        )

        /**
         * The mirror of the coverage view: stubUsage and publisher are filled and licenseType is
         * passed through, while coverage and orgName stay null.
         */
        fun buildStubUsageReport(build: ServiceBuild, objectMapper: ObjectMapper, licenseType: String?) = CtrfBuildData(
            null, build.ralraroStubUsageJson?.let(objectMapper::readTree),
            build.publisherJson?.let(objectMapper::readTree), null, licenseType,
        )
    }
}

data class ScheduleAdminJobResponse(val id: String, val type: AdminJobType)
