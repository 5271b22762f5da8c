/*
 * Registers a recurring task that, at a fixed delay, loads up to batchSize pending service builds
 * and hands each one to the service build handler in order.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Component
import java.time.Duration

@Component
class ServiceBuildProcessorJob(
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceBuildHandler: ServiceBuildHandler,
    @Value("\${insights.jobs.service-build-processor-job.interval:PT1M}")
    private val interval: String = "PT1M",
    @Value("\${insights.jobs.service-build-processor-job.batch-size:50}")
    private val batchSize: Int = 50
) {
    @Bean
    fun processServiceBuildsTask(): RecurringTask<Void> {
        return Tasks.recurring("service-build-processor-job", Schedules.fixedDelay(Duration.parse(interval)))
            .execute { _, _ -> processBatch() }
    }

    private fun processBatch() {
        // Always page 0. Each run re-queries pending builds, so handled builds must stop matching
        // findPendingBuilds, or the same first batch is fetched every time.
        val pageable = PageRequest.of(0, batchSize)
        // There is no per-build catch, so an exception from process skips the remaining builds in
        // this batch.
        serviceBuildRepository.findPendingBuilds(pageable).forEach { serviceBuildHandler.process(it) }
    }
}
