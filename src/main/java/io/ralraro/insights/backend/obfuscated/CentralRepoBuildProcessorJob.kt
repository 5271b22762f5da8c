/*
 * Registers the recurring "central-repo-build-processor-job" task. After each run it waits a fixed
 * delay, one minute by default, before starting again. Each run fetches one batch of builds from
 * CentralRepoBuildRepository.findBatch and hands each build to
 * CentralRepoBuildProcessor.processBuild in turn.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Component

@Component
class CentralRepoBuildProcessorJob(
    private val buildRepository: CentralRepoBuildRepository,
    private val processor: CentralRepoBuildProcessor,
    @Value("\${insights.jobs.central-repo-build-processor-job.interval:PT1M}")
    private val interval: String = "PT1M",
    @Value("\${insights.jobs.central-repo-build-processor-job.batch-size:25}")
    private val batchSize: Int = 25,
) {
    @Bean
    fun processCentralRepoBuildsTask(): RecurringTask<Void> =
        Tasks.recurring("central-repo-build-processor-job", Schedules.fixedDelay(Duration.parse(interval)))
            .execute { _, _ ->
                val pageable = PageRequest.of(0, batchSize)
                // Only page 0 is requested, so at most batchSize builds (25 by default) are
                // processed per run. An exception from processBuild stops the rest of that batch
                // for the run.
                buildRepository.findBatch(pageable).forEach { processor.processBuild(it) }
            }
}
