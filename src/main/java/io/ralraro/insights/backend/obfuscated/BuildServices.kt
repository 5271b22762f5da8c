/*
 * The build side that the controllers, services and jobs call: report validation, the stored
 * build repositories, the central repo store and the handler that turns a pending service build
 * into a service with its specifications and operations.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.BuildTestData
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.CentralRepoOperation
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.CoverageStatus
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import jakarta.transaction.Transactional
import java.time.LocalDateTime
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Component
import org.springframework.stereotype.Repository

/**
 * Stops at the first blank field in argument order and names it in the error; a whitespace-only
 * value also counts as blank.
 */
private fun requireFields(vararg fields: Pair<String, String>) {
    fields.firstOrNull { it.second.isBlank() }?.let { throw BadRequestException("${it.first} must not be blank") }
}

/**
 * Both validators require the same five fields, one for each report format.
 */
object BuildReportValidator {
    fun validate(report: BuildReport) = requireFields(
        "orgId" to report.orgId, "repoId" to report.repoId, "repo" to report.repo,
        "repoUrl" to report.repoUrl, "branchName" to report.branchName,
    )
}

object CtrfBuildReportValidator {
    fun validate(report: CtrfBuildReport) = requireFields(
        "orgId" to report.orgId, "repoId" to report.repoId, "repo" to report.repo,
        "repoUrl" to report.repoUrl, "branchName" to report.branchName,
    )
}

object SpecificationConsumers {
    data class SpecificationFilter(val specId: String, val specType: String)
}

/**
 * Returns a fragment for a native query over alias s. A non-null branch adds a :branch parameter
 * that the caller must then bind; null adds nothing.
 */
fun serviceBranchCondition(branch: String?): String = if (branch != null) "AND s.branch = :branch" else ""

/**
 * The same pattern for alias sc and its spec_branch column.
 */
fun specificationBranchCondition(branch: String?): String = if (branch != null) "AND sc.spec_branch = :branch" else ""

interface ServiceBuildRepository : JpaRepository<ServiceBuild, Long> {
    /**
     * Pending builds, lowest id first; the pageable sets the batch size.
     */
    @Query("select b from ServiceBuild b where b.status = io.ralraro.insights.backend.internal.models.domain.BuildStatus.PENDING order by b.id")
    fun findPendingBuilds(pageable: Pageable): List<ServiceBuild>

    /** The build a service was made from; a missing one throws EmptyResultDataAccessException. */
    @Query("select b from ServiceBuild b, Service s where s.id = :serviceId and b.id = s.serviceBuildId")
    fun getServiceBuild(@Param("serviceId") serviceId: Long): ServiceBuild

    /**
     * Counts per calendar day of createdTs in [from, to), with from included and to excluded. Days
     * without builds are missing from the list rather than listed as zero.
     */
    @Query(
        "select new io.ralraro.insights.backend.internal.models.domain.DailyBuildCount(cast(b.createdTs as LocalDate), count(b)) " +
            "from ServiceBuild b where b.orgId = :orgId and b.createdTs >= :from and b.createdTs < :to " +
            "group by cast(b.createdTs as LocalDate) order by cast(b.createdTs as LocalDate)"
    )
    fun countDailyBuilds(@Param("orgId") orgId: String, @Param("from") from: LocalDateTime, @Param("to") to: LocalDateTime): List<DailyBuildCount>

    /**
     * Uses the same half-open window as countDailyBuilds, so adjacent windows never count a build
     * twice.
     */
    @Query("select count(b) from ServiceBuild b where b.orgId = :orgId and b.createdTs >= :from and b.createdTs < :to")
    fun countRuns(@Param("orgId") orgId: String, @Param("from") from: LocalDateTime, @Param("to") to: LocalDateTime): Long
}

interface CentralRepoBuildRepository : JpaRepository<CentralRepoBuild, Long> {
    /**
     * Pending central repo builds, lowest id first; the pageable sets the batch size.
     */
    @Query("select b from CentralRepoBuild b where b.status = io.ralraro.insights.backend.internal.models.domain.BuildStatus.PENDING order by b.id")
    fun findBatch(pageable: Pageable): List<CentralRepoBuild>

