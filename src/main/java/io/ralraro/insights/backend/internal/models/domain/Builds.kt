/*
 * Build reports as received, the stored central repo and service builds, the service specification
 * tree that ServiceRepository reads, and the flat rows its native queries map to.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.insights.backend.internal.models.enums.CoverageStatus
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.*
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import org.joda.time.DateTime

/** A build report in the legacy format, as posted by the build reporter. */
data class BuildReport(
    val orgId: String = "",
    val repoId: String = "",
    val repo: String = "",
    val repoUrl: String = "",
    val branchName: String = "",
    val createdAt: DateTime? = null,
    val ralraroConfigPath: String = "",
    val ralraroCentralRepoReport: JsonNode? = null,
    val ralraroCoverage: JsonNode? = null,
    val ralraroStubUsage: JsonNode? = null,
    val ralraroTestData: JsonNode? = null,
    val ralraroConfig: JsonNode? = null,
    val metadata: JsonNode? = null,
)

/**
 * Stored by name on both build tables. isCtrfBuild treats CTRF as one of its two ways to recognise
 * a CTRF build.
 */
enum class ReportFormat { LEGACY, CTRF }

/**
 * New builds start PENDING. markCompleted and markFailed are the only shown ways to move a build
 * to COMPLETED or FAILED.
 */
enum class BuildStatus { PENDING, COMPLETED, FAILED }

/**
 * Shared by both build kinds, so AuditTarget.build can name any build as "<buildType>:<id>".
 */
interface Build {
    val id: Long

    /**
     * The two shown implementations return "central-repo" and "service". These strings end up in
     * audit target ids, so changing one changes how new audit rows name builds.
     */
    fun buildType(): String
}

/**
 * The report is kept as raw JSON text in a LONGTEXT column. createdTs is a zone-less
 * LocalDateTime, unlike the Joda DateTime on BuildReport.
 */
@Entity
@Table(name = "central_repo_build")
class CentralRepoBuild(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) override var id: Long = 0,
    @Column(columnDefinition = "LONGTEXT") var centralRepoReportJson: String = "",
    @Column(columnDefinition = "LONGTEXT") var publisherJson: String? = null,
    var orgId: String = "",
    var repoId: String = "",
    var provider: String = "",
    var repoUrl: String = "",
    var branchName: String = "",
    var createdTs: LocalDateTime = LocalDateTime.now(),
    @Enumerated(EnumType.STRING) var reportFormat: ReportFormat = ReportFormat.LEGACY,
    @Enumerated(EnumType.STRING) var status: BuildStatus = BuildStatus.PENDING,
    @Column(columnDefinition = "TEXT") var errorMessage: String? = null,
) : Build {
    /**
     * Clears errorMessage, so a build that failed earlier and is later completed keeps no stale
     * error.
     */
    fun markCompleted() { status = BuildStatus.COMPLETED; errorMessage = null }

    /**
     * A null message is allowed and is stored as a failure with no text.
     */
    fun markFailed(message: String?) { status = BuildStatus.FAILED; errorMessage = message }

    override fun buildType() = "central-repo"
}

/**
 * Each report part is kept as its own JSON string, null when absent. licenseId and sourceIP are
 * nullable.
 */
@Entity
@Table(name = "service_build")
class ServiceBuild(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) override var id: Long = 0,
    @Column(columnDefinition = "LONGTEXT") var ralraroCoverageJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var ralraroStubUsageJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var testDataJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var ralraroConfigJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var metadataJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var publisherJson: String? = null,
    var orgId: String = "",
    var repoId: String = "",
    var repoUrl: String = "",
    var provider: String = "",
    var branchName: String = "",
    var licenseId: UUID? = null,
    var ralraroConfigPath: String = "",
    var sourceIP: String? = null,
    var createdTs: LocalDateTime = LocalDateTime.now(),
    @Enumerated(EnumType.STRING) var reportFormat: ReportFormat = ReportFormat.LEGACY,
    @Enumerated(EnumType.STRING) var status: BuildStatus = BuildStatus.PENDING,
    @Column(columnDefinition = "TEXT") var errorMessage: String? = null,
) : Build {
    /**
     * Same transition as CentralRepoBuild: completing clears any earlier error message.
     */
    fun markCompleted() { status = BuildStatus.COMPLETED; errorMessage = null }

    /**
     * Records FAILED together with the given message, which may be null.
     */
    fun markFailed(message: String?) { status = BuildStatus.FAILED; errorMessage = message }

    override fun buildType() = "service"
}

