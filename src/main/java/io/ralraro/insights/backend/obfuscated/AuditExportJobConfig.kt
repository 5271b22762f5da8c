/*
 * Registers the recurring "audit-export-job" task, which calls AuditService.exportAuditLogs on a
 * fixed delay. The delay comes from jobs.audit-export-job.interval and defaults to ten minutes.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AuditExportJobConfig(
    private val auditService: AuditService
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    companion object {
        const val TASK_NAME = "audit-export-job"
    }

    /**
     * The interval must be an ISO-8601 duration such as PT10M, since Duration.parse throws on
     * anything else while the bean is being created. A fixed delay is counted from the end of the
     * previous run.
     */
    @Bean
    fun auditExportRecurringTask(
        @Value("\${jobs.audit-export-job.interval:PT10M}") interval: String
    ): RecurringTask<Void> =
        Tasks.recurring(
            TASK_NAME,
            Schedules.fixedDelay(Duration.parse(interval))
        ).execute { _: TaskInstance<*>, _: ExecutionContext ->
            logger.debug("Executing scheduled audit export job '{}'", TASK_NAME)
            auditService.exportAuditLogs()
        }
}