    @Query(
        "select new io.ralraro.insights.backend.internal.models.domain.DailyBuildCount(cast(b.createdTs as LocalDate), count(b)) " +
            "from CentralRepoBuild b where b.orgId = :orgId and b.createdTs >= :from and b.createdTs < :to " +
            "group by cast(b.createdTs as LocalDate) order by cast(b.createdTs as LocalDate)"
    )
    fun countDailyBuilds(@Param("orgId") orgId: String, @Param("from") from: LocalDateTime, @Param("to") to: LocalDateTime): List<DailyBuildCount>

    @Query("select count(b) from CentralRepoBuild b where b.orgId = :orgId and b.createdTs >= :from and b.createdTs < :to")
    fun countRuns(@Param("orgId") orgId: String, @Param("from") from: LocalDateTime, @Param("to") to: LocalDateTime): Long
}

@Repository
class BuildTestDataRepository(@PersistenceContext private val entityManager: EntityManager) {
    /**
     * Persists at once through the entity manager; the JSON strings are stored as given, and null
     * is allowed.
     */
    @Transactional
    fun saveTestData(serviceId: Long, testData: String?, config: String?, metadata: String?, licenseId: UUID?, sourceIP: String): BuildTestData =
        BuildTestData(
            serviceId = serviceId, testDataJson = testData, ralraroConfigJson = config, metadataJson = metadata,
            licenseId = licenseId, sourceIP = sourceIP,
        ).also { entityManager.persist(it) }

    /**
     * Oldest first; an unknown service id gives an empty list.
     */
    fun findTestDataForService(serviceId: Long): List<BuildTestData> =
        entityManager.createQuery("select t from BuildTestData t where t.serviceId = :serviceId order by t.createdTs", BuildTestData::class.java)
            .setParameter("serviceId", serviceId).resultList
}

/** Reads the central repo report of a build: `{specifications: [{specId, repoUrl, branch, path, type, operations: [...]}]}`. */
@Component
class CentralRepoMapper(private val objectMapper: ObjectMapper) {
    /**
     * Each element of specifications becomes a row tied to this build. A missing array gives an
     * empty list, while a null or malformed report throws from readTree. A spec without repoUrl,
     * branch or type takes the build's URL, the build's branch or "openapi", and a missing specId
     * becomes "".
     */
    fun toCentralRepo(build: CentralRepoBuild): List<CentralRepoSpecification> =
        objectMapper.readTree(build.centralRepoReportJson).path("specifications").map { spec ->
            CentralRepoSpecification(
                orgId = build.orgId, buildId = build.id, specId = spec.path("specId").asText(),
                repoUrl = spec.path("repoUrl").asText(build.repoUrl), branch = spec.path("branch").asText(build.branchName),
                path = spec.path("path").asText(), type = spec.path("type").asText("openapi"), createdTs = build.createdTs,
            ).also { specification ->
                spec.path("operations").forEach { op ->
                    specification.operations.add(
                        CentralRepoOperation(
                            specification = specification, path = op.textOrNull("path"), method = op.textOrNull("method"),
                            responseCode = op.intOrNull("responseCode"),
                            operationKey = op.textOrNull("operationKey") ?: operationKey(op),
                        )
                    )
                }
            }
        }
}

/**
 * An absent field and a JSON null both give null; any other node becomes text, so 12 becomes "12".
 */
