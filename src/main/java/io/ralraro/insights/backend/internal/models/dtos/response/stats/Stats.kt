/*
 * Weekly series and operation totals: ContractStats combines WeeklyTrend's three series with
 * OperationStats' counts, with the stubbed count wrapped in StubOperationsCountBreakDown.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

import java.time.LocalDate

/**
 * One point of a weekly series, keyed by the date on which its week starts.
 */
data class WeeklyCount(val weekStart: LocalDate, val count: Int)

data class WeeklyTrend(
    val weeklyTestCoverage: List<WeeklyCount>,
    val weeklyStubUsage: List<WeeklyCount>,
    val weeklyOpsUsedByBothConsumerAndProvider: List<WeeklyCount>,
)

data class OperationStats(val totalOperations: Int, val testedOperationsCount: Int, val stubbedOperationsCount: Int)

data class StubOperationsCountBreakDown(val total: Int)

data class ContractStats(
    val weeklyTestCoverage: List<WeeklyCount>,
    val weeklyStubUsage: List<WeeklyCount>,
    val weeklyOpsUsedByBothConsumerAndProvider: List<WeeklyCount>,
    val totalOperations: Int,
    val testedOperationsCount: Int,
    val stubbedOperations: StubOperationsCountBreakDown,
)
