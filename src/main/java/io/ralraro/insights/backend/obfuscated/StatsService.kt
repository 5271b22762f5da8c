/*
 * Turns one contract's recorded service usage into ContractStats. computeContractStats loads usage
 * up to the end date and aggregates it once. It then passes that same aggregated data to
 * computeOperationStats for point-in-time operation counts and to computeWeeklyTrend for the
 * per-week series. The trend path chains a week splitter over the date range, an accumulator over
 * the usage, and a summarizer that reads the accumulated result.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractStats
import io.ralraro.insights.backend.internal.models.dtos.response.stats.OperationStats
import io.ralraro.insights.backend.internal.models.dtos.response.stats.StubOperationsCountBreakDown
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyTrend

import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

// Computes contract-level stats: operation counts (total, tested, stubbed)
// and the weekly test coverage, stub usage and combined usage trends.
@Service
@Qualifier("ralraro.StatsService")
class StatsService(
    private val statsRepository: CentralRepoRepository,
    private val statsAggregator: StatsAggregator,
) {
    /**
     * team may be null and is passed unchanged to every repository and usage query, so those calls
     * decide what a null team filters. from only shapes the weekly trend, while operation counts
     * use data up to to.
     */
    fun computeContractStats(
        contract: String,
        from: LocalDateTime,
        to: LocalDateTime,
        team: String?,
    ): ContractStats {
        val serviceUsageData = statsRepository.findServiceUsage(contract, to, team)
        // Aggregation runs once here, so both computations below read the same snapshot of usage.
        val aggregatedServiceUsageData = statsAggregator.aggregate(contract, serviceUsageData)
        val operationStats = computeOperationStats(aggregatedServiceUsageData, contract, to, team)
        val weeklyTrend = computeWeeklyTrend(aggregatedServiceUsageData, from, to, team)

        return ContractStats(
            weeklyTrend.weeklyTestCoverage,
            weeklyTrend.weeklyStubUsage,
            weeklyTrend.weeklyOpsUsedByBothConsumerAndProvider,
            operationStats.totalOperations,
            operationStats.testedOperationsCount,
            StubOperationsCountBreakDown(
                operationStats.stubbedOperationsCount,
            ),
        )
    }

    fun computeOperationStats(
        usage: ServiceUsageData,
        contract: String,
        to: LocalDateTime,
        team: String?,
    ): OperationStats {
        // The total comes from the repository rather than from the usage data, so the tested and
        // stubbed counts below are not capped by it.
        val totalOperations =
            statsRepository.countOperations(
                contract,
                to,
                team,
            )

        val latestServices = usage.getServices(to, team)
        // An operation counts as tested only when it is covered inside a specification marked
        // tested. Repeats across services or specifications collapse by operationKey, so an
        // operation seen in two services counts once.
        val testedOperations =
            latestServices
                .flatMap {
                    it.specifications
                        .filter(ServiceSpecification::isTested)
                        .flatMap(ServiceSpecification::operations)
                        .filter(ServiceSpecificationOperation::isCovered)
                }.distinctBy { it.operationKey }
        // This uses the same selection for stubbed specifications, so an operation that is both
        // tested and stubbed is counted in both numbers.
        val stubbedOperations =
            latestServices
                .flatMap {
                    it.specifications
                        .filter(ServiceSpecification::isStubbed)
                        .flatMap(ServiceSpecification::operations)
                        .filter(ServiceSpecificationOperation::isCovered)
                }.distinctBy { it.operationKey }

        return OperationStats(totalOperations, testedOperations.size, stubbedOperations.size)
    }

    /**
     * The splitter supplies the week buckets. Usage between from and to supplies the per-week
     * data, and usage since from is passed as ranges. accumulate must run first because the
     * summarizer is built from its result.
     */
    fun computeWeeklyTrend(
        usage: ServiceUsageData,
        from: LocalDateTime,
        to: LocalDateTime,
        team: String?,
    ): WeeklyTrend = TrendSummarizer(
        TrendAccumulator(
            weeks = DateRangeSplitter.split(from, to),
            weekly = usage.getServicesBetween(from, to, team),
            ranges = usage.getServicesSince(from, team),
        ).accumulate(),
    ).summarize()
}
