/*
 * Registers a cron-driven task that emails seat count usage to organizations. Each run fetches the
 * seat count usages from ThresholdReportingService and, for every email address of every usage,
 * asks EmailNotifier to schedule a seat count email.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class BreachedSeatCountNotifierJob(
    private val usageService: ThresholdReportingService,
    private val notifier: EmailNotifier,
    @Value("\${jobs.breached-seat-count-usage-notifier-job.cron:0 0 0 * * SUN}")
    private val cronExpression: String = "0 0 0 * * SUN",
) {
    private val logger = LoggerFactory.getLogger(BreachedSeatCountNotifierJob::class.java)

    @Bean
    fun configureEmailNotificationCronJob(): RecurringTask<Void> {
        // Six-field cron (second, minute, hour, day, month, weekday); the default "0 0 0 * * SUN"
        // fires at midnight every Sunday.
        return Tasks.recurring("breached-seat-count-usage-notifier-job", Schedules.cron(cronExpression )).execute {_, _ ->
            logger.info("Executing breached seat count usage notification job")
            sendBreachedSeatCountNotifications()
            logger.info("Completed breached seat count usage notification job")
        }
    }

    /**
     * Each recipient has its own try/catch. If scheduling fails for one address, a fallback email
     * goes to that address, the error is logged, and the loop moves on to the next address. If the
     * fallback itself throws, the exception escapes and the remaining recipients in this run are
     * skipped.
     */
    fun sendBreachedSeatCountNotifications() {
        val seatCountUsages = usageService.getSeatCountUsages()
        seatCountUsages.forEach { usage ->
            usage.organizationEmails.forEach { emailTo ->
                try {
                    notifier.scheduleSeatCountEmail(usage, emailTo)
                } catch (ex: Throwable) {
                    notifier.sendFallbackEmail(usage.organizationName, emailTo)
                    logger.error("Failed while scheduling a notification email to {}", emailTo, ex)
                }
            }
        }
    }
}