/**
 * serviceId is a plain number, not a JPA relation, so nothing here checks that the service exists
 * or deletes these rows along with it. Both timestamps are set when the object is built.
 */
@Entity
@Table(name = "build_test_data")
class BuildTestData(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    var serviceId: Long = 0,
    @Column(columnDefinition = "LONGTEXT") var testDataJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var ralraroConfigJson: String? = null,
    @Column(columnDefinition = "LONGTEXT") var metadataJson: String? = null,
    var licenseId: UUID? = null,
    var sourceIP: String? = null,
    var createdTs: LocalDateTime = LocalDateTime.now(),
    var updatedTs: LocalDateTime = LocalDateTime.now(),
)

/**
 * One day's build total for one build kind.
 */
data class DailyBuildCount(val date: LocalDate, val count: Long)

/**
 * Keeps the central repo and service series apart, each as its own list of daily counts.
 */
data class DailyBuildCountResponse(val centralRepoBuilds: List<DailyBuildCount>, val serviceBuilds: List<DailyBuildCount>)

/** One specification of an organisation's central repo, as stored from a central repo build. */
@Entity
@Table(name = "central_repo_specification")
class CentralRepoSpecification(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    var orgId: String = "",
    var buildId: Long = 0,
    var specId: String = "",
    var repoUrl: String = "",
    var branch: String = "",
    var path: String = "",
    var type: String = "",
    var createdTs: LocalDateTime = LocalDateTime.now(),
    @OneToMany(mappedBy = "specification", cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    @JsonIgnore var operations: MutableList<CentralRepoOperation> = mutableListOf(),
) {
    /**
     * Exposes path under the same name ServiceSpecification uses, so both spec kinds can be read
     * as specPath.
     */
    val specPath: String get() = path
}

/**
 * Saved and removed through its specification, whose operations list cascades ALL. The
 * back-reference and that list are both hidden from JSON, so serialising either side does not
 * loop.
 */
@Entity
@Table(name = "central_repo_operation")
class CentralRepoOperation(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    @ManyToOne @JsonIgnore var specification: CentralRepoSpecification = CentralRepoSpecification(),
    var operationKey: String = "",
    var path: String? = null,
    var method: String? = null,
    var responseCode: Int? = null,
)

/**
 * Stores a SpecMode as its value string rather than its enum name.
 */
class SpecModeConverter : AttributeConverter<SpecMode, String> {
    /**
     * A null mode maps to a null column and back.
     */
    override fun convertToDatabaseColumn(attribute: SpecMode?): String? = attribute?.value

    /**
     * first throws NoSuchElementException when the column holds a string that no SpecMode value
     * matches.
     */
    override fun convertToEntityAttribute(dbData: String?): SpecMode? = dbData?.let { v -> SpecMode.entries.first { it.value == v } }
}

/**
 * The result-set mappings live on this entity so native queries can refer to them by name. Each
 * ColumnResult name must match a query alias, and the list order and types must match the target
 * class constructor's parameters one by one, or mapping fails at runtime.
 */
@Entity
@Table(name = "service_specification")
@SqlResultSetMappings(
    SqlResultSetMapping(
        name = "ServiceRowMapping",
        classes = [ConstructorResult(
            targetClass = ServiceRow::class,
            columns = [
                ColumnResult(name = "id", type = Long::class), ColumnResult(name = "org_id", type = String::class),
                ColumnResult(name = "week_index", type = Int::class), ColumnResult(name = "repo_id", type = String::class),
                ColumnResult(name = "repo_name", type = String::class), ColumnResult(name = "repo_url", type = String::class),
                ColumnResult(name = "branch", type = String::class), ColumnResult(name = "ralraro_config_path", type = String::class),
                ColumnResult(name = "service_specification_id", type = Long::class), ColumnResult(name = "spec_id", type = String::class),
                ColumnResult(name = "spec_repo_url", type = String::class), ColumnResult(name = "spec_branch", type = String::class),
                ColumnResult(name = "spec_path", type = String::class), ColumnResult(name = "spec_type", type = String::class),
                ColumnResult(name = "protocol", type = String::class), ColumnResult(name = "mode", type = String::class),
                ColumnResult(name = "operation_id", type = Long::class), ColumnResult(name = "operation_key", type = String::class),
                ColumnResult(name = "operation_type", type = String::class), ColumnResult(name = "path", type = String::class),
                ColumnResult(name = "method", type = String::class), ColumnResult(name = "request_content_type", type = String::class),
                ColumnResult(name = "response_code", type = Int::class), ColumnResult(name = "response_content_type", type = String::class),
                ColumnResult(name = "async_operation", type = String::class), ColumnResult(name = "async_channel", type = String::class),
                ColumnResult(name = "async_action", type = String::class), ColumnResult(name = "graphql_operation_type", type = String::class),
                ColumnResult(name = "graphql_operation_name", type = String::class), ColumnResult(name = "grpc_package_name", type = String::class),
                ColumnResult(name = "grpc_service", type = String::class), ColumnResult(name = "grpc_rpc", type = String::class),
                ColumnResult(name = "count", type = Int::class), ColumnResult(name = "coverage_status", type = String::class),
            ],
        )],
    ),
    SqlResultSetMapping(
        name = "ServiceOperationCountsMapping",
        classes = [ConstructorResult(
            targetClass = ServiceOperationCounts::class,
            columns = [ColumnResult(name = "id", type = Long::class), ColumnResult(name = "tested_operations_count", type = Long::class),
                ColumnResult(name = "stubbed_operations_count", type = Long::class)],
        )],
    ),
    SqlResultSetMapping(
        name = "ServiceBuildSummaryRowMapping",
        classes = [ConstructorResult(
            targetClass = ServiceBuildSummaryRow::class,
            columns = [
                ColumnResult(name = "id", type = Long::class), ColumnResult(name = "service_build_id", type = Long::class),
                ColumnResult(name = "org_id", type = String::class), ColumnResult(name = "repo_id", type = String::class),
                ColumnResult(name = "repo_name", type = String::class), ColumnResult(name = "repo_url", type = String::class),
                ColumnResult(name = "branch", type = String::class), ColumnResult(name = "ralraro_config_path", type = String::class),
                ColumnResult(name = "coverage_summary", type = String::class), ColumnResult(name = "build_ts", type = LocalDateTime::class),
            ],
        )],
    ),
)
/**
 * A new specification defaults to PROVIDE mode. Its operations are a set that cascades ALL and is
 * fetched eagerly, so saving the specification saves its operations too.
 */
class ServiceSpecification(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    @Column(name = "spec_id") var specId: String = "",
    @Column(name = "spec_repo_url") var specRepoUrl: String? = null,
    @Column(name = "spec_branch") var specBranch: String? = null,
    @Column(name = "spec_path") var specPath: String = "",
    @Column(name = "spec_type") var specType: String = "",
    var protocol: String? = null,
    @Convert(converter = SpecModeConverter::class) var mode: SpecMode = SpecMode.PROVIDE,
    @ManyToOne @JoinColumn(name = "service_id") @JsonIgnore var service: Service = Service(),
    @OneToMany(mappedBy = "specification", cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    var operations: MutableSet<ServiceSpecificationOperation> = mutableSetOf(),
) {
    // PROVIDE specifications are the tested side of a service.
    fun isTested(): Boolean = mode == SpecMode.PROVIDE

    // CONSUME specifications are the stubbed side.
    fun isStubbed(): Boolean = mode == SpecMode.CONSUME
}

/**
 * coverageStatus is stored as the CoverageStatus value string and starts as NOT_COVERED. type
 * defaults to "openapi". The async, GraphQL and gRPC columns are nullable and are filled according
 * to the operation's kind.
 */
@Entity
@Table(name = "service_specification_operation")
class ServiceSpecificationOperation(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    @Column(name = "operation_key") var operationKey: String = "",
    var type: String = "openapi",
    var path: String? = null,
    var method: String? = null,
    @Column(name = "request_content_type") var requestContentType: String? = null,
    @Column(name = "response_code") var responseCode: Int? = null,
    @Column(name = "response_content_type") var responseContentType: String? = null,
    @Column(name = "async_operation") var asyncOperation: String? = null,
    @Column(name = "async_channel") var asyncChannel: String? = null,
    @Column(name = "async_action") var asyncAction: String? = null,
    @Column(name = "graphql_operation_type") var graphQLOperationType: String? = null,
    @Column(name = "graphql_operation_name") var graphQLOperationName: String? = null,
    @Column(name = "grpc_package_name") var grpcPackageName: String? = null,
    @Column(name = "grpc_service") var grpcService: String? = null,
    @Column(name = "grpc_rpc") var grpcRpc: String? = null,
    var count: Int = 0,
    @Column(name = "coverage_status") var coverageStatus: String = CoverageStatus.NOT_COVERED.value,
    @ManyToOne @JoinColumn(name = "service_specification_id") @JsonIgnore
    var specification: ServiceSpecification = ServiceSpecification(),
) {
    /**
     * A plain string comparison against the COVERED value.
     */
    fun isCovered(): Boolean = coverageStatus == CoverageStatus.COVERED.value

    /**
     * A status string matching neither value gives false here and in isCovered.
     */
    fun isNotCovered(): Boolean = coverageStatus == CoverageStatus.NOT_COVERED.value

    /** A stubbed call matches a central repo operation on path and method, and on response code when both have one. */
    fun stubMatchCentralRepoOperation(central: CentralRepoOperation): Boolean =
        path == central.path && method.equals(central.method, ignoreCase = true) &&
            (responseCode == null || central.responseCode == null || responseCode == central.responseCode)
}

/**
 * One flat row per operation of a service specification. The service's own id arrives in the "id"
 * column. The parameter order follows ServiceRowMapping exactly, so add or move a field in both
 * places together.
 */
class ServiceRow(
    val serviceId: Long, val orgId: String, val weekIndex: Int, val repoId: String, val repoName: String,
    val repoUrl: String, val branch: String, val ralraroConfigPath: String, val serviceSpecificationId: Long,
    val specId: String, val specRepoUrl: String?, val specBranch: String?, val specPath: String, val specType: String,
    val protocol: String?, val mode: String, val operationId: Long, val operationKey: String, val operationType: String,
    val path: String?, val method: String?, val requestContentType: String?, val responseCode: Int?,
    val responseContentType: String?, val asyncOperation: String?, val asyncChannel: String?, val asyncAction: String?,
    val graphQLOperationType: String?, val graphQLOperationName: String?, val grpcPackageName: String?,
    val grpcService: String?, val grpcRpc: String?, val count: Int, val coverageStatus: String,
)

/**
 * id is nullable. The two counts are the numbers of tested and stubbed operations, filled by
 * ServiceOperationCountsMapping.
 */
class ServiceOperationCounts(val id: Long?, val testedOperationsCount: Long, val stubbedOperationsCount: Long)

/**
 * Built by ServiceBuildSummaryRowMapping in this parameter order. coverageSummary arrives as a
 * plain string.
 */
class ServiceBuildSummaryRow(
    val id: Long, val serviceBuildId: Long, val orgId: String, val repoId: String, val repoName: String,
    val repoUrl: String, val branch: String, val ralraroConfigPath: String, val coverageSummary: String,
    val buildTs: LocalDateTime,
)

/**
 * centralRepoOpsCount holds the central repo's operation count for the spec, as passed on by
 * toSpecSummaries.
 */
data class ServiceSpecSummary(val specId: String, val mode: SpecMode, val coveredOpsCount: Int, val centralRepoOpsCount: Int)

/**
 * Holds the same fields as ServiceBuildSummaryRow, but the coverage string is replaced by a list
 * of per-spec summaries.
 */
data class ServiceBuildSummary(
    val id: Long,
    val serviceBuildId: Long,
    val orgId: String,
    val repoId: String,
    val repoName: String,
    val repoUrl: String,
    val branch: String,
    val ralraroConfigPath: String,
    val buildTs: LocalDateTime,
    val specifications: List<ServiceSpecSummary>,
)

/**
 * Both counts default to zero.
 */
data class ServiceSpecCoverageSummary(val coveredOperations: Int = 0, val totalTests: Int = 0)

/**
 * Both maps are keyed by spec id. toSpecSummaries lists every provides entry first, then every
 * consumes entry. For example, provides {a: (3, 10)} and consumes {b: (1, 4)} give [(a, PROVIDE,
 * 3, 10), (b, CONSUME, 1, 4)].
 */
data class ServiceCoverageSummary(
    val provides: Map<String, ServiceSpecCoverageSummary> = emptyMap(),
    val consumes: Map<String, ServiceSpecCoverageSummary> = emptyMap(),
) {
    /** totalTests holds what CentralRepoRepository.findCoverageCounts gave: the central repo's operation count of the spec. */
    fun toSpecSummaries(): List<ServiceSpecSummary> =
        provides.map { (id, s) -> ServiceSpecSummary(id, SpecMode.PROVIDE, s.coveredOperations, s.totalTests) } +
            consumes.map { (id, s) -> ServiceSpecSummary(id, SpecMode.CONSUME, s.coveredOperations, s.totalTests) }
}
