/*
 * Stores per-service test data and reads it back for display. Test data can be saved from an
 * already persisted ServiceBuild, whose parts are already JSON strings. It can also be saved from
 * a raw BuildReport, whose parts are serialised here with the shared ObjectMapper. On reading,
 * getTestData first checks whether the service build is a CTRF build and, if so, answers from the
 * build and its specification. Otherwise it answers from the stored test data records, parsing
 * their JSON back into maps and resolving an org name for each through LicenseService.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.TestDataRecord
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.time.ZoneOffset
import java.util.UUID

@Service
@Qualifier("ralraro.BuildTestDataService")
class BuildTestDataService(
    private val buildTestDataRepository: BuildTestDataRepository,
    private val specificationRepository: CentralRepoRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val objectMapper: ObjectMapper,
    private val licenseService: LicenseService,
) {
    private val logger = LoggerFactory.getLogger(BuildTestDataService::class.java)

    /**
     * Copies the build's JSON strings as they are. A null source IP is stored as an empty string.
     */
    fun createTestData(serviceId: Long, build: ServiceBuild): Long {
        val savedTestData = buildTestDataRepository.saveTestData(
            serviceId = serviceId,
            testData = build.testDataJson,
            config = build.ralraroConfigJson,
            metadata = build.metadataJson,
            licenseId = build.licenseId,
            sourceIP = build.sourceIP ?: ""
        )
        return savedTestData.id
    }

    /**
     * Only non-null report parts are serialised; absent parts are saved as null.
     */
    fun createTestData(serviceId: Long, report: BuildReport, licenseId: UUID?, sourceIp: String): Long {
        val savedTestData = buildTestDataRepository.saveTestData(
            serviceId = serviceId,
            testData = report.ralraroTestData?.let(objectMapper::writeValueAsString),
            config = report.ralraroConfig?.let(objectMapper::writeValueAsString),
            metadata = report.metadata?.let(objectMapper::writeValueAsString),
            licenseId = licenseId,
            sourceIP = sourceIp
        )
        return savedTestData.id
    }

    fun getTestData(serviceId: Long, orgId: String, specificationId: String): BuildTestDataResponse {
        val serviceBuild = serviceBuildRepository.getServiceBuild(serviceId)

        // CTRF builds answer with an empty testData list and a coverage report built from the
        // service build itself, so stored test data records are not read. A missing specification
        // throws IllegalArgumentException.
        if (serviceBuild.isCtrfBuild(objectMapper)) {
            val orgName = licenseService.getOrgName(serviceBuild.licenseId)
            val specification = specificationRepository.findSpecification(orgId, specificationId)
                ?: throw IllegalArgumentException("Specification $specificationId not found while fetching test data for service build: $serviceId")

            return BuildTestDataResponse(
                serviceId = serviceId,
                orgId = orgId,
                testData = emptyList(),
                ctrfBuildData = CtrfBuildData.buildCoverageReport(
                    build = serviceBuild,
                    objectMapper = objectMapper,
                    orgName = orgName,
                ),
                specification = specification,
            )
        }

        val testDataRecords = buildTestDataRepository.findTestDataForService(serviceId)
        // An empty result is only logged. The response then carries an empty list rather than
        // failing.
        if (testDataRecords.isEmpty()) {
            logger.info("No test data found for serviceId: $serviceId in org: $orgId")
        }

        // Each JSON column is parsed into an untyped map and cast unchecked to Map<String, Any>.
        // Stored timestamps are read as UTC, so a stored 10:00 becomes 10:00Z in epoch
        // milliseconds. The org name is looked up once per record.
        val mappedData = testDataRecords.map { record ->
            TestDataRecord(
                testData = record.testDataJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, Any> },
                config = record.ralraroConfigJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, Any> },
                createdTs = org.joda.time.DateTime(record.createdTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                updatedTs = org.joda.time.DateTime(record.updatedTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                metadata = record.metadataJson?.let { objectMapper.readValue(it, Map::class.java) as Map<String, Any> },
                orgName = licenseService.getOrgName(record.licenseId),
                sourceIP = record.sourceIP,
            )
        }

        return BuildTestDataResponse(
            serviceId = serviceId,
            orgId = orgId,
            testData = mappedData,
        )
    }
}
