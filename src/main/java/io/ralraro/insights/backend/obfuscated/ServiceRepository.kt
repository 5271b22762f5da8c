/*
 * Reads and writes service build records for an organisation through native SQL and JPQL on the
 * service, service_specification and service_specification_operation tables. Most read paths rank
 * builds with ROW_NUMBER so only the newest build per repository (or per repository and week)
 * survives, then return flat joined rows. assembleServices turns those rows back into a tree of
 * Service, ServiceSpecification and ServiceSpecificationOperation objects, linking each child to
 * its parent. Other queries return consumer listings, operation counts, first-seen build times and
 * recent build summaries whose coverage JSON is parsed per row.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildSummaryRow
import io.ralraro.insights.backend.internal.models.domain.ServiceCoverageSummary
import io.ralraro.insights.backend.internal.models.domain.ServiceOperationCounts
import io.ralraro.insights.backend.internal.models.domain.ServiceRow
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.CoverageStatus
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.SpecificationConsumers.SpecificationFilter
import io.ralraro.reporter.backwardcompat.dto.AsyncApiConsumer
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointResponse
import io.ralraro.reporter.backwardcompat.dto.OpenApiConsumer

import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import jakarta.persistence.Tuple

import java.sql.Timestamp
import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository

/**
 * Repository bean registered under an explicit qualifier; all queries go through the injected
 * EntityManager, and all but the lookup by id are filtered by orgId.
 */