private fun JsonNode.textOrNull(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()

/**
 * Only numeric nodes within int range count: 404 gives 404, while the text "404" gives null.
 */
private fun JsonNode.intOrNull(field: String): Int? = get(field)?.takeIf { it.canConvertToInt() }?.asInt()

/** "METHOD path code", the key an operation gets when its report names none. */
private fun operationKey(op: JsonNode): String =
    listOfNotNull(op.textOrNull("method")?.uppercase(), op.textOrNull("path") ?: op.textOrNull("asyncChannel"), op.textOrNull("responseCode"))
        .joinToString(" ")

@Repository
class CentralRepoRepository(@PersistenceContext private val entityManager: EntityManager) {
    // Persists the specifications in list order within one transaction, so a failure keeps none of
    // them.
    @Transactional
    fun storeCentralRepo(specifications: List<CentralRepoSpecification>) = specifications.forEach { entityManager.persist(it) }

    // Delegates to findSpecificationRow: a tie on createdTs goes to the highest id, and no row
    // gives null.
    fun findSpecification(orgId: String, specId: String): CentralRepoSpecification? = findSpecificationRow(orgId, specId)

    /** The newest stored row of a specification. */
    fun findSpecificationRow(orgId: String, specId: String): CentralRepoSpecification? =
        entityManager.createQuery(
            "select c from CentralRepoSpecification c where c.orgId = :orgId and c.specId = :specId order by c.createdTs desc, c.id desc",
            CentralRepoSpecification::class.java,
        ).setParameter("orgId", orgId).setParameter("specId", specId).setMaxResults(1).resultList.firstOrNull()

    /** The operations of the specification as the central repo held it at asOf. */
    fun findCentralRepoOperations(specId: String, orgId: String, asOf: LocalDateTime): List<CentralRepoOperation> =
        entityManager.createQuery(
            "select c from CentralRepoSpecification c where c.orgId = :orgId and c.specId = :specId and c.createdTs <= :asOf " +
                "order by c.createdTs desc, c.id desc",
            CentralRepoSpecification::class.java,
        ).setParameter("orgId", orgId).setParameter("specId", specId).setParameter("asOf", asOf)
            .setMaxResults(1).resultList.firstOrNull()?.operations.orEmpty()

    /** The newest central repo build holding any of the specifications: its time, id and how many of them it holds. */
    fun findLatestBuild(orgId: String, specIds: List<String>, branch: String?): Triple<LocalDateTime, Long, Int>? {
        // No ids means there is no build to find, so null is returned without a query.
        if (specIds.isEmpty()) return null
        // Takes the newest matching row by createdTs, with ties broken by buildId; a null branch
        // matches any branch.
        val latest = entityManager.createQuery(
            "select c from CentralRepoSpecification c where c.orgId = :orgId and c.specId in :specIds " +
                "and (:branch is null or c.branch = :branch) order by c.createdTs desc, c.buildId desc",
            CentralRepoSpecification::class.java,
        ).setParameter("orgId", orgId).setParameter("specIds", specIds).setParameter("branch", branch)
            .setMaxResults(1).resultList.firstOrNull() ?: return null
        // Counts the distinct requested ids that this build stored, so a spec stored twice counts
        // once. Example: ids [a, b, c] with the newest build holding a and c gives 2.
        val specCount = entityManager.createQuery(
            "select count(distinct c.specId) from CentralRepoSpecification c where c.buildId = :buildId and c.specId in :specIds",
            java.lang.Long::class.java,
        ).setParameter("buildId", latest.buildId).setParameter("specIds", specIds).singleResult.toInt()
        return Triple(latest.createdTs, latest.buildId, specCount)
    }

    /** Per specification, how many operations the central repo held for it at sinceTs, the service's build time. */
    fun findCoverageCounts(orgId: String, specIds: List<String>, sinceTs: LocalDateTime): Map<String, Int> {
        // Empty ids give an empty map without a query.
        if (specIds.isEmpty()) return emptyMap()
        // For each spec, matches rows at its newest createdTs not after sinceTs and takes their
        // operation count. Specs with no row by then are absent from the map, and when two rows
        // share that time, the higher id wins in associate.
        return entityManager.createQuery(
            "select c.specId, size(c.operations) from CentralRepoSpecification c where c.orgId = :orgId and c.specId in :specIds " +
                "and c.createdTs = (select max(n.createdTs) from CentralRepoSpecification n where n.orgId = c.orgId and n.specId = c.specId " +
                "and n.createdTs <= :sinceTs) order by c.id",
            Array<Any>::class.java,
        ).setParameter("orgId", orgId).setParameter("specIds", specIds).setParameter("sinceTs", sinceTs)
            .resultList.associate { it[0] as String to (it[1] as Number).toInt() }
    }

    /** Services built up to `to` that provide or consume the contract; team narrows them to one branch. */
    fun findServiceUsage(contract: String, to: LocalDateTime, team: String?): List<Service> =
        entityManager.createQuery(
            "select distinct s from Service s join s.specifications sc where sc.specId = :contract and s.buildTs <= :to " +
                "and (:team is null or s.branch = :team) order by s.buildTs",
            Service::class.java,
        ).setParameter("contract", contract).setParameter("to", to).setParameter("team", team).resultList

    /** The operation count of the contract as the central repo held it at `to`. */
    fun countOperations(contract: String, to: LocalDateTime, team: String?): Int =
        entityManager.createQuery(
            "select c from CentralRepoSpecification c where c.specId = :contract and c.createdTs <= :to " +
                "and (:team is null or c.branch = :team) order by c.createdTs desc, c.id desc",
            CentralRepoSpecification::class.java,
        ).setParameter("contract", contract).setParameter("to", to).setParameter("team", team)
            .setMaxResults(1).resultList.firstOrNull()?.operations?.size ?: 0
}

/**
 * Turns a pending service build into a service: the coverage report gives the provided
 * specifications, the stub usage report the consumed ones. The build ends COMPLETED, or FAILED
 * with its message.
 */
@Component
class ServiceBuildHandler(
    private val serviceRepository: ServiceRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val coverageSummaryService: CoverageSummaryService,
    private val buildTestDataService: BuildTestDataService,
    private val objectMapper: ObjectMapper,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional
    fun process(build: ServiceBuild) {
        try {
            // repoName is the URL's last segment, so a URL ending in /team/api gives api. buildTs
            // keeps the build's createdTs.
            val service = Service(
                serviceBuildId = build.id, orgId = build.orgId, repoId = build.repoId,
                repoName = build.repoUrl.substringAfterLast('/'), repoUrl = build.repoUrl, branch = build.branchName,
                ralraroConfigPath = build.ralraroConfigPath, buildTs = build.createdTs,
            )
            // Coverage specs keep their own mode, defaulting to PROVIDE, while every stub usage
            // spec is forced to CONSUME.
            addSpecifications(service, build.ralraroCoverageJson, null)
            addSpecifications(service, build.ralraroStubUsageJson, SpecMode.CONSUME)
            // Runs after both passes, so the summary sees every specification.
            service.coverageSummary = coverageSummaryService.summarizeCoverage(service)
            serviceRepository.saveService(service)
            // Uses service.id, so it has to come after saveService.
            buildTestDataService.createTestData(service.id, build)
            build.markCompleted()
            logger.info("Processed service build id=${build.id} into service id=${service.id}")
        } catch (e: Exception) {
            logger.error("Failed to process service build id=${build.id}: ${e.message}")
            build.markFailed(e.message)
        }
        // Saved on both paths, so the status set by markCompleted or markFailed is kept.
        serviceBuildRepository.save(build)
    }

    private fun addSpecifications(service: Service, json: String?, forcedMode: SpecMode?) {
        // A null report, or one without specifications, adds nothing; malformed JSON throws into
        // process's catch.
        val specs = json?.let { objectMapper.readTree(it).path("specifications") } ?: return
        specs.forEach { spec ->
            val mode = forcedMode ?: spec.textOrNull("mode")?.let { SpecMode.resolve(it, service.serviceBuildId, spec.path("specId").asText()) } ?: SpecMode.PROVIDE
            val specification = ServiceSpecification(
                specId = spec.path("specId").asText(), specRepoUrl = spec.textOrNull("specRepoUrl"), specBranch = spec.textOrNull("specBranch"),
                specPath = spec.path("specPath").asText(), specType = spec.path("specType").asText("openapi"),
                protocol = spec.textOrNull("protocol"), mode = mode, service = service,
            )
            // A missing operationKey is built by operationKey, for example "POST /orders 201".
            // count defaults to 0 and coverageStatus to "not covered".
            spec.path("operations").forEach { op ->
                specification.operations.add(
                    ServiceSpecificationOperation(
                        operationKey = op.textOrNull("operationKey") ?: operationKey(op), type = specification.specType,
                        path = op.textOrNull("path"), method = op.textOrNull("method"),
                        responseCode = op.intOrNull("responseCode"),
                        asyncOperation = op.textOrNull("asyncOperation"), asyncChannel = op.textOrNull("asyncChannel"),
                        asyncAction = op.textOrNull("asyncAction"), count = op.path("count").asInt(0),
                        coverageStatus = op.textOrNull("coverageStatus") ?: CoverageStatus.NOT_COVERED.value,
                        specification = specification,
                    )
                )
            }
            // Added after its operations are filled; the specification already points at the
            // service, and the service now lists it.
            service.specifications.add(specification)
        }
    }
}
