/*
 * The parts StatsService chains: the aggregated usage of one contract, the week splitter, the
 * accumulator that finds the services standing in each week and the summarizer that counts their
 * operations. team narrows services to one branch; null keeps all.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyCount
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyTrend
import java.time.LocalDateTime
import org.springframework.stereotype.Component

/** The services that use one contract, each holding only that contract's specifications. */
class ServiceUsageData(private val services: List<Service>) {
    /** The newest service per repository built up to `to`. */
    fun getServices(to: LocalDateTime, team: String?): List<Service> = newestPerRepo(select(team) { !it.buildTs.isAfter(to) })

    fun getServicesBetween(from: LocalDateTime, to: LocalDateTime, team: String?): List<Service> =
        select(team) { !it.buildTs.isBefore(from) && !it.buildTs.isAfter(to) }

    /** The services standing since `from`: the newest per repository built before it. */
    fun getServicesSince(from: LocalDateTime, team: String?): List<Service> = newestPerRepo(select(team) { it.buildTs.isBefore(from) })

    private fun select(team: String?, built: (Service) -> Boolean) = services.filter { built(it) && (team == null || it.branch == team) }
}

private fun newestPerRepo(services: List<Service>): List<Service> =
    services.groupBy { it.repoId }.values.map { builds -> builds.maxBy { it.buildTs } }

@Component
class StatsAggregator {
    fun aggregate(contract: String, services: List<Service>): ServiceUsageData =
        ServiceUsageData(services.map { it.copy(specifications = it.specifications.filter { spec -> spec.specId == contract }.toMutableSet()) })
}

data class Week(val start: LocalDateTime, val end: LocalDateTime)

object DateRangeSplitter {
    /** Seven-day weeks from `from`; the last one ends at `to`. */
    fun split(from: LocalDateTime, to: LocalDateTime): List<Week> =
        generateSequence(from) { it.plusDays(7) }.takeWhile { it.isBefore(to) }.map { Week(it, minOf(it.plusDays(7), to)) }.toList()
}

/** Per week, the newest service of each repository as it stood at the week's end. */
class TrendAccumulator(private val weeks: List<Week>, private val weekly: List<Service>, private val ranges: List<Service>) {
    fun accumulate(): List<Pair<Week, List<Service>>> = weeks.map { week ->
        week to newestPerRepo(ranges + weekly.filter { !it.buildTs.isAfter(week.end) })
    }
}

class TrendSummarizer(private val result: List<Pair<Week, List<Service>>>) {
    fun summarize(): WeeklyTrend {
        val tested = result.map { (week, services) -> week to coveredKeys(services, ServiceSpecification::isTested) }
        val stubbed = result.map { (week, services) -> week to coveredKeys(services, ServiceSpecification::isStubbed) }
        return WeeklyTrend(
            tested.map { (week, keys) -> WeeklyCount(week.start.toLocalDate(), keys.size) },
            stubbed.map { (week, keys) -> WeeklyCount(week.start.toLocalDate(), keys.size) },
            tested.zip(stubbed) { (week, testedKeys), (_, stubbedKeys) -> WeeklyCount(week.start.toLocalDate(), (testedKeys intersect stubbedKeys).size) },
        )
    }

    private fun coveredKeys(services: List<Service>, kind: (ServiceSpecification) -> Boolean): Set<String> =
        services.flatMap { it.specifications }.filter(kind).flatMap { it.operations }.filter { it.isCovered() }.map { it.operationKey }.toSet()
}
