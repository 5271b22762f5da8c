/*
 * Registers a cron-driven task that emails service build usage to organizations. Each run fetches
 * the service build usages from ThresholdReportingService and, for every email address of every
 * usage, asks EmailNotifier to schedule a service build email.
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
class BreachedServiceBuildNotifierJob(
    private val usageService: ThresholdReportingService,
    private val notifier: EmailNotifier,
    @Value("\${jobs.breached-service-build-usage-notifier-job.cron:0 0 * * * *}")
    private val cronExpression: String = "0 0 * * * *",
) {
    private val logger = LoggerFactory.getLogger(BreachedServiceBuildNotifierJob::class.java)

    @Bean
    fun configureEmailNotificationCronJobForServiceBuild(): RecurringTask<Void> {
        // Six-field cron (second, minute, hour, day, month, weekday); the default "0 0 * * * *"
        // fires at the top of every hour.
        return Tasks.recurring("breached-service-build-usage-notifier-job", Schedules.cron(cronExpression)).execute { _, _ ->
            logger.info("Executing breached service build usage notification job")
            sendBreachedServiceBuildNotifications()
            logger.info("Completed breached service build usage notification job")
        }
    }

    /**
     * Errors are handled per address: a failed scheduling sends sendServiceBuildFallbackEmail to
     * that address, logs the error, and continues with the next address. An exception from the
     * fallback call itself ends the loop for the rest of this run.
     */
    fun sendBreachedServiceBuildNotifications() {
        usageService.getServiceBuildUsages().forEach { usage ->
            usage.organizationEmails.forEach { emailTo ->
                try {
                    notifier.scheduleServiceBuildEmail(usage, emailTo)
                } catch (ex: Throwable) {
                    notifier.sendServiceBuildFallbackEmail(usage.organizationName, emailTo)
                    logger.error("Failed while scheduling a notification email to {}", emailTo, ex)
                }
            }
        }
    }
}