@Repository
@Qualifier("ralraro.ServiceRepository")
class ServiceRepository(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * One converter instance serves every build summary row this repository parses.
     */
    private val coverageParser = CoverageSummaryConverter()

    /**
     * Returns one Service per repository, built from that repository's newest build inside the
     * inclusive startDate..endDate window; with coveredOnly, provided specifications keep only
     * their covered operations.
     */
    fun findLatestServices(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String? = null,
        coveredOnly: Boolean = true
    ): List<Service> = assembleServices(queryLatestServices(orgId, startDate, endDate, branch), coveredOnly)

    /**
     * Lists, per repository, the distinct operations of one specification that the repository's
     * newest build consumes with a non-zero count, as OpenAPI or AsyncAPI consumer records.
     */
    fun findConsumersOfSpec(
        orgId: String,
        filter: SpecificationFilter,
    ): List<ConsumerOfEndpointResponse> {
        // The lowercased spec type picks which operation columns are selected, de-duplicated and
        // sorted; any type other than openapi or asyncapi is rejected before a query runs.
        val operationSpecificColumns = when (filter.specType.lowercase()) {
            "openapi" -> "sco.path, sco.method, sco.response_code"
            "asyncapi" -> "sco.async_operation, sco.async_channel, sco.async_action"
            else -> throw IllegalArgumentException("Unknown specification type: ${filter.specId}")
        }

        // rn = 1 keeps only the newest build per repo_id, and build_ts <= now() leaves builds
        // stamped in the future out of that ranking; sco.count > 0 drops consumed operations that
        // were never exercised.
        val sql = """
            WITH latest_services AS (SELECT s.*,
                                            ROW_NUMBER() OVER (PARTITION BY s.repo_id ORDER BY s.build_ts DESC) AS rn
                                     FROM service s
                                     WHERE s.org_id = :orgId
                                       AND s.build_ts <= now())
            SELECT distinct ls.repo_url,
                            ls.repo_name,
                            sco.type,
                            $operationSpecificColumns
            FROM latest_services ls
                     INNER JOIN service_specification sc ON sc.service_id = ls.id
                     INNER JOIN service_specification_operation sco ON sco.service_specification_id = sc.id
            WHERE ls.rn = 1
              and sc.spec_id = :specId
              and sc.mode = 'consume'
              and sco.type = :specType
              and sco.count > 0
            ORDER BY ls.id, sc.spec_id, $operationSpecificColumns
            """.trimIndent()

        // The Tuple result type lets each row be read by column alias, which the mapping below
        // relies on.
        val query = entityManager.createNativeQuery(sql, Tuple::class.java)
            .setParameter("orgId", orgId)
            .setParameter("specId", filter.specId)
            .setParameter("specType", filter.specType)

        @Suppress("UNCHECKED_CAST")
        val tuples = query.resultList as List<Tuple>
        // Each row is mapped by its own type column, so the names read must be among the columns
        // chosen above; an unexpected type value fails the whole call.
        return tuples.map {
            val operationType = it["type"]
            when (operationType.toString().lowercase()) {
                "openapi" ->
                    OpenApiConsumer(
                        repoUrl = it["repo_url"] as String,
                        repoName = it["repo_name"] as String,
                        apiPath = it["path"] as String,
                        apiMethod = it["method"] as String,
                        apiResponseCode = it["response_code"] as Int
                    )

                "asyncapi" ->
                    AsyncApiConsumer(
                        repoUrl = it["repo_url"] as String,
                        repoName = it["repo_name"] as String,
                        channelOperation = it["async_operation"] as String,
                        channelName = it["async_channel"] as String,
                        channelActor = it["async_action"] as String
                    )

                else -> throw IllegalArgumentException("Unknown operation type: ${operationType}")
            }
        }
    }

    /**
     * Like findLatestServices, but ranks per seven-day week and repository, so a repository can
     * appear once for each week it had a build in the window.
     */
    fun findWeeklyServices(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String? = null,
        coveredOnly: Boolean = true
    ): List<Service> = assembleServices(queryWeeklyServices(orgId, startDate, endDate, branch), coveredOnly)

    /**
     * Returns the newest build of each repository strictly before beforeDate, or at or before it
     * when inclusive is true, with no lower date bound.
     */
    fun findServicesBuiltBefore(
        orgId: String,
        beforeDate: LocalDateTime,
        branch: String? = null,
        inclusive: Boolean = false,
        coveredOnly: Boolean = true
    ): List<Service> {
        // Example: with a build stamped exactly at beforeDate, inclusive = false uses < and skips
        // it, while inclusive = true uses <= and ranks it first.
        val comparisonOperator = if (inclusive) "<=" else "<"
        // week_index is fixed at -1 because this query has no window start to count weeks from;
        // the column list matches the other ServiceRowMapping query so the same mapping applies.
        val sql = """
           WITH latest_services AS (
                SELECT s.*,
                       ROW_NUMBER() OVER (PARTITION BY s.repo_id ORDER BY s.build_ts DESC) AS rn
                FROM service s
                WHERE s.org_id = :orgId
                   ${serviceBranchCondition(branch)}
                  AND s.build_ts $comparisonOperator :givenDate
            )
            SELECT 
                ls.id,
                ls.org_id,
                -1 as week_index,
                ls.repo_id,
                ls.repo_name,
                ls.repo_url,
                ls.branch,
                ls.ralraro_config_path,
                sc.id as service_specification_id,
                sc.spec_id,
                sc.spec_repo_url,
                sc.spec_branch,
                sc.spec_path,
                sc.spec_type,
                sc.protocol,
                sc.mode,
                sco.id as operation_id,
                sco.operation_key,
                sco.type as operation_type,
                sco.path,
                sco.method,
                sco.request_content_type,
                sco.response_code,
                sco.response_content_type,
                sco.async_operation,
                sco.async_channel,
                sco.async_action,
                sco.graphql_operation_type,
                sco.graphql_operation_name,
                sco.grpc_package_name,
                sco.grpc_service,
                sco.grpc_rpc,
                sco.count,
                sco.coverage_status
            FROM latest_services ls
                INNER JOIN service_specification sc ON sc.service_id = ls.id ${specificationBranchCondition(branch)}
                INNER JOIN service_specification_operation sco ON sco.service_specification_id = sc.id
            WHERE ls.rn = 1
            ORDER BY ls.id, sc.spec_id, sco.path, sco.method, sco.response_code;
        """

        // ServiceRowMapping turns each joined row into a ServiceRow, one per operation, which
        // assembleServices later groups.
        val query = entityManager.createNativeQuery(sql, "ServiceRowMapping")
            .setParameter("orgId", orgId)
            .setParameter("givenDate", beforeDate)

        // The :branch parameter is bound only for a non-null branch, the same value handed to the
        // branch condition builders inside the SQL.
        if (branch != null) {
            query.setParameter("branch", branch)
        }
        @Suppress("UNCHECKED_CAST")
        val results = query.resultList as List<ServiceRow>
        return assembleServices(results, coveredOnly)
    }

    /**
     * Counts distinct operation keys across every build in the window, not just the newest per
     * repository: provided operations count as tested, consumed operations with a non-zero count
     * as stubbed.
     */
    fun countOperations(orgId: String, startDate: LocalDateTime, endDate: LocalDateTime): ServiceOperationCounts {
        // The constant 0 as id exists only to satisfy the result mapping; the aggregate has no
        // GROUP BY, so it yields exactly one row, with zero counts when nothing matches.
        val sql = """
            SELECT
                0 as id,
                COUNT(DISTINCT CASE WHEN sc.mode = :provideMode THEN sco.operation_key END) AS tested_operations_count,
                COUNT(DISTINCT CASE WHEN sc.mode = :consumeMode AND sco.count > 0 THEN sco.operation_key END) AS stubbed_operations_count
            FROM service s
                     INNER JOIN service_specification sc ON sc.service_id = s.id
                     INNER JOIN service_specification_operation sco ON sco.service_specification_id = sc.id
            WHERE s.org_id = :orgId
                  AND s.build_ts BETWEEN :startDate AND :endDate;
        """

        // Modes are bound as their string values because the native query compares them to the
        // stored column.
        val query = entityManager.createNativeQuery(sql, "ServiceOperationCountsMapping")
            .setParameter("orgId", orgId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .setParameter("provideMode", SpecMode.PROVIDE.value)
            .setParameter("consumeMode", SpecMode.CONSUME.value)

        return query.singleResult as ServiceOperationCounts
    }

    /**
     * Persists a new Service and returns its id.
     */
    fun saveService(service: Service): Long {
        entityManager.persist(service)
        // Flushing sends the insert immediately, so a database-generated id is available to return
        // and constraint failures surface here rather than at commit.
        entityManager.flush()
        return service.id
    }

    /**
     * Standard JPA lookup by primary key; yields null when no service has this id.
     */
    fun findServiceById(id: Long): Service? {
        return entityManager.find(Service::class.java, id)
    }

    /**
     * Partitioning only by repo_id leaves one build per repository: the one with the latest
     * build_ts in the window.
     */
    private fun queryLatestServices(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String? = null
    ): List<ServiceRow> {
        return executeServiceRowQuery(
            orgId = orgId,
            startDate = startDate,
            endDate = endDate,
            rankingPartitionClause = "PARTITION BY s.repo_id",
            orderByFields = "ls.id, sc.spec_id, sco.path, sco.method, sco.response_code",
            branch = branch
        )
    }

    /**
     * Adding week_index to the partition keeps the newest build per repository for each week, and
     * ordering by week_index first keeps weeks together in the result.
     */
    private fun queryWeeklyServices(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        branch: String? = null
    ): List<ServiceRow> {
        return executeServiceRowQuery(
            orgId = orgId,
            startDate = startDate,
            endDate = endDate,
            rankingPartitionClause = "PARTITION BY s.week_index, s.repo_id",
            orderByFields = "ls.week_index, ls.id, sc.spec_id, sco.path, sco.method, sco.response_code",
            branch = branch
        )
    }

    /**
     * Shared query for the windowed reads; callers supply the ROW_NUMBER partition and the ORDER
     * BY so the ranking and row order differ while the joined columns stay identical.
     */
    private fun executeServiceRowQuery(
        orgId: String,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        rankingPartitionClause: String,
        orderByFields: String,
        branch: String? = null
    ): List<ServiceRow> {
        // week_index is whole seconds since startDate divided by 604800 (seven days) and floored;
        // a build nine days after startDate gives 777600 / 604800 = 1.28, so week 1. BETWEEN
        // includes both ends, so a build exactly seven days after startDate already falls in week
        // 1.
        val sql = """
        WITH latest_services AS (
            SELECT 
                s.*,
                ROW_NUMBER() OVER ($rankingPartitionClause ORDER BY s.build_ts DESC) AS rn
            FROM
                ( SELECT s.*,
                       FLOOR((UNIX_TIMESTAMP(s.build_ts) - UNIX_TIMESTAMP(:startDate)) / 604800) as week_index
                FROM service s
                WHERE s.org_id = :orgId
                  ${serviceBranchCondition(branch)}
                  AND s.build_ts BETWEEN :startDate AND :endDate
                ) as s
        )
        SELECT 
            ls.id,
            ls.org_id,
            ls.week_index,
            ls.repo_id,
            ls.repo_name,
            ls.repo_url,
            ls.branch,
            ls.ralraro_config_path,
            sc.id as service_specification_id,
            sc.spec_id,
            sc.spec_repo_url,
            sc.spec_branch,
            sc.spec_path,
            sc.spec_type,
            sc.protocol,
            sc.mode,
            sco.id as operation_id,
            sco.operation_key,
            sco.type as operation_type,
            sco.path,
            sco.method,
            sco.request_content_type,
            sco.response_code,
            sco.response_content_type,
            sco.async_operation,
            sco.async_channel,
            sco.async_action,
            sco.graphql_operation_type,
            sco.graphql_operation_name,
            sco.grpc_package_name,
            sco.grpc_service,
            sco.grpc_rpc,
            sco.count,
            sco.coverage_status
        FROM latest_services ls
            INNER JOIN service_specification sc ON sc.service_id = ls.id ${specificationBranchCondition(branch)}
            INNER JOIN service_specification_operation sco ON sco.service_specification_id = sc.id
        WHERE ls.rn = 1
        ORDER BY $orderByFields;
    """

        // The bound startDate both filters builds and anchors the week arithmetic, so it must be
        // the same value in both places, which a single parameter guarantees.
        val query = entityManager.createNativeQuery(sql, "ServiceRowMapping")
            .setParameter("orgId", orgId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)

        if (branch != null) {
            query.setParameter("branch", branch)
        }

        @Suppress("UNCHECKED_CAST")
        return query.resultList as List<ServiceRow>
    }

    /**
     * Rebuilds the object tree from flat rows, one row per operation. groupBy keeps first-seen
     * order, so services and specifications come out in the SQL ORDER BY order. Example: rows for
     * service 7 with specification 3 (two operations) and specification 4 (one operation) give one
     * Service holding two specifications with two and one operations.
     */
    private fun assembleServices(rows: List<ServiceRow>, coveredOnly: Boolean): List<Service> {
        return rows.groupBy { it.serviceId }
            .map { (_, serviceRows) ->
                val firstRow = serviceRows.first()
                val service = Service(
                    id = firstRow.serviceId,
                    weekIndex = firstRow.weekIndex,
                    orgId = firstRow.orgId,
                    repoId = firstRow.repoId,
                    repoName = firstRow.repoName,
                    repoUrl = firstRow.repoUrl,
                    branch = firstRow.branch,
                    ralraroConfigPath = firstRow.ralraroConfigPath,
                )
                // Each specification and operation gets a back reference to its parent, so the
                // tree can be navigated in both directions.
                service.specifications = serviceRows.groupBy { it.serviceSpecificationId }
                    .map { (_, specRows) ->
                        val specFirstRow = specRows.first()
                        val specification = ServiceSpecification(
                            id = specFirstRow.serviceSpecificationId,
                            specId = specFirstRow.specId,
                            specRepoUrl = specFirstRow.specRepoUrl,
                            specBranch = specFirstRow.specBranch,
                            specPath = specFirstRow.specPath,
                            specType = specFirstRow.specType,
                            protocol = specFirstRow.protocol,
                            mode = SpecMode.resolve(specFirstRow),
                            service = service
                        )
                        // With coveredOnly, provided specifications keep only their covered operations
                        specification.operations = specRows.filter {
                            // Example: with coveredOnly, a provided operation whose status is not
                            // COVERED is dropped, while consumed operations are all kept; a
                            // specification whose operations are all dropped still stays in the
                            // set, with no operations.
                            !coveredOnly ||
                                    specification.mode != SpecMode.PROVIDE ||
                                    it.coverageStatus == CoverageStatus.COVERED.value
                        }.map { row ->
                            ServiceSpecificationOperation(
                                id = row.operationId,
                                operationKey = row.operationKey,
                                type = row.operationType,
                                path = row.path,
                                method = row.method,
                                requestContentType = row.requestContentType,
                                responseCode = row.responseCode,
                                responseContentType = row.responseContentType,
                                asyncOperation = row.asyncOperation,
                                asyncChannel = row.asyncChannel,
                                asyncAction = row.asyncAction,
                                graphQLOperationType = row.graphQLOperationType,
                                graphQLOperationName = row.graphQLOperationName,
                                grpcPackageName = row.grpcPackageName,
                                grpcService = row.grpcService,
                                grpcRpc = row.grpcRpc,
                                count = row.count,
                                coverageStatus = row.coverageStatus,
                                specification = specification
                            )
                        }.toMutableSet()
                        specification
                    }.toMutableSet()
                service
            }
    }

    /**
     * Returns up to limit of the most recent builds for one repository in the organisation, each
     * with its parsed coverage summary.
     */
    fun findBuildSummaries(repoId: String, orgId: String, limit: Int): List<ServiceBuildSummary> {
        return queryBuildSummaries(repoId = repoId, orgId = orgId, limit = limit)
    }

    /**
     * Earliest build time seen for one repository.
     */
    data class RepoFirstSeenBuild(
        val repoId: String,
        val firstSeenBuildTs: LocalDateTime
    )

    /**
     * For each repository, finds its earliest build strictly before endDateExclusive, ordered by
     * that time with repo_id breaking ties.
     */
    fun findFirstSeenBuilds(orgId: String, endDateExclusive: LocalDateTime): List<RepoFirstSeenBuild> {
        val sql = """
        SELECT
            s.repo_id,
            MIN(s.build_ts) AS first_seen_build_ts
        FROM service s
        WHERE s.org_id = :orgId
          AND s.build_ts < :endDateExclusive
        GROUP BY s.repo_id
        ORDER BY first_seen_build_ts, s.repo_id
    """

        @Suppress("UNCHECKED_CAST")
        val rows = entityManager.createNativeQuery(sql, Tuple::class.java)
            .setParameter("orgId", orgId)
            .setParameter("endDateExclusive", endDateExclusive)
            .resultList as List<Tuple>

        /**
         * The aggregate column comes back as a java.sql.Timestamp and is converted to
         * LocalDateTime here.
         */
        return rows.map { row ->
            RepoFirstSeenBuild(
                repoId = row["repo_id"] as String,
                firstSeenBuildTs = (row["first_seen_build_ts"] as Timestamp).toLocalDateTime()
            )
        }
    }

    /**
     * Sorting by id after build_ts makes the order, and so which builds the LIMIT keeps, stable
     * when two builds share a timestamp.
     */
    private fun queryBuildSummaries(repoId: String, orgId: String, limit: Int): List<ServiceBuildSummary> {
        val sql = """
        SELECT
            s.id,
            s.service_build_id,
            s.org_id,
            s.repo_id,
            s.repo_name,
            s.repo_url,
            s.branch,
            s.ralraro_config_path,
            s.coverage_summary,
            s.build_ts
        FROM service s
        WHERE s.repo_id = :repoId
          AND s.org_id = :orgId
        ORDER BY s.build_ts DESC, s.id DESC
        LIMIT :limit
    """

        val query = entityManager.createNativeQuery(sql, "ServiceBuildSummaryRowMapping")
            .setParameter("repoId", repoId)
            .setParameter("orgId", orgId)
            .setParameter("limit", limit)

        @Suppress("UNCHECKED_CAST")
        val rows = query.resultList as List<ServiceBuildSummaryRow>

        // Each row's coverage_summary JSON is parsed separately; an exception thrown while parsing
        // one row ends the whole call.
        return rows.map { row ->
            val coverageSummary = parseCoverageSummary(row.coverageSummary)
            ServiceBuildSummary(
                id = row.id,
                serviceBuildId = row.serviceBuildId,
                orgId = row.orgId,
                repoId = row.repoId,
                repoName = row.repoName,
                repoUrl = row.repoUrl,
                branch = row.branch,
                ralraroConfigPath = row.ralraroConfigPath,
                buildTs = row.buildTs,
                specifications = coverageSummary.toSpecSummaries()
            )
        }
    }

    /**
     * Thin wrapper that hands the stored JSON to the shared converter.
     */
    private fun parseCoverageSummary(json: String): ServiceCoverageSummary =
        coverageParser.deserialize(json)

    /**
     * Returns the operations of one consumed specification in one service, as managed entities.
     */
    fun findConsumedOperations(serviceId: Long, specId: String, orgId: String): List<ServiceSpecificationOperation> {
        // JOIN FETCH loads each operation's specification and service in the same query, so
        // reading them afterwards needs no extra lookups; unlike the native queries, this one
        // filters on the spec mode only, not on the operation count.
        val query = """
        SELECT sso FROM ServiceSpecificationOperation sso
        JOIN FETCH sso.specification ss
        JOIN FETCH ss.service s
        WHERE s.id = :serviceId 
        AND s.orgId = :orgId
        AND ss.mode = :mode
        AND ss.specId = :specId
        ORDER BY sso.operationKey, sso.path, sso.method
    """

        // This JPQL query binds the SpecMode enum itself rather than its string value.
        return entityManager.createQuery(query, ServiceSpecificationOperation::class.java)
            .setParameter("serviceId", serviceId)
            .setParameter("orgId", orgId)
            .setParameter("specId", specId)
            .setParameter("mode", SpecMode.CONSUME)
            .resultList
    }

}
